/*
 * Stores the activity passed to setActivity in a static field, replacing any earlier one.
 */
package com.vellavik.simlife.lib;

import android.app.Activity;

public class SGDownloadTask {

	private static Activity mActivity = null;

	public static void setActivity(Activity InActivity)
	{
		mActivity = InActivity;
	}
}
