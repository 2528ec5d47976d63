/*
 * request returns the stub at once while a worker thread named JSONHttpRequest posts the UTF-8
 * form, reads a 200 answer and parses it into the stub's object or array field. The worker then
 * posts a runnable to the main looper's handler, and that runnable calls the listener's done or
 * error method. The stub's cancel flag, set by cancel, stops that last step.
 */
package com.vellavik.simlife.lib;

import android.content.Context;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Posts form-encoded requests on a thread of their own and calls their listener back on the
 * main thread with the JSON answer.
 */
public class JSONHttpRequest {

	private Handler mHandler = null;

	public JSONHttpRequest(Context InContext)
	{
		mHandler = new Handler(InContext.getMainLooper());
	}

	public JSONHttpRequestStub request(final String InURL, final List<NameValuePair> InParams, JSONHttpRequestListener InListener, Object InUserData)
	{
		final JSONHttpRequestStub stub = new JSONHttpRequestStub();
		stub.mListener = InListener;
		stub.mUserData = InUserData;

		new Thread(new Runnable() {
			@Override
			public void run()
			{
				// Stays -1 if opening the connection, writing the form or reading the response
				// code throws, so the error callback then gets -1.
				int status = -1;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(InURL).openConnection();
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
					OutputStream os = conn.getOutputStream();
					os.write(EntityUtils.toByteArray(new UrlEncodedFormEntity(InParams, HTTP.UTF_8)));
					os.close();

					status = conn.getResponseCode();
					if( status == HttpURLConnection.HTTP_OK )
					{
						InputStream is = conn.getInputStream();
						ByteArrayOutputStream text = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						for( int n = is.read(buf); n > 0; n = is.read(buf) )
						{
							text.write(buf, 0, n);
						}
						is.close();

						// A body that fails to parse, or parses to a plain string or number,
						// leaves both fields null, so the callback reports an error with code 200.
						Object json = new JSONTokener(text.toString("UTF-8")).nextValue();
						if( json instanceof JSONObject )
						{
							stub.mJSONObject = (JSONObject) json;
						}else if( json instanceof JSONArray ){
							stub.mJSONArray = (JSONArray) json;
						}
					}
					conn.disconnect();
				} catch (Exception e) {
					e.printStackTrace();
				}

				final int code = status;
				mHandler.post(new Runnable() {
					@Override
					public void run()
					{
						// A stub cancelled before this runs gets neither done nor error, only the
						// cancel call that cancel made itself.
						if( stub.mCancelled )
						{
							return;
						}
						if( code == HttpURLConnection.HTTP_OK && (stub.mJSONObject != null || stub.mJSONArray != null) )
						{
							stub.mListener.OnJSONRequestDone(stub);
						}else{
							stub.mListener.OnJSONRequestError(stub, code);
						}
					}
				});
			}
		}, "JSONHttpRequest").start();

		return stub;
	}

	public void cancel(JSONHttpRequestStub InRequestStub)
	{
		// Null and already cancelled stubs are ignored, so repeated cancels on a stub fire
		// OnJSONRequestCancel once.
		if( InRequestStub != null && !InRequestStub.mCancelled )
		{
			InRequestStub.mCancelled = true;
			InRequestStub.mListener.OnJSONRequestCancel(InRequestStub);
		}
	}
}
