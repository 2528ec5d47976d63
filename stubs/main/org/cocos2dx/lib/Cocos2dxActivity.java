/*
 * Stand-in for the cocos2d-x engine's activity, which is not rebuilt here. It keeps the two
 * members the game's Java side uses: mMainLayout, where the engine's GL view would be, and
 * runOnGLThread, which runs the runnable at once since there is no GL thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

public class Cocos2dxActivity extends Activity {

	public RelativeLayout mMainLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMainLayout = new RelativeLayout(this);
	}

	/**
	 * Unlike cocos2d-x, which queues it for the GL thread.
	 */
	public void runOnGLThread(Runnable pRunnable) {
		pRunnable.run();
	}
}
