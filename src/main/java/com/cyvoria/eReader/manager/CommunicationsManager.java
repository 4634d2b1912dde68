/*
 * Provides app-wide helpers for in-process broadcasts, a single-thread queue for requests with
 * stop and clean controls, version strings kept after saving, and switching push messaging on and
 * off. A running RequestRunnable publishes itself in the shared runnable field so stop and clean
 * can flag it, and both swap in a fresh executor before shutting down the old one. The listener
 * gets onFinish from a request that completed unstopped and onStop from stop. Push is turned off
 * by clearing the token and cancelling the PushReceiver alarm, and on again by fetching a new
 * Firebase token.
 */
package com.cyvoria.eReader.manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.manager.communication.PushReceiver;
import com.cyvoria.eReader.manager.communication.Request;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommunicationsManager {

	private static CommunicationsManager commMgr = null;
	private static final String TAG = "CommunicationsManager";

	// --Singleton--
	public static synchronized CommunicationsManager getInstance() {
		if (commMgr == null)
			commMgr = new CommunicationsManager();
		return commMgr;
	}


	public static final String REQUEST_TYPE = "request type";
	public static final String EVENT = "event";
	public static final String RESULT_CODE = "result code";
	public static final String TICKET = "ticket";
	public static final String DATA = "data";
	public static final String MESSAGE = "message";
	private String version;
	private String bookListVersion;

	/**
	 * All three go through LocalBroadcastManager, so broadcasts stay inside this process; a
	 * receiver must be unregistered with the same object that was registered.
	 */
	public void unRegisterReceiver(BroadcastReceiver aReceiver) {
		LocalBroadcastManager.getInstance(HBApplication.getAppContext()).unregisterReceiver(aReceiver);
	}

	public void registerReceiver(BroadcastReceiver aReceiver, IntentFilter aFilter) {
		LocalBroadcastManager.getInstance(HBApplication.getAppContext()).registerReceiver(aReceiver, aFilter);
	}

	public boolean sendBroadcast(Intent aIntent) {
		return LocalBroadcastManager.getInstance(HBApplication.getAppContext()).sendBroadcast(aIntent);
	}

	// --request--
	private ExecutorService executorService = Executors.newSingleThreadExecutor();
	private Thread pushThread;

	/**
	 * The new executor is installed first so work submitted afterwards runs on a fresh thread;
	 * shutdownNow then interrupts the old one, which can cut the pause or the request short.
	 */
	public void stop() {
		ExecutorService tmpService = executorService;
		executorService = Executors.newSingleThreadExecutor();
		RequestRunnable tmpRunnable = runnable;
		if (tmpRunnable != null) {
			tmpRunnable.setStop();
		}
		tmpService.shutdownNow();
	}

	/**
	 * Same as stop, but flags the running request without calling onStop.
	 */
	public void clean() {
		ExecutorService tmpService = executorService;
		executorService = Executors.newSingleThreadExecutor();
		RequestRunnable tmpRunnable = runnable;
		if (tmpRunnable != null) {
			tmpRunnable.setClean();
		}
		tmpService.shutdownNow();
	}

	private RequestRunnable runnable;

	private class RequestRunnable implements Runnable {

		private RequestType requestType;
		private Request request;
		private boolean isStop;

		public RequestRunnable(Request request, RequestType requestType) {
			this.request = request;
			this.requestType = requestType;
		}

		@Override
		public void run() {
			// Published so stop and clean can reach the request in progress; cleared again when
			// run ends, even after an exception.
			runnable = this;
			long executorStartTime = System.currentTimeMillis();
			try {
				// Short pause before the request; an interrupt here is only printed, and the
				// isStop check below still decides whether the request runs.
				Thread.sleep(100);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			try {
				executorStartTime = System.currentTimeMillis();
				Request currentRequest = request;
				// isStop is checked before running and again before onFinish, so a request stopped
				// midway never reports finish.
				if (currentRequest != null && !isStop) {
					currentRequest.run();
					if (listener != null && !isStop) {
						listener.onFinish(requestType);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			runnable = null;

		}

		/**
		 * onStop fires at once on the caller's thread, even while the request itself may still be
		 * running.
		 */
		public void setStop() {
			isStop = true;
			if (listener != null) {
				listener.onStop(requestType);
			}

		}

		public void setClean() {
			isStop = true;
		}
	}

	public interface RequestListener {
		void onStop(RequestType type);

		void onFinish(RequestType type);
	}

	private RequestListener listener;

	public void setListener(RequestListener listener) {
		this.listener = listener;
	}

	/**
	 * Kept only in memory; both getters return null until this is first called.
	 */
	public void saveVersion(String version, String bookListVersion) {
		this.version = version;
		this.bookListVersion = bookListVersion;
		SystemManager
				.dbgLog(TAG, "setLastUpdate app version=" + this.version + ", bookListVer=" + bookListVersion);
	}

	public String getVersion() {
		return version;
	}
	public String getBookListVersion() {
		return bookListVersion;
	}

	private CommunicationsManager() {
	}

	public void stopPushServer() {
		if (!UserPreferencesManager.getInstance().getGCMToken().isEmpty())
			UserPreferencesManager.getInstance()
					.clearGCMToken();

		// cancel the pending push alarm off the calling thread
		new Thread(new Runnable() {

			@Override
			public void run() {
				AlarmManager alarmManager = (AlarmManager) HBApplication
						.getAppContext().getSystemService(Context.ALARM_SERVICE);
				// The cancel only finds an alarm whose PendingIntent used this same PushReceiver
				// intent and request code 0.
				Intent intent = new Intent(HBApplication.getAppContext(), PushReceiver.class);
				alarmManager.cancel(PendingIntent.getBroadcast(HBApplication.getAppContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
			}
		}).start();
		pushThread = null;

	}

	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(HBApplication.getAppContext());
		return resultCode == ConnectionResult.SUCCESS;
	}

	/**
	 * Turns push on again: the token stopPushServer cleared is fetched from Firebase, stored and
	 * uploaded, as MainActivityV5 does at the start, off the calling thread.
	 */
	public void sendPushServer() {
		// getToken is asynchronous, so the thread only starts the task; the listener stores the
		// token before triggering the upload and does nothing when the fetch fails.
		pushThread = new Thread(() -> FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
			if (task.isSuccessful()) {
				UserPreferencesManager.getInstance().saveGCMToken(task.getResult());
				SyncDataLogic.getInstance().uploadGCMToken();
			}
		}));
		pushThread.start();
	}

}
