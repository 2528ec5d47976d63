package com.vellavik.simlife.lib;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request of JSONHttpRequest: the answer, as a JSON object or array, and the caller's data.
 */
public class JSONHttpRequestStub {

	public JSONObject mJSONObject = null;
	public JSONArray mJSONArray = null;
	public Object mUserData = null;

	JSONHttpRequestListener mListener = null;
	/**
	 * Once set, neither the done nor the error callback runs.
	 */
	boolean mCancelled = false;
}
