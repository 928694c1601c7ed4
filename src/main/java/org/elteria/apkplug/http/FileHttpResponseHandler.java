package org.elteria.apkplug.http;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.elteria.apkplug.util.Utils;

/**
 * Streams the body into a file instead of memory and hands the file to the subclass on success.
 */
public abstract class FileHttpResponseHandler extends AsyncHttpResponseHandler {
	
	private File file;
	
    /**
     * Creates a new FileHttpResponseHandler that writes the response body to the given file
     */
    public FileHttpResponseHandler(File file) {
        super();
        this.file = file;
    }

    /**
     * Fired when a request returns successfully, override to handle in your own code
     * @param statusCode the status code of the response
     * @param headers the headers of the HTTP response
     * @param file the file holding the body of the HTTP response from server
     */
    public abstract void onSuccess(int statusCode, Map<String, List<String>> headers, File file);

    /**
     * Final so subclasses use the File overload; the byte array is always null here.
     */
    @Override
    public final void onSuccess(int httpCode, Map<String, List<String>>  headers, byte[] responseBody) {
		onSuccess(httpCode, headers, file);
	}
    
    @Override
    public void onFailure(int statusCode, Map<String, List<String>> headers, Throwable error) {}

	@Override
	protected byte[] getResponseData(HttpURLConnection connection) throws IOException {
        if(connection != null) {
        	InputStream instream = connection.getInputStream();
            if(instream != null) {
                long contentLength = connection.getContentLength();
                if(contentLength > Integer.MAX_VALUE) {
                    throw new IllegalArgumentException("HTTP entity too large to be buffered in memory");
                }
                FileOutputStream buffer = null;
                try {
                    // Overwrites any existing file, and a cancel leaves a partial file behind.
                    buffer = new FileOutputStream(file);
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
                            // Same progress contract as the parent: with an unknown length the
                            // total sent is 1.
                            sendProgressMessage((int)count, (int)(contentLength <= 0 ? 1 : contentLength));
                        }
                    } finally {
                        Utils.safeClose(instream);
                    }
                    buffer.flush();
                } catch(OutOfMemoryError e) {
                    System.gc();
                    throw new IOException("File too large to fit into available memory");
                }finally {
                    // the response stream too, should the file not open
                    Utils.safeClose(instream);
                    Utils.safeClose(buffer);
                }
            }
        }
        // The body lives in the file, so no bytes are passed on.
        return null;
	}
}
