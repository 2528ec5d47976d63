/*
 * Stand-in for the Kong ad SDK, which is not rebuilt here: it shows no ad and only logs each call.
 */
package com.kong.data;

import android.content.Context;
import android.util.Log;

public class Kong {

	private static final String TAG = "Kong";

	public static void startFullPage(Context pContext) {
		Log.i(TAG, "startFullPage");
	}

	public static void startNotifi(Context pContext) {
		Log.i(TAG, "startNotifi");
	}

	public static void startBanner(Context pContext) {
		Log.i(TAG, "startBanner");
	}

	public static void startAnimPage(Context pContext, int pSeconds) {
		Log.i(TAG, "startAnimPage " + pSeconds);
	}

	public static void setAction(Context pContext, int pAction) {
		Log.i(TAG, "setAction " + pAction);
	}
}
