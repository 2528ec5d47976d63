/*
 * Holds a link's text with its position, size, loc and len values, which are the same values the
 * native method takes.
 */
package org.cocos2dx.lib;

public class LinkParam {

	public String link;
	public int x;
	public int y;
	public int w;
	public int h;
	public int loc;
	public int len;

	public static native void initNativeObject(String link, int len, int loc,
			int x, int y, int w, int h);
}
