/*
 * Shows search hits from a cursor as book rows, each with a cover, title, author and a label for
 * how the book is held. swapCursor records the column positions that bindView then reads for each
 * row, so a cursor must pass through swapCursor before rows are bound. newView inflates a row and
 * caches its child views in a ViewHolder stored as the view's tag, and bindView reuses those
 * views, optionally wrapping each occurrence of a keyword in a colored font tag. Tapping a row
 * hands the book id or the store page to the SearchResultClickListener, chosen by the row's type
 * column.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResultListAdapter extends BaseAdapter {
	final private String TAG = SearchResultListAdapter.class.getSimpleName();
	
	private int itemLayout;
    private BookLogic.BookSelfType type;
	private Context mContext;
	/**
	 * Receives the tap on each row; the click handler in bindView calls it without a null check,
	 * so it must be supplied.
	 */
	private SearchResultClickListener listener;

	public interface SearchResultClickListener {
		public void onOpenLink(String link);
		public void onOpenRentBook(String bookId);
		public void onOpenOwnBook(String bookId);
	}

	/**
	 * Column positions found in swapCursor; getColumnIndex gives -1 for a column the cursor lacks.
	 */
	int typeIndex;
	int bookIdIndex;
	int coverPathIndex;
	int bookNameIndex;
	int authorIndex;
	int cpIndex;
	int formatIndex;
	int storePageIndex;
	/**
	 * Null or empty turns highlighting off; a new value from setHighLightKeyWord shows only on
	 * rows bound after the change.
	 */
	private String mHighLightKeyWord = "";

	public SearchResultListAdapter(Context context, Cursor c, int layout,
			BookLogic.BookSelfType type, SearchResultClickListener listener) {
		super(context, c);

		itemLayout = layout;
        this.type = type;
		mContext = context;
		this.listener = listener;
	}

    @Override
    public int getCount() {
        // With no cursor yet the list is empty rather than failing.
        if (getCursor() == null) {
            return 0;
        }
        return getCursor().getCount();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a row object, so callers needing data must read the
        // cursor.
        return position;
    }

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
    public void bindView(View v, final Context context, Cursor cursor) {
        int pos = cursor.getPosition();
		// The holder was attached as the tag in newView, so every view passed here must have come
		// from newView.
		ViewHolder vh = (ViewHolder) v.getTag();

		// Only the author gets a null guard, because it is concatenated after the author label
		// below.
		String author = cursor.getString(authorIndex) == null ? "" : cursor.getString(authorIndex);
		String bookId = cursor.getString(bookIdIndex);
		String cover = cursor.getString(coverPathIndex);
		String title = cursor.getString(bookNameIndex);
		final String format = cursor.getString(formatIndex);
		final String storePage = cursor.getString(storePageIndex);
		final int typeValue = cursor.getInt(typeIndex);

		// A recycled view keeps the visibility of the row it showed last, so every optional badge
		// is set again here.
		vh.video.setVisibility(View.GONE);
		if(format != null && format.length() > 0) {
			// The format column holds an integer code as text; a value that is not a number throws
			// NumberFormatException here.
			int formatInt = Integer.parseInt(format);
			if (isPDF(formatInt)) {
				vh.pdf.setVisibility(View.VISIBLE);
			} else {
				vh.pdf.setVisibility(View.GONE);
			}
		} else {
			vh.pdf.setVisibility(View.GONE);
		}
		vh.state.setVisibility(View.VISIBLE);

		vh.readRatingBar.setVisibility(View.GONE);
		vh.chk.setVisibility(View.GONE);

		// Matching is case-sensitive: with the keyword "cat", the title "Cat and cat" gets only
		// its second word wrapped.
		if(mHighLightKeyWord != null && !mHighLightKeyWord.equals("")) {
			// the keyword is matched literally, not as a regular expression
			title = title.replaceAll(Pattern.quote(mHighLightKeyWord),  "<font color=\"#5EAC1E\">" + Matcher.quoteReplacement(mHighLightKeyWord) + "</font>");
			author = author.replaceAll(Pattern.quote(mHighLightKeyWord),  "<font color=\"#5EAC1E\">" + Matcher.quoteReplacement(mHighLightKeyWord) + "</font>");
		}

        String authorText = v.getResources().getString(R.string.book_author) + author;

		// Html.fromHtml is used only when tags may have been inserted; otherwise the title and
		// author are shown as raw text.
		if(mHighLightKeyWord != null && !mHighLightKeyWord.equals("")) {
			vh.name.setText(Html.fromHtml(title));
			vh.author.setText(Html.fromHtml(authorText));
		} else {
			vh.name.setText(title);
			vh.author.setText(authorText);
		}

		// A type other than 0, 1 or 2 sets no label, so the row keeps whatever label its recycled
		// view showed before.
		switch (typeValue) {
			case 0:
				// 已購買書籍
				vh.state.setText("已購買書籍");
				break;
			case 1:
				// 月租書
				vh.state.setText("月租書籍");
				break;
			case 2:
				// 零售
				vh.state.setText("零售");
				break;
		}

		// The listener is set again on each bind so it captures this row's id and store page, not
		// those of the row the view showed before.
		vh.item_list_base_front.setOnClickListener(v1 -> {
            switch (typeValue) {
                case 0:
                    listener.onOpenOwnBook(bookId);
                    break;
                case 1:
                    listener.onOpenRentBook(bookId);
                    break;
                case 2:
                    listener.onOpenLink(storePage);
                    break;
            }
        });

		// Loading the placeholder when there is no path also replaces any cover left from a
		// recycled row.
		if(cover != null && cover.length() > 0) {
            Glide.with(context).load(cover)
                    .fallback(R.drawable.nobook_ipad)
                    .error(R.drawable.nobook_ipad)
                    .centerCrop()
                    .into(vh.cover);
        } else {
            Glide.with(context).load(R.drawable.nobook_ipad)
                    .centerCrop()
                    .into(vh.cover);
        }

	}

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        // With a null parent, the layout parameters on the item layout's root are not applied.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(itemLayout, null);

        ViewHolder vh = new ViewHolder();
		vh.pdf = (ImageView)v.findViewById(R.id.format_pdf);
		vh.video = (ImageView)v.findViewById(R.id.format_av);
        vh.cover = (ImageView) v.findViewById(R.id.item_book_img);
        vh.name = (TextView) v.findViewById(R.id.item_list_name);
        vh.author = (TextView) v.findViewById(R.id.item_list_author);
        vh.state = (TextView) v.findViewById(R.id.item_list_state);
        vh.chk = (CheckBox) v.findViewById(R.id.item_chk);
        // The checkbox only shows state and takes no taps of its own.
        vh.chk.setClickable(false);
        vh.rightSpace = (TextView) v.findViewById(R.id.rightSpace);
        vh.readRatingBar = (RatingBar) v.findViewById(R.id.item_read_state_iv);
        vh.item_list_base_front = (RelativeLayout) v.findViewById(R.id.item_list_base_front);
        vh.item_list_front = (RelativeLayout) v.findViewById(R.id.item_list_front);

        // In search mode the front panel loses its background drawable.
        if(BookLogic.BookSelfType.Search.equals(type)){
            vh.item_list_front.setBackgroundDrawable(null);
        }

        v.setTag(vh);
        return v;
    }

    @Override
	public void loadBitmapComplete(View view, int containerView, int imageView) {
	}

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Indices are read before the base class gets the cursor, so binds after the swap use the
        // new columns; a null cursor keeps the old indices.
        if (newCursor != null) {
            typeIndex = newCursor.getColumnIndex("type");
            bookIdIndex = newCursor.getColumnIndex("book_id");
            coverPathIndex = newCursor.getColumnIndex("cover_path");
            bookNameIndex = newCursor.getColumnIndex("book_name");
            authorIndex = newCursor.getColumnIndex("author");
            cpIndex = newCursor.getColumnIndex("cp");
            formatIndex = newCursor.getColumnIndex("format");
            storePageIndex = newCursor.getColumnIndex("store_page");
        }

        return super.swapCursor(newCursor);
    }

	protected class ViewHolder {
		ImageView pdf;
		ImageView video;
		ImageView cover;
		TextView name;
		TextView author;
		TextView state;
		TextView rightSpace;
		CheckBox chk;
		RatingBar readRatingBar;

		RelativeLayout item_list_base_front;
		RelativeLayout item_list_front;
	}

	/**
	 * Format codes 2, 3 and 5 count as PDF; any other code does not.
	 */
	private boolean isPDF(int format) {
		boolean isPDF = false;
		switch(format) {
			case 2:
			case 3:
			case 5:
				isPDF = true;
				break;
			default:
				break;
		}
		return isPDF;
	}

    @Override
    public void registerOtto() {
        LogUtil.d(TAG, "registerOtto");
        BusProvider.getInstance().register(this);
        isOttoRegistered = true;
    }
    @Override
    public void unRegisterOtto() {
        LogUtil.d(TAG, "unRegisterOtto");
        // The flag stops unregister from running for an adapter that is not registered, such as on
        // a second call.
        if(isOttoRegistered) {
            BusProvider.getInstance().unregister(this);
            isOttoRegistered = false;
        }
    }

	public void setHighLightKeyWord(String key) {
		mHighLightKeyWord = key;
	}
}
