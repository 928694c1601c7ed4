/*
 * Runs HTTP GET requests, each on its own new thread. `get` starts the thread and returns at once
 * with a `Cancelable`. `syncGet` opens and configures the connection, then hands it to the
 * response handler, which reads the response and posts the callbacks. The connection is
 * disconnected after the handler returns. Cancelling posts a cancel message through the handler.
 */
package org.elteria.apkplug.http;

import java.net.HttpURLConnection;
import java.net.URL;

import org.elteria.apkplug.service.Cancelable;

public class SimpleHttpRequest {
	
	/**
	 * The connect timeout in milliseconds, 20 seconds by default. It is read on the worker thread,
	 * so set it before calling `get`.
	 */
	private int connectTimeOut = 20 * 1000;
	
	public SimpleHttpRequest setConnectTimeOut(int timeOut) {
		this.connectTimeOut = timeOut;
		return this;
	}
	
	public Cancelable get(final String aUrl, final AsyncHttpResponseHandler responseHandler) {
    	new Thread(new Runnable() {
			
			@Override
			public void run() {
				SimpleHttpRequest.this.syncGet(aUrl, responseHandler);
			}
		}).start();
    	return new RequestHandler(responseHandler);
    }
	
	private void syncGet(String aUrl, ResponseHandler listener) {
        HttpURLConnection connection = null;
    	try {
            URL url = new URL(aUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.setDoInput(true);
            connection.setConnectTimeout(connectTimeOut);
            // The read timeout is fixed at 10 minutes, which allows long downloads.
            connection.setReadTimeout(10 * 60 * 1000);
            connection.setRequestMethod("GET");
            if(listener != null) {
                listener.sendResponseMessage(connection);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if(listener != null) {
                // When the URL is malformed or the connection cannot be opened, `connection` is
                // null and the failure is reported with null headers.
                listener.sendFailureMessage(ResponseHandler.ERR_NORMAL, connection == null ? null : connection.getHeaderFields(), e);
            }
        }finally {
    		if(connection != null) {
    			connection.disconnect();
			}
    	}
    }
	
	/**
	 * Cancelling posts a cancel message. The handler's flag is only set once the main thread
	 * processes that message, so the worker may read a little more first.
	 */
	public static class RequestHandler implements Cancelable {
	    ResponseHandler responseHandler;
	    
	    public RequestHandler(ResponseHandler responseHandler) {
			this.responseHandler = responseHandler;
		}

		@Override
		public void cancel() {
			if(responseHandler != null) {
				responseHandler.sendCancelMessage();
			}
		}
	}
}
