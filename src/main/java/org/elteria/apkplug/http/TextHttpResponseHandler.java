package org.elteria.apkplug.http;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/**
 * Handles a response by decoding its body into a string with the configured
 * encoding.
 * <p/>
 * Override {@link #onSuccess(int, Map, String)} to receive the text.
 */
public abstract class TextHttpResponseHandler extends AsyncHttpResponseHandler {
    protected String encoding = "utf-8";
	/**
	 * Creates a new TextHttpResponseHandler
	 */
	public TextHttpResponseHandler(String encoding) {
		// A null encoding keeps the utf-8 default.
		if (encoding != null) {
            this.encoding = encoding;
        }
	}

	@Override
	public void onSuccess(int httpCode, Map<String, List<String>> headers, byte[] responseData) {
		try {
            // A null body from a file handler makes this throw a NullPointerException, which is
            // not caught here.
            String contentText = new String(responseData, encoding);
			onSuccess(httpCode, headers, contentText);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// An unknown charset is reported with the real HTTP code, not an error constant.
			onFailure(httpCode, headers, e);
		}
	}

	/**
	 * Returns the response body as a string in the configured encoding
	 * 
	 * @param httpCode the status code of the response
	 * @param headers the headers of the HTTP response
	 * @param contentText the body of the HTTP response from server
	 */
	public abstract void onSuccess(int httpCode, Map<String, List<String>> headers, String contentText);

}
