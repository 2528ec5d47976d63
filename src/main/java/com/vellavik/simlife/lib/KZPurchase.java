/*
 * Runs an in-game web payment flow, then tracks each order it produces until the server settles
 * it. payPurchase fills the current order from the caller and the device, then posts a message so
 * that show() adds a WebView. show() asks the order server for a pay id and posts a signed form to
 * the pay page. Closing the view stores the order in a local file and polls its status. update(),
 * called repeatedly, polls open orders on a timer and passes settled ones to native code, while
 * finishPurchase confirms an order so it gets dropped. Two hashtables and a vector, shared with
 * the HTTP callbacks, hold stored orders, orders being polled and orders waiting to be reported.
 */
package com.vellavik.simlife.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KZPurchase {

	/**
	 * One payment order. The same record is used for the order being shown, for entries saved to
	 * disk, and for the user data of status and confirm requests.
	 */
	private static class OrderInfo{

		//////////////////////////////////////////////////////////////////
		// 充值状态ENUM
		//0 充值中, 1 充值成功, -1 充值失败, -2超时，-3验证错误, -4无效订单号,2 充值状态已确认。
		public static final int STATUS_PROGRESSING 		= 0; // 充值中
		/**
		 * The server returns these values in the "status" field of a status reply, and they are
		 * stored in mServerStatus.
		 */
		public static final int STATUS_SUCCESSFUL   	= 1; // 充值成功
		public static final int STATUS_FAILED      		= -1;// 充值失败
		public static final int STATUS_TIMEOUT      	= -2;// 超时
		public static final int STATUS_VERIFYERROR    	= -3;// 验证错误
		public static final int STATUS_INVALIDORDER   	= -4;// 无效订单号
		public static final int STATUS_ALREADYCONFIRM   = 2;// 充值状态已确认。

		/**
		 * Client-side outcome passed to native code: 0 while pending, 1 for success, -1 for
		 * failure, and -2 once the order is settled and only needs confirming.
		 */
		public int mResult 				= 0;
		/**
		 * Last status received from the server. Only 0 (progressing) and -3 (verify error) keep
		 * the order in the polling loop.
		 */
		public int mServerStatus 		= 0;
		public String mOrderID 			= "";
		public String mGameID 			= "";
		public String mAreaID			= "";
		public String mServerID			= "";
		public String mIMEI 			= "";
		public String mAccountID		= "";
		public String mRoleID			= "";
		public Double mPayPrice     	= 0.0;
		public String mPayMemo 			= "";
		public String mCBURL			= "";
		public String mChannelID		= "";
		public String mDeviceType		= "";
		public String mDeviceID			= "";
		public String mGVersion			= "";
		public String mOSVersion		= "";
		public String mUserData 		= "";
		public String mPayType 			= "";
		/**
		 * Set by finishPurchase. A finished order is no longer polled or reported; it stays in the
		 * list only until its confirm request succeeds.
		 */
		public boolean mFinished 		= false;
		/**
		 * Number of status polls left for this order, where -1 means unlimited. It is not saved to
		 * disk, so a loaded order stays at -1 until startPurchase sets it.
		 */
		public int mRequestCount 		= -1;
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Request OrderURL
	private String mRequestOrderURL = "http://pay.example/pay/getPayid";
	// Get Orders Status URL
	private String mGetOrdersStatusURL = "http://pay.example/pay/queryOrdersStatus";
	// Confirm OrderURL
	private String mConfirmOrderURL = "http://pay.example/pay/payComplete";
	// Pay WebService URL
	private String mWebServiceURL = "http://passport.example/m/pay.do?m=toPay";
	// 签名用的密钥
	private String mKey = "YOUR_SIGN_KEY";

	// info
	private Cocos2dxActivity mMainActivity 		= null;

	/**
	 * Shared sender for all order, status and confirm requests. Each call takes a listener plus a
	 * user-data object, and the callbacks get that object back through the request stub.
	 */
	JSONHttpRequest mJSONHttpRequest = null;

	//////////////////////////////////////////////////////////////////////////////
	// Variables...
	private static boolean mStarted = false; // 是否开始了支付的在线处理
	/**
	 * Static order for the payment currently on screen. It is replaced by each payPurchase call
	 * and read by show(), dismiss() and the request builders.
	 */
	private static OrderInfo mCurOrder = null; // 当前的订单信息
	/**
	 * Kept in milliseconds. startPurchase(20, 10), for example, sets it to 20 * 1000 = 20000, so
	 * update() polls at most once every 20 seconds.
	 */
	private int mRequestInterval = 20 * 1000; // 每次请求间隔时间(毫秒)
	/**
	 * Copied into an order's mRequestCount by payPurchase and startPurchase.
	 */
	private int mTryRequestCount = 10; // 每次订单尝试请求次数
	// Hashtable
	private Hashtable<String, OrderInfo> mOrderList = new Hashtable<String, OrderInfo>();
	// 请求状态返回的订单信息列表
	private Hashtable<String, OrderInfo> mRequestStatusList = new Hashtable<String, OrderInfo>();
	// 需要通知的订单
	private Vector<OrderInfo> mNotifyOrderList = new Vector<OrderInfo>();

	/**
	 * Step the purchase UI has reached. retry() reads it to decide which request to send again.
	 */
	private final int STATE_READY         = 0;
	private final int STATE_REQUESTORDER  = 1;
	private final int STATE_WEBBROWSER  = 2;

	/**
	 * Also the "what" code the handler treats as "close the purchase UI". DIALOG_RETRY has the
	 * same value 1; message 0 opens the UI.
	 */
	public final int DIALOG_FIRST = 1;

	public final int DIALOG_RETRY = 1;
	public final int DIALOG_CANCEL = 2;

	public final int DIALOG_LAST = 2;

	private int mState = STATE_READY;

	// Default Strings...
	private String mSTR_Connecting 		= null;
	private String mSTR_NetworkError 	= null;
	private String mSTR_OK		 		= null;
	private String mSTR_Retry	 		= null;
	private String mSTR_Cancel	 		= null;
	private String mSTR_CancelComfirm	 		= null;

	// UI
	private WebView mWebView = null;
	/**
	 * Non-null exactly while a spinner dialog exists. showProgressDialog creates a new one only
	 * when this is null.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Records that a spinner was up. The back-key cancel path clears mProgressDialog but not this
	 * flag, which lets the cancel dialog bring the spinner back.
	 */
	private boolean mShowProgressDialog = false;
	private boolean mShowPurchaseUI = false;

	// 充值订单返回的信息
	private JSONObject mOrderRespondJSON = null;

	// request order
	private JSONHttpRequestStub mRequestOrder = null;

	// JSInterface
	private Object mJSInterface = new Object()
	{
		// Methods on this object are callable from page JavaScript as purchase.onSuccess(), and so
		// on. WebView runs them off the UI thread, so each one only posts the close message to
		// mHandler.
		@SuppressWarnings("unused")
		public void onSuccess()
		{
			mHandler.sendEmptyMessage(DIALOG_FIRST);
		}

		@SuppressWarnings("unused")
		public void onFail()
		{
			mHandler.sendEmptyMessage(DIALOG_FIRST);
		}

		@SuppressWarnings("unused")
		public void closePage()
		{
			mHandler.sendEmptyMessage(DIALOG_FIRST);
		}
	};

	/**
	 * Handles the reply to doRequestOrder. On success it stores the pay id and moves on to the pay
	 * page; on error it offers a retry.
	 */
	private JSONHttpRequestListener mRequestOrderListener = new JSONHttpRequestListener()
	{
		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub InRequestStub)
		{
			// Only the request still held in mRequestOrder counts. A reply from a request that was
			// cancelled or replaced is ignored.
			if( mRequestOrder == InRequestStub )
			{
				mRequestOrder = null;

				// 得到结果JSON
				mOrderRespondJSON = InRequestStub.mJSONObject;

				boolean errorJSON = true;

				// 得到订单id
				if( mOrderRespondJSON != null && mOrderRespondJSON.has("payId") )
				{
					try {
						// From here on the order has an id, so a later dismiss() saves it and
						// polls its status.
						mCurOrder.mOrderID = mOrderRespondJSON.getString("payId");
						errorJSON = false;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				if( errorJSON )
				{
					onError();
				}else{

					// 提交充值
					doWebServcie();

					// The spinner from doRequestOrder is still up, so the showProgressDialog
					// inside doWebServcie does nothing. This call then closes it, and the WebView
					// client shows a new spinner when the page navigates.
					hideProgressDialog();
				}
			}
		}

		@Override
		public void OnJSONRequestError(JSONHttpRequestStub InRequestStub, int InErrorCode)
		{
			mRequestOrder = null;

			hideProgressDialog();
			onError();
		}

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub InRequestStub)
		{
			mRequestOrder = null;

			hideProgressDialog();
		}
	};

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Handler
	private Handler mHandler = null;

	// Constructor
	public KZPurchase(Cocos2dxActivity InMainActivity)
	{
		// The view, its clients and the handler are built once here and reused by every purchase;
		// show() and dismiss() only attach the view to the activity layout and detach it.
		mMainActivity = InMainActivity;

		mJSONHttpRequest = new JSONHttpRequest(mMainActivity);

		mWebView = new WebView(mMainActivity);
		mWebView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.setWebChromeClient(new WebChromeClient(){
			
		});
		
		// The client drives the spinner. Navigation shows it, and a finished page or a load error
		// hides it.
		mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				hideProgressDialog();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				
				hideProgressDialog();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				showProgressDialog();
				// Calls the default behaviour, so the WebView loads the link itself while the
				// spinner stays up.
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
										   SslError error) {
				// 证书无效时不继续加载
				handler.cancel();
			}
		});

		mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				boolean bResult = false;

				// Only the key-down event is consumed. Back closes the purchase UI through the
				// handler instead of going back in the page history.
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						bResult = true;
						mHandler.sendEmptyMessage(DIALOG_FIRST);
					}
				}

				return bResult;
			}
		});

		mWebView.addJavascriptInterface(mJSInterface, "purchase");

		// Uses the default Handler constructor, which binds to the Looper of the thread that
		// creates this object, so show() and dismiss() run on that thread whatever thread posts
		// the message.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				switch(msg.what)
				{
					case 0:
					{
						show();
					}
					break;

					case DIALOG_FIRST:
					{
						dismiss();
					}
					break;
				}
			}
		};

		mSTR_Connecting = "正在连接，请稍候...";
		mSTR_NetworkError = "网络错误，请重试";
		mSTR_OK = "确定";
		mSTR_Retry = "重试";
		mSTR_Cancel = "取消";
		mSTR_CancelComfirm = "您确定要取消购买吗？";
	}

	/**
	 * Does nothing if a spinner already exists. Cancelling the spinner with the back key drops it
	 * and asks the user whether to abandon the purchase.
	 */
	private void showProgressDialog()
	{
		if( mProgressDialog == null )
		{
			mProgressDialog = new ProgressDialog( mMainActivity );
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setMessage(mSTR_Connecting);

			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					mProgressDialog = null;
					onUserCancel();
				}
			} );

			mProgressDialog.show();

			mShowProgressDialog = true;
		}
	}

	/**
	 * Clears both the dialog and the flag, so a later cancel dialog will not bring the spinner
	 * back.
	 */
	private void hideProgressDialog()
	{
		if( mProgressDialog != null )
		{
			mShowProgressDialog = false;
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	private void onError()
	{
		showDialog(DIALOG_RETRY);
	}

	private void onUserCancel()
	{
		showDialog(DIALOG_CANCEL);
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Show/Hide
	public void show()
	{
		// The window leaves fullscreen while the page is shown, and dismiss() restores fullscreen.
		mShowPurchaseUI = true;

		mMainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mMainActivity.mMainLayout.addView(mWebView);
		mWebView.bringToFront();
		mWebView.requestFocus();

		// Blanks the page and history left by an earlier purchase, because the same WebView is
		// reused.
		mWebView.clearView();
		mWebView.clearHistory();

		mState = STATE_READY;
		// Request OrderID
		doRequestOrder();
	}

	/**
	 * Closes the purchase UI from any step: the back key, a JavaScript callback, or the Cancel or
	 * OK dialog buttons.
	 */
	public void dismiss()
	{
		mWebView.clearView();
		mMainActivity.mMainLayout.removeView(mWebView);
		mMainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 关闭的时候，判断一下，有没有得到订单号码，如果没有就不需要请求服务器
		if( !mCurOrder.mOrderID.equals("") )
		{
			synchronized (mOrderList) {
				mOrderList.put(mCurOrder.mOrderID, mCurOrder);
				this.saveLocalOrder();
			}

			requestOrderInfo(mCurOrder);
		}

		// Drops an order request that is still waiting, so its reply cannot open the pay page
		// after the view is gone.
		if( mRequestOrder != null )
		{
			mJSONHttpRequest.cancel(mRequestOrder);
			mRequestOrder = null;
		}

		mShowPurchaseUI = false;
	}

	/**
	 * Both dialogs are modal; setCancelable(false) means only their buttons close them. The retry
	 * dialog re-runs the step in mState, and the cancel dialog either closes the purchase or
	 * brings back the spinner.
	 */
	private void showDialog(int id) {
		switch (id) {
		case DIALOG_RETRY: {
			Dialog dlg = new AlertDialog.Builder(mMainActivity)
					.setMessage(mSTR_NetworkError)
					.setCancelable(false)
					.setPositiveButton(mSTR_Retry,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									retry();
									dialog.cancel();
								}
							})
					.setNegativeButton(mSTR_Cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									dismiss();
								}
							})
					.create();
			dlg.show();
		}
		break;

		case DIALOG_CANCEL: {
			Dialog dlg = new AlertDialog.Builder(mMainActivity)
					.setMessage(mSTR_CancelComfirm)
					.setCancelable(false)
					.setPositiveButton(mSTR_OK,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									dismiss();
								}
							})
					.setNegativeButton(mSTR_Cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();

									// If the spinner was up when the user pressed back, choosing
									// not to cancel shows a fresh one again.
									if( mShowProgressDialog )
									{
										showProgressDialog();
									}
								}
							})
					.create();
			dlg.show();
		}
		break;
		}
	}

	/**
	 * First network step. It cancels any earlier order request and sends the current order's
	 * fields to the order server with mCurOrder as user data.
	 */
	void doRequestOrder()
	{
		// 清空上一次订单返回
		mOrderRespondJSON = null;

		if( mRequestOrder != null )
		{
			mJSONHttpRequest.cancel(mRequestOrder);
		}
		mState = STATE_REQUESTORDER;

		//////////////////////////////////////////////////////////////////////////////////
		// 以下的参数名字，都不能乱动，因为直接是服务器程序用的
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		paramPairs.add( new BasicNameValuePair( "gameid", mCurOrder.mGameID ) );
		paramPairs.add( new BasicNameValuePair( "areaid", mCurOrder.mAreaID ) );
		paramPairs.add( new BasicNameValuePair( "serverid", mCurOrder.mServerID ) );
		paramPairs.add( new BasicNameValuePair( "imei", mCurOrder.mIMEI ) );
		paramPairs.add( new BasicNameValuePair( "accountid", mCurOrder.mAccountID ) );
		paramPairs.add( new BasicNameValuePair( "roleid", mCurOrder.mRoleID ) );
		// Double.toString here, so a price of 6 is sent as "6.0", while the pay form and the
		// signature use "6.00".
		paramPairs.add( new BasicNameValuePair( "payprice", mCurOrder.mPayPrice.toString() ) );
		paramPairs.add( new BasicNameValuePair( "paymemo", mCurOrder.mPayMemo ) );
		paramPairs.add( new BasicNameValuePair( "cburl", mCurOrder.mCBURL ) );
		paramPairs.add( new BasicNameValuePair( "channel", mCurOrder.mChannelID ) );
		paramPairs.add( new BasicNameValuePair( "device_type", mCurOrder.mDeviceType ) );
		paramPairs.add( new BasicNameValuePair( "device_id", mCurOrder.mDeviceID ) );
		paramPairs.add( new BasicNameValuePair( "gversion", mCurOrder.mGVersion ) );
		paramPairs.add( new BasicNameValuePair( "osversion", mCurOrder.mOSVersion ) );
		paramPairs.add( new BasicNameValuePair( "payTypeId", mCurOrder.mPayType ) );

		// The stub is kept so the listener can recognise this request and so dismiss() can cancel
		// it.
		mRequestOrder = mJSONHttpRequest.request(mRequestOrderURL, paramPairs, mRequestOrderListener, mCurOrder);

		// 显示转圈
	    showProgressDialog();
	}

	/**
	 * Second step. It builds a form from the pay id and time in the order reply, signs it with
	 * MD5, and posts it into the WebView so the pay page loads.
	 */
	void doWebServcie()
	{
		String payId = "";
		String payTime = "";
		String key = mKey;

		//////////////////////////////////////////////////////////////////////////////////
		// 以下的参数名字，都不能乱动，因为直接是服务器程序用的
		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();

		boolean errorJSON = true;

		// 得到订单id
		if( mOrderRespondJSON != null && mOrderRespondJSON.has("payId") )
		{
			try {
				payId = mOrderRespondJSON.getString("payId");
				if(mOrderRespondJSON.has("time")) {
					payTime = mOrderRespondJSON.getString("time");
					errorJSON = false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Without both payId and time the form cannot be signed. The state goes back to
		// STATE_REQUESTORDER so that Retry fetches a new order.
		if( errorJSON )
		{
			onError();
			mState = STATE_REQUESTORDER;
			return;
		}

		paramPairs.add( new BasicNameValuePair( "payTypeId", mCurOrder.mPayType ) );
		paramPairs.add( new BasicNameValuePair( "payId", payId ) );
		paramPairs.add( new BasicNameValuePair( "paytime", payTime ) );
		paramPairs.add( new BasicNameValuePair( "gameid", mCurOrder.mGameID ) );
		paramPairs.add( new BasicNameValuePair( "areaid", mCurOrder.mAreaID ) );
		paramPairs.add( new BasicNameValuePair( "serverid", mCurOrder.mServerID ) );
		paramPairs.add( new BasicNameValuePair( "imei", mCurOrder.mIMEI ) );
		paramPairs.add( new BasicNameValuePair( "accountid", mCurOrder.mAccountID ) );
		paramPairs.add( new BasicNameValuePair( "roleid", mCurOrder.mRoleID ) );
		paramPairs.add( new BasicNameValuePair( "payprice", String.format("%.2f", mCurOrder.mPayPrice) ) );
		paramPairs.add( new BasicNameValuePair( "paymemo", mCurOrder.mPayMemo ) );

		// Concatenates pay id, game id, device id, the price with two decimals, pay time, memo and
		// key. With payId "P1", game "g", device "d", price 6, time "t" and memo "m", it starts
		// with "P1gd6.00tm" and ends with the key.
		String signstr = String.format("%s%s%s%.2f%s%s%s",
										payId,
										mCurOrder.mGameID,
										mCurOrder.mIMEI,
										mCurOrder.mPayPrice,
										payTime,
										mCurOrder.mPayMemo,
										key);

		// Set before posting, so a Retry chosen after a page failure posts the same form again
		// instead of asking for a new order.
		mState = STATE_WEBBROWSER;

		try {
			paramPairs.add(new BasicNameValuePair( "sign", toMd5(signstr.getBytes("UTF-8"))));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		try {
			// The form is URL-encoded in UTF-8 and its bytes become the POST body of the WebView
			// request.
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(paramPairs, HTTP.UTF_8);
			mWebView.postUrl(mWebServiceURL, EntityUtils.toByteArray(entity));

			// 显示转圈
			showProgressDialog();
		} catch (Exception e) {
			e.printStackTrace();
			onError();
			mState = STATE_REQUESTORDER;
		}
	}

	/**
	 * In STATE_READY nothing is sent again.
	 */
	void retry()
	{
    	switch(mState)
    	{
    		case STATE_REQUESTORDER:
    		{
    			doRequestOrder();
    		}
    		break;

    		case STATE_WEBBROWSER:
    		{
    			doWebServcie();
    		}
    		break;
    	}
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Event
	public void onResume()
	{
		// The WebView platform notification calls are wrapped in try blocks, so a failure is only
		// logged.
		try {
			WebView.enablePlatformNotifications();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onPause()
	{
		try {
			WebView.disablePlatformNotifications();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills mOrderList from disk. It must run before startPurchase, or stored orders are neither
	 * resumed nor reported.
	 */
	public void initPurchase()
	{
		loadLocalOrder();
	}

	/**
	 * Writes the current order list to disk.
	 */
	public void freePurchase()
	{
		saveLocalOrder();
	}

	/**
	 * Gives every stored order a fresh try count. Orders that are finished or already settled (-2)
	 * get their confirm request sent again, and orders with a final result of 1 or -1 are queued
	 * for update() to report.
	 */
	public void startPurchase(int interval, int reqcount)
	{
		mStarted = true;
		mRequestInterval = interval * 1000;
		mTryRequestCount = reqcount;

		synchronized (mOrderList) {
			Enumeration<KZPurchase.OrderInfo> enumeration = mOrderList.elements();
			if( enumeration != null )
			{
				while( enumeration.hasMoreElements() )
				{
					OrderInfo orderinfo = enumeration.nextElement();
					orderinfo.mRequestCount = mTryRequestCount;
					if( orderinfo.mFinished || -2 == orderinfo.mResult )
					{
						finishPurchase(orderinfo.mOrderID);
					}else if( 1 == orderinfo.mResult || -1 == orderinfo.mResult ){
						synchronized (mNotifyOrderList) {
							mNotifyOrderList.add(orderinfo);
						}
					}
				}
			}
		}
	}

	/**
	 * Only stops reports to native code. update() keeps polling the server.
	 */
	public void stopPurchase()
	{
		mStarted = false;
	}

	/**
	 * Entry point for a new purchase. Double.valueOf throws NumberFormatException if payprice is
	 * not a number, and in that case nothing is shown.
	 */
	public void payPurchase(
		        							String gameid,
		        							String areaid,
		        							String serverid,
		        							String accountid,
		        							String roleid,
		        							String payprice,
		        							String paymemo,
		        							String cburl,
		        							String channel,
		        							String userdata,
		        							String paytype
		        							)
	{
		mCurOrder = new OrderInfo();
		mCurOrder.mGameID = gameid;
		mCurOrder.mAreaID = areaid;
		mCurOrder.mServerID = serverid;
		mCurOrder.mAccountID = accountid;
		mCurOrder.mRoleID = roleid;
		mCurOrder.mPayPrice = Double.valueOf(payprice);
		mCurOrder.mPayMemo = paymemo;
		mCurOrder.mCBURL = cburl;
		mCurOrder.mChannelID = channel;
		mCurOrder.mUserData = userdata;
		mCurOrder.mPayType = paytype;
		// Each new order starts with the full number of status polls.
		mCurOrder.mRequestCount = mTryRequestCount;

		String imei = null;

		String packagename = mMainActivity.getClass().getPackage().getName();

		TelephonyManager tel = (TelephonyManager)mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);

		// The device id falls back in order: the telephony device id, then the Wi-Fi MAC address,
		// then a fixed constant.
		if( tel != null )
		{
			imei = tel.getDeviceId();
		}

		if( imei == null )
		{
			WifiManager wm = (WifiManager)mMainActivity.getSystemService(Context.WIFI_SERVICE);

			if( wm != null )
			{
				imei = wm.getConnectionInfo().getMacAddress();
			}

		}

		if( imei != null )
		{
			mCurOrder.mIMEI = imei;
		}else{
			mCurOrder.mIMEI = "1234567890";
		}

		mCurOrder.mDeviceType = "ANDK";
		mCurOrder.mDeviceID = Build.MODEL;
		mCurOrder.mOSVersion = Build.VERSION.SDK;

		try {
			mCurOrder.mGVersion = mMainActivity.getPackageManager().getPackageInfo(packagename, 0).versionName;
		} catch (Exception e) {
			mCurOrder.mGVersion = "0";
			e.printStackTrace();
		}

		// 显示当前购买器
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * An unknown id is ignored. Otherwise the order is marked finished and a confirm request is
	 * sent; the listener removes the order on success and resends on each error.
	 */
	public void finishPurchase(String orderid)
	{
		OrderInfo orderinfo = mOrderList.get(orderid);
		if( orderinfo != null )
		{
			orderinfo.mFinished = true;

			List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
			paramPairs.add( new BasicNameValuePair( "payId", orderid ) );

			mJSONHttpRequest.request(mConfirmOrderURL, paramPairs, mConfirmOrderListener, orderinfo);
		}
	}

	/**
	 * Must be called repeatedly, for example once per frame. The notify queue is cloned and
	 * cleared under its lock, so the native callbacks run without holding it.
	 */
	public void update()
	{
		if( mStarted )
		{
			Vector<OrderInfo> tempvector = null;

			synchronized (mNotifyOrderList) {
				if( mNotifyOrderList.size() > 0 )
				{
					tempvector = (Vector<OrderInfo>) mNotifyOrderList.clone();
					mNotifyOrderList.clear();
				}
			}

			if( tempvector != null )
			{
				int n = tempvector.size();

				for( int i = 0; i < n; ++i )
				{
					OrderInfo orderinfo = tempvector.elementAt(i);
					// An order confirmed after it was queued is skipped here, so it is not
					// reported as pending.
					if( !orderinfo.mFinished )
					{
						nativeOnPurchaseDone(
								orderinfo.mResult,
								orderinfo.mServerStatus,
								orderinfo.mOrderID,
								orderinfo.mGameID,
								orderinfo.mAreaID,
								orderinfo.mServerID,
								orderinfo.mAccountID,
								orderinfo.mRoleID,
								String.format("%.2f", orderinfo.mPayPrice),
								orderinfo.mPayMemo,
								orderinfo.mCBURL,
								orderinfo.mChannelID,
								orderinfo.mUserData
								);
					}
				}
			}
		}

		// Polls no more often than mRequestInterval. The status listener also resets time when a
		// reply, error or cancel arrives, so the next poll waits a full interval after that event.
		if( (System.currentTimeMillis() - time) > mRequestInterval )
		{
			requestOrderInfo();

			time = System.currentTimeMillis();
		}
	}

    /**
     * Time of the last poll or status reply, in milliseconds since the epoch.
     */
    private long time = System.currentTimeMillis();

	/**
	 * Reads an int count, then each order's fields in exactly the order saveLocalOrder writes
	 * them. Any change to one method must be made to both. If the file is missing or cut short,
	 * the exception is only logged and the orders read so far stay in the list.
	 */
	private void loadLocalOrder()
	{
		try
		{
			DataInputStream dis = new DataInputStream(new FileInputStream(new File(mMainActivity.getFilesDir(), "kzpurchasehistory.dat")));

			int n = dis.readInt();

			for(int i = 0; i < n; ++i )
			{
				OrderInfo orderinfo = new OrderInfo();

				orderinfo.mResult = dis.readInt();
				orderinfo.mServerStatus = dis.readInt();
				orderinfo.mOrderID = dis.readUTF();
				orderinfo.mGameID = dis.readUTF();
				orderinfo.mAreaID = dis.readUTF();
				orderinfo.mServerID = dis.readUTF();
				orderinfo.mIMEI = dis.readUTF();
				orderinfo.mAccountID = dis.readUTF();
				orderinfo.mRoleID = dis.readUTF();
				orderinfo.mPayPrice = dis.readDouble();
				orderinfo.mPayMemo = dis.readUTF();
				orderinfo.mCBURL = dis.readUTF();
				orderinfo.mChannelID = dis.readUTF();
				orderinfo.mDeviceType = dis.readUTF();
				orderinfo.mDeviceID = dis.readUTF();
				orderinfo.mGVersion = dis.readUTF();
				orderinfo.mOSVersion = dis.readUTF();
				orderinfo.mUserData = dis.readUTF();
				orderinfo.mFinished = dis.readBoolean();

				mOrderList.put(orderinfo.mOrderID, orderinfo);
			}

			dis.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites the whole file each time: the order count, then per order two ints, sixteen UTF
	 * strings, one double and one boolean. mPayType and mRequestCount are not saved.
	 */
	private void saveLocalOrder()
	{
		try
		{
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(mMainActivity.getFilesDir(), "kzpurchasehistory.dat")));

			dos.writeInt(mOrderList.size());

			Enumeration<KZPurchase.OrderInfo> enumeration = mOrderList.elements();

			if( enumeration != null )
			{
				while( enumeration.hasMoreElements() )
				{
					OrderInfo orderinfo = enumeration.nextElement();

					dos.writeInt(orderinfo.mResult);
					dos.writeInt(orderinfo.mServerStatus);
					dos.writeUTF(orderinfo.mOrderID);
					dos.writeUTF(orderinfo.mGameID);
					dos.writeUTF(orderinfo.mAreaID);
					dos.writeUTF(orderinfo.mServerID);
					dos.writeUTF(orderinfo.mIMEI);
					dos.writeUTF(orderinfo.mAccountID);
					dos.writeUTF(orderinfo.mRoleID);
					dos.writeDouble(orderinfo.mPayPrice);
					dos.writeUTF(orderinfo.mPayMemo);
					dos.writeUTF(orderinfo.mCBURL);
					dos.writeUTF(orderinfo.mChannelID);
					dos.writeUTF(orderinfo.mDeviceType);
					dos.writeUTF(orderinfo.mDeviceID);
					dos.writeUTF(orderinfo.mGVersion);
					dos.writeUTF(orderinfo.mOSVersion);
					dos.writeUTF(orderinfo.mUserData);
					dos.writeBoolean(orderinfo.mFinished);
				}
			}

			dos.flush();
			dos.close();
		}catch( Exception e ){
			e.printStackTrace();
		}
	}

	/**
	 * The confirm request carries the OrderInfo as user data. A successful reply deletes the order
	 * for good, while an error sends the confirm again with no limit.
	 */
	private JSONHttpRequestListener mConfirmOrderListener = new JSONHttpRequestListener() {

		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub InRequestStub) {
			// 在这里移除步骤已经成功处理了的订单请求
			if( InRequestStub.mUserData != null )
			{
				OrderInfo orderinfo = (OrderInfo) InRequestStub.mUserData;

				// 订单结束，就删除掉吧
				synchronized (mOrderList) {
					mOrderList.remove(orderinfo.mOrderID);
				}
			}
		}

		@Override
		public void OnJSONRequestError(JSONHttpRequestStub InRequestStub, int InErrorCode) {
			if( InRequestStub.mUserData != null )
			{
				OrderInfo orderinfo = (OrderInfo) InRequestStub.mUserData;

				// 确认失败，重新上报确认
				finishPurchase(orderinfo.mOrderID);
			}
		}

		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub InRequestStub) {

		}
	};

	/**
	 * Handles a status reply, a JSON array of objects holding payId and status. Each known order
	 * gets its server status mapped to a result. Afterwards every order sent in the request is
	 * removed from the pending-poll table so it can be polled again.
	 */
	private JSONHttpRequestListener mGetOrdersStatusListener = new JSONHttpRequestListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void OnJSONRequestDone(JSONHttpRequestStub InRequestStub) {

			try {
				if( InRequestStub.mJSONArray != null )
				{
					JSONArray jsarray = InRequestStub.mJSONArray;

					synchronized (mOrderList) {
						for( int i = 0; i < jsarray.length(); ++i )
						{
							JSONObject item = jsarray.getJSONObject(i);
							if( item.has("payId") && item.has("status"))
							{
								String orderid = item.getString("payId");

								OrderInfo orderinfo = mOrderList.get(orderid);
								if( orderinfo != null )
								{
									orderinfo.mServerStatus = item.getInt("status");
									// -1 and 1 are queued for reporting if the order is still open
									// and reporting has started. 2, -4 and -2 are treated as
									// settled: the result becomes -2 and the order is confirmed. 0
									// and -3 leave the order as it is for the next poll.
									switch(orderinfo.mServerStatus)
									{
										case OrderInfo.STATUS_FAILED:
										{
											orderinfo.mResult = -1;
											// 失败了就不需要再添加回去了，等待游戏再此请求充值，在startPurchase进行继续请求充值状态

											if( !orderinfo.mFinished && mStarted)
											{
												synchronized (mNotifyOrderList) {
													mNotifyOrderList.add(orderinfo);
												}
											}
										}
										break;

										case OrderInfo.STATUS_SUCCESSFUL:
										{
											orderinfo.mResult = 1;
											if( !orderinfo.mFinished && mStarted)
											{
												synchronized (mNotifyOrderList) {
													mNotifyOrderList.add(orderinfo);
												}
											}
										}
										break;

										case OrderInfo.STATUS_ALREADYCONFIRM:
										case OrderInfo.STATUS_INVALIDORDER:
										case OrderInfo.STATUS_TIMEOUT:
										{
											orderinfo.mResult = -2;
											finishPurchase(orderinfo.mOrderID);
										}
										break;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Remove Request
			Vector<OrderInfo> requestlist = (Vector<OrderInfo>)InRequestStub.mUserData;
			if( requestlist != null )
			{
				int n = requestlist.size();

				// Remove request status
				synchronized (mRequestStatusList) {
					for( int j = 0; j < n; ++j )
					{
						OrderInfo orderinfo = requestlist.elementAt(j);
						mRequestStatusList.remove(orderinfo.mOrderID);
					}
				}
			}

			time = System.currentTimeMillis();
		}

		@SuppressWarnings("unchecked")
		@Override
		public void OnJSONRequestError(JSONHttpRequestStub InRequestStub,int InErrorCode)
		{
			// The error and cancel paths clear the pending-poll entries the same way as a reply
			// does, so no order stays blocked from polling.
			time = System.currentTimeMillis();

			// Remove Request
			Vector<OrderInfo> requestlist = (Vector<OrderInfo>)InRequestStub.mUserData;

			if( requestlist != null )
			{
				int n = requestlist.size();

				// Remove request status
				synchronized (mRequestStatusList) {
					for( int j = 0; j < n; ++j )
					{
						OrderInfo orderinfo = requestlist.elementAt(j);
						mRequestStatusList.remove(orderinfo.mOrderID);
					}
				}

			}
		}

		@SuppressWarnings("unchecked")
		@Override
		public void OnJSONRequestCancel(JSONHttpRequestStub InRequestStub) {
			time = System.currentTimeMillis();

			// Remove Request
			Vector<OrderInfo> requestlist = (Vector<OrderInfo>)InRequestStub.mUserData;

			if( requestlist != null )
			{
				int n = requestlist.size();

				// Remove request status
				synchronized (mRequestStatusList) {
					for( int j = 0; j < n; ++j )
					{
						OrderInfo orderinfo = requestlist.elementAt(j);
						mRequestStatusList.remove(orderinfo.mOrderID);
					}
				}

			}
		}
	};

	/**
	 * Polls one order right away, ignoring its status and try count. dismiss() uses it right after
	 * the pay page closes. If the order is already waiting for a reply, nothing is sent.
	 */
	private void requestOrderInfo(OrderInfo orderinfo)
	{
		Vector<OrderInfo> requestlist = new Vector<OrderInfo>();

		synchronized(mRequestStatusList) {
			if(mRequestStatusList.get(orderinfo.mOrderID) == null) {
				mRequestStatusList.put(orderinfo.mOrderID, orderinfo);
				requestlist.add(orderinfo);
			} else {
				// 同一个订单号进行了多次调用请求服务器充值状态，不需要再重复调用了。
				return;
			}
		}

		List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
		paramPairs.add( new BasicNameValuePair( "payIds", orderinfo.mOrderID ) );
		mJSONHttpRequest.request(mGetOrdersStatusURL, paramPairs, mGetOrdersStatusListener, requestlist);
	}

	/**
	 * Periodic batch poll over all unfinished orders that still have tries left. Each visit uses
	 * up one try whether or not a request is sent; for example, a count of 10 allows ten visits,
	 * and -1 never runs out.
	 */
	private void requestOrderInfo()
	{
		Vector<OrderInfo> requestlist = new Vector<OrderInfo>();

		synchronized (mOrderList) {
			Enumeration<OrderInfo> enu = mOrderList.elements();

			if( enu != null )
			{
				while( enu.hasMoreElements() )
				{
					OrderInfo orderinfo = enu.nextElement();

					if( !orderinfo.mFinished )
					{
						if( -1 == orderinfo.mRequestCount || orderinfo.mRequestCount > 0 )
						{
							if( -1 != orderinfo.mRequestCount )
							{
								orderinfo.mRequestCount--;
							}

							switch(orderinfo.mServerStatus)
							{
								case OrderInfo.STATUS_PROGRESSING:
								case OrderInfo.STATUS_VERIFYERROR:
								{
									// An order already waiting for a reply is skipped, but its try
									// has still been used up above.
									synchronized (mRequestStatusList) {
										// 这个订单号已经在请求中，不重复请求
										if(mRequestStatusList.get(orderinfo.mOrderID) == null) {
											mRequestStatusList.put(orderinfo.mOrderID, orderinfo);
											requestlist.add(orderinfo);
										}
									}
								}
								break;
							}
						}
					}
				}
			}
		}

		if( !requestlist.isEmpty() )
		{
			// Joins the ids with commas and no trailing comma: orders A, B and C become "A,B,C".
			String orders = "";

			for( int i = 0; i < requestlist.size(); ++i )
			{
				String orderid = requestlist.elementAt(i).mOrderID;

				orders += orderid;
				if( i != requestlist.size() - 1 )
				{
					orders += ",";
				}
			}

			List<NameValuePair> paramPairs = new ArrayList<NameValuePair>();
			paramPairs.add( new BasicNameValuePair( "payIds", orders ) );
			mJSONHttpRequest.request(mGetOrdersStatusURL, paramPairs, mGetOrdersStatusListener, requestlist);
		}
	}

	/**
	 * Returns the lowercase hex MD5 of the bytes, always 32 characters. Any failure becomes a
	 * RuntimeException.
	 */
	private static String toMd5(byte[] bytes)
	{
		try
		{
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(bytes);
			return toHexString(algorithm.digest());
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	private static String toHexString(byte[] bytes)
	{
		StringBuilder hexString = new StringBuilder();
		for (byte b : bytes)
		{

			// Masking with 0xFF turns a negative byte into 0-255, so -1 gives "ff" instead of a
			// sign-extended value.
			String temp = Integer.toHexString(0xFF & b);

			// Pads single digits so each byte takes two characters: 10 gives "a", written as "0a".
			if (1 == temp.length())
			{
				hexString.append("0");
			}

			hexString.append(temp);
		}

		return hexString.toString();
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 充值结果回调
	private native void nativeOnPurchaseDone(
											int result,
											int serverstatus,
											String orderid,
					    					String gameid,
					    					String areaid,
					    					String serverid,
					    					String accountid,
					    					String roleid,
					    					String payprice,
					    					String paymemo,
					    					String cburl,
					    					String channel,
					    					String userdata
					    					);
}
