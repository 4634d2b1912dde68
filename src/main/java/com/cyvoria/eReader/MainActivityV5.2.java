package com.cyvoria.eReader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.FrameLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.CollectArticleLogic;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.data.AudioInfo;
import com.cyvoria.eReader.data.FamilyCheckParam;
import com.cyvoria.eReader.fragment.ArticleLoadingFragment;
import com.cyvoria.eReader.fragment.MainFooterFragmentV5;
import com.cyvoria.eReader.fragment.MainHeaderFragmentV5;
import com.cyvoria.eReader.fragment.audio.AudioAlbumFragment;
import com.cyvoria.eReader.fragment.audio.AudioPlayerFragment;
import com.cyvoria.eReader.fragment.audio.AudioTrackTextFragment;
import com.cyvoria.eReader.fragment.bookshelf.BookShelfFragment;
import com.cyvoria.eReader.fragment.bookshelf.MainPageFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.PkgListFragmentV5;
import com.cyvoria.eReader.fragment.dropdownmenu.ShelfListFragmentV5;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.util.MD5_SHA1;
import com.cyvoria.eReader.util.PlayerManager;
import com.cyvoria.eReader.util.events.ActionEvent.NotifyAlbumPageResumeEvent;
import com.cyvoria.eReader.util.events.BusProvider;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class MainActivityV5 extends FragmentActivity implements OnFragmentAction, LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * Loader ids must stay distinct for the LoaderCallbacks to tell results apart.
	 */
	private final int LOADER_ID_PKG = 0;
	private final int LOADER_ID_MISSION_MSG_COUNT = 1;
	private final int LOADER_ID_USER_BOUGHT_BOOK_INFO = 2;
	private boolean mIsOnPause = false;
	/**
	 * Static, so the handler, player manager and audio info are shared by all instances of this
	 * activity.
	 */
	protected static H mHandler=null;
	private boolean isOTTORegistered=false;	
	private static PlayerManager  playerManager;
  	private static AudioInfo audioInfo;
	protected String dataForWebReturn="";
	private int mNewMissionCount = 0;
	private List<WeakReference<AudioPlayerUpdateProgressListener>> updateProgressListenerRefs = new CopyOnWriteArrayList<WeakReference<AudioPlayerUpdateProgressListener>>();
	protected FrameLayout header_list;
	protected MainHeaderFragmentV5 mHeaderFragment;
	private int swipe_action_id = 0;
	
	public static Handler getHandler() {
		return mHandler;
	}
	/**
	 * @return the playerManager
	 */
	public static PlayerManager getPlayerManager() {
		return playerManager;
	}
	public void addAudioPlayerUpdateProgressListener(AudioPlayerUpdateProgressListener listener){
		// Cleared references are pruned before each add. CopyOnWriteArrayList iterates over a
		// snapshot, so removing inside the loop cannot throw ConcurrentModificationException.
		Iterator<WeakReference<AudioPlayerUpdateProgressListener>> itr = updateProgressListenerRefs.iterator();
		while(itr.hasNext()){
			WeakReference<AudioPlayerUpdateProgressListener> ref = itr.next();
			if(ref.get()==null){
				updateProgressListenerRefs.remove(ref);
			}
		}
		// There is no duplicate check: adding the same listener twice stores two references.
		WeakReference<AudioPlayerUpdateProgressListener> newRef = new WeakReference<AudioPlayerUpdateProgressListener>(listener);
		updateProgressListenerRefs.add(newRef);
	}
	public static interface AudioPlayerUpdateProgressListener{
		void updateProgress(long audioLength,long playbackPosition);	
	}
	
	/**
	 * This returns null both when nothing was set and when the fragment has been collected.
	 */
	public AudioPlayerFragment getAudioPlayerFragment() {
		if (mAudioPlayerFragment != null && mAudioPlayerFragment.get() != null) {
			return mAudioPlayerFragment.get();
		} else {
			return null;
		}
	}

	protected WeakReference<AudioPlayerFragment> mAudioPlayerFragment;
	
	/**
	 * A weak reference keeps this activity from holding a removed fragment alive. Passing null
	 * only forgets the current one.
	 */
	public void setAudioPlayerFragment(AudioPlayerFragment audioPlayerFragment) {
		if (mAudioPlayerFragment != null) {
			mAudioPlayerFragment.clear();
		}
		mAudioPlayerFragment = null;

		if (audioPlayerFragment != null) {
			mAudioPlayerFragment = new WeakReference<>(audioPlayerFragment);
		}
	}
	
	public AudioTrackTextFragment getAudioTrackTextFragment() {
		if (mAudioTrackTextFragment != null && mAudioTrackTextFragment.get() != null) {
			return mAudioTrackTextFragment.get();
		} else {
			return null;
		}
	}

	protected WeakReference<AudioTrackTextFragment> mAudioTrackTextFragment;
	
	public void setAudioTrackTextFragment(AudioTrackTextFragment audioTrackTextFragment) {
		if (mAudioTrackTextFragment != null) {
			mAudioTrackTextFragment.clear();
		}
		mAudioTrackTextFragment = null;

		if (audioTrackTextFragment != null) {
			mAudioTrackTextFragment = new WeakReference<>(audioTrackTextFragment);
		}
	}
	
	public AudioAlbumFragment getAudioAlbumFragment() {
		if (mAudioAlbumFragment != null && mAudioAlbumFragment.get() != null) {
			return mAudioAlbumFragment.get();
		} else {
			return null;
		}
	}

	protected WeakReference<AudioAlbumFragment> mAudioAlbumFragment;
	
	public void setAudioAlbumFragment(AudioAlbumFragment audioAlbumFragment) {
		if (mAudioAlbumFragment != null) {
			mAudioAlbumFragment.clear();
		}
		mAudioAlbumFragment = null;

		if (audioAlbumFragment != null) {
			mAudioAlbumFragment = new WeakReference<>(audioAlbumFragment);
		}
	}
	
	public AudioAlbumFragment.TrackListFragment getTrackListFragment() {
		if (mTrackListFragment != null && mTrackListFragment.get() != null) {
			return mTrackListFragment.get();
		} else {
			return null;
		}
	}

	protected WeakReference<AudioAlbumFragment.TrackListFragment> mTrackListFragment;
	
	public void setTrackListFragment(AudioAlbumFragment.TrackListFragment trackListFragment) {
		if (mTrackListFragment != null) {
			mTrackListFragment.clear();
		}
		mTrackListFragment = null;

		if (trackListFragment != null) {
			mTrackListFragment = new WeakReference<>(trackListFragment);
		}
	}
	
	/**
	 * @return the current audioInfo
	 */
	public static AudioInfo getCurrentAudioInfo() {
		return audioInfo;
	}
	/**
	 * @param audioInfo the audioInfo to set
	 */
	public void setAudioInfo(AudioInfo audioInfo) {
		// This instance method writes the shared static, so it affects every instance.
		MainActivityV5.audioInfo = audioInfo;
	}
	
	public boolean isForeground() {
		// True until mIsOnPause is set.
		return ( mIsOnPause == false );
	}
	
	private boolean reSetSwipeEnable = true;
	private volatile boolean mIsEditModeOn = false;
	private volatile boolean mIsFilterModeOn = false;
	
	private boolean isShowImportBookComment = true;
	protected boolean isServerOpenBook = false;
	protected boolean isServerDownloadBook = false;
	private String qrcodeFromWeb = "";
	
	private Bitmap mCoverBitmap=null;

	public String ga_category = "";
	public String ga_action = "";
	public String ga_label = "";
	public int ga_value = 0;
	public boolean ga_book_opened = false;
	public String ga_recommend_category = "";
	public String ga_recommend_action = "";
	public String ga_recommend_label = "";
	public String ga_recommend_book_opened="";
	
	public boolean isDownloadRecordCheck = false;
	protected String tmpDownloadCheckBookId = "";
	public boolean isBlogArticleCheck = false;
	
	private PkgListFragmentV5.PkgListListener mPkgListListener = new PkgListFragmentV5.PkgListListener() {
		
		@Override
		public void onSelectedPkg(String pkgId, String pkgName) {		
			setRefreshing(false);
			// The selection is saved before the list, header and content refresh.
			UserPreferencesManager.getInstance().saveUserLastSelectedPkg(pkgId, pkgName);
			refreshPkgListCurrentId();
			setHeaderTitle(pkgName);
			closeHeaderList(null);
			
			Fragment contentFragment = getCurrentContentFragment();
			// Only a MainPageFragmentV5 content page refreshes on a package change.
			if(contentFragment instanceof MainPageFragmentV5){
				((MainPageFragmentV5)contentFragment).refresh();
			}
		}
	};
	
	private ShelfListFragmentV5.ShelfListListener mShelfListListener = new ShelfListFragmentV5.ShelfListListener() {
		
		@Override
		public void onSelectedShelf(String shelfId, String shelfName) {		
			setRefreshing(false);
			setHeaderTitle(shelfName);
			closeHeaderList(null);
			
			Fragment contentFragment = getCurrentContentFragment();
			// The shelf list's current id is refreshed only when a BookShelfFragment is showing.
			if(contentFragment instanceof BookShelfFragment){
				((BookShelfFragment)contentFragment).onSelectedShelf(shelfId,shelfName);
				refreshShelfListCurrentId();
			}
			
		}
	};

	private MainHeaderFragmentV5.OnMainHeaderTabListener mHeaderTabListener = new MainHeaderFragmentV5.OnMainHeaderTabListener() {		
		@Override
		public void onClickTab(MainHeaderFragmentV5.MainHeaderV5Tab currentTab, Object tag) {
		
			if (currentTab == MainHeaderFragmentV5.MainHeaderV5Tab.TITLE) {
				// The title tab toggles the drop-down list only when the header has one.
				if(mHeaderFragment.hasDropDownMenu()){
					if(header_list.isShown()){
						closeHeaderList(null);
					}else{
						showHeaderList();
					}
				}
			}else if (currentTab == MainHeaderFragmentV5.MainHeaderV5Tab.DOWNLOAD_LIST) {
				// On a pad the download tab toggles the list. On a phone it only opens it.
				if(SystemManager.getInstance().isPad()){
					if(isDownloadListShown()){
						closeDownloadList();
					}else{
						showDownloadList();
					}
				}else{
					showDownloadList();
				}
			}else if (currentTab == MainHeaderFragmentV5.MainHeaderV5Tab.SEARCH) {
				showSearchView(null);
			}else if (currentTab == MainHeaderFragmentV5.MainHeaderV5Tab.NOTIFY) {
				showPushMsgCenter();
			
			}else if (currentTab == MainHeaderFragmentV5.MainHeaderV5Tab.SETTING) {
				showSettingView();
			}
		}
	};
	
	private MainFooterFragmentV5.OnMainFooterTabListener mFooterTabListener = new MainFooterFragmentV5.OnMainFooterTabListener() {
		
		@Override
		public void onClickTab(int position, int newPosition, Object tag) {
			changeShelf(position, newPosition,null,null);
		}
	};
	
	private CollectArticleLogic.CollectArticleListener collectListener =new CollectArticleLogic.CollectArticleListener() {
		
		@Override
		public void onCollectArticleFinish(final String articleId,String bookId, final String userId,
				final int shelfSelection) {
					// The shelf type is converted once, before posting, and the runnable captures
					// it.
					final BookLogic.BookSelfType type = BookLogic.getInstance().convertLogIdToShelfType(shelfSelection);
					
					// Posting to the handler makes the loading-fragment check and the article
					// opening run on the handler's thread.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							// The user has left the loading view when it is null or detached, so
							// the collected article is removed instead of opened.
							if(loadingFragment==null || !loadingFragment.isAdded()){
								String userId = SystemManager.getInstance().getCurrentUser();
								CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, 1, MainActivityV5.this, new CollectArticleLogic.DeleteArticlesListener() {					
									@Override
									public void deleteSuccess(String articleId, int requestCode) {}
					
									@Override
									public void deleteFail(String articleId, int requestCode) {}
					
									@Override
									public int getBookLogShelf() {
										return shelfSelection;
									}
								});
							}else{
								// The Firebase event is logged, and the opened article is
								// recorded, before the article opens.
								ga_recommend_action = getString(R.string.action_open);
								ga_recommend_label = getString(R.string.label_recommend) + "_" + articleId;
								HBApplication.setFirebaseLogEvent(ga_recommend_category, ga_recommend_action, ga_recommend_label, "");
								ga_recommend_book_opened=articleId;
								
								CollectArticleLogic.getInstance().openArticle(userId, articleId,
										1,  type, getActivity(), false);
								closeArticleLoadingView();
								DownloadLogic.getInstance().startAllDownload(userId);		
							}
						}
					});
		}
		@Override
		public void onCollectArticleError(String articleId,String bookId, String userId,
				DownloadLogic.DownloadErrorType errorType,int requestCode) {
			// A collection error switches the loading view to its failure state. Reload resets
			// that state.
			setArticleLoadingStatus(true);
			
		}
	};	
	private ArticleLoadingFragment loadingFragment;
	private ArticleLoadingFragment.ArticleLoadingListener loadingListener = new ArticleLoadingFragment.ArticleLoadingListener() {
		
		@Override
		public void onClickReloadBtn() {
			setArticleLoadingStatus(false);
			Bundle args = loadingFragment.getArguments();
			final String articleId = args.getString("ARTICLE_ID");
			final String userId = args.getString("USER_ID");
			final boolean isArticleExist = args.getBoolean("ARTICLE_EXIST");
			
			final BookLogic.BookSelfType type = BookLogic.BookSelfType.Re_Collect_Article;
			final int  shelfSelection = BookLogic.getInstance().convertLogShelfType(type);
			
			// A missing article is synced. An existing one is removed first and collected again
			// only in deleteSuccess, so a failed removal leaves no new collection.
			if(!isArticleExist){
				SyncDataLogic.getInstance().syncSelectionSingleArticle(articleId);
				
			}else{
				CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, 1, null, new CollectArticleLogic.DeleteArticlesListener() {					
					@Override
					public void deleteSuccess(String articleId, int requestCode) {
						CollectArticleLogic.getInstance().startCollectVIPArticle(userId, articleId, type);
					}
	
					@Override
					public void deleteFail(String articleId, int requestCode) {}
	
					@Override
					public int getBookLogShelf() {
						return shelfSelection;
					}
				});					
			}
			
			
		}
		
		@Override
		public void onClickBackBtn() {
			closeArticleLoadingView();
			// These arguments are read after closeArticleLoadingView, so they come from the
			// fragment object, not from the view.
			Bundle args = loadingFragment.getArguments();
			final String articleId = args.getString("ARTICLE_ID");
			final String userId = args.getString("USER_ID");
			final String bookId = args.getString("USER_ID");
			
			// The article is removed and its download cancelled before all of the user's downloads
			// restart.
			CollectArticleLogic.getInstance().removeCollerctArticle(userId, articleId, 1, null, null);
			DownloadLogic.getInstance().cancelDownload(userId, bookId);
			DownloadLogic.getInstance().startAllDownload(userId);		
			
		}
	};
	
	private SwipeRefreshLayout.OnRefreshListener onSwipeToRefresh = new SwipeRefreshLayout.OnRefreshListener() {
		@Override
		public void onRefresh() {
			setRefreshing(true);
			Intent intent = new Intent("action_swipe_refresh_start");
			LocalBroadcastManager.getInstance(HBApplication.getAppContext()).sendBroadcast(intent);
			// Each refresh gets its own id. With refreshes at 0 s (id 1) and 30 s (id 2), the
			// first timeout at 120 s sees id 2 and does nothing, and the spinner stops at 150 s.
			swipe_action_id++;
			final int actionId = swipe_action_id;
			mStopRefreshingRunnable = new Runnable() {
				@Override
				public void run() {
					// stop only if no newer refresh has started in the meantime
					if (actionId == swipe_action_id) {
						setRefreshing(false);
					}
				}
			};
			// This is a fallback stop after 120000 ms (2 minutes), so the spinner cannot spin
			// forever. Older posted runnables stay queued, but their id check makes them no-ops.
			mHandler.postDelayed(mStopRefreshingRunnable, 120000);
		}
	};
	
	public boolean isBookShelfEditShow = false;
	public boolean isBookShelfFilterShow = false;
    
	private Intent missionIntent = null;
	private boolean isKillProcessAfterOnDestroy = false;
	static private Runnable mStopRefreshingRunnable=null;
	private FragmentManager.OnBackStackChangedListener backStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
		@Override
		public void onBackStackChanged() {
			// Callback when a fragment is popped off the back stack
			FragmentManager fragmentManager = getSupportFragmentManager();

			if(fragmentManager!=null){
				// The album page is told it is visible again only when both audio fragments are
				// alive and exactly one back-stack entry remains.
				if(getAudioPlayerFragment()!=null
						&& getAudioAlbumFragment()!=null
						&& fragmentManager.getBackStackEntryCount()==1){
					BusProvider.getInstance().post(new NotifyAlbumPageResumeEvent());
				}
				if(missionIntent!=null){
					// The pending mission starts 700 ms after the back stack changes. The field is
					// then cleared, so it starts only once.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivity(missionIntent);
							missionIntent = null;
						}
					}, 700);
											
				}
			}
		}
	};
	
	/**
	 * This runs on the Timer's background thread, not the UI thread.
	 */
	private class FamilyCheckTimerTask extends TimerTask {
		
		@Override
		public void run() {
			   boolean isLogined = UserPreferencesManager.getInstance().isSessionExist();
			   String userId = SystemManager.getInstance().getCurrentUser();
			   boolean isFamily = UserPreferencesManager.getInstance().getIsFamily(userId);

			   // A family check is sent only for a logged-in family user. Anyone else is marked as
			   // not an available family member.
			   if(isLogined ==true && isFamily == true){
					String sessionId  = UserPreferencesManager.getInstance().getSessionId();
					String familyId = UserPreferencesManager.getInstance().getFamilyId(userId);
				    // The user id also serves as the terminal id.
				    String terminalId = userId;
					// The check value is the MD5 of userId, sessionId, familyId and a fixed
					// suffix, joined in that order. Changing the order changes the hash.
					String md5MAC = MD5_SHA1.calculateMD5(userId + sessionId + familyId + "FAMILY_CHECK_SALT_PLACEHOLDER");
				    FamilyCheckParam param = new FamilyCheckParam(familyId, terminalId, 
				    		sessionId, md5MAC);
					SyncDataLogic.getInstance().familyCheck(param);
			   }
			   else{
				   UserPreferencesManager.getInstance().setIsFamilyMemberAvailable(false);
			   }
		}
	}
	
	/**
	 * java.util.Timer starts its thread as soon as it is constructed, that is, when this activity
	 * is created.
	 */
	private Timer mFamilyCheckTimer = new Timer();
	private FamilyCheckTimerTask mFamilyCheckTimerTask = new FamilyCheckTimerTask();

}
