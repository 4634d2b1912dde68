package com.cyvoria.eReader;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.OperationTipsFragment;
import com.cyvoria.eReader.fragment.audio.AudioPlayerFragment;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.MD5_SHA1;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAudioPlayerPlayStateChangedEvent;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.RequestEventFamilyCheck;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;
import java.util.TimerTask;

public class MainActivityV5 extends FragmentActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {

	public static enum NEW_ARTICLE_OPEN {
        NONE,
        // 通过ArticleFragment打开
        BY_ARTICLEFRAGMENT,
        // 通过ReaderExtend打开
        BY_READER_EXTEND
    }
	public static enum NEW_SUBSCRIBE_OPEN {
        NONE,
        // 通过MainActivity打开
        BY_MAINACTIVITY,
        // 通过DialogActivity打开
        BY_DIALOGACTIVITY
    }
	public static int MSG_UPDATE_AUDIO_PLAY_STATUS;
	public static int MSG_SERVER_ASSIGN_SHIEF;
	public static int MSG_SERVER_AUDIO_BOOK;
	private static PlayerManager playerManager;
	protected WeakReference<AudioPlayerFragment> mAudioPlayerFragment;
	private List<WeakReference<AudioPlayerUpdateProgressListener>> updateProgressListenerRefs;

	protected MainFooterFragmentV5 mFooterFragment;
	private Bitmap mCoverBitmap;

	protected static class H extends Handler {

        private final WeakReference<MainActivityV5> mActivity;

        public H(MainActivityV5 mainActivity) {
            mActivity = new WeakReference<MainActivityV5>(mainActivity);
        }

		@Override
		public void handleMessage(android.os.Message message) {
            final MainActivityV5 activity = mActivity.get();
            if (activity != null) {
            	if (message.what == MSG_UPDATE_AUDIO_PLAY_STATUS) {
            		if(playerManager != null && playerManager.isPlayerExist()){
            			final int state = playerManager.getPlaybackState();
            			switch (state) {
	            			case 4:
	                            // 音频播完
	                        	playerManager.stayAwake(false);
	                        	activity.setAudioInfo(null);
	                        	BusProvider.getInstance().post(new NotifyAudioPlayerPlayStateChangedEvent(NotifyAudioPlayerPlayStateChangedEvent.PLAY_STATE.ENDED));
	                        	String userId_ = SystemManager.getInstance().getCurrentUser();
		    			        UserPreferencesManager.getInstance().setAudioBookLastPlayIndex(userId_, -1);
		    			        UserPreferencesManager.getInstance().setAudioBookLastPlayTime(userId_, 0l);
	                            break;
	                        case 3:
	                        case 2:
                        		long duration = playerManager.getDuration();
                        		long currentPosition = playerManager.getCurrentPosition();
                        		if (duration > 0){
                        			// update the audio player fragment
                        			if (activity.mAudioPlayerFragment != null && activity.mAudioPlayerFragment.get() != null) {
	                        			if (Math.round(activity.mAudioPlayerFragment.get().getRange()) != (float) duration) {
	                        				activity.mAudioPlayerFragment.get().setRange((float) duration);
	                        			}
	                        			activity.mAudioPlayerFragment.get().setProgress(currentPosition);
                        			}
                        			for (WeakReference<AudioPlayerUpdateProgressListener> listener_ : activity.updateProgressListenerRefs) {
                        				if (listener_.get() != null) {
                        					listener_.get().updateProgress(duration, currentPosition);
                        				}
                        			}
                        		}
	                            // update audio bar status (position, range, ...)
								sendEmptyMessageDelayed(MSG_UPDATE_AUDIO_PLAY_STATUS, 500);
	                            break;
	                    default:
	                        break;
            			}
            		}
                } else if (message.what == MSG_SERVER_ASSIGN_SHIEF) {
                	int arg = message.arg1;
                    arg --;
                    Bundle b = message.getData();
                    String shelf = b.getString("shelf");
                    String bookId = b.getString("bookId");
                    boolean isFirstInstall = b.getBoolean("isFirstInstall");
                    if (activity.mFooterFragment != null && activity.getCurrentContentFragment() != null) {
                        activity._serverAssignShelf(shelf, bookId, isFirstInstall);
                    } else if (arg > 0) {
                        Bundle data = new Bundle();
                        data.putString("shelf", shelf);
                        data.putString("bookId", bookId);
                        data.putBoolean("isFirstInstall", isFirstInstall);
                        Message msg = new Message();
                        msg.what = MSG_SERVER_ASSIGN_SHIEF;
                        msg.arg1 = arg;
                        msg.setData(data);
                        sendMessageDelayed(msg, 500);
                    }
                } else if (message.what == MSG_SERVER_AUDIO_BOOK) {
                	int arg = message.arg1;
                	arg --;
		        	Bundle b = message.getData();
		        	String categoryId = b.getString("categoryId");
		        	String bookId = b.getString("bookId");
		        	if(activity.mFooterFragment != null && activity.getCurrentContentFragment() != null) {
		        		activity._serverOpenAudioBook(categoryId, bookId);
		        	} else if (arg > 0) {
                        Bundle data = new Bundle();
                        data.putString("categoryId", categoryId);
                        data.putString("bookId", bookId);
                        Message msg = new Message();
                        msg.what = MSG_SERVER_AUDIO_BOOK;
                        msg.arg1 = arg;
                        msg.setData(data);
                        sendMessageDelayed(msg, 500);
		        	}
		        }
            }
        }
    }

	@Subscribe
	public void onNotifyFamilyCheck(final RequestEventFamilyCheck event) {

	}

	public void showOperationTips(OperationTipsFragment.TipsType tType_) {
	}

	@Override
	public Activity getActivity() {
        return this;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    public void refreshContents() {

    }

    public interface AudioPlayerUpdateProgressListener {
    	public void updateProgress(long duration, long curProgress);
    }

    private class FamilyCheckTimerTask extends TimerTask {
	    @Override
	    public void run() {
	    	boolean bSessionExist = UserPreferencesManager.getInstance().isSessionExist();
	    	String userId_ = SystemManager.getInstance().getCurrentUser();
	    	boolean bIsFamily = UserPreferencesManager.getInstance().getIsFamily(userId_);
	    	if (bSessionExist && bIsFamily) {
	    		String newSessionId = UserPreferencesManager.getInstance().getSessionId();
		    	String familyId = UserPreferencesManager.getInstance().getFamilyId(userId_);
		    	String signature = MD5_SHA1.calculateMD5(
		    			userId_ + newSessionId + familyId + "SIGN_SALT_PLACEHOLDER");
		    	FamilyCheckParam params = new FamilyCheckParam(familyId, userId_, newSessionId, signature);
		    	SyncDataLogic.getInstance().familyCheck(params);
	    	} else {
	    		UserPreferencesManager.getInstance().setIsFamilyMemberAvailable(false);
	    	}
	    }
	}

	public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

		private static final String LOG_E_TAG = "DownloadImageTask";
		private final WeakReference<MainActivityV5> activityWeakRef;

		public DownloadImageTask(MainActivityV5 activity) {
			this.activityWeakRef = new WeakReference<MainActivityV5>(activity);
		}

		@Override
		protected Bitmap doInBackground(String... urls) {
			Bitmap mIcon = null;
			try {
				mIcon = BitmapFactory.decodeStream(new URL(urls[0]).openStream());
			} catch (Exception e) {
				Log.e(LOG_E_TAG, e.getMessage());
				e.printStackTrace();
			}
			return mIcon;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (activityWeakRef != null) {
				final MainActivityV5 activity = activityWeakRef.get();
				if (activity != null) {
					if (result != null) {
						if (activity.mCoverBitmap != null) {
							activity.mCoverBitmap.recycle();
							activity.mCoverBitmap = null;
						}
						activity.mCoverBitmap = result;
					} else {
						if (activity.mCoverBitmap != null) {
							activity.mCoverBitmap.recycle();
							activity.mCoverBitmap = null;
						}
					}

					if (playerManager != null) {
						if (playerManager.isRunning()) {
							MainActivityV5.this.buildAudioNotification(playerManager.isPlaying() ? "action_audio_book_pause" : "action_audio_book_play");
						} else {
							MainActivityV5.this.cancelAudioNotification();
						}
					}
				}
			}
		}
	}

}
