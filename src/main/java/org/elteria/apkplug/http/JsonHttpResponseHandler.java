package org.elteria.apkplug.http;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles a text response with automatic parsing into a {@link JSONObject}
 * or {@link JSONArray}.
 * <p/>
 * Override either the {@link JSONObject} or {@link JSONArray} variant of the
 * onSuccess method.
 */

public abstract class JsonHttpResponseHandler extends TextHttpResponseHandler {

	public JsonHttpResponseHandler(String encoding) {
		super(encoding);
	}
	
	/**
     * Returns when request succeeds
     *
     * @param response JSONObject containing server response
     */
    public void onSuccess(int statusCode, Map<String, List<String>> headers, JSONObject response) {}

    /**
     * Returns when request succeeds
     *
     * @param response JSONArray containing server response
     */
    public void onSuccess(int statusCode, Map<String, List<String>> headers, JSONArray response) {}

    /**
     * Input starting with a bracket after trimming is parsed as an array and anything else as an
     * object; parse errors go to onFailure with ERR_NORMAL.
     */
    @Override
    public void onSuccess(int httpCode, Map<String, List<String>> headers, String contentText) {
        try {
            String jsonString = contentText.trim();
            if(jsonString.startsWith("[")) {
                onSuccess(httpCode, headers, new JSONArray(jsonString));
            } else {
                onSuccess(httpCode, headers, new JSONObject(jsonString));
            }
        } catch(JSONException e) {
            onFailure(ERR_NORMAL, headers, e);
        }catch(RuntimeException e) {
            onFailure(ERR_NORMAL, headers, e);
        }
    }
}
