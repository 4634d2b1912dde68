package com.cyvoria.eReader.activity.epub;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentTransaction;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.fragment.reader.CpReaderQuickMenuFragment;
import com.cyvoria.eReader.fragment.reader.ReaderQuickMenuFragment;
import com.cyvoria.eReader.manager.BookLogManager;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.util.KBFacebookSDK;
import com.cyvoria.eReader.view.ReaderQuickMenuView;
import com.cyvoria.eReader.view.ReaderToolViewV5;
import com.cyvoria.eReader.viewer.newepub.NewEPubChapterData;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;

public class NewEpubReaderActivity extends BaseReaderActivity implements OnFragmentAction{

    private String mBookId;
    private String mPackageId;
    private String subscribeName;
    private boolean mIsArticle = false;
    private boolean mIsBookLife = false;
    protected BookInfo mBookInfo;
    private BookSetting mBookSettingData;
    private String mBookName;

    //UI
    protected FrameLayout popLayout;
    protected ReaderToolViewV5 mToolView;
    protected PDFViewPager mPreviewPager;
    private ImageButton bookMarkImg;
    private TextView mChapterTextView;
    private TextView mPageTextView;
    private ReaderQuickMenuFragment mQuickMenuFragment;
    private CpReaderQuickMenuFragment mCpQuickMenuFragment;
    
    private Toast mToast;
    private Handler mHandler;

    protected ArrayList<NewEPubChapterData> mChapterList;
    private int mCurrentPosition=-1;

    private boolean mIsImportBook = false;
    private String mWorkingDirectory;
    
    private String mStartReadTime;
    private String mReadChapterTime;
    private int mChapterPageHit;
    private String mDirection = "ltr";
    private int mBookLogShelfType;
    boolean isSettingNow = false;

    private boolean mIsNeverOpen = false;
    private static int REQUESTCODE_ASK_PERMISSION_SETTING = 1001;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
        // Request 99 returns a picked cover image. A missing URI or a non-image document shows the
        // cover error instead.
        if (null != data && 99 == requestCode) {
            Uri uri = data.getData();
            if (uri != null && ReaderQuickMenuFragment.isImageDocument(uri)) {
            	if(null != mQuickMenuFragment) mQuickMenuFragment.updateBookCover(this, mWorkingDirectory, uri);
            }
            else {
            	showToastMsg(getMsg(6));
            }
        }
        else if (requestCode == REQUESTCODE_ASK_PERMISSION_SETTING){
        	// Brightness needs write-settings permission, so this reports the result after the
        	// user returns from system settings.
        	if(Settings.System.canWrite(this)){
        		Toast.makeText(HBApplication.getAppContext(), 
        			getString(R.string.success_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
        	}else{
        		Toast.makeText(HBApplication.getAppContext(), 
            	    getString(R.string.fail_open_setting_permission_for_brightness), Toast.LENGTH_LONG).show();
        	}
        }
    	//for facebook
		if(KBFacebookSDK.getInstance().getCallBackManager() != null) KBFacebookSDK.getInstance().getCallBackManager().onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState){
    	super.onSaveInstanceState(outState);
    }
    
	private void showCpQuickMenu(boolean isOpenBookInfo){
		if(mCpQuickMenuFragment == null) {
			mCpQuickMenuFragment = new CpReaderQuickMenuFragment();
			Bundle ext=new Bundle();
			ext.putString("bookId", mBookId);
			ext.putInt("format", 8);
			ext.putBoolean("isImportBook", (mIsImportBook) ? true : false);
			ext.putBoolean("isOpenEditModel", (mIsImportBook) ? true : false);
    		ext.putBoolean("isOpenBookInfo", isOpenBookInfo);
			ext.putBoolean("isNeverOpen", (mIsNeverOpen) ? true : false);
			ext.putInt("popupId", R.id.popLayout);
			mCpQuickMenuFragment.setArguments(ext);
			mCpQuickMenuFragment.setQuickMenuListener(new CpReaderQuickMenuFragment.CpQuickMenuListener() {
				@Override
				public void openLink(String link) {
					mHandler.postDelayed(() -> getPreviewPageFragment(mCurrentPosition).openLink(link), 100);
				}
				@Override
				public void closeQuickMenu() {
					getSupportFragmentManager().popBackStack();
					if(mCpQuickMenuFragment != null) mCpQuickMenuFragment.destroyLoader();
					// Dropping the instance makes the next open rebuild it with fresh arguments,
					// such as isOpenBookInfo.
					mCpQuickMenuFragment = null;
				}
				@Override
				public void selected(ReaderQuickMenuView.QuickMenuItem menuItem, ReaderQuickMenuView.SelectedCursorItem cursor) {
					// The chapter change is posted 100 ms later rather than run inside the
					// listener call.
					mHandler.postDelayed(() -> {
						double percent = 0.0;
						int chapPosition;
						// A bookmark restores its saved chapter id and percent. Other items
						// resolve by file name and open at the chapter start.
						if(menuItem == ReaderQuickMenuView.QuickMenuItem.MARK){
							percent = cursor.percent;
							chapPosition = getPositionFromChapterId(String.valueOf(cursor.chapter));
						}else{
							chapPosition = getPositionFromChapterTitle(String.valueOf(cursor.fileName));
						}
						boolean isVer = ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")))? true : false;
						changeChapter(getRealPosition(chapPosition, isVer), percent);
					}, 100);
				}
				@Override
				public String getNowChapter(){
					// The title shown is that of the first entry sharing the current page's file,
					// so pages split from one HTML file report one title. An empty or missing list
					// gives "".
					if (mChapterList == null || mChapterList.size() == 0) return "";
					int currentPosition = mCurrentPosition;
					// The vertical mode setting counts only for non-BookLife books, and rtl
					// direction only for BookLife ones. In either case pager positions run
					// mirrored and go through getRealPosition.
					boolean isVer = ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")))? true : false;
					int nowpos = getRealPosition(currentPosition, isVer);
					// Each pass resumes from the last match, so temp only moves forward and ends
					// on the earliest entry at or after it whose file name plus path tag equals
					// the current page's.
					int temp=0;
					for(int i=0;i<=nowpos;i++) {
						String file=mChapterList.get(i).getHtmlFileName();
                        if(mChapterList.get(i).getFilePathTag() != null
                                && mChapterList.get(i).getFilePathTag().length() > 0) {
                            file += mChapterList.get(i).getFilePathTag();
                        }
						for(int j=temp;j<mChapterList.size();j++) {
							String file2=mChapterList.get(j).getHtmlFileName();
                            if(mChapterList.get(j).getFilePathTag() != null
                                    && mChapterList.get(j).getFilePathTag().length() > 0) {
                                file2 += mChapterList.get(j).getFilePathTag();
                            }
							if(file.equals(file2)) {
								temp=j;
								break;
							}
						}
					}
					return mChapterList.get(temp).getChapterTitle();
				}
			});
		}
		// The tag check stops a second copy being added while the menu is already showing.
		if(getSupportFragmentManager().findFragmentByTag("quick_menu") != null) return;

		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.right_in, R.anim.fragment_out, R.anim.fragment_out, R.anim.right_out);
		transaction.replace(R.id.popLayout, mCpQuickMenuFragment,"quick_menu");
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
    	// Runs the commit now, so a quick second call already finds the "quick_menu" tag.
    	getSupportFragmentManager().executePendingTransactions();
	}
	
    protected void showOrderBookFailDialog(String msg){
		AlertDialog.Builder builder =  new AlertDialog.Builder( new ContextThemeWrapper(this, R.style.AlertDialog) );
		builder.setCancelable(false);
		builder.setMessage(msg);
		builder.setPositiveButton(getString(R.string.reader_button_ok), new DialogInterface.OnClickListener() {          
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();	
	}
	
    private void resetSettingData(BookSetting nowBookSetting){
    	closeHeaderBar();
    	// This comparison must stay ahead of updateBookSettingData, which replaces
    	// mBookSettingData below.
    	if(!mBookSettingData.getBackgroundColor().equals(nowBookSetting.getBackgroundColor()))
    		setLoadingViewBG(nowBookSetting.getBackgroundColor());
    	setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
    	showLoadingView(false);
    	deleteVerticalImageDir();
    	// Read before the settings change, so the reload keeps the same reading spot.
    	double readPercent = (Double)(getLastReadPercent()*100);
		int currentPosition = mCurrentPosition;
		int reloadPosition = currentPosition;

		// An orientation change mirrors pager order. The position is recomputed from the last read
		// chapter rather than kept.
		if (!mIsBookLife && mBookSettingData.isVertical() != nowBookSetting.isVertical()) {
			reloadPosition = getPositionFromChapter(getLastReadChapter());
			int realPostion = getRealPosition(reloadPosition, nowBookSetting.isVertical());
            assignPositionAndPercent(realPostion, readPercent);
			reloadPosition = realPostion;
		}
		else if (mIsBookLife && mBookSettingData.isBLVertical() != nowBookSetting.isBLVertical()) {
			reloadPosition = getPositionFromChapter(getLastReadChapter());
			int realPostion = getRealPosition(reloadPosition,(mDirection.equalsIgnoreCase("rtl"))?true:false);
            assignPositionAndPercent(realPostion, readPercent);
			reloadPosition = realPostion;
		}
		else {
            assignPositionAndPercent(reloadPosition, readPercent);
		}
		updateBookSettingData(nowBookSetting);
		mBookSettingData = getBookSettingData();
		refreshBookMarkLocation();
    	setChapterInfoViewParams();

		isSettingNow = true;
		if (currentPosition != reloadPosition){
			// For example, current 5 and reload 3 give 2, so page 4, which lies between them, is
			// loaded. A gap of 1 loads both pages. Larger gaps load nothing here.
			int changeFilePageNum = currentPosition - reloadPosition;
			mPreviewPager.setCurrentItem(reloadPosition, true);
			if(Math.abs(changeFilePageNum) == 2){
				int loadPoaition = (changeFilePageNum >0)?(currentPosition-1):(currentPosition+1);
				loadPageByPosition(loadPoaition);
			}
			else if(Math.abs(changeFilePageNum) == 1){
				loadPageByPosition(reloadPosition);
				loadPageByPosition(currentPosition);
			}
		}
		else{
			// Same position: reload it and its in-range neighbours so both sides show the new
			// settings.
			loadPageByPosition(reloadPosition);
			if(reloadPosition-1 >= 0) loadPageByPosition(reloadPosition-1);
			if(reloadPosition+1 < getChapterCount()) loadPageByPosition(reloadPosition+1);
		}
    }
    
    protected void setSeekBarProgress(double percent){
    	if(mToolView!=null) {
    		// percent is a 0..1 fraction truncated to whole percent: 0.567 gives 56, or 44 when
    		// mirrored.
    		double percentRet = (double)((int)(percent*100));
    		if(((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")))){
    			percentRet =  100 - percentRet;
    		}
			mToolView.setSeekBarProgress((int)(percentRet));
        }
    }
    
    private int getPositionByProgress(int progress){
    	// Five chapters give 25 per step, so progress 60 maps to 2. With one chapter the float
    	// divisor is infinite and the result is 0.
    	float value = 100.0F/(getChapterCount()-1);
		return (int)(progress/value);
    }
    
    protected void startReadLog(){
    	mStartReadTime = String.valueOf(System.currentTimeMillis());
    }
    protected void crateReadChapterLog(){
        mReadChapterTime = String.valueOf(System.currentTimeMillis());
        mChapterPageHit = 0;
    }
    
    //寫入log
    protected void endLogChapter(int chapter) {
        // Logging is skipped entirely when there is no book id.
        if (!( mBookId == null || mBookId.length() == 0)) {
        	com.cyvoria.eReader.db.book.data.Log log = BookLogManager.getInstance().saveDefaultLog(4);
            // Chapter 0 is logged as 1.
            if(chapter == 0) chapter = 1;
        	log.setBookId(mBookId);
            // Without a chapter start time the read start time is used. One of startReadLog or
            // crateReadChapterLog must have run first, or parsing below fails.
            if(mReadChapterTime == null || mReadChapterTime.equals("")) {
            	mReadChapterTime = mStartReadTime;
            }		
        	log.setStartTime(mReadChapterTime);
        	long nowTime = System.currentTimeMillis();
        	long timeInterval = nowTime - Long.parseLong(mReadChapterTime);
        	log.setEndTime(String.valueOf(nowTime));
        	log.setChapter(String.valueOf(chapter));
        	// Negative hit counts are stored as 0.
        	if(mChapterPageHit < 0) log.setPageHit(String.valueOf(0));
        	else log.setPageHit(String.valueOf(mChapterPageHit));
        	log.setPackageId(mPackageId);
        	log.setIsImport((mIsImportBook)?String.valueOf(1):String.valueOf(0));
        	log.setCategoryId(mBookInfo.getBook_category());
        	BookLogManager.getInstance().insertReadingLog(log);
        	HBApplication.setFirebaseLogEvent(getString(R.string.category_cagegory_book_readtime)+"_"+mBookId, getString(R.string.action_readtime), String.valueOf(chapter), timeInterval);
        }
    }
    
    //寫入log
    protected void saveSearchLogChapter(String mainItem, String keyword, String subItem) {
        if (!( mBookId == null || mBookId.length() == 0)) {
        	com.cyvoria.eReader.db.book.data.Log log = BookLogManager.getInstance().saveDefaultLog(15);
            log.setKeyword(keyword);
            log.setMainItem(mainItem);
            log.setSubItem(subItem);
        	log.setBookId(mBookId);
        	log.setChapter(String.valueOf(getChapterIdFromPosition(mCurrentPosition)));
        	log.setPackageId(mPackageId);
        	log.setIsImport((mIsImportBook)?String.valueOf(1):String.valueOf(0));
        	log.setCategoryId(mBookInfo.getBook_category());
        	log.setBookshelftype(String.valueOf(mBookLogShelfType));
        	BookLogManager.getInstance().insertLog(log);
        }
    }
    
    private void showIsFirstPageTips() {
    	// Articles get no first-page tip.
    	if(mIsArticle) return;
    	showToastMsg(getMsg(0));
    }
    
    /**
     * An unknown type gives an empty message.
     */
    private String getMsg(int type){
    	String msg = "";
    	switch(type) {
    		case 0:
    			msg = "已經是頁首";
    			break;
    		case 1: 
    			msg = "已將\""+subscribeName+"\"加入追蹤";
    			break;
    		case 2: 
    			msg = "加入新刊追蹤失敗";
    			break;
    		case 3:	
    			msg = "已將\""+subscribeName+"\"取消追蹤";
    			break;
    		case 4:
    			msg = "取消新刊追蹤失敗";
    			break;
    		case 5:
    			msg = "已將 "+mBookName+"加入下載!";
    			break;
    		case 6:
    			msg = getString(R.string.reader_book_cover_error);
    			break;
    		case 7:
    			msg = getString(R.string.slide_menu_plz_login);
    			break;
    		case 8:
    			msg = (mIsBookLife)?"此書不支援劃線功能":"直書模式不支援劃線功能";
    			break;
    		case 9:
    			msg = "無此系列書籍";
    			break;
    	}
		return msg;
    }
    
	private void showDialogMsg(int msgType){
		if(msgType == 20) 
			openBookErrorMsg();
	}
	
    public void showToastMsg(final String msg) {
		mHandler.post(new Runnable() {
			public void run() {
				// Cancelling the previous toast keeps only the latest message on screen.
				if (mToast != null)
					mToast.cancel();
				mToast = Toast.makeText(NewEpubReaderActivity.this, msg, Toast.LENGTH_SHORT);
				mToast.show();
			}
		});
	}
    
	private void showChapterInfoTextView(){
		mHandler.post(new Runnable() {
			public void run() {
				mChapterTextView.setVisibility(View.VISIBLE);
				mPageTextView.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void closeChapterInfoTextView(){
		mHandler.post(new Runnable() {
			public void run() {
				mChapterTextView.setVisibility(View.GONE);
				mPageTextView.setVisibility(View.GONE);
			}
		});
	}
	
	private void closeChapterInfoTextView(final int scrollMode){
		mHandler.post(new Runnable() {
			public void run() {
				if(!mIsBookLife){
					mChapterTextView.setVisibility(View.GONE);
					mPageTextView.setVisibility(View.GONE);
				}
				else{
					// For BookLife, scroll mode 0 keeps the page number and hides the title. Other
					// modes do the reverse.
					if(scrollMode == 0){
						mChapterTextView.setVisibility(View.GONE);
						mPageTextView.setVisibility(View.VISIBLE);
					}
					else{
						mChapterTextView.setVisibility(View.VISIBLE);
						mPageTextView.setVisibility(View.GONE);
					}		
				}
			}
		});
	}
	
	private void setChapterInfoTextView(final String chapterTitle, final int page, final int totalPageNum){
		mHandler.post(new Runnable() {
			public void run() {
				mChapterTextView.setText(chapterTitle);
				mPageTextView.setText(page+"/"+totalPageNum);
			}
		
		});
	}
	
	//依邊界設定調整章節資訊的左右間距
	private void setChapterInfoViewParams(){
		mHandler.post(new Runnable() {
			public void run() {
				int margin = mBookSettingData.getMargin();
				FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mChapterTextView.getLayoutParams();
				// The left inset is margin + 15 dp and the right is margin + 20 dp.
				params.setMargins(SystemManager.getInstance().convertDpToPixel(margin+15),params.topMargin,
								  SystemManager.getInstance().convertDpToPixel(margin+20),params.bottomMargin);
		        mChapterTextView.setLayoutParams(params);
			}
		});	
	}
	
	private double getPercentInChapterByBookPercent(int nowChapter, double bookPercent){
		int last = getRealPosition(nowChapter, 
						(((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")))? true : false));
		// Chapter n starts at n/d of the book. The remainder, scaled by d, is the percent within
		// it. For example, 5 chapters give d = 4, and position 2 at 0.5625 gives (0.5625 - 0.5) *
		// 4 * 100 = 25.
		double d = getChapterCount()-1;
		NumberFormat formatter = NumberFormat.getInstance();
        // Cuts to 12 decimals, rounding down, before the subtraction.
        formatter.setRoundingMode(RoundingMode.DOWN);
        formatter.setMaximumFractionDigits(12);
        bookPercent = Double.valueOf(formatter.format(bookPercent));
		// A single chapter has no span, so 0 is returned.
		return (d>0)?((bookPercent - (double)last/d)*d*100):0;
	}
	
	private void refreshBookMarkLocation(){
		mHandler.post(new Runnable() {
			public void run() {
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(SystemManager.getInstance().convertDpToPixel(39.0F), 
												  SystemManager.getInstance().convertDpToPixel(36.0F));
				// The bookmark sits on the right unless pages run mirrored (non-BookLife vertical,
				// or BookLife rtl), when it keeps default gravity.
				if((mIsBookLife || !isVerticalMode()) && !(mIsBookLife && mDirection.equalsIgnoreCase("rtl"))){
					params.gravity = Gravity.RIGHT;
				}
				bookMarkImg.setLayoutParams(params);
			}
		});
	}
	
	private void showBookMark(){
		// Articles never show the bookmark.
		if(mIsArticle) return;
		mHandler.post(new Runnable() {
			public void run() {
                bookMarkImg.setVisibility(View.VISIBLE);
			}
		});
	}
	
	private void closeBookMark(){
		// Skips posting when the bookmark is already not shown.
		if(!bookMarkImg.isShown()) return;
		mHandler.post(new Runnable() {
			public void run() {
		       bookMarkImg.setVisibility(View.GONE);
			}
		});
	}
}
