/*
 * Checks SanguoActivity under Robolectric: the splash then the game layout and a new KZPurchase on
 * startup, login handed to the game now or on the next resume, the foreground test, the static
 * accessor, and LinkParam's call into the game. game() reads back, from the libgame log tag, what
 * the game's native side was sent; KZPurchaseTest uses it too.
 */
package com.vellavik.simlife.sanguocnDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;

import com.vellavik.simlife.lib.KZPurchase;
import com.vellavik.simlife.lib.Purchase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.LinkParam;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SanguoActivityTest {

	/** What the game's native side (the libgame stand-in) received. */
	public static List<String> game() {
		List<String> messages = new ArrayList<String>();
		// All libgame lines logged so far in this test, oldest first; ShadowLog.clear starts the
		// list over.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libgame")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void startShowsSplashThenGameLayout() {
		Object before = Purchase.getInstance();
		SanguoActivity activity = Robolectric.setupActivity(SanguoActivity.class);
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);

		// Right after setup the content's first child is still the splash, not mMainLayout.
		assertNotSame(activity.mMainLayout, content.getChildAt(0));
		assertTrue(Purchase.getInstance() instanceof KZPurchase);
		// Purchase holds a different KZPurchase after the activity starts than before it.
		assertNotSame(before, Purchase.getInstance());
		// Startup logs five lines under Kong, one for each ad call.
		assertEquals(5, ShadowLog.getLogsForTag("Kong").size());

		// At 2900 ms the splash is still up; 100 ms more, 3000 ms in all, puts mMainLayout in its
		// place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertNotSame(activity.mMainLayout, content.getChildAt(0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertSame(activity.mMainLayout, content.getChildAt(0));
	}

	@Test
	public void resetLoginHandsLoginToGameAtOnceOrOnNextResume() {
		ActivityController<SanguoActivity> controller = Robolectric.buildActivity(SanguoActivity.class).setup();
		SanguoActivity activity = controller.get();

		activity.resetLogin();
		// Nobody signed in, so DuoKuPlatform's empty uid and sid are handed on at once.
		assertEquals(Arrays.asList("requestforlogin uid= sid="), game());

		ShadowLog.clear();
		controller.pause();
		// While paused nothing is handed; resume hands it once, and a later pause and resume adds
		// nothing.
		activity.resetLogin();
		assertTrue(game().isEmpty());
		controller.resume();
		assertEquals(Arrays.asList("requestforlogin uid= sid="), game());
		controller.pause().resume();
		assertEquals(1, game().size());
	}

	@Test
	public void isAppOnForegroundNeedsOwnProcessInForeground() {
		SanguoActivity activity = Robolectric.setupActivity(SanguoActivity.class);
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

		// Only the process with the app's package name counts: another app in the foreground gives
		// false, its own foreground gives true.
		RunningAppProcessInfo other = new RunningAppProcessInfo("other.app", 2, null);
		other.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		RunningAppProcessInfo own = new RunningAppProcessInfo(activity.getPackageName(), 1, null);
		own.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf(am).setProcesses(Arrays.asList(other, own));
		assertFalse(activity.isAppOnForeground());

		own.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		assertTrue(activity.isAppOnForeground());

		// No running processes at all also gives false.
		shadowOf(am).setProcesses(new ArrayList<RunningAppProcessInfo>());
		assertFalse(activity.isAppOnForeground());
	}

	@Test
	public void getAndExitSanguoActivity() {
		// Cleared first so the check shows that starting the activity sets it.
		SanguoActivity.sanguoActivity = null;
		assertNull(SanguoActivity.getSanguoActivity());
		SanguoActivity activity = Robolectric.setupActivity(SanguoActivity.class);
		assertSame(activity, SanguoActivity.getSanguoActivity());

		activity.exitSanguoActivity();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void linkParamReachesGame() {
		assertNotNull(Robolectric.setupActivity(SanguoActivity.class));
		// All seven arguments arrive in one libgame message, in the same order.
		LinkParam.initNativeObject("http://game.example/help", 24, 3, 10, 20, 300, 40);
		assertEquals(Arrays.asList("initNativeObject link=http://game.example/help len=24 loc=3 x=10 y=20 w=300 h=40"), game());
	}
}
