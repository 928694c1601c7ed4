/*
 * Base HTTP response handler that does its network work on a worker thread and delivers callbacks
 * on the main thread. The request code calls `sendResponseMessage` on the worker thread. It reads
 * the status and body and posts `Message`s to a `Handler` bound to the main looper, whose
 * `handleMessage` calls `onSuccess`, `onFailure`, `onProgress` or `onCancel`. The `isCanceled`
 * flag is shared by both threads. Once a cancel message has been handled, later reading stops and
 * queued success, failure and progress messages are dropped. Subclasses override `getResponseData`
 * to change where the body goes.
 */
package org.elteria.apkplug.http;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.elteria.apkplug.util.Log;
import org.elteria.apkplug.util.Utils;

public abstract class AsyncHttpResponseHandler implements ResponseHandler {
    public static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * These are the `what` codes of posted messages. Payloads are `Object[]` arrays that
     * `handleMessage` unpacks by position.
     */
    protected static final int SUCCESS_MESSAGE = 0;
    protected static final int FAILURE_MESSAGE = 1;
    protected static final int START_MESSAGE = 2;
    protected static final int FINISH_MESSAGE = 3;
    protected static final int PROGRESS_MESSAGE = 4;
    protected static final int RETRY_MESSAGE = 5;
    protected static final int CANCEL_MESSAGE = 6;

    protected static final int BUFFER_SIZE = 4096;
    /**
     * This flag is set only on the main thread when `CANCEL_MESSAGE` is handled, and is read by
     * the worker thread between reads. `volatile` makes that write visible across the threads.
     */
    protected volatile boolean isCanceled;
    URL uri;
    /**
     * The `Handler` is bound to the main looper in the field initializer, so messages are handled
     * on the main thread whichever thread builds the handler.
     */
    Handler handler = new RequestMessageHandler(Looper.getMainLooper());
    
	public AsyncHttpResponseHandler() {
	}

	public void setRequestURL(URL uri) {
		this.uri = uri;
	}

	public URL getURL() {
		return this.uri;
	}

	public abstract void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] responseBody);
	
	public abstract void onFailure(int statusCode, Map<String, List<String>> headers, Throwable error);
	
	/**
	 * `postCount` is the number of bytes read so far. `post` is the content length, or 1 when the
	 * length is unknown.
	 */
	public void onProgress(int postCount, int post) {}
	
	public void onCancel() {}


    @Override
	public final void sendProgressMessage(int postCount, int post) {
        sendMessage(obtainMessage(PROGRESS_MESSAGE, new Object[]{postCount, post}));
	}

    @Override
	public final void sendSuccessMessage(int statusCode, Map<String, List<String>> headers, byte[] responseBody) {
        sendMessage(obtainMessage(SUCCESS_MESSAGE, new Object[]{statusCode, headers, responseBody}));
	}
	

    @Override
	public final void sendFailureMessage(int statusCode, Map<String, List<String>> headers, Throwable error) {
        sendMessage(obtainMessage(FAILURE_MESSAGE, new Object[]{statusCode, headers, error}));
	}

    @Override
	public final void sendStartMessage() {
        sendMessage(obtainMessage(START_MESSAGE, null));
	}

    @Override
	public final void sendFinishMessage() {
        sendMessage(obtainMessage(FINISH_MESSAGE, null));
	}
	
	public final void sendRetryMessage(int retryNo) {
        sendMessage(obtainMessage(RETRY_MESSAGE, new Object[]{retryNo}));
	}
	
    @Override
	public final void sendCancelMessage() {
        sendMessage(obtainMessage(CANCEL_MESSAGE, null));
	}

    protected void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }


    /**
     * Runs on the worker thread. A status of 300 or higher is reported as a failure without
     * reading the body; for example, 404 gives `onFailure(404, headers,
     * RuntimeException("httpCode=404"))`. Cancellation is rechecked after each blocking step, so a
     * canceled request posts neither success nor failure from here.
     */
    @Override
	public final void sendResponseMessage(HttpURLConnection connection) {
        if(!isCanceled){
            try {
                int httpCode = connection.getResponseCode();
                if(!isCanceled) {
                    if (httpCode >= 300) {
                        sendFailureMessage(httpCode, connection.getHeaderFields(), new RuntimeException("httpCode=" + httpCode));
                    } else {
                        byte[] responseBody = getResponseData(connection);
                        if(!isCanceled) {
                            sendSuccessMessage(httpCode, connection.getHeaderFields(), responseBody);
                        }
                    }
                }
            }catch(final Exception e){
                e.printStackTrace();
                // Any exception, including the `IOException` raised for out-of-memory, is reported
                // with `ERR_NORMAL` instead of an HTTP status.
                sendFailureMessage(ERR_NORMAL, connection.getHeaderFields(), e);
            }
        }
	}

    /**
     * Reads the whole body into memory in chunks of `BUFFER_SIZE`, posting one progress message
     * per chunk. If canceled, it stops early and returns the bytes read so far;
     * `sendResponseMessage` then drops them.
     */
    protected byte[] getResponseData(HttpURLConnection connection) throws IOException {
        byte[] responseBody = null;
        if(connection != null) {
        	InputStream instream = connection.getInputStream();
            if(instream != null) {
                long contentLength = connection.getContentLength();
                if(contentLength > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
                }
                // The buffer is presized to the content length when known. Otherwise it starts at
                // 4096 bytes and grows as needed.
                int buffersize = contentLength > 0 ? (int)contentLength : BUFFER_SIZE;
                ByteArrayOutputStream buffer = null;
                try {
                    buffer = new ByteArrayOutputStream(buffersize);
                    try {
                        byte[] tmp = new byte[BUFFER_SIZE];
                        long count = 0;
                        int l;
                        while((l = instream.read(tmp)) != -1) {
                        	if (isCanceled) {
                        		break;
                        	}
                            count += l;
                            buffer.write(tmp, 0, l);
                            // For example, a 10000-byte body read in full 4096-byte chunks posts
                            // (4096,10000), (8192,10000) and (10000,10000).
                            sendProgressMessage((int)count, (int)(contentLength <= 0 ? 1 : contentLength));
                        }
                    } finally {
                        Utils.safeClose(instream);
                    }
                    buffer.flush();
                    responseBody = buffer.toByteArray();
                } catch(OutOfMemoryError e) {
                    System.gc();
                    throw new IOException("File too large to fit into available memory");
                }finally {
                    Utils.safeClose(buffer);
                }
            }
        }
        return responseBody;
    }
	
	/**
	 * `Message.obtain` takes a message from the platform pool and targets it at the main-thread
	 * `Handler`.
	 */
	protected Message obtainMessage(int responseMessage, Object response) {
        return Message.obtain(handler, responseMessage, response);
	}
	
    @SuppressWarnings("unused")
	class RequestMessageHandler extends Handler{

        public RequestMessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            Object[] response;
            switch (msg.what) {
                case SUCCESS_MESSAGE:
                    response = (Object[])msg.obj;
                    // Success and failure payloads must hold status, headers and a third element;
                    // a shorter payload is only logged.
                    if (response != null && response.length >= 3) {
                        if (!isCanceled) {
                            onSuccess((Integer) response[0]/*httpCode*/, (Map<String, List<String>>) response[1]/*header*/, (byte[]) response[2]);
                        }
                    } else
                        Log.e("SUCCESS_MESSAGE didn't got enough params");
                    break;
                case FAILURE_MESSAGE:
                    response = (Object[])msg.obj;
                    if (response != null && response.length >= 3) {
                        if (!isCanceled) {
                            onFailure((Integer) response[0]/*httpCode*/, (Map<String, List<String>>)response[1], (Throwable) response[2]);
                        }
                    } else
                        Log.e("FAILURE_MESSAGE didn't got enough params");
                    break;
                case START_MESSAGE:
                    
                    break;
                case FINISH_MESSAGE:
                    break;
                    
                case PROGRESS_MESSAGE:

                    response = (Object[])msg.obj;
                    if (response != null && response.length >= 2) {
                        // Exceptions thrown by `onProgress` are caught and logged. `onSuccess` and
                        // `onFailure` are called without such a guard.
                        try {
                        	if (isCanceled) {
                        		break;
                        	}
                            onProgress((Integer) response[0], (Integer) response[1]);
                        } catch (Throwable t) {
                            Log.e("custom onProgress contains an error", t);
                        }
                    } else {
                        Log.e("PROGRESS_MESSAGE didn't got enough params");
                    }
                    break;
                case CANCEL_MESSAGE:
                    // The flag is set before `onCancel`, so success, failure or progress messages
                    // queued behind this one are ignored.
                    isCanceled = true;
                    onCancel();
                    break;
            }
        }
    }

}
