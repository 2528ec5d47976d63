/*
 * Drives KZPurchase as the game does, with the app started under Robolectric and a PayServer
 * answering its HTTP requests. A test pays an order with payPurchase, reads the form the payment
 * WebView posts, sets the order's status on the server and closes the page through the page's
 * JavaScript interface. It then checks what the server recorded, the order ids in the saved
 * history file and the messages the game's native side got. settle runs request threads and their
 * main-looper callbacks to rest before anything is checked.
 */
package com.vellavik.simlife.lib;

import static com.vellavik.simlife.sanguocnDK.SanguoActivityTest.game;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.vellavik.simlife.sanguocnDK.SanguoActivity;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import payserver.PayServer;

@RunWith(RobolectricTestRunner.class)
public class KZPurchaseTest {

	private static final String QUERY = "/pay/queryOrdersStatus";
	private static final String CONFIRM = "/pay/payComplete";

	private PayServer mServer;
	private SanguoActivity mActivity;
	private KZPurchase mPurchase;

	@Before
	public void setUp() throws Exception {
		mServer = new PayServer();
		mServer.start();
		startActivity();
		// Stopped here so that orders reach the game only in tests that call startPurchase
		// themselves.
		mPurchase.stopPurchase();
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/** Starts the app as a user does; the game then uses Purchase's KZPurchase. */
	private void startActivity() {
		mActivity = Robolectric.setupActivity(SanguoActivity.class);
		// Three seconds of main-looper time run past the splash delay, so the game layout is up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		mPurchase = (KZPurchase) Purchase.getInstance();
	}

	private static void await(BooleanSupplier pCondition) {
		// Deadline of 10,000,000,000 ns, that is 10 seconds from now.
		long end = System.nanoTime() + 10000000000L;
		while (true) {
			// Each pass runs the callbacks that request threads posted to the main looper, since
			// those callbacks update the state the condition reads.
			shadowOf(Looper.getMainLooper()).idle();
			if (pCondition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.nanoTime() < end);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the requests' callbacks, and those of the requests that they make, until none is left. */
	private static void settle() {
		// Waits until no JSONHttpRequest thread is alive, and goes round again while the main
		// looper still has work, because a callback run there can start a further request, such as
		// a confirmation after a status answer.
		do {
			await(() -> {
				for (Thread thread : Thread.getAllStackTraces().keySet()) {
					if (thread.getName().equals("JSONHttpRequest")) {
						return false;
					}
				}
				return true;
			});
		} while (!shadowOf(Looper.getMainLooper()).isIdle());
	}

	private WebView shownWebView() {
		for (int i = 0; i < mActivity.mMainLayout.getChildCount(); ++i) {
			if (mActivity.mMainLayout.getChildAt(i) instanceof WebView) {
				return (WebView) mActivity.mMainLayout.getChildAt(i);
			}
		}
		return null;
	}

	private void payPurchase(String pMemo) {
		// Of these arguments the assertions show 7 sent as gameid, acc9 as accountid, 6 as
		// payprice and 3 as payTypeId.
		mPurchase.payPurchase("7", "2", "11", "acc9", "role5", "6", pMemo, "http://cb.example/", "dk", "ud", "3");
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The form posted to the payment page, once there is one. */
	private Map<String, String> awaitPostedForm() throws Exception {
		// The shadow records postUrl's URL and body instead of loading the page.
		final PostRecordingWebView web = Shadow.extract(shownWebView());
		await(() -> web.mPostedData != null);
		assertEquals("http://passport.example/m/pay.do?m=toPay", web.mPostedUrl);
		Map<String, String> form = PayServer.parseForm(new ByteArrayInputStream(web.mPostedData));
		// Cleared so that a later call waits for a new post rather than returning this one again.
		web.mPostedData = null;
		return form;
	}

	/** Calls the payment page's JavaScript interface "purchase", as the page does. */
	private void callPage(String pMethod) throws Exception {
		WebView web = shownWebView();
		Object js = ((PostRecordingWebView) Shadow.extract(web)).getJavascriptInterface("purchase");
		Method method = js.getClass().getMethod(pMethod);
		// getMethod finds public methods only; setAccessible still lets invoke call them when the
		// declaring class is not public.
		method.setAccessible(true);
		method.invoke(js);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Pays an order that the server then gives pStatus, closes the page and waits for the status. */
	private String order(int pStatus) throws Exception {
		payPurchase("gold");
		String payId = awaitPostedForm().get("payId");
		// Set before the page closes, because closing it sends the status query that this status
		// should answer.
		mServer.setStatus(payId, pStatus);
		callPage("onSuccess");
		settle();
		return payId;
	}

	private List<String> history() throws Exception {
		List<String> ids = new ArrayList<String>();
		DataInputStream in = new DataInputStream(new FileInputStream(new File(mActivity.getFilesDir(), "kzpurchasehistory.dat")));
		// Layout read: a leading record count, then per record two ints, the payId string, six
		// strings, a double, eight strings and a boolean; only payIds are kept.
		for (int n = in.readInt(); n > 0; --n) {
			in.readInt();
			in.readInt();
			ids.add(in.readUTF());
			for (int skip = 0; skip < 6; ++skip) {
				in.readUTF();
			}
			in.readDouble();
			for (int skip = 0; skip < 8; ++skip) {
				in.readUTF();
			}
			in.readBoolean();
		}
		in.close();
		return ids;
	}

	@Test
	public void payPurchaseAsksOrderThenPostsSignedForm() throws Exception {
		payPurchase("100 gold");
		assertNotNull(shownWebView());

		Map<String, String> form = awaitPostedForm();
		Map<String, String> asked = mServer.requests("/pay/getPayid").get(0).mFields;
		assertEquals("7", asked.get("gameid"));
		assertEquals("acc9", asked.get("accountid"));
		// The same price reaches getPayid as 6.0 and the page form as 6.00.
		assertEquals("6.0", asked.get("payprice"));
		assertEquals("3", asked.get("payTypeId"));
		String imei = asked.get("imei");
		assertEquals("02:00:00:00:00:00", imei);

		// 1000 is the first payId of the fresh PayServer each test starts.
		assertEquals("1000", form.get("payId"));
		assertEquals("6.00", form.get("payprice"));
		// The sign is the MD5 of these parts joined in this order, written as 32 hex digits; %032x
		// keeps leading zeros.
		String signed = "1000" + "7" + imei + "6.00" + form.get("paytime") + "100 gold" + "YOUR_SIGN_KEY";
		byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes("UTF-8"));
		assertEquals(String.format("%032x", new BigInteger(1, md5)), form.get("sign"));
		assertFalse(form.get("paytime").isEmpty());
	}

	@Test
	public void closingPageKeepsOrderAndAsksItsStatus() throws Exception {
		payPurchase("gold");
		String payId = awaitPostedForm().get("payId");
		callPage("onSuccess");
		assertNull(shownWebView());
		// The order is in the history file as soon as the page closes, before any status answer.
		assertEquals(payId, history().get(0));
		settle();
		assertEquals(payId, mServer.requests(QUERY).get(0).mFields.get("payIds"));

		payPurchase("gold");
		String second = awaitPostedForm().get("payId");
		// The back key reaches the WebView's key listener (Robolectric's WebView does not dispatch keys)
		WebView web = shownWebView();
		View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
		keys.onKey(web, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shownWebView());
		assertTrue(history().contains(second));
	}

	@Test
	public void errorsOfferRetryAndCancel() throws Exception {
		// With the server down the payId request fails, and the dialog offers retry on its
		// positive button and cancel on its negative one.
		mServer.stop();
		payPurchase("gold");
		settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络错误，请重试", shadowOf(dialog).getMessage().toString());
		mServer.start();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(awaitPostedForm().get("payId"));
		callPage("closePage");

		mServer.stop();
		payPurchase("gold");
		settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shownWebView());

		mServer.start();
		payPurchase("gold");
		awaitPostedForm();
		WebView web = shownWebView();
		// Loading another URL through the WebViewClient shows a progress dialog; cancelling it
		// asks for confirmation, and the positive answer closes the page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://passport.example/m/next.do");
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要取消购买吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shownWebView());
	}

	@Test
	public void paidAndFailedReachGameOnceWhileStarted() throws Exception {
		mPurchase.startPurchase(1, 2);
		String paid = order(1);
		String failed = order(-1);
		// update hands each settled order to the game once, in the order they were paid; a second
		// update hands nothing new.
		mPurchase.update();
		List<String> handed = game();
		assertEquals(2, handed.size());
		assertTrue(handed.get(0), handed.get(0).startsWith("nativeOnPurchaseDone result=1 serverstatus=1 orderid=" + paid + " gameid=7"));
		assertTrue(handed.get(0), handed.get(0).contains("payprice=6.00 paymemo=gold"));
		assertTrue(handed.get(1), handed.get(1).startsWith("nativeOnPurchaseDone result=-1 serverstatus=-1 orderid=" + failed));
		mPurchase.update();
		assertEquals(2, game().size());

		// After stopPurchase a paid order is not handed on by update.
		mPurchase.stopPurchase();
		order(1);
		mPurchase.update();
		assertEquals(2, game().size());
	}

	@Test
	public void settledStatusesAreConfirmed() throws Exception {
		// A -4 status makes KZPurchase post payComplete for the order, and freePurchase then
		// leaves the history file empty.
		String invalid = order(-4);
		assertEquals(invalid, mServer.requests(CONFIRM).get(0).mFields.get("payId"));
		mPurchase.freePurchase();
		assertTrue(history().isEmpty());
	}

	@Test
	public void progressingOrderIsAskedAgainAtMostReqcountTimes() throws Exception {
		mPurchase.startPurchase(0, 2);
		String payId = order(0);
		// Closing the page sent the first query, so three queries in all means the three polls
		// added two, the last still for this payId; a 0 status sends no message to the game.
		for (int poll = 0; poll < 3; ++poll) {
			Thread.sleep(5);
			mPurchase.update();
			settle();
		}
		List<PayServer.Request> asked = mServer.requests(QUERY);
		assertEquals(3, asked.size());
		assertEquals(payId, asked.get(2).mFields.get("payIds"));
		assertTrue(game().isEmpty());
	}

	@Test
	public void finishPurchaseConfirmsAndDropsOrder() throws Exception {
		mPurchase.startPurchase(1, 2);
		String payId = order(1);
		// finishPurchase posts payComplete for the order and keeps update from handing it on.
		mPurchase.finishPurchase(payId);
		settle();
		assertEquals(payId, mServer.requests(CONFIRM).get(0).mFields.get("payId"));
		mPurchase.update();
		assertTrue(game().isEmpty());
		mPurchase.freePurchase();
		assertTrue(history().isEmpty());
	}

	@Test
	public void savedOrdersAreHandedOnOrConfirmedAfterRestart() throws Exception {
		String payId = order(1);
		String finished = order(1);
		mPurchase.update();
		mPurchase.finishPurchase(finished);
		mPurchase.freePurchase(); // saved while its confirmation is on the way
		settle();
		assertTrue(game().isEmpty());

		// A new activity brings a new KZPurchase; initPurchase reads the saved orders, and
		// startPurchase resends the finished order's confirmation.
		startActivity();
		mPurchase.initPurchase();
		mPurchase.startPurchase(1, 2);
		settle();
		List<PayServer.Request> confirms = mServer.requests(CONFIRM);
		assertEquals(2, confirms.size());
		assertEquals(finished, confirms.get(1).mFields.get("payId"));
		mPurchase.update();
		// Only the paid but unfinished order reaches the game after the restart.
		assertEquals(1, game().size());
		assertTrue(game().get(0), game().get(0).startsWith("nativeOnPurchaseDone result=1 serverstatus=1 orderid=" + payId));
	}
}
