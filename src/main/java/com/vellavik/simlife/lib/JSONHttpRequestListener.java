package com.vellavik.simlife.lib;

public interface JSONHttpRequestListener {

	/**
	 * Called on the main thread, with mJSONObject or mJSONArray set.
	 */
	void OnJSONRequestDone(JSONHttpRequestStub InRequestStub);

	// InErrorCode is the HTTP status, or -1 where there was none
	void OnJSONRequestError(JSONHttpRequestStub InRequestStub, int InErrorCode);

	void OnJSONRequestCancel(JSONHttpRequestStub InRequestStub);
}
