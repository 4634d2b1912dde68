/*
 * Builds a reading-statistics panel for one book. init inflates a layout, finds its digit image
 * views, and hides or relabels sections by book type. It then fills each figure and adds the
 * inflated layout to this view. Reading time comes from BookLogManager, and record counts come
 * from BookLogic cursors that are counted and then closed. Every figure is drawn as two digit
 * images: the c drawables for time and the b drawables for counts. Counts of 100 or more are
 * capped at 99 and a plus image is shown. The private fill methods run only from init, so the
 * figures are set once, during construction.
 */
package com.cyvoria.eReader.view;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.manager.BookLogManager;

public class ReaderStatisticView extends RelativeLayout implements View.OnClickListener {
	
	/**
	 * Root of the inflated statistics layout; every view below is looked up inside it, not in this
	 * view.
	 */
	private RelativeLayout mStatisticView;
	private LayoutInflater mInflater;
	/**
	 * Tens and units digit images for hours, then for minutes.
	 */
	private ImageView mReadTimeHour1;
	private ImageView mReadTimeHour2;
	private ImageView mReadTimeMinuts1;
	private ImageView mReadTimeMinuts2;
	/**
	 * Each count below uses a tens image, a units image, and a plus image shown when the count is
	 * capped at 99.
	 */
	private ImageView mMarkCount1;
	private ImageView mMarkCount2;
	private ImageView mMarkCountPlus;
	private ImageView mNoteCount1;
	private ImageView mNoteCount2;
	private ImageView mNoteCountPlus;
	private ImageView mTuyaCount1;
	private ImageView mTuyaCount2;
	private ImageView mTuyaCountPlus;
	private ImageView mCutCount1;
	private ImageView mCutCount2;
	private ImageView mCutCountPlus;
	/**
	 * Only the three-argument constructor sets the book id; the other constructors leave it null
	 * when init queries statistics.
	 */
	String mBookId;
	Context mContext;
	
	/**
	 * Book type codes given to the three-argument constructor; they decide which sections init
	 * shows and which records the note count uses.
	 */
	public static final int BOOK_TYPE_EPUB = 0;
	public static final int BOOK_TYPE_PDF = 1;
	public static final int BOOK_TYPE_EPUB3 = 2;
	/**
	 * Stays EPUB for the constructors that take no type.
	 */
	private int mBookType = BOOK_TYPE_EPUB;

	//填到R.Layout里面的时候就会调用这个
	public ReaderStatisticView(Context context, AttributeSet attrs) {
		// mBookId stays null and mBookType stays EPUB on this path, so init queries with a null
		// id.
		super(context, attrs);
		this.mContext = context;
		init();
	}
	
	
	/**
	 * Same defaults as the attribute constructor: no book id, EPUB type.
	 */
	public ReaderStatisticView(Context context) {
		super(context);
		this.mContext = context;
		init(); 
	}
	
	/**
	 * The fields must be assigned before init, because init reads both of them.
	 */
	public ReaderStatisticView(Context context, String bookId, int bookType) {
		super(context);
		this.mContext = context;
		mBookId = bookId;
		mBookType = bookType;
		init();
	}
	
	/**
	 * The views are looked up first, then sections are hidden by type, then the figures are
	 * filled, and only then is the layout attached with addView.
	 */
	private void init() {
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the root's layout parameters are not applied; the result is
		// added as a child at the end of init.
		mStatisticView = (RelativeLayout) mInflater.inflate(R.layout.reader_statistic_layout, null);
		mReadTimeHour1 = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_time_h1_img);
		mReadTimeHour2 = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_time_h2_img);
		mReadTimeMinuts1 = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_time_m1_img);
		mReadTimeMinuts2 = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_time_m2_img);

		mMarkCount1 = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_bookmark_c1);
		mMarkCount2 = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_bookmark_c2);
		mMarkCountPlus = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_bookmark_plus);
		
		mNoteCount1 = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_note_c1);
		mNoteCount2 = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_note_c2);
		mNoteCountPlus = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_note_plus);
		
		mTuyaCount1 = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_tuya_c1);
		mTuyaCount2 = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_tuya_c2);
		mTuyaCountPlus = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_tuya_plus);
		
		mCutCount1 = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_cut_c1);
		mCutCount2 = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_cut_c2);
		mCutCountPlus = (ImageView)mStatisticView.findViewById(R.id.reader_statistic_cut_plus);
		
		// The tuya, cut and note sections, which are hidden or relabelled below by book type.
		RelativeLayout tuyaLayout = (RelativeLayout)mStatisticView.findViewById(R.id.reader_statistic_tuya_count);
		RelativeLayout cutLayout = (RelativeLayout)mStatisticView.findViewById(R.id.reader_statistic_cut_count);
		RelativeLayout noteLayout = (RelativeLayout)mStatisticView.findViewById(R.id.reader_statistic_note_count);
		//剪报统计不单独显示；PDF的笔记栏改为显示剪报
		cutLayout.setVisibility(View.GONE);
		// EPUB shows time, bookmarks and notes, and EPUB3 also hides notes. PDF keeps the tuya
		// section and gives the note section the cut text and clip image. Any other type leaves
		// every section except cut visible.
		switch (mBookType) {
		case BOOK_TYPE_EPUB:
		case BOOK_TYPE_EPUB3:
			tuyaLayout.setVisibility(View.GONE);
			cutLayout.setVisibility(View.GONE);
			if (mBookType == BOOK_TYPE_EPUB3)
				noteLayout.setVisibility(View.GONE);
			break;
		case BOOK_TYPE_PDF:
			ImageView note = (ImageView) mStatisticView.findViewById(R.id.reader_statistic_note_img);
			TextView noteText = (TextView) mStatisticView.findViewById(R.id.reader_statistic_note_text);
			noteText.setText(R.string.reader_statistic_cut_text);
			note.setBackgroundResource(R.drawable.record_clip);
		}
		
		// Every statistic fills its digits, including those in sections hidden above.
		ReadTimeStatistic();
		MarkStatistic();
		NoteStatistic();
		TuyaStatistic();
		CutStatistic();
		addView(mStatisticView);
	}
	
	/**
	 * 阅览统计悬浮窗口中取阅览时间统计
	 */
	private void ReadTimeStatistic() {
		// The value is treated as seconds. For example, 5430 gives 5430/60 = 90 and 90 % 60 = 30
		// minutes, and 5430/3600 = 1 hour, shown as 01:30.
		long time = BookLogManager.getInstance().statisticReadTime(mBookId);
		int minuts = (int)(time/60) % 60;
		int hours = (int)(time/60/60);
		
		// Hours are not capped. From 100 hours on, h1 is 10 or more, matches no case in
		// getCNumberImage, and leaves that image unchanged.
		int h1 = hours / 10;
		int h2 = hours % 10;
		int m1 = minuts / 10;
		int m2 = minuts % 10;
		getCNumberImage(mReadTimeHour1, mReadTimeHour2, h1, h2);
		getCNumberImage(mReadTimeMinuts1, mReadTimeMinuts2, m1, m2);
		
	}
	
	
	/**
	 * 阅览统计悬浮窗口中书签统计
	 */
	private void MarkStatistic() {
		Cursor bookMarkCursor = null;
		int count = 0;
		BookLogic bookLogic = BookLogic.getInstance();
		// The cursor is used only for its row count and is closed right after.
		bookMarkCursor = bookLogic.getBookMark(mBookId);
		count = bookMarkCursor.getCount();
		bookMarkCursor.close();
		
		// For example, 7 gives digits 0 and 7, and getBNumberImage then hides the leading 0; 150
		// shows as 99 with the plus image.
		if (count >= 100) {
			getBNumberImage(mMarkCount1, mMarkCount2, 9, 9);
			
			mMarkCountPlus.setVisibility(View.VISIBLE);
		}
		else {
			int c1 = count / 10;
			int c2 = count % 10;
			getBNumberImage(mMarkCount1, mMarkCount2, c1, c2);
			mMarkCountPlus.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * 阅览统计悬浮窗口中笔记统计
	 */
	private void NoteStatistic() {
		int count = 0;
		// EPUB and EPUB3 count draw-line records and PDF counts memo records; any other type
		// leaves the count at 0.
		switch (mBookType)
		{
			case BOOK_TYPE_EPUB:
			case BOOK_TYPE_EPUB3:
			{
				Cursor drawCursor = BookLogic.getInstance().getBookDrawLine(mBookId);
				count = drawCursor.getCount();
				drawCursor.close();
				break;
			}
			case BOOK_TYPE_PDF:
			{
				Cursor memoLineCursor = BookLogic.getInstance().getBookMemo(mBookId);
				count = memoLineCursor.getCount();
				memoLineCursor.close();
				break;
			}
		}
		
		if (count >= 100) {
			getBNumberImage(mNoteCount1, mNoteCount2, 9, 9);
			mNoteCountPlus.setVisibility(View.VISIBLE);
		}
		else {
			int c1 = count / 10;
			int c2 = count % 10;
			getBNumberImage(mNoteCount1, mNoteCount2, c1, c2);
			mNoteCountPlus.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 阅览统计悬浮窗口中涂鸦统计
	 */
	private void TuyaStatistic() {
		Cursor paintCursor = null;
		int count = 0;
		// Only PDF books query paint records; other types show 0 in a section that init hid for
		// the EPUB types.
		if (mBookType == BOOK_TYPE_PDF)
		{
			BookLogic bookLogic = BookLogic.getInstance();
			paintCursor = bookLogic.getBookPaintByChapter(mBookId);
			count = paintCursor.getCount();
			paintCursor.close();
		}
		
		if (count >= 100) {
			getBNumberImage(mTuyaCount1, mTuyaCount2, 9, 9);
			mTuyaCountPlus.setVisibility(View.VISIBLE);
		}
		else {
			int c1 = count / 10;
			int c2 = count % 10;
			getBNumberImage(mTuyaCount1, mTuyaCount2, c1, c2);
			mTuyaCountPlus.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 阅览统计悬浮窗口中剪报统计
	 */
	private void CutStatistic() {
		Cursor cutCursor = null;
		int count = 0;
		// Only PDF books query cut records; init hides the cut section for every type, so this
		// figure is filled but not shown.
		if (mBookType == BOOK_TYPE_PDF)
		{
			BookLogic bookLogic = BookLogic.getInstance();
			cutCursor = bookLogic.getBookCut(mBookId);
			count = cutCursor.getCount();
			cutCursor.close();
		}
		
		if (count >= 100) {
			getBNumberImage(mCutCount1, mCutCount2, 9, 9);
			mCutCountPlus.setVisibility(View.VISIBLE);
		}
		else {
			int c1 = count / 10;
			int c2 = count % 10;
			getBNumberImage(mCutCount1, mCutCount2, c1, c2);
			mCutCountPlus.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * Maps each digit from 0 to 9 to the c0 to c9 drawable on its view; any other value matches no
	 * case and leaves that background as it was. Unlike getBNumberImage, it keeps a leading zero
	 * visible, so times always read as two digits.
	 */
	@SuppressWarnings("incomplete-switch")
	private void getCNumberImage(View view1, View view2, int num1, int num2) {
		
		switch (num1) {
		case 0:
			view1.setBackgroundResource(R.drawable.c0);
			break;
		case 1:
			view1.setBackgroundResource(R.drawable.c1);
			break;
		case 2:
			view1.setBackgroundResource(R.drawable.c2);
			break;
		case 3:
			view1.setBackgroundResource(R.drawable.c3);
			break;
		case 4:
			view1.setBackgroundResource(R.drawable.c4);
			break;
		case 5:
			view1.setBackgroundResource(R.drawable.c5);
			break;
		case 6:
			view1.setBackgroundResource(R.drawable.c6);
			break;
		case 7:
			view1.setBackgroundResource(R.drawable.c7);
			break;
		case 8:
			view1.setBackgroundResource(R.drawable.c8);
			break;
		case 9:
			view1.setBackgroundResource(R.drawable.c9);
			break;
		}
		switch (num2) {
		case 0:
			view2.setBackgroundResource(R.drawable.c0);
			break;
		case 1:
			view2.setBackgroundResource(R.drawable.c1);
			break;
		case 2:
			view2.setBackgroundResource(R.drawable.c2);
			break;
		case 3:
			view2.setBackgroundResource(R.drawable.c3);
			break;
		case 4:
			view2.setBackgroundResource(R.drawable.c4);
			break;
		case 5:
			view2.setBackgroundResource(R.drawable.c5);
			break;
		case 6:
			view2.setBackgroundResource(R.drawable.c6);
			break;
		case 7:
			view2.setBackgroundResource(R.drawable.c7);
			break;
		case 8:
			view2.setBackgroundResource(R.drawable.c8);
			break;
		case 9:
			view2.setBackgroundResource(R.drawable.c9);
			break;
		}
	}
	
	
	/**
	 * Uses the same digit mapping onto the b drawables, then hides view1 when the tens digit is 0,
	 * so 7 shows as a single 7. Nothing here sets view1 visible again.
	 */
	@SuppressWarnings("incomplete-switch")
	private void getBNumberImage(View view1, View view2, int num1, int num2) {
		
		switch (num1) {
		case 0:
			view1.setBackgroundResource(R.drawable.b0);
			break;
		case 1:
			view1.setBackgroundResource(R.drawable.b1);
			break;
		case 2:
			view1.setBackgroundResource(R.drawable.b2);
			break;
		case 3:
			view1.setBackgroundResource(R.drawable.b3);
			break;
		case 4:
			view1.setBackgroundResource(R.drawable.b4);
			break;
		case 5:
			view1.setBackgroundResource(R.drawable.b5);
			break;
		case 6:
			view1.setBackgroundResource(R.drawable.b6);
			break;
		case 7:
			view1.setBackgroundResource(R.drawable.b7);
			break;
		case 8:
			view1.setBackgroundResource(R.drawable.b8);
			break;
		case 9:
			view1.setBackgroundResource(R.drawable.b9);
			break;
		}
		switch (num2) {
		case 0:
			view2.setBackgroundResource(R.drawable.b0);
			break;
		case 1:
			view2.setBackgroundResource(R.drawable.b1);
			break;
		case 2:
			view2.setBackgroundResource(R.drawable.b2);
			break;
		case 3:
			view2.setBackgroundResource(R.drawable.b3);
			break;
		case 4:
			view2.setBackgroundResource(R.drawable.b4);
			break;
		case 5:
			view2.setBackgroundResource(R.drawable.b5);
			break;
		case 6:
			view2.setBackgroundResource(R.drawable.b6);
			break;
		case 7:
			view2.setBackgroundResource(R.drawable.b7);
			break;
		case 8:
			view2.setBackgroundResource(R.drawable.b8);
			break;
		case 9:
			view2.setBackgroundResource(R.drawable.b9);
			break;
		}
		if (num1 == 0) {
			view1.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Does nothing, and init registers no listener that would call it.
	 */
	@Override
	public void onClick(View v) {
	}

}
