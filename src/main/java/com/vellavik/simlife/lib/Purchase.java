package com.vellavik.simlife.lib;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Purchase {

	// The program's one KZPurchase, made for the activity handed to init
	private static KZPurchase mPurchase = null;

	/**
	 * Each call replaces the KZPurchase. getInstance gives null before the first call.
	 */
	public static void init(Cocos2dxActivity InMainActivity)
	{
		mPurchase = new KZPurchase(InMainActivity);
	}

	/**
	 * Typed Object, as DuoKuPlatform.getInstance() is, for the game's callers.
	 */
	public static Object getInstance()
	{
		return mPurchase;
	}
}
