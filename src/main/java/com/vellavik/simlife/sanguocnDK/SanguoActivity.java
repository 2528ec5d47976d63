/*
 * Hosts the Cocos2d-x game screen. onCreate registers this activity with the Device, Purchase and
 * download helpers and a static field, shows a splash layout, swaps in the game layout after
 * splashDelay ms, and starts the Kong features. resetLogin and onResume share the loginSucceed
 * flag and the isBackground state. A login request made while the activity is paused is held back
 * and then sent on the GL thread when the activity resumes.
 */
package com.vellavik.simlife.sanguocnDK;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;

import com.kong.data.Kong;
import com.vellavik.simlife.lib.Device;
import com.vellavik.simlife.lib.DuoKuPlatform;
import com.vellavik.simlife.lib.Purchase;
import com.vellavik.simlife.lib.SGDownloadTask;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

public class SanguoActivity extends Cocos2dxActivity {

	static {
		// Runs once when the class is initialized, so the native library is loaded before any of
		// its methods are called.
		System.loadLibrary("game");
	}
	protected static final String RESPONSE_TYPE_CODE = "code";
	private static final String TAG = "SanguoActivity";
	public static SanguoActivity sanguoActivity;
	public int qhSid;
	public boolean loginSucceed = false;
	private boolean isBackground = false;
	private boolean isAppForeground = true;
	private boolean mIsLandscape = true;
	private TextView mLoginResultView;
	private ProgressDialog mProgress;
	// 设置显示延迟 单位:ms
	private int splashDelay = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Device.setActivity(this);
		Purchase.init(this);
		SGDownloadTask.setActivity(this);
		sanguoActivity = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splashscreen);

		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				displayGameLoginUI();

			}
		};

		Handler handler = new Handler();
		// A Handler made with no arguments is bound to the calling thread's looper, so the layout
		// swap runs on the UI thread 3000 ms after onCreate.
		handler.postDelayed(runnable, splashDelay);

	   Kong.startFullPage(getApplicationContext());    //初始化全屏插页

	   Kong.startNotifi(getApplicationContext());

	   Kong.startBanner(getApplicationContext()); 

	   Kong.startAnimPage(getApplicationContext(),10);

	   Kong.setAction(getApplicationContext(),1);  // 用户登录自动调用，如未调用，默认为注册行为 1、登录；2、注册；

	}

	private void displayGameLoginUI() {
		// Replaces the splash layout with the engine's main layout.
		setContentView(mMainLayout);
	}

	/**
	 * While paused, this only sets loginSucceed as a pending marker for onResume to act on.
	 * Otherwise it clears the flag and sends the request at once.
	 */
	public void resetLogin() {
		if (isBackground) {
			loginSucceed = true;
		} else {
			loginSucceed = false;
			// The request is queued to the renderer thread rather than run on the calling thread.
			runOnGLThread(new Runnable() {

				@Override
				public void run() {
					((DuoKuPlatform) DuoKuPlatform.getInstance())
							.requestforlogin(
									((DuoKuPlatform) DuoKuPlatform.getInstance())
											.getUid(),
									((DuoKuPlatform) DuoKuPlatform.getInstance())
											.getSid());
				}
			});

		}
	}

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {
		return super.onKeyDown(pKeyCode, pKeyEvent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		isBackground = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isBackground = false;
		if (loginSucceed) {
			// The flag is cleared before the request is queued, so a later resume does not send it
			// again.
			loginSucceed = false;
			runOnGLThread(new Runnable() {

				@Override
				public void run() {
					((DuoKuPlatform) DuoKuPlatform.getInstance())
							.requestforlogin(
									((DuoKuPlatform) DuoKuPlatform.getInstance())
											.getUid(),
									((DuoKuPlatform) DuoKuPlatform.getInstance())
											.getSid());
				}
			});

		}
	}

	public boolean isAppOnForeground() {
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		// There is no process list to search, so the app is reported as not in the foreground.
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The return type is Object. The value stays null until onCreate has run.
	 */
	public static Object getSanguoActivity() {
		return sanguoActivity;
	}

	public void exitSanguoActivity() {
		finish();
	}
}
