package com.vellavik.simlife.lib;

public class DuoKuPlatform {

	private static DuoKuPlatform mInstance = new DuoKuPlatform();

	// The platform account, empty until the platform signs in
	private String mUid = "";
	private String mSid = "";

	/**
	 * Always the one instance made when the class loads.
	 */
	public static Object getInstance()
	{
		return mInstance;
	}

	/**
	 * Never null: starts as an empty string.
	 */
	public String getUid()
	{
		return mUid;
	}

	public String getSid()
	{
		return mSid;
	}

	// Hands the account to the game (libgame)
	public native void requestforlogin(String uid, String sid);
}
