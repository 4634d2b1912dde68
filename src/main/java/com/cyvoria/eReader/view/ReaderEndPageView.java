/*
 * Shows an end-of-book statistics panel for one book: total reading time as four digit images,
 * plus counts of bookmarks, notes, tuya entries and cuts. Every constructor runs init(), which
 * reads all figures once from BookLogManager and BookLogic, so nothing refreshes afterwards.
 * mBookId and mBookType must be set before init() runs; only the three-argument constructor does
 * that, while the others use a null id and the EPUB type. Each count is the row count of a Cursor,
 * which is closed right after it is read.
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

/**
 *
 * 閱讀器尾頁統計
 *
 */
public class ReaderEndPageView extends RelativeLayout implements View.OnClickListener {

	Context mContext;

	private LayoutInflater mInflater;
	
	private RelativeLayout mEndView;

	private ImageView mReadTimeHour1;

	private ImageView mReadTimeHour2;

	private ImageView mReadTimeMinuts1;

	private ImageView mReadTimeMinuts2;

	private ImageView mBackBtn;

	private TextView mMarkCount;

	private TextView mNoteCount;

	private TextView mTuyaCount;

	private TextView mCutCount;
	

    /**
     * The key for every statistics query. It stays null unless the three-argument constructor is
     * used.
     */
    String mBookId;
    
    /**
     * Selects which queries feed the note, tuya and cut counts. A value other than the two
     * constants leaves all three at 0.
     */
    private int mBookType = BOOK_TYPE_EPUB;
    
    /**
	 * 目前閱讀的文檔類型
	 */
	public static final int BOOK_TYPE_EPUB = 0;// epub

	public static final int BOOK_TYPE_PDF = 1;// pdf
	
	public ReaderEndPageView(Context context) {
		super(context);
		this.mContext = context;
		init();
	}

	public ReaderEndPageView(Context context, AttributeSet set) {
		super(context, set);
		this.mContext = context;
		init();
	}
	
	
	public ReaderEndPageView(Context context,String bookId,int bookType ) {
		super(context);
		this.mContext = context;
		this.mBookId = bookId;
		// Both fields are assigned before init() so that the queries it triggers see them.
		mBookType =	bookType;
		init();
	}
	

	private void init() {
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mEndView = (RelativeLayout) mInflater.inflate(
				R.layout.reader_end_layout, null);

		mReadTimeHour1 = (ImageView) mEndView
				.findViewById(R.id.reader_statistic_time_h1_img);

		mReadTimeHour2 = (ImageView) mEndView
				.findViewById(R.id.reader_statistic_time_h2_img);

		mReadTimeMinuts1 = (ImageView) mEndView
				.findViewById(R.id.reader_statistic_time_m1_img);

		mReadTimeMinuts2 = (ImageView) mEndView
				.findViewById(R.id.reader_statistic_time_m2_img);

		mBackBtn = (ImageView) mEndView.findViewById(R.id.reader_end_page_back);

		mMarkCount = (TextView) mEndView
				.findViewById(R.id.reader_end_page_markcount);

		mNoteCount = (TextView) mEndView
				.findViewById(R.id.reader_end_page_notecount);

		mTuyaCount = (TextView) mEndView
				.findViewById(R.id.reader_end_page_tuyacount);

		mCutCount = (TextView) mEndView
				.findViewById(R.id.reader_end_page_cutcount);


		// All figures are filled in before the panel is added, so it appears already populated.
		ReadTimeStatistic();
		
		MarkStatistic();
		
		NoteStatistic();
		
		TuyaStatistic();
		
		CutStatistic();
		
		// The back button gets a listener whose body is empty, so a tap on it has no effect here.
		mBackBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
			}
		});
        
		
		addView(mEndView);
	}

	/**
	 * readTime is split as seconds. For example, 5430 gives (5430/60)%60 = 30 minutes and
	 * 5430/3600 = 1 hour, so the digits are 0, 1, 3, 0. From 100 hours up, hour/10 exceeds 9, and
	 * that image keeps its old background.
	 */
	private void ReadTimeStatistic(){
		long readTime = BookLogManager.getInstance().statisticReadTime(
				mBookId);

		int minite = (int) (readTime / 60) % 60;
		int hour = (int) (readTime / 60 / 60);
		int hour_h1 = hour/10;
		int hour_h2 = hour%10;
		int minite_m1 = minite/10;
		int minite_m2 = minite%10;
		getCNumberImage(mReadTimeHour1,mReadTimeHour2,hour_h1,hour_h2);
		getCNumberImage(mReadTimeMinuts1,mReadTimeMinuts2,minite_m1,minite_m2);
	}
	
	/**
	 * Bookmarks are counted the same way for both book types.
	 */
	private void MarkStatistic(){
		Cursor markCursor = BookLogic.getInstance().getBookMark(mBookId);
		int mark = markCursor.getCount();
		markCursor.close();
		mMarkCount.setText(String.valueOf(mark));		
	}
	
	/**
	 * EPUB books count draw-line rows and PDF books count memo rows under the same note label.
	 */
	private void NoteStatistic(){
		int notecount = 0;
		if(mBookType == BOOK_TYPE_EPUB){
			Cursor noteCursor = BookLogic.getInstance().getBookDrawLine(mBookId);
			notecount = noteCursor.getCount();
			noteCursor.close();
		}else if(mBookType == BOOK_TYPE_PDF){
			Cursor noteCursor = BookLogic.getInstance().getBookMemo(mBookId);
			notecount = noteCursor.getCount();
			noteCursor.close();
		}
		mNoteCount.setText(String.valueOf(notecount));	
	}
	
	/**
	 * Only PDF books have tuya entries counted; EPUB always shows 0.
	 */
	private void TuyaStatistic(){
		int tuyacount = 0;
		if(mBookType == BOOK_TYPE_PDF){
			Cursor tuyaCursor = BookLogic.getInstance().getBookPaint(mBookId);
			tuyacount = tuyaCursor.getCount();
			tuyaCursor.close();
		}
		mTuyaCount.setText(String.valueOf(tuyacount));
	}
	
	/**
	 * As with tuya, only PDF books are queried; otherwise 0 is shown.
	 */
	private void CutStatistic(){
		int cutcount = 0;
		if(mBookType == BOOK_TYPE_PDF){
			Cursor cutCursor = BookLogic.getInstance().getBookCut(mBookId);
			cutcount = cutCursor.getCount();
			cutCursor.close();
		}
		mCutCount.setText(String.valueOf(cutcount));
	}
	
	/**
	 * Sets c0 to c9 as the background of each view according to its digit. A value outside 0 to 9
	 * matches no case and leaves that view unchanged.
	 */
	private void getCNumberImage(View v1,View v2,int number1,int number2){
		switch(number1){
		case 0:
			v1.setBackgroundResource(R.drawable.c0);
			break;
		case 1:
			v1.setBackgroundResource(R.drawable.c1);
			break;
		case 2:
			v1.setBackgroundResource(R.drawable.c2);
			break;
		case 3:
			v1.setBackgroundResource(R.drawable.c3);
			break;
		case 4:
			v1.setBackgroundResource(R.drawable.c4);
			break;
		case 5:
			v1.setBackgroundResource(R.drawable.c5);
			break;
		case 6:
			v1.setBackgroundResource(R.drawable.c6);
			break;
		case 7:
			v1.setBackgroundResource(R.drawable.c7);
			break;
		case 8:
			v1.setBackgroundResource(R.drawable.c8);
			break;
		case 9:
			v1.setBackgroundResource(R.drawable.c9);
			break;
		}
		
		switch(number2){
		case 0:
			v2.setBackgroundResource(R.drawable.c0);
			break;
		case 1:
			v2.setBackgroundResource(R.drawable.c1);
			break;
		case 2:
			v2.setBackgroundResource(R.drawable.c2);
			break;
		case 3:
			v2.setBackgroundResource(R.drawable.c3);
			break;
		case 4:
			v2.setBackgroundResource(R.drawable.c4);
			break;
		case 5:
			v2.setBackgroundResource(R.drawable.c5);
			break;
		case 6:
			v2.setBackgroundResource(R.drawable.c6);
			break;
		case 7:
			v2.setBackgroundResource(R.drawable.c7);
			break;
		case 8:
			v2.setBackgroundResource(R.drawable.c8);
			break;
		case 9:
			v2.setBackgroundResource(R.drawable.c9);
			break;
		}				
	}
	
	/**
	 * Empty; the only listener registered in this class is the one on the back button.
	 */
	@Override
	public void onClick(View v) {
		
	}

}
