package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.business.logic.BookLogic.BookSelfType;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.util.LogUtil;
import com.cyvoria.eReader.util.events.BusProvider;

/**
 * The cover form of a shelf (BookShelfListAdapter is the list form): each row shows a book's
 * cover with its downloaded, PDF and media marks, and a tap opens the book or its info.
 */
public class BookShelfCoverAdapter extends BaseAdapter {

	private final String TAG = "BookShelfCoverAdapter";

	private int itemLayout;
	private BookSelfType type;

	int coverURLIndex;
	int idIndex;
	int isDownloadedIndex;
	int formatIndex;
	int downloadTypeIndex;
	int isbnIndex;
	int is18xIndex;
	int multicountIndex;
	int multiMediaIndex;

	protected class ViewHolder {
		ImageView cover;
		ImageView downloaded;
		ImageView pdf;
		ImageView av;
		View container;
	}

	public BookShelfCoverAdapter(Context context, Cursor c, int itemLayout, BookSelfType type) {
		super(context, c);
		this.itemLayout = itemLayout;
		this.type = type;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(parent.getContext()).inflate(itemLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		holder.cover = (ImageView) view.findViewById(R.id.bookcover);
		holder.downloaded = (ImageView) view.findViewById(R.id.book_downloaded);
		holder.pdf = (ImageView) view.findViewById(R.id.format_pdf);
		holder.av = (ImageView) view.findViewById(R.id.format_av);
		holder.container = view.findViewById(R.id.bookcover_container);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor data) {
		ViewHolder holder = (ViewHolder) view.getTag();
		String bookId = data.getString(idIndex);
		int isDownloaded = isDownloadedIndex > -1 ? data.getInt(isDownloadedIndex) : 0;
		int downloadType = downloadTypeIndex > -1 ? data.getInt(downloadTypeIndex) : 0;
		int format = formatIndex > -1 ? data.getInt(formatIndex) : 0;
		int multicount = multicountIndex > -1 ? data.getInt(multicountIndex) : 0;
		int multimedia = multiMediaIndex > -1 ? data.getInt(multiMediaIndex) : 0;
		boolean isStreaming = BookLogic.getInstance().isStreaming(format, downloadType);

		AdapterExtraData extra = new AdapterExtraData();
		extra.isbn = isbnIndex > -1 ? data.getString(isbnIndex) : null;
		// As on the list form, a row is 18X when its "orderById" column holds exactly 18.
		extra.is18X = is18xIndex > -1 && data.getInt(is18xIndex) == 18;
		extra.isMultipleBook = multicount > 1;

		holder.downloaded.setVisibility(isDownloaded == 1 || isStreaming ? View.VISIBLE : View.GONE);
		holder.av.setVisibility(multimedia == 1 ? View.VISIBLE : View.GONE);
		holder.pdf.setVisibility(multimedia != 1 && formatIndex > -1
				&& BookShelfLogic.getInstance().isPDFFormat(data.getString(formatIndex)) ? View.VISIBLE : View.GONE);

		loadImage(data.getString(coverURLIndex), holder.cover);
		LogUtil.v(TAG, "bindView bookId:" + bookId + ",isDownloaded:" + isDownloaded + ",type:" + type);
		setOpenBookOrInfo(view, isStreaming, isDownloaded, downloadType, bookId, extra);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor != null) {
			coverURLIndex = newCursor.getColumnIndex("bookCoverLargeURL");
			idIndex = newCursor.getColumnIndex("bookId");
			isDownloadedIndex = newCursor.getColumnIndex("isDownloaded");
			formatIndex = newCursor.getColumnIndex("format");
			downloadTypeIndex = newCursor.getColumnIndex("downloadType");
			isbnIndex = newCursor.getColumnIndex("ISBNId");
			is18xIndex = newCursor.getColumnIndex("orderById");
			multicountIndex = newCursor.getColumnIndex("multiCount");
			multiMediaIndex = newCursor.getColumnIndex("multiMedia");
		}
		return super.swapCursor(newCursor);
	}

	public void registerOtto() {
		BusProvider.getInstance().register(this);
		isOttoRegistered = true;
	}

	public void unRegisterOtto() {
		if (isOttoRegistered) {
			BusProvider.getInstance().unregister(this);
			isOttoRegistered = false;
		}
	}
}
