/*
 * Each postUrl call overwrites both fields, so a test that clears mPostedData can wait for the
 * next post to set it again.
 */
package com.vellavik.simlife.lib;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Robolectric's WebView, which also keeps what postUrl was given. */
@Implements(WebView.class)
public class PostRecordingWebView extends ShadowWebView {

	public String mPostedUrl;
	public byte[] mPostedData;

	@Implementation
	protected void postUrl(String url, byte[] postData) {
		mPostedUrl = url;
		mPostedData = postData;
	}
}
