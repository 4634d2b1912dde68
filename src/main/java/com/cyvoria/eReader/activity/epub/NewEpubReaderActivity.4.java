package com.cyvoria.eReader.activity.epub;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.cyvoria.eReader.BaseReaderActivity;
import com.cyvoria.eReader.OnFragmentAction;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.DownloadLogic;
import com.cyvoria.eReader.business.logic.SyncDataLogic;
import com.cyvoria.eReader.db.book.data.BookSetting;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.parser.EPubParser;
import com.cyvoria.eReader.parser.NewEPubParser;
import com.cyvoria.eReader.parser.data.EPubInfo;
import com.cyvoria.eReader.viewer.epub.ChapterItem;
import com.cyvoria.eReader.viewer.epub.EPubBaseStructure;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewAdapter;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewLastPageFragmentV5;
import com.cyvoria.eReader.viewer.newepub.EPubPreviewPageFragment;
import com.cyvoria.eReader.viewer.newepub.NewEPubChapterData;
import com.cyvoria.eReader.viewer.ppdf.PDFViewPager;
import com.cyvoria.eReader.viewer.ppdf.ReaderLoadingView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewEpubReaderActivity extends BaseReaderActivity implements OnFragmentAction {
	/**
	 * Static, so a value set while opening one book stays visible to later instances until it is
	 * replaced.
	 */
	public static Pair<String, String> jumpTAG = null;

	private Handler mHandler;

	/** Intent 參數 **/
	private String mBookId;		// 書籍 ISBN
	private String mUserID;		// 使用者 ID
	private long mDrawlineId; 	// 需跳轉的 drawline id
	private String mChapter;	// 章節ID
	private double mPercent;	// 百分比
	private boolean mIsEDMBook = false;
	private boolean mIsRecommendBook = false;
	private boolean mIsArticle = false;
	private boolean mIsBookLife = false;
	private String mDirection = "ltr";

	/** Intent 參數 **/
	private String mBookHtmlPath;		// EPUB解析後 html路徑
	private String mChapterTitle;		// 目錄標題
	private int mBookFormat;
	// 計費方式
	private int mOrderType;
	// 訂閱系統書名
	private String subscribeName;
	private String mBookName;
	protected BookInfo mBookInfo;
	private BookSetting mBookSettingData;

	/** 內部參數 **/
	protected EPubPreviewAdapter mPreviewAdapter;
	protected PDFViewPager mPreviewPager;
	protected ArrayList<NewEPubChapterData> mChapterList; 	// 章節清單
	protected ArrayList<ChapterItem> mOriginalChapterList;
	protected ArrayList<ChapterItem> mOriChapterListBackup;
	protected boolean mIsStartInitReader = false;
	private NewEPubParser mNewEPubParser;
	protected HashMap<String, BookInfo> mMultipleBookInfo;
	private EPubParser mEPubParser;
	private String mIsbn;
	private String mWorkingDirectory;
	private String mBookCoverUrl;
	protected DownloadLogic.DownloadingListener mStreamingListener;
	/**
	 * -1 means no assigned target.
	 */
	private int mAssignPosition = -1;
	private double mAssignPercent = -1.0;
	private long mAssignDrawlineId = -1L;
	private int mCurrentPosition = -1;
	private int mCurrentChapter = 0;
	private boolean mIsLastPage = false;


	private void initHandler(){
		// Handles no messages of its own. It is only used for postDelayed, so it must be created
		// on a thread with a Looper.
		mHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
			}
		};
	}


	// 判斷第一次要帶到哪一頁
	private void initFirstShowPage() {
		int chapter = 0; 	// 目錄id
		int position = 0;	// 章節頁面
		double percent = 0; // 章節百分比

		int defaultPosition = 0;

		if(mIsBookLife && mChapterTitle !=null && !mChapterTitle.equals("")){//目錄標籤
			if(mPercent > 0) {
				percent = mPercent;
			}
			// For BookLife, the title is matched against the chapter list first. If that fails,
			// the full table of contents is used, and the target file and anchor are kept in
			// jumpTAG.
			position = getPositionFromChapterTitle(mChapterTitle); // 取得章節從目錄點
			if(mIsBookLife && position == -1) {
				Pair<Integer, Pair<String, String>> temp = getPositionFromFullChapterTitle(mChapterTitle);
				position = temp.first;
				jumpTAG = new Pair<>(temp.second.first, temp.second.second);
			}
			chapter = 1;
		}
		else {
			double chapterPercent;
			// Throws NumberFormatException if mChapter is not numeric. A value of 0 or less falls
			// through to the last-read chapter.
			if(mChapter != null && Integer.parseInt(mChapter) > 0) { // 一般書籍
				chapter = Integer.parseInt(mChapter); // 取得章節從目錄點
				chapterPercent = mPercent; // 取得章節百分比
				if(!(chapterPercent > 0)) {
					chapterPercent = 0;
				}
			} else {
				chapter = getLastReadChapter(); 		// 取得最後一次閱讀章節
				// The stored last-read percent is scaled by 100 here, so 0.25 becomes 25.
				chapterPercent = getLastReadPercent()*100; 	// 取得上次百分比
			}

			// 如果找不到就取第一個章節
			if(chapter <= 0) {
				NewEPubChapterData chapterData = getChapterDataFromPosition(0);
				if(chapterData != null){
					chapter = Integer.parseInt(chapterData.getChapterId());
				}
			} else {
				percent = chapterPercent;
			}
			position = getPositionFromChapter(chapter);
		}

		if(position == -1){
			position = defaultPosition;
		}

		// Converts the chapter index into the pager index for the current reading direction.
		position = getRealPosition(position, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));

		mCurrentPosition = position;
		assignPositionAndPercent(position, percent);
		// -1 means no drawline to jump to.
		if (mDrawlineId != -1){
			mAssignDrawlineId = mDrawlineId;
		}
		// A nonzero position is moved to through changeChapter. At position 0 the pager is already
		// there, so the chapter is shown directly or downloaded first.
		if(mCurrentPosition != 0){
			changeChapter(position, percent);
		}
		else{
			if(isChapterDownloaded(chapter)){
				notifyRenderViewChangeChapter(mCurrentPosition);
			} else {
				startDownloadAllChapter(chapter);
			}
		}
	}

	private void startDownloadAllChapter() {
		if(!mIsEDMBook && !mIsArticle){
			// Ordinary books start downloading at chapter 1. Recommended books start at their
			// first readable chapter, if the list is not empty.
			mCurrentChapter = 1;

			//推薦只有部分章可以閱讀
			if(mIsRecommendBook){
				ArrayList<Integer> recommondIntegerList=getRecommendBookCanReadChapterList();

				if(recommondIntegerList.size()>0) {
					mCurrentChapter = recommondIntegerList.get(0);
				}
			}

			startDownloadChapter(mCurrentChapter);
		}
		else{
			// EDM and article books depend on mChapter; a null or non-numeric value throws here.
			int chapterNumber = Integer.valueOf(mChapter);
			mCurrentChapter = chapterNumber;

			if(mIsEDMBook) {
				startDownloadEDMChapter(chapterNumber);
			}
			else {
				startDownloadArticleChapter(chapterNumber);
			}
		}
	}

	private void startDownloadAllChapter(int chapterNumber) {
		if(!mIsEDMBook && !mIsArticle){
			mCurrentChapter = chapterNumber;
			startDownloadChapter(chapterNumber);
		}
		else{
			mCurrentChapter = chapterNumber;

			if(mIsEDMBook) {
				startDownloadEDMChapter(chapterNumber);
			}
			else {
				startDownloadArticleChapter(chapterNumber);
			}
		}
	}


	private void initStreaming() {
		mStreamingListener = new DownloadLogic.DownloadingListener() {
			@Override
			public void onDownloadFinish(String bookId, int chapter, int currentStatus) {
				if(mBookId.equals(bookId)){
					// Chapter 0 finishes are ignored for this book. The first real chapter starts
					// the reader, and later ones reload that chapter if it is near the current
					// page.
					if(chapter != 0){
						if(mCurrentChapter == chapter) {
							setLoadingViewProgress(100);
						}

						if(!mIsStartInitReader){
							initReader();
						}else{
							loadChapter(chapter);
						}
					}
				}
				else{
					// A finish for a different bookId refreshes the format tool, then offers that
					// book with a label from its format: 5 is PDF, 6 is audio, anything else is
					// EPUB.
					initMultipleFormatData();
					refreshFormatTool();

					BookInfo bookInfo=getMultipleBookInfoByBookId(bookId);
					if(bookInfo != null) {
						String formatText;
						if(bookInfo.getFormat() == 5){
							formatText = NewEpubReaderActivity.this.getString(R.string.reader_format_tool_pdf);
						} else if(bookInfo.getFormat() == 6) {
							formatText = NewEpubReaderActivity.this.getString(R.string.reader_format_tool_audio);
						} else {
							formatText = NewEpubReaderActivity.this.getString(R.string.reader_format_tool_epub);
						}
						showDownloadBookDialog(bookId, formatText, null);
					}
				}
			}

			@Override
			public void onDownloadError(String bookid, int chapter, int currentStatus, DownloadLogic.DownloadErrorType downloadErrorType) {
				if(mBookId.equals(bookid)){
					// Errors only show for chapter 0 or the chapter being waited on. Errors for
					// background chapters are not shown.
					if(chapter == 0 || chapter == mCurrentChapter) {
						showLoadingErrorView(downloadErrorType);
					}
				}
				else{
					if(mMultipleBookInfo != null){
						initMultipleFormatData();
						refreshFormatTool();
					}
				}
			}

			@Override
			public void pageIsFinish(String bookid, int chapter, int currentStatus, boolean isFinish){

			}
		};
	}

	private void updateBookInfoData(){
		mBookInfo=getBookInfo();

		// If the book info is missing, a sync is requested for this single book and the activity
		// closes.
		if(mBookInfo==null){
			List<String> temp=new ArrayList<String>();
			temp.add(mBookId);
			SyncDataLogic.getInstance().getSingleBookV5("getbookonly", temp);
			finish();
		}
		else{
			mBookName = mBookInfo.getBook_name();
			mBookFormat = mBookInfo.getFormat();
			mIsbn = mBookInfo.getBook_ISBN();
			mOrderType = mBookInfo.getOrderType();
			subscribeName = mBookInfo.getBook_ISBNName();
			// An empty or null subscription name falls back to the book name.
			if(subscribeName == null || subscribeName.equals("")) {
				subscribeName = mBookName;
			}
		}
	}

	private void assignPositionAndPercent(int position, double percent){
		mAssignPosition = position;
		mAssignPercent = percent;
	}

	private void notifyRenderViewChangeChapter(final int position){
		EPubPreviewPageFragment renderView = getPreviewPageFragment(position);
		if(renderView != null){
			renderView.onChangeChapter();
		}
	}
	private double getPercentInChapterByDrawlineId(int position, long drawlineId) {
		EPubPreviewPageFragment renderView = getPreviewPageFragment(position);
		if(renderView != null && renderView.isInitFinished()){
			int pageNumber = renderView.getPageByDrawlineId(drawlineId);
			return getPercentInChapter(pageNumber, renderView.getPageCount());
		}

		// Returns 0 when the render view is not in range or not yet initialised.
		return 0.0;
	}

	private int getPositionFromChapter(int chapter){
		for(int i=0;i<mChapterList.size();i++){
			NewEPubChapterData data=mChapterList.get(i);
			if(data!=null&&data.getChapterId().equals(String.valueOf(chapter))){
				return i;
			}
		}
		return -1;
	}

	/**
	 * @param chapterTitle 目錄上 item 原始的 label
	 * @return p.first->對應 html 的章節頁面位置，找不到為 -1
	 *  		  p.second.first->目錄 item 的 content_src
	 *  		  p.second.second->去掉 # 的 filePathTag
	 * */

	private Pair<Integer, Pair<String, String>> getPositionFromFullChapterTitle(String chapterTitle){
		String id = "";
		String tag ="";
		// The first navLabel match wins. With no match, id and tag stay empty and the result is
		// normally -1 with empty strings.
		for(int i=0;i<mOriChapterListBackup.size();i++){
			ChapterItem data=mOriChapterListBackup.get(i);
			if(data!=null&&data.navLabel.equals(String.valueOf(chapterTitle))){
				id = data.content_src;
				tag = data.filePathTag;
				break;
			}
		}

		for(int i=0;i<mChapterList.size();i++){
			NewEPubChapterData data=mChapterList.get(i);
			// File names are compared ignoring case.
			if(!data.getHtmlFileName().equalsIgnoreCase(id)){
				continue;
			}
			return new Pair<>(i, new Pair<>(id, tag.replace("#","")));
		}

		return new Pair<>(-1, new Pair<>(id, tag.replace("#","")));
	}

	private int getPositionFromChapterTitle(String chapterTitle){
		for(int i=0;i<mChapterList.size();i++){
			NewEPubChapterData data=mChapterList.get(i);
			if(data!=null&&data.getChapterTitle().equals(String.valueOf(chapterTitle))){
				return i;
			}
		}
		return -1;
	}

	private int getPositionFromChapterId(String chapter){
		for(int i=0;i<mChapterList.size();i++){
			NewEPubChapterData data=mChapterList.get(i);
			if(data!=null&&data.getChapterId().equals(String.valueOf(chapter))){
				return i;
			}
		}
		return -1;
	}

	private NewEPubChapterData getChapterDataFromPosition(int position) {
		if(mChapterList == null || mChapterList.size() <= 0){
			return null;
		}
		if(position < 0 || position >= mChapterList.size()){
			return null;
		}
		return mChapterList.get(position);
	}

	private String getChapterIdFromPosition(int position) {
		NewEPubChapterData data = getChapterDataFromPosition(position);
		if(data == null) {
			// An out-of-range position falls back to the first chapter. The result is null only
			// when the list is empty or null.
			data = getChapterDataFromPosition(0);
		}
		return data != null ? data.getChapterId() : null;
	}

	private void loadPageByPosition(final int position) {
		// Runs after 500 ms on mHandler. The position is a pager index and is mapped back to a
		// chapter before the data lookup.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(NewEpubReaderActivity.this.isLastPage(position)){
					return;
				}

				if(mPreviewAdapter == null){
					return;
				}
				EPubPreviewPageFragment renderView = getPreviewPageFragment(position);
				int realPosition = getRealPosition(position, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));
				NewEPubChapterData chapterData = getChapterDataFromPosition(realPosition);

				if(renderView != null && renderView.isInitFinished() && chapterData != null) {
					renderView.refreshData(mBookSettingData, chapterData);
					// startLoad is used until the render view knows its screen size; after that,
					// loadPage is enough.
					if(renderView.isInitRenderScreenSize()){
						renderView.loadPage();
					}else{
						renderView.startLoad();
					}
				}
			}
		}, 500);
	}

	private void loadChapter(int chapter) {
		int position = getPositionFromChapter(chapter);
		position = getRealPosition(position, (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl")));
		if(position != -1) {
			// Only chapters within one page of the current position are reloaded. Others load when
			// the pager reaches them.
			if(position < mCurrentPosition - 1 || position > mCurrentPosition + 1){
				return;
			}

			EPubPreviewPageFragment renderView = getPreviewPageFragment(position);
			if(renderView != null && renderView.isInitFinished()) {
				renderView.startLoad();
			}
		}
	}

	private void changeRenderViewPage(final int position, final double percent) {
		EPubPreviewPageFragment renderView = getPreviewPageFragment(position);
		if(renderView != null) {
			renderView.changePage(percent);
		}
	}

	private void changeChapter(final int position, final double percent) {
		// A jump of more than one page shows the init loading view, then moves the pager without
		// animation.
		final int diffPostition = Math.abs(mCurrentPosition -position);

		if(diffPostition > 1){
			setLoadingViewStatus(ReaderLoadingView.ReaderLoadingViewStatus.DISPLAY_INIT);
			showLoadingView(false);
		}
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				boolean isReverse = (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"));
				// 目前位置和要change的位置相差超過一頁
				if(diffPostition > 1){
					assignPositionAndPercent(position, percent);

					// When exactly one page lies between, that page is preset to the edge facing
					// the target (0 or 100, flipped in reverse mode) before the jump.
					if(diffPostition == 2){
						if(mCurrentPosition > position){
							changeRenderViewPage(position+1, isReverse ? 100 : 0);
						}
						else {
							changeRenderViewPage(position-1, isReverse ?  0 : 100);
						}
					}
					mPreviewPager.setCurrentItem(position, false);
				}
				else{
					// For a one-step move, the target gets the requested percent and both
					// neighbours are set to their near edges, so swiping back lands on the
					// adjacent text.
					if(!isLastPage(position)) {
						changeRenderViewPage(position, percent);
					}

					if((position+1 < getChapterCount()) && !isLastPage(position+1)){
						changeRenderViewPage(position+1, isReverse ? 100 : 0);
					}
					if((position-1 >= 0) && !isLastPage(position-1)) {
						changeRenderViewPage(position-1, isReverse ? 0 : 100);
					}

					mPreviewPager.setCurrentItem(position, true);
				}

			}
		}, 100);
		// The last page has no render view to close its loading state, so the loading view is
		// closed here after one second.
		if(isLastPage(position)) {
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					closeLoadingView();
				}
			}, 1000);
		}
	}

	private EPubPreviewPageFragment getPreviewPageFragment(int position) {
		// Only the current page and its two neighbours are asked for a fragment; any farther
		// position returns null.
		if(Math.abs(mCurrentPosition - position) > 1){
			return null;
		}

		if(position < 0) {
			return null;
		}

		// The last page holds an EPubPreviewLastPageFragmentV5, so it must not reach the cast
		// below.
		if(isLastPage(position)) {
			return null;
		}

		if(mChapterList.size() <= 0){
			return null;
		}

		if(position >= mChapterList.size()) {
			return null;
		}

		if(mPreviewAdapter == null){
			return null;
		}

		return (EPubPreviewPageFragment)mPreviewAdapter.getItem(position);
	}

	private EPubPreviewLastPageFragmentV5 getPreviewLastPageFragment(int position) {

		if(mChapterList.size() <= 0 || !isLastPage(position)) {
			return null;
		}

		if(mPreviewAdapter == null){
			return null;
		}

		return (EPubPreviewLastPageFragmentV5)mPreviewAdapter.getItem(position);
	}

	private void closeRenderLoadingView(int position) {
		if(isLastPage(position)){
			return;
		}

		EPubPreviewPageFragment renderView = getPreviewPageFragment(position);
		if(renderView != null && renderView.isInitFinished()) {
			renderView.closeLoadingView();
		}
	}

	private boolean isLastPage(int position) {
		// In reverse mode (vertical layout for ordinary books, right-to-left for BookLife) the
		// pager is mirrored, so the last page is position 0; otherwise it is the final index. This
		// also overwrites mIsLastPage on every call.
		mIsLastPage = ((mIsBookLife && mDirection.equalsIgnoreCase("rtl")) || (!mIsBookLife && isVerticalMode())) ? (mChapterList.size() > 0 && position == 0) : (mChapterList.size() > 0 && position+1 >= mChapterList.size());

		return mIsLastPage;
	}

	private boolean isFirstChapter(int position) {
		// The mirror of isLastPage: in reverse mode the first chapter sits at the highest index.
		return ((!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"))) ? (mChapterList.size() > 0 && position+1 >= mChapterList.size()) : (mChapterList.size() > 0 && position == 0);
	}

	private String getUserId_2(){
		// The current user is fetched only when the id is null or empty, and then cached in
		// mUserID.
		if(mUserID==null||mUserID.equals("")) {
			mUserID= SystemManager.getInstance().getCurrentUser();
		}

		return mUserID;
	}

	private int getRealPosition(int position, boolean isReverse) {
		// Maps a pager index to a chapter index and back, the same formula both ways. With 5
		// chapters in reverse mode, position 1 maps to 3 and 3 maps back to 1.
		return isReverse ? (getChapterCount()-1 - position) : position;
	}

	private int getChapterCount(){
		return mChapterList.size();
	}

	private int getOriginalChapterCount(){
		return mOriginalChapterList.size();
	}


	/**
	 * @param difference 要差異的位置
	 * @return 依差異方向與閱讀方向決定的百分比(0 或 100)
	 **/
	private double getPercentFromDifferencePosition(int difference){
		boolean isReverse = (!mIsBookLife && isVerticalMode()) || (mIsBookLife && mDirection.equalsIgnoreCase("rtl"));
		// A negative difference gives 0, or 100 in reverse mode. A zero or positive difference
		// gives the opposite value.
		return (difference < 0) ? (isReverse ? 100 : 0) : (isReverse ? 0 : 100);
	}

	protected boolean initEpub(){
		// BookLife books take their direction from the CP info. Other books take it from
		// EPubParser; if the CP info is null, the default "ltr" stays.
		if(mIsBookLife){
			mNewEPubParser = new NewEPubParser(mUserID,mBookId,mWorkingDirectory);
			if(mNewEPubParser.parseCp()){
				mBookHtmlPath = mNewEPubParser.getContentPath();
				EPubBaseStructure.EpubInfo epubinfo = mNewEPubParser.getEPubInfo();
				if(epubinfo != null){
					mBookCoverUrl = epubinfo.cover;
				}

				EPubInfo cpEpubInfo = mNewEPubParser.getCPEPubInfo();
				if(cpEpubInfo != null){
					mDirection = cpEpubInfo.direction;
				}
			}	else{
				showDialogMsg(20);
				return false;
			}
		} else{
			mEPubParser = new EPubParser(mWorkingDirectory);
			if(mEPubParser.parse()){
				mBookHtmlPath = mEPubParser.getContentPath();
				EPubBaseStructure.EpubInfo epubinfo = mEPubParser.getEPubInfo();
				if(epubinfo != null){
					mBookCoverUrl = epubinfo.cover;
				}
				mDirection = mEPubParser.getDirection();
			}
			else{
				showDialogMsg(20);
				return false;
			}
		}
		return true;
	}
}
