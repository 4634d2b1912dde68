/*
 * Binds rows of a book-shelf database cursor into list items showing cover, title, author, format
 * badges, download or reading progress, and swipe-out edit and delete buttons. swapCursor looks up
 * the column positions once per cursor, and bindView reads them for every row, so a cursor must
 * pass through swapCursor before its rows are bound. newView builds the ViewHolder that bindView
 * takes back from the view tag. The shelf type given at construction decides which swipe buttons
 * appear and whether delete means unsubscribe. Swipe clicks close the row through the attached
 * SwipeListView and report to the inherited onAdapterAction listener, and an optional keyword
 * highlights matches in the title and author.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookLogic.BookSelfType;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.business.logic.PersonalLogic;
import com.cyvoria.eReader.fragment.bookshelf.OnBookAction;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;
import com.cyvoria.eReader.util.events.RequestEvent.DownloadProgressEvent;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.squareup.otto.Subscribe;

import java.text.DecimalFormat;

public class BookShelfListAdapter extends BaseAdapter {

	private final String TAG = "BookShelfListAdapter";
	
	/**
	 * The percent pattern multiplies by 100 before formatting, so a stored fraction such as 0.456
	 * prints as "46%", not "0%".
	 */
	private static final DecimalFormat READ_FOMAT = new DecimalFormat("###%");
	/**
	 * An empty or null keyword turns highlighting off. Any other value makes bindView render the
	 * title and author as HTML.
	 */
	private String mHighLightKeyWord = "";
	
	private int itemLayout;
	private Context mContext;
	private BookSelfType type;
	
	/**
	 * Column positions cached by swapCursor. getColumnIndex gives -1 for a column the cursor
	 * lacks. bindView checks for -1 only on the optional columns (series, ISBN, ISBN name, 18X,
	 * accumulation rate, multi count, multimedia).
	 */
	int coverURLIndex;
	int isDownloadedIndex;
	int idIndex;
	int seriesIndex;
	int readRateIndex;
	int progressIndex;
	int authorIndex;
	int nameIndex;
	int isbnIndex;
	int isbnNameIndex;
	int formatIndex;
	int downloadTypeIndex;
	int categoryIndex;
	int is18xIndex;
	int accumulationRateIndex;
	int multicountIndex;
	int multiMediaIndex;
	
	/**
	 * Caches the child views of one row so bindView does not search the layout again each time a
	 * recycled row is rebound.
	 */
	protected class ViewHolder {
		ImageView pdf;
		ImageView video;
		ImageView multi;
		ImageView cover;
		TextView name;
		TextView author;
		TextView state;
		CheckBox chk;
		RatingBar readRatingBar;
		View seriesArrow;
		LinearLayout llEdit;
		LinearLayout llDelete;
		//sliding layout
		RelativeLayout item_list_base_front;
		RelativeLayout item_list_front;
		LinearLayout item_list_base_back;

	}
	
	public BookShelfListAdapter(Context context, Cursor c, int itemLayout, BookSelfType type) {
		super(context, c);
		this.itemLayout = itemLayout;
		this.type = type;
		this.mContext = context;
	}

	/**
	 * A null cursor, for example before the first swapCursor, gives an empty list instead of a
	 * NullPointerException.
	 */
	public int getCount(){
		if(getCursor() == null) return 0;
		else
		return getCursor().getCount();
	}
	
	/**
	 * Returns the position itself rather than row data. Callers that need the book must read the
	 * cursor.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public void bindView(View view, Context context, Cursor data) {
		// The cursor is already moved to this row, and its position is the list index used later
		// to close the swiped row.
		int position = data.getPosition();
		ViewHolder holder = (ViewHolder) view.getTag();
		float readRate = data.getFloat(readRateIndex);
		float readMaxRate = 0;
		
		// When the accumulationRate column is missing, the reading progress stays 0, so the row
		// shows "0%" and an empty rating.
		if (accumulationRateIndex > -1){
			readMaxRate = data.getFloat(accumulationRateIndex);
		}
		
		int progress = data.getInt(progressIndex);
		String author = data.getString(authorIndex);
		if (author == null){
			author = "";
		}
		String name = data.getString(nameIndex);
		String url = data.getString(coverURLIndex);
		
		int multimedia = 0;
		if (multiMediaIndex > -1){
			multimedia = data.getInt(multiMediaIndex);
			
		}
		int multicount ;
		if (multicountIndex > -1){
			multicount = data.getInt(multicountIndex);
		}else{
			multicount = 0;
		}
		
		String isbnId = null;
		if (isbnIndex > -1){
			isbnId = data.getString(isbnIndex);
		}
		String isbnName = null;
		if (isbnNameIndex > -1){
			isbnName = data.getString(isbnNameIndex);
		}
		
		String bookformat = data.getString(formatIndex);
		
		int isDownloaded = data.getInt(isDownloadedIndex);
		String bookId = data.getString(idIndex);
		// Non-series rows default to 1. The seriesNumber column is read as text and parsed, so a
		// non-numeric value throws NumberFormatException.
		int seriesNum = 1;
		if (seriesIndex > -1){
			seriesNum = Integer.parseInt(data.getString(seriesIndex));
		}
		
		// A series row (seriesNum above 1) shows its non-empty ISBN name in place of the book
		// name.
		if (isbnName != null && seriesNum > 1 && isbnName.length()>0){
			name = isbnName;
		}
		
		LogUtil.v(TAG, "seriesNumber:" + seriesNum + ",readRate:" + readRate + ",bookAuthor:" + author + ",name:" + name + ",isDownloaded:" + isDownloaded 
				+ ",progress:" + progress);
		
		int downloadType = data.getInt(downloadTypeIndex);
		int format = data.getInt(formatIndex);
		boolean isStreaming = BookLogic.getInstance().isStreaming(format, downloadType);
		
		boolean is18X = false;
		if (is18xIndex > -1 && data.getInt(is18xIndex) == 18)
			is18X = true;
		
		AdapterExtraData extra = new AdapterExtraData();
		extra.is18X = is18X;
		extra.isMultipleBook = multicount>1;
		
		data.getString(categoryIndex);
		
		// At most one badge is shown, by priority: multi-book when multicount is above 1,
		// otherwise video when multimedia is 1, otherwise PDF when the format string is a PDF
		// format.
		if (multicount > 1){
			holder.multi.setVisibility(View.VISIBLE);
			holder.pdf.setVisibility(View.GONE);
			holder.video.setVisibility(View.GONE);
		}else{
			holder.multi.setVisibility(View.GONE);
			if (multimedia == 1){
				
				holder.pdf.setVisibility(View.GONE);
				holder.video.setVisibility(View.VISIBLE);
				
			}else if (BookShelfLogic.getInstance().isPDFFormat(bookformat)){
				
				holder.pdf.setVisibility(View.VISIBLE);
				holder.video.setVisibility(View.GONE);
			}else{
				holder.pdf.setVisibility(View.GONE);
				holder.video.setVisibility(View.GONE);
			}
		}
		
		// Rows are recycled, so the state text is made visible again here after an earlier series
		// row may have hidden it.
		holder.state.setVisibility(View.VISIBLE);
		
		if (seriesNum > 1) {
			holder.cover.setBackgroundResource(R.drawable.dev_series_5_2);
			holder.state.setVisibility(View.INVISIBLE);
			holder.readRatingBar.setVisibility(View.GONE);
			
			holder.seriesArrow.setVisibility(View.VISIBLE);
		}else{
			holder.cover.setBackgroundResource(R.drawable.dev_cover_5_2);
			holder.seriesArrow.setVisibility(View.INVISIBLE);
		}
		
		// Subscription shelves identify items by ISBN id. All other shelves use the book id. This
		// id goes to the swipe edit and delete callbacks.
		String bookIdString = type == BookSelfType.Subscrption?isbnId:bookId;
		holder.chk.setVisibility(View.INVISIBLE);
		// Series rows open the series through setSeriesClick. On a subscription shelf this is
		// skipped while editable is true. Single books get the open-or-info click instead.
		if(seriesNum >1){
			if (type == BookSelfType.Subscrption){
				if (!editable)
					setSeriesClick(holder.item_list_front, view, view.getRootView(), holder.cover, holder.seriesArrow,isbnId, 
							OnBookAction.COVER_TYPE.LIST, 0, position, extra);
				
			}else{
				setSeriesClick(holder.item_list_front, view, view.getRootView(), holder.cover, holder.seriesArrow,isbnId, 
						OnBookAction.COVER_TYPE.LIST, 0, position, extra);
			}
		}else{
			setOpenBookOrInfo(holder.item_list_front, isStreaming,isDownloaded, downloadType, bookId, extra);
		}
		
		// String.replace changes every occurrence. With the keyword "Java", the name "Java Java"
		// gets both copies wrapped in a font tag.
		if (mHighLightKeyWord != null && mHighLightKeyWord.length() > 0 ){
			name = name.replace(mHighLightKeyWord, "<font color=\"#5EAC1E\">"+mHighLightKeyWord+"</font>");
			author = author.replace(mHighLightKeyWord, "<font color=\"#5EAC1E\">"+mHighLightKeyWord+"</font>");
		}
			
		String authorStr = view.getResources().getString(R.string.book_author) + author;
		
		// Html.fromHtml is used only when highlighting, so names containing markup are shown
		// literally otherwise.
		if (mHighLightKeyWord != null && mHighLightKeyWord.length() > 0 ){
			holder.name.setText(Html.fromHtml(name));
			holder.author.setText(Html.fromHtml(authorStr));
		}else{				
			holder.name.setText(name);
			holder.author.setText(authorStr);
		}
		
		// A row that is neither downloaded nor streamable shows download status. Progress 0 with
		// downloadType 1 or 2 still reads as downloading at 0%. Other types at 0 show the
		// not-downloaded text.
		if (isDownloaded == 0 && !isStreaming) {
			if (progress == 0) {
				if (1 == downloadType || 2 == downloadType){					
					holder.state.setText("下載中"+progress+"%");
					
				}else{
					holder.state.setText(view.getResources().getString(R.string.not_download));
				}
			}else {
				holder.state.setText("下載中"+progress+"%");
			}
			
			holder.readRatingBar.setVisibility(View.GONE);
		} else {
			// For readMaxRate 0.73 the text shows "73%" and the rating is 73/10 = 7.3.
			String p = READ_FOMAT.format(readMaxRate);
			holder.state.setText("閱讀進度 "+p);
			holder.readRatingBar.setRating((readMaxRate*100)/10);
		} 

		loadImage(url, holder.cover);
		
		if (type == BookSelfType.Subscrption){
			//no edit
			holder.llEdit.setVisibility(View.GONE);
			
		}else{
			holder.llEdit.setVisibility(View.VISIBLE);
		}
		
		// Subscription rows can always be swiped to delete (unsubscribe). Local, read-time,
		// imported and custom-category rows allow it only once the book is downloaded or
		// streamable. Every other shelf type hides delete.
		if (type == BookSelfType.Subscrption){
			LogUtil.i(TAG, "handleBackViewStateOnSwipeStart, BookSelfType.Subscrption");
			holder.llDelete.setVisibility(View.VISIBLE);			
		}else if(type == BookSelfType.Local
					|| type == BookSelfType.Local_Read_Time
					|| type == BookSelfType.Import_Book 
					|| type == BookSelfType.Custom_Category){
			if (isDownloaded == 0 && !isStreaming) {
				holder.llDelete.setVisibility(View.GONE);				
			}else{
				holder.llDelete.setVisibility(View.VISIBLE);
			}
		}else{
			holder.llDelete.setVisibility(View.GONE);
		}
		
		//slide delete
		if (!isUsedBySearchFragment){
			setSwipeDeleteLayoutClick(holder.llDelete, position, bookIdString);
			setSwipeEditLayoutClick(holder.llEdit, position, bookIdString);
		}	
		
		//rating can not touch
		holder.readRatingBar.setOnTouchListener(new OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});		
		holder.readRatingBar.setFocusable(false);
	}

	@Override
	public void loadBitmapComplete(View v, int width, int height) {
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Inflated without a parent, so the layout's root layout parameters are not applied at
		// this point.
		View view = inflater.inflate(itemLayout, null);
		ViewHolder holder = new BookShelfListAdapter.ViewHolder();
		
		holder.pdf = (ImageView)view.findViewById(R.id.item_iv_pdf);
		holder.video = (ImageView)view.findViewById(R.id.item_iv_video);
		holder.multi = (ImageView)view.findViewById(R.id.item_iv_multi);
		holder.cover = (ImageView) view.findViewById(R.id.item_book_img);
		holder.name = (TextView) view.findViewById(R.id.item_list_name);
		holder.author = (TextView) view.findViewById(R.id.item_list_author);
		holder.state = (TextView) view.findViewById(R.id.item_list_state);
		holder.chk = (CheckBox) view.findViewById(R.id.item_chk);
		// The checkbox ignores its own clicks, so taps fall through to the row.
		holder.chk.setClickable(false);
		holder.seriesArrow = view.findViewById(R.id.item_series_arrow);
		holder.readRatingBar = (RatingBar) view.findViewById(R.id.item_read_state_iv);
		holder.llEdit = (LinearLayout) view.findViewById(R.id.llEdit);
		holder.llDelete = (LinearLayout) view.findViewById(R.id.llDelete);
		holder.item_list_base_front = (RelativeLayout) view.findViewById(R.id.item_list_base_front);
		holder.item_list_front = (RelativeLayout) view.findViewById(R.id.item_list_front);
		holder.item_list_base_back = (LinearLayout) view.findViewById(R.id.item_list_base_back);

		//series color
		LogUtil.w(TAG, "isUsedBySeriesListMode : " + isUsedBySeriesListMode);
		if (isUsedBySeriesListMode) {
			holder.item_list_front.setBackgroundColor(context.getResources().getColor(R.color.series_book_blue_bg));
		}
		
		// On the search shelf the swipe back panel is hidden and the front background removed.
		if (BookSelfType.Search.equals(type)){
			holder.item_list_base_back.setVisibility(View.GONE);
			holder.item_list_front.setBackgroundDrawable(null);
		}		
		
		// bindView depends on this tag to get the holder, so every row it binds must come from
		// newView.
		view.setTag(holder);
		
		return view;
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// A null cursor leaves the previous indices in place. They are not read while getCount
		// returns 0.
		if (newCursor != null){
			coverURLIndex = newCursor.getColumnIndex("bookCoverLargeURL");
			idIndex = newCursor.getColumnIndex("bookId");
			seriesIndex = newCursor.getColumnIndex("seriesNumber");
			readRateIndex = newCursor.getColumnIndex("rate");
			isDownloadedIndex = newCursor.getColumnIndex("isDownloaded");
			progressIndex = newCursor.getColumnIndex("downloadProgress");
			authorIndex = newCursor.getColumnIndex("bookAuthor");
			nameIndex = newCursor.getColumnIndex("bookName");
			isbnIndex = newCursor.getColumnIndex("ISBNId");
			isbnNameIndex = newCursor.getColumnIndex("ISBNName");
			formatIndex = newCursor.getColumnIndex("format");
			downloadTypeIndex = newCursor.getColumnIndex("downloadType");
			categoryIndex = newCursor.getColumnIndex("categoryId");
			// The 18X flag is read from the orderById column, and bindView treats a value of
			// exactly 18 as true.
			is18xIndex = newCursor.getColumnIndex("orderById");
			accumulationRateIndex = newCursor.getColumnIndex("accumulationRate");
			multicountIndex = newCursor.getColumnIndex("multiCount");
			multiMediaIndex = newCursor.getColumnIndex("multiMedia");
		}		
		return super.swapCursor(newCursor);
	}

	private boolean isUsedBySeriesListMode = false;
	/**
	 * Editing needs a logged-in user. Without login the row stays open and only a toast appears.
	 */
	private void setSwipeEditLayoutClick(LinearLayout layout, final int position, final String bookId) {
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (PersonalLogic.getInstance().isLogin()){
					closeClickedItem(position);
					LogUtil.i("SwipeEditLayoutClick, position :" + position);
					if (onAdapterAction != null)
						onAdapterAction.swipeViewEditBook(bookId);
				}else{
					Toast.makeText(mContext, mContext.getResources().getString(R.string.slide_menu_plz_login), Toast.LENGTH_SHORT).show();
				}				
			}
		});
	}

	/**
	 * The same button unsubscribes on a subscription shelf and deletes on every other shelf.
	 * bookId is whichever id bindView chose for that shelf type.
	 */
	private void setSwipeDeleteLayoutClick(LinearLayout layout, final int position, final String bookId) {
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				closeClickedItem(position);
				LogUtil.i("SwipeDeleteLayoutClick, position :" + position);
				if (type == BookSelfType.Subscrption){
					if (onAdapterAction != null)
						onAdapterAction.swipeViewUnSubscriptionBook(bookId);
				}else{
					if (onAdapterAction != null)
						onAdapterAction.swipeViewDeleteBook(bookId);
				}
			}
		});
	}

	/*
	 * this method can be called when someone click any of the swipeLayout
	 * @param position position of the swipeLayout clicked
	 */
	private void closeClickedItem(int position) {
		// Without an attached SwipeListView the row is not closed. The header count is added
		// because SwipeListView positions include headers, so list row 3 with one header closes
		// item 4.
		if (swipeListView != null) {
			swipeListView.closeAnimate(position + swipeListView.getHeaderViewsCount());
		}
	}
	private SwipeListView swipeListView;
	private boolean isUsedBySearchFragment = false;
	/**
	 * Must be set before swipe clicks for closing rows to work.
	 */
	public void setSwipeListView(SwipeListView swipeListView) {
		this.swipeListView = swipeListView;
	}
	
	public void setIsUsedBySearchFragment(){
		isUsedBySearchFragment = true;
	}
	public void registerOtto() {
		LogUtil.d(TAG, "registerOtto");
		BusProvider.getInstance().register(this);
		isOttoRegistered = true;
	}

	public void unRegisterOtto() {
		LogUtil.d(TAG, "unRegisterOtto");
		// The flag stops a second unregister call on the bus when unRegisterOtto is called twice.
		if (isOttoRegistered) {
			BusProvider.getInstance().unregister(this);
			isOttoRegistered = false;
		}
	}
	
	@Subscribe
	public void downloadProgressChanged(DownloadProgressEvent event) {
		LogUtil.d(TAG, "downloadProgressChanged, " + event.toString());
		if (getCursor() != null) {
			LogUtil.d(TAG, "downloadProgressChanged,  count : " + getCursor().getCount());
		}
		LogUtil.d(TAG, "isUsedBySeriesListMode : " + isUsedBySeriesListMode + " || " + toString());
	}
	
	/**
	 * Takes effect only when rows are next bound, so callers must refresh the list after changing
	 * the keyword.
	 */
	public void setHighLightKeyWord (String keyword){
		mHighLightKeyWord = keyword;
	}
}
