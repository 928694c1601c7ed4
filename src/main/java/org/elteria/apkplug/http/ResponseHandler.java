/*
 * Contract between the request code and a response handler: the request passes it the open
 * connection, and the handler turns the outcome into start, progress, success, failure, finish and
 * cancel events.
 */
package org.elteria.apkplug.http;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public interface ResponseHandler {

    void sendResponseMessage(HttpURLConnection connection);
	
	void sendProgressMessage(int postCount, int post);


	void sendSuccessMessage(int statusCode, Map<String, List<String>> headers, byte[] responseBody);
	
	void sendFailureMessage(int statusCode, Map<String, List<String>> headers, Throwable error);

	void sendStartMessage();

	void sendFinishMessage();
	
	void sendCancelMessage();

	/**
	 * The error codes are negative so they cannot be mistaken for HTTP status codes in the status
	 * argument.
	 */
	public static final int ERR_NORMAL = -1;
	public static final int ERR_CANCEL = -2;
	public static final int ERR_PARSE = -3;
}
