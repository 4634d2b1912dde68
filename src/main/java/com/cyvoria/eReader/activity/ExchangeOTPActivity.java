/*
 * Turns the current session into a one-time password and opens the bookstore with it. onCreate
 * picks a default address from the test or production feed setting and lets intent extras override
 * it. It then registers a receiver for SESSION_KEY_2_OTP broadcasts, starts the request and keeps
 * the returned ticket id. The receiver handles only broadcasts carrying that ticket: it stores the
 * message on SUCCEED, and on END it passes the OTP, address and optional tracking string to
 * SystemManager and finishes. onDestroy unregisters the receiver.
 */
package com.cyvoria.eReader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.cyvoria.eReader.BaseActivity;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.CommunicationsManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.communication.FeedApiURL;
import com.cyvoria.eReader.manager.communication.RequestEvent;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.util.LogUtil;

public class ExchangeOTPActivity extends BaseActivity
{

	private static final String TAG = ExchangeOTPActivity.class.getSimpleName();

	/**
	 * Ticket returned by sessionKey2OTP; the receiver drops any broadcast whose ticket differs
	 * from this value.
	 */
	private long session2OtpTicketId;
	/**
	 * Stays empty unless a SUCCEED event arrives before END, so an END after ERROR opens the
	 * bookstore with an empty OTP.
	 */
	private String OTPString = "";
	private String bookStoreAddress;
	private String utmStr;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_exchange_otp);
		
		if(FeedApiURL.isTest())
		{
			bookStoreAddress = "http://bookstore-test.example/";
		}
		else
		{
			bookStoreAddress = "http://bookstore.example/";
		}
		

		// Any extras bundle replaces the default address with its bookStoreAddress value; the
		// default is kept when that key is absent.
		if (getIntent().getExtras() != null)
		{
			bookStoreAddress = getIntent().getExtras().getString("bookStoreAddress", bookStoreAddress);
			// Null when the extras lack utmStr; it also stays null when there are no extras at
			// all.
			utmStr = getIntent().getExtras().getString("utmStr", null);
		}

		// The receiver is registered before the request starts, so events sent once the ticket
		// exists are already caught.
		IntentFilter filter = new IntentFilter(RequestType.SESSION_KEY_2_OTP.toString());
		CommunicationsManager.getInstance().registerReceiver(session2OtpReceiver, filter);
		session2OtpTicketId = SyncDataLogic.getInstance().sessionKey2OTP();
		LogUtil.i(TAG, "session2OtpTicketId : " + session2OtpTicketId);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		CommunicationsManager.getInstance().unRegisterReceiver(session2OtpReceiver);
	}

	private BroadcastReceiver session2OtpReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			LogUtil.i(TAG, "onReceive intent : " + intent.toString());
			Bundle bdl = intent.getExtras();
			RequestEvent.SessionKey2OTP event = (RequestEvent.SessionKey2OTP) bdl.getSerializable("event");
			String message = bdl.getString("message");
			long ticket = bdl.getLong("ticket");

			if (session2OtpTicketId == ticket)
			{
				switch (event)
				{
					case START:
					{
						LogUtil.i(TAG, "SESSION_KEY_2_OTP START");
						break;
					}
					case SUCCEED:
					{
						LogUtil.i(TAG, "SESSION_KEY_2_OTP SUCCEED, message: " + message);
						OTPString = message;
						break;
					}
					case ERROR:
					{
						LogUtil.i(TAG, "SESSION_KEY_2_OTP ERROR");
						break;
					}
					// END is the only event that leaves the screen, whatever came before it.
					case END:
					{
						LogUtil.i(TAG, "SESSION_KEY_2_OTP END");

						SystemManager.getInstance().gotoBookStore(ExchangeOTPActivity.this, OTPString, bookStoreAddress, utmStr);
						finish();
						break;
					}
					default:
					{
						LogUtil.i(TAG, "SESSION_KEY_2_OTP default");
						break;
					}
				}
			}
		}
	};
}
