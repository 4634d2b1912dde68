/*
 * Shows the open book's bookmarks from a cursor. Each row holds a page or chapter label, a date, a
 * percent, an optional page thumbnail and a delete button. swapCursor caches the column indexes.
 * bindView reads them, builds the label and thumbnail path from the book's raw format code, and
 * loads the thumbnail through ShePicasso. Delete removes the mark through BookLogic and then tells
 * onAdapterAction. Tapping the row hands the stored location back to the quick-menu listener.
 */
package com.cyvoria.eReader.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.cyvoria.eReader.R;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.business.logic.BookLogic;
import com.cyvoria.eReader.db.book.table.BookMarkTable;
import com.cyvoria.eReader.fragment.bookshelf.OnAdapterAction;
import com.cyvoria.eReader.util.StringUtil;
import com.cyvoria.eReader.util.imageloader.ShePicasso;
import com.cyvoria.eReader.view.ReaderQuickMenuView;

import java.io.File;

// 书签列表

public class CpReaderBookMarkCursorAdapter extends CursorAdapter {
	private OnAdapterAction onAdapterAction;

	/**
	 * Normalised format values. The constructor writes them into format, which bindView only uses
	 * to hide the thumbnail.
	 */
	private static final int Format_PDF = 1;
	private static final int Format_EPUB = 2;

	private BookInfo mInfo;
	private int format;
	private String mBookId;
	private boolean isTrial;
	private String mEpubMediaDir;
	private ReaderQuickMenuView.CpReaderQuickMenuAdapterListener mListener;

	public CpReaderBookMarkCursorAdapter(Context context, Cursor c, int flags,
			BookInfo info) {
		super(context, c, flags);
		mInfo = info;
		mBookId = info.getBook_id();
		format = mInfo.getFormat();
		isTrial = mInfo.getBookIsTrial();

		// Raw codes 3 and 5 become Format_PDF, and 0 and 7 become Format_EPUB. Any other code
		// keeps its raw value, so a raw 2 also equals Format_EPUB and a raw 1 equals Format_PDF.
		switch (format) {
		case 3:
		case 5:
			format = Format_PDF; // 类型1
			break;
		case 0:
		case 7:
			format = Format_EPUB; // 类型2
			break;
		}

	}

	public void setOnAdapterAction(OnAdapterAction onAdapterAction) {
		this.onAdapterAction = onAdapterAction;
	}

	public void setReaderQuickMenuAdapterListener(
			ReaderQuickMenuView.CpReaderQuickMenuAdapterListener listener) {
		mListener = listener;
	}

	/**
	 * Only read when the raw format is 6, to find page_N.png files under the book's extract
	 * directory.
	 */
	public void setEpubMediaDir(String epubMediaDir) {
		mEpubMediaDir = epubMediaDir;
	}

	// 实例化View
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		ViewHolder vh = new ViewHolder();
		// 依赖的布局文件，并且使得AdapterView为parent，root为false
		View v = LayoutInflater.from(context).inflate(
				R.layout.view_reader_book_mark_child, parent, false);
		vh.ImgV = (ImageView) v.findViewById(R.id.reader_quick_menu_mark_ImgV);
		vh.chpaterV = (TextView) v
				.findViewById(R.id.reader_quick_menu_mark_chapter_nameV);
		vh.dateV = (TextView) v.findViewById(R.id.reader_quick_menu_mark_dateV);
		vh.ivDelete = (ImageView) v.findViewById(R.id.ivDelete);

		vh.view_reader_book_mark_front = (LinearLayout) v
				.findViewById(R.id.view_reader_book_mark_child_Layout);
		vh.percentInChapterTV = (TextView) v
				.findViewById(R.id.reader_quick_menu_mark_chapter_percent);

		v.setTag(vh);

		return v;
	}

	/**
	 * Set by swapCursor; bindView reads them, so a cursor must pass through swapCursor before rows
	 * are bound.
	 */
	int _idIndex;
	int dateIndex;
	int chapterNameIndex;
	int chapterIndex;
	int pageNoIndex;
	int percentIndex;
	int percentInChapterIndex;

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		if (newCursor != null) {
			// _id, lastModifiedTime and name are required and throw if absent. The remaining
			// columns use getColumnIndex, which yields -1 when missing.
			_idIndex = newCursor.getColumnIndexOrThrow(BookMarkTable._id);
			dateIndex = newCursor
					.getColumnIndexOrThrow("lastModifiedTime");
			chapterNameIndex = newCursor
					.getColumnIndexOrThrow("name");

			pageNoIndex = newCursor.getColumnIndex("pageNo");
			chapterIndex = newCursor.getColumnIndex("chapter");
			percentIndex = newCursor.getColumnIndex("percent");

			percentInChapterIndex = newCursor
					.getColumnIndex("percentInChapter");
		}

		return super.swapCursor(newCursor);
	}

	// 绑定数据
	@Override
	public void bindView(final View view, Context context, Cursor cursor) {
		final ViewHolder vh = (ViewHolder) view.getTag();
		// _id is read as text. It is captured by the delete listener and converted with
		// Long.valueOf for selection.
		final String _id = cursor.getString(_idIndex);
		String lastModifiedTime = cursor.getString(dateIndex);

		int pageNo = cursor.getInt(pageNoIndex);
		String chapterName = cursor.getString(chapterNameIndex);

		vh.chapter = cursor.getInt(chapterIndex);
		vh.pageNo = pageNo;
		vh.percent = cursor.getDouble(percentInChapterIndex);
		vh.fileName = chapterName;

		double percentInChapter = cursor.getDouble(percentInChapterIndex);

		// Raw formats 3, 5 and 2 use a zero-based index. Example: pageNo 7 gives realIndex 6,
		// later formatted as "006". Formats 3 and 2 also replace the label with 第7頁.
		int realIndex = pageNo;
		if (mInfo.getFormat() == 3) {
			realIndex = pageNo - 1;
			String brace = "第" + pageNo + "頁";
			chapterName = brace;
		} else if (mInfo.getFormat() == 5) {
			realIndex = pageNo - 1;
		} else if (mInfo.getFormat() == 2) {
			realIndex = pageNo - 1;
			String brace = "第" + pageNo + "頁";
			chapterName = brace;
		}

		String imageUrl = "file://";

		// Raw format 2 builds no image URL and loads nothing. Format 6 prefers a page_N.png file;
		// every other format uses the numbered page file.
		if (mInfo.getFormat() != 2) {
			if (mInfo.getFormat() == 6) {
				String bookDirPath = BookLogic.getInstance()
						.getBookExtractDirPath(mBookId, isTrial);
				String pngPath = "";
				if (mEpubMediaDir != null) {
					pngPath = bookDirPath + "/" + mEpubMediaDir + "/page_"
							+ pageNo + ".png";
				}

				if ("".equals(pngPath)) {
					imageUrl = pngPath;
				} else {
					// If the png is missing, format 6 falls back to the numbered page file.
					// realIndex equals pageNo here, so page 7 uses "007".
					File png = new File(pngPath);
					if (png.exists()) {
						imageUrl += pngPath;
					} else {
						// 本地不存在
						String pageName = String.format("%1$03d", realIndex);
						imageUrl += bookDirPath + "/" + pageName;
					}
				}
			} else {
				// 本地pdf文件读取
				String pageName = String.format("%1$03d", realIndex);
				String bookDirPath = BookLogic.getInstance()
						.getBookExtractDirPath(mBookId, isTrial);
				imageUrl += bookDirPath + "/" + pageName;
			}
		}

		if (mInfo.getFormat() != 2) {
			// Rows are recycled, so the old thumbnail is cleared before the new load starts.
			vh.ImgV.setImageBitmap(null);

			ShePicasso.getInstance().load(imageUrl).skipMemoryCache().fit().centerInside()
					.into(vh.ImgV);

		}

		long time = 0;
		try {
			// lastModifiedTime holds seconds, turned into milliseconds; unparsable text leaves
			// time at 0.
			time = Long.parseLong(lastModifiedTime) * 1000;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		vh._id = _id;
		vh.chpaterV.setText(chapterName);
		vh.dateV.setText(StringUtil.getStrTime2(time, "MM/dd"));

		// A negative percent hides the label. Example: 12.345 shows "12.3%".
		if (percentInChapter >= 0) {
			vh.percentInChapterTV.setText(String.format("%.01f",
					percentInChapter)
					+ "%");
			vh.percentInChapterTV.setVisibility(View.VISIBLE);
		} else {
			vh.percentInChapterTV.setVisibility(View.GONE);
		}

		if (format == Format_EPUB) {
			vh.ImgV.setVisibility(View.GONE);
		}

		// Both listeners are replaced on every bind, so they capture this row's _id and holder,
		// not those of the row the view showed before.
		vh.ivDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BookLogic.getInstance().deleteMarkByIndex(_id);
				if (onAdapterAction != null) {
					onAdapterAction.swipeViewDeleteBook("");
				}
			}
		});

		vh.view_reader_book_mark_front
				.setOnClickListener(new View.OnClickListener() {
					/**
					 * 单击选择
					 */
					@Override
					public void onClick(View v) {
						// fileName holds the raw name column, stored before the label was
						// replaced, so selection receives the name, not the 第N頁 text.
						if (mListener != null) {
							mListener.selected(CpReaderBookMarkCursorAdapter.this,
									Long.valueOf(_id), vh.chapter, vh.pageNo,
									vh.percent, vh.fileName);
						}
					}
				});

	}

	/**
	 * Per-row views plus the bookmark's location, copied from the cursor on each bind for the
	 * click listeners to use.
	 */
	static class ViewHolder {
		TextView chpaterV;
		TextView dateV;
		ImageView ImgV;
		ImageView ivDelete;

		TextView percentInChapterTV;

		String _id;

		int chapter;
		int pageNo;
		double percent;
		String fileName;

		LinearLayout view_reader_book_mark_front;
	}
}
