/*
 * Binds a cursor of mixed content rows into a RecyclerView list that has one extra header row at
 * the top. Each row's "type" column picks one of three containers in a shared item layout: 0 for a
 * book, 1 for audio, and any other value for the OMIA container. Because holders are recycled
 * across types, each branch hides the other two containers before showing its own. swapCursor
 * resolves every column index once per new cursor, and the cursor overload of onBindViewHolder
 * reads those cached indexes. getItemCount and onBindViewHolder shift positions by one for the
 * header, and clicks on books and audio are forwarded to the listener.
 */
package com.cyvoria.eReader.adapter.module;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.cyvoria.eReader.R;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.adapter.CursorRecyclerViewAdapter;
import com.cyvoria.eReader.adapter.data.AdapterExtraData;
import com.cyvoria.eReader.business.logic.BookShelfLogic;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.github.jimcoven.view.JCropImageView;

public class ModuleReadUsualCursorAdapter extends CursorRecyclerViewAdapter<ModuleReadUsualCursorAdapter.ViewHolder> {

	String ga_category = "", ga_action = "", ga_label = "";

	/**
	 * Position 0 is always TYPE_HEADER and every other position is TYPE_ITEM, as decided in
	 * getItemViewType.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	private Activity activity;

	public interface ModuleReadUsualListener {
		void onClickBook(String categoryId, String bookId, AdapterExtraData extra);
		void onFollowBook(String bookId);
		void onClickAudio(String categoryId, String id);
		void onFollowAudio(String categoryId, String id, String packageId, String name);

	}

	/**
	 * May be null; every click handler checks it before calling, so a click with no listener does
	 * nothing.
	 */
	private ModuleReadUsualListener listener;

	public ModuleReadUsualCursorAdapter(Context context, Cursor cursor, ModuleReadUsualListener l, Activity a) {
		super(context, cursor);
		listener = l;
		activity = a;
	}


	/**
	 * Position 0 is the header and binds nothing, since it has no cursor row. Every other position
	 * is passed down as position-1, so adapter position 1 reads cursor row 0 and the header never
	 * consumes a data row.
	 */
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		if (position != 0) {
			super.onBindViewHolder(holder, position-1);
		}
	}

	/**
	 * Reads columns through the index fields filled in by swapCursor, so a cursor must have gone
	 * through swapCursor before any bind. The holder is cast to ItemViewHolder in every branch,
	 * which holds because the header position never reaches this method.
	 */
	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, Cursor cursor) {

		final String bookISBN = cursor.getString(indexISBNId);
		// These defaults hold for audio and OMIA rows; only the book branch recomputes is18X.
		final AdapterExtraData extraData = new AdapterExtraData();
		extraData.isbn = bookISBN;
		extraData.is18X = false;
		extraData.isSeriesBook = true;

		int type = cursor.getInt(indextype);

		int screenWidth = SystemManager.getInstance().getScreenWidth();
		if (type == 0) {
			//種類 書籍
			final ItemViewHolder holder = (ItemViewHolder) viewHolder;
			// A recycled holder may still show another type's container, so this branch hides the
			// audio and OMIA containers and shows the book one.
			if (holder.audioContainer.getVisibility() == View.VISIBLE)
				holder.audioContainer.setVisibility(View.GONE);
			if (holder.omiaContainer.getVisibility() == View.VISIBLE)
				holder.omiaContainer.setVisibility(View.GONE);
			if (holder.bookContainer.getVisibility() == View.GONE)
				holder.bookContainer.setVisibility(View.VISIBLE);

			//cover size
			ViewGroup.LayoutParams lp = holder.bookContainer.getLayoutParams();
			// The cover scales with screen width and keeps a fixed aspect ratio, using one ratio
			// for pads and another for phones. On a 1080-pixel phone the width is 1080*132/344 =
			// 414 and the height is 414*176/132 = 552. On a 1116-pixel pad the width is 196 and
			// the height is 260.
			if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
				lp.width = (int) (1.0f * screenWidth * 98 / 558);
				lp.height = (int) (lp.width * 130 / 98f);
			} else {
				lp.width = (int) (1.0f * screenWidth * 132 / 344);
				lp.height = (int) (lp.width * 176 / 132f);
			}
			// The LayoutParams object was changed in place, and setting it back makes the view
			// apply the new size.
			holder.bookContainer.setLayoutParams(lp);

			//正常書籍
			final String bookId = cursor.getString(indexbookId);
			final String bookName = cursor.getString(indexbookName);
			final String categoryId = cursor.getString(indexcategoryId);
			String bookCoverURL = cursor.getString(indexbookCoverLargeURL);
			final String isSubscription = cursor.getString(indexIsSubscription);
			final String isDownloaded = cursor.getString(indexIsDownloaded);

			// 18禁
			extraData.is18X = BookDBManager.is18xCategoryOrIsbn(categoryId)
					|| BookDBManager.is18xCategoryOrIsbn(bookISBN);

			// Falls back to "0" when the format column index is negative.
			String format = "0";

			if (indexformat > -1) {
				format = cursor.getString(indexformat);
			}

			boolean isPDF = BookShelfLogic.getInstance().isPDFFormat(format);

			if (isPDF) {
				holder.imgFormatPDF.setVisibility(View.VISIBLE);
			} else {
				holder.imgFormatPDF.setVisibility(View.GONE);
			}

			// E-paper mode uses its own icon set. A subscription value of "0" shows the unfollow
			// icon, and any other value shows the follow icon.
			if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
				holder.imgBookFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
			} else {
				holder.imgBookFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
			}

			// The decoded image is sized to the container computed above.
			if (bookCoverURL != null && bookCoverURL.length() > 0) {
				Glide.with(getContext())
						.load(bookCoverURL).placeholder(R.drawable.def_chapter)
						.fallback(R.drawable.def_chapter)
						.error(R.drawable.def_chapter)
						.override(lp.width, lp.height)
						.into(holder.imgBookCover);
			} else {
				// With no URL, any pending Glide load on this recycled view is cancelled first, so
				// an older row's cover cannot land on it after the placeholder is set.
				Glide.with(getContext()).clear(holder.imgBookCover);
				holder.imgBookCover.setImageResource(R.drawable.def_chapter);
			}


			// Only the first 10 characters are kept, and they are shown only when they match the
			// shape dddd-dd-dd. Strings shorter than 10 characters are hidden without this check.
			String dateStr = cursor.getString(indexbook_orderTime);
			if (dateStr != null && dateStr.length() >= 10) {
				dateStr = dateStr.substring(0, 10);
				if(dateStr.matches("\\d{4}-\\d{2}-\\d{2}")){
					holder.tvOnlineDate.setVisibility(View.VISIBLE);
					holder.tvOnlineDate.setText(dateStr);
				}else{
					holder.tvOnlineDate.setVisibility(View.GONE);
				}
			} else {
				holder.tvOnlineDate.setVisibility(View.GONE);
			}


			// Listeners are replaced on every bind and capture this row's final locals, so a click
			// reports the row most recently bound to the holder.
			holder.bookContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onClickBook(categoryId, bookId, extraData);
					}
				}
			});

			holder.imgBookFollow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						listener.onFollowBook(bookId);
					}
				}
			});

		} else if (type == 1) {
			//種類 音声
			final ItemViewHolder holder = (ItemViewHolder) viewHolder;
			// Audio branch, with the same container swap as the book branch.
			if (holder.bookContainer.getVisibility() == View.VISIBLE)
				holder.bookContainer.setVisibility(View.GONE);
			if (holder.omiaContainer.getVisibility() == View.VISIBLE)
				holder.omiaContainer.setVisibility(View.GONE);
			if (holder.audioContainer.getVisibility() == View.GONE)
				holder.audioContainer.setVisibility(View.VISIBLE);

			//cover size
			ViewGroup.LayoutParams lp = holder.audioContainer.getLayoutParams();
			// Height is computed as for a book, and then the width is widened by 1.33. The
			// compound assignment truncates the result back to int: on a 1080-pixel phone the
			// width becomes 414*1.33 = 550.62, stored as 550, and the height stays 552.
			if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
				lp.width = (int) (1.0f * screenWidth * 98 / 558);
				lp.height = (int) (lp.width * 130 / 98f);
				lp.width *= 1.33f;
			} else {
				lp.width = (int) (1.0f * screenWidth * 132 / 344);
				lp.height = (int) (lp.width * 176 / 132f);
				lp.width *= 1.33f;
			}
			holder.audioContainer.setLayoutParams(lp);

			// Audio rows take their id, category, cover and title from the product columns, not
			// from the book columns.
			final String mediaID = cursor.getString(indexproduct_id);
			final String categoryOriId = cursor.getString(indexori_categoryId);
			final String bookCoverURLStr = cursor.getString(indexcover_path);
			final String packageId = cursor.getString(indexpackageId);
			final String title = cursor.getString(indexproduct_name);

			final String isSubscription = cursor.getString(indexIsSubscription);

			if (UserPreferencesManager.getInstance().getPrefEPaperMode()) {
				holder.imgAudioFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow_e : R.drawable.icon_follow_e);
			} else {
				holder.imgAudioFollow.setImageResource(isSubscription.equalsIgnoreCase("0") ? R.drawable.icon_unfollow : R.drawable.icon_follow);
			}

			// When the URL is null or empty, the image view is left as it is.
			if (bookCoverURLStr != null && bookCoverURLStr.length() > 0) {
				Glide.with(getContext())
						.load(bookCoverURLStr).placeholder(R.drawable.def_chapter)
						.fallback(R.drawable.def_chapter)
						.error(R.drawable.def_chapter)
						.override(lp.width, lp.height)
						.into(holder.imgAudioCover);
			}

			holder.audioContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						// Passes ori_categoryId, not categoryId, together with product_id.
						listener.onClickAudio(categoryOriId, mediaID);
					}
				}
			});

			holder.imgAudioFollow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (listener != null) {
						// Following audio also needs packageId and the product name, unlike
						// onFollowBook, which takes only the book id.
						listener.onFollowAudio(categoryOriId, mediaID, packageId, title);
					}
				}
			});

		} else {
			//種類 OMIA
			final ItemViewHolder holder = (ItemViewHolder) viewHolder;
			// Any type other than 0 or 1 lands here; only visibility and size are set, and no
			// listeners are attached.
			if (holder.bookContainer.getVisibility() == View.VISIBLE)
				holder.bookContainer.setVisibility(View.GONE);

			if (holder.audioContainer.getVisibility() == View.VISIBLE)
				holder.audioContainer.setVisibility(View.GONE);



			if (holder.omiaContainer.getVisibility() == View.GONE)
				holder.omiaContainer.setVisibility(View.VISIBLE);

			//cover size
			ViewGroup.LayoutParams lp = holder.imgOmiaCover.getLayoutParams();
			// Width goes on the container and height goes on the cover image, so the two
			// LayoutParams are set separately. On a 1080-pixel phone the width is 1080*208/344 =
			// 653 and the height is 653*112/208 = 351. On a 1116-pixel pad they are 380 and 204.
			ViewGroup.LayoutParams constraintLp = holder.omiaContainer.getLayoutParams();
			if (StaticResource.IS_EINK_AS_PAD || SystemManager.getInstance().isPad()) {
				constraintLp.width = (int) (1.0f * screenWidth * 190 / 558);
				lp.height = (int) (constraintLp.width * 102 / 190f);
			} else {
				constraintLp.width = (int) (1.0f * screenWidth * 208 / 344);
				lp.height = (int) (constraintLp.width * 112 / 208f);
			}
			holder.imgOmiaCover.setLayoutParams(lp);
			holder.omiaContainer.setLayoutParams(constraintLp);
		}
	}

	/**
	 * Inflates the header layout for TYPE_HEADER and the shared all-type item layout for
	 * TYPE_ITEM. Any other viewType returns null, but getItemViewType produces only these two.
	 */
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		ViewHolder vh = null;
		if (viewType == TYPE_HEADER) {
			View v = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.module_header_item, parent, false);
			vh = new HeaderViewHolder(v);
		} else if (viewType == TYPE_ITEM) {
			View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.module_alltype_item, parent, false);
			vh = new ItemViewHolder(v);
		}
		return vh;
	}

	/**
	 * Column indexes cached by swapCursor and reused for every row bound from the same cursor.
	 */
	int indextype;
	int indexpackageId;

	int indexbookId;
	int indexcategoryId;
	int indexISBNId;
	int indexISBNName;
	int indexallformat;
	int indexbookName;
	int indexbookAuthor;
	int indexbookCP;
	int indexbookCoverURL;
	int indexbookCoverLargeURL;
	int indexbookCoverHugeURL;
	int indexbookCoverGiantURL;
	int indexformat;
	int indexlastModifiedTime;
	int indexbookNamePinyin;
	int indexbookAuthorPinyin;
	int indexbookCPPinyin;
	int indexdescription;
	int indexbookVersion;
	int indexsubCategoryId;
	int indexmultiMedia;
	int indexextraCategoryId;
	int indexttsflag;
	int indexspecial_reader;
	int indexbook_orderTime;
	int indexuniqueId;

	int indexori_categoryId;
	int indexproduct_id;
	int indexproduct_name;
	int indexcover_path;

	int indexauthor;
	int indexauthor_ori;
	int indexcp;
	int indexcp_ori;
	int indexdesc;

	int indexonline_date;
	int indexoffline_date;
	int indexreleased;
	int indexlayer_1_seq;

	int indexIsSubscription;
	int indexIsDownloaded;

	/**
	 * Each getColumnIndexOrThrow throws IllegalArgumentException when its column is absent, so the
	 * query must supply every listed column, including ones that only other row types use. A null
	 * cursor skips the lookups, and the indexes keep their previous values.
	 */
	@Override
	public Cursor swapCursor(Cursor newCursor) {

		if (newCursor != null) {
			indextype = newCursor.getColumnIndexOrThrow("type");
			indexpackageId = newCursor.getColumnIndexOrThrow("packageId");

			indexbookId = newCursor.getColumnIndexOrThrow("bookId");
			indexcategoryId = newCursor.getColumnIndexOrThrow("categoryId");
			indexISBNId = newCursor.getColumnIndexOrThrow("ISBNId");
			indexISBNName = newCursor.getColumnIndexOrThrow("ISBNName");
			indexallformat = newCursor.getColumnIndexOrThrow("allformat");
			indexbookName = newCursor.getColumnIndexOrThrow("bookName");
			indexbookAuthor = newCursor.getColumnIndexOrThrow("bookAuthor");
			indexbookCP = newCursor.getColumnIndexOrThrow("bookCP");
			indexbookCoverURL = newCursor.getColumnIndexOrThrow("bookCoverURL");
			indexbookCoverLargeURL = newCursor.getColumnIndexOrThrow("bookCoverLargeURL");
			indexbookCoverHugeURL = newCursor.getColumnIndexOrThrow("bookCoverHugeURL");
			indexbookCoverGiantURL = newCursor.getColumnIndexOrThrow("bookCoverGiantURL");
			indexformat = newCursor.getColumnIndexOrThrow("format");
			indexlastModifiedTime = newCursor.getColumnIndexOrThrow("lastModifiedTime");
			indexbookNamePinyin = newCursor.getColumnIndexOrThrow("bookNamePinyin");
			indexbookAuthorPinyin = newCursor.getColumnIndexOrThrow("bookAuthorPinyin");
			indexbookCPPinyin = newCursor.getColumnIndexOrThrow("bookCPPinyin");
			indexdescription = newCursor.getColumnIndexOrThrow("description");
			indexbookVersion = newCursor.getColumnIndexOrThrow("bookVersion");

			indexsubCategoryId = newCursor.getColumnIndexOrThrow("subCategoryId");
			indexmultiMedia = newCursor.getColumnIndexOrThrow("multiMedia");
			indexextraCategoryId = newCursor.getColumnIndexOrThrow("extraCategoryId");
			indexttsflag = newCursor.getColumnIndexOrThrow("ttsflag");
			indexspecial_reader = newCursor.getColumnIndexOrThrow("special_reader");
			indexbook_orderTime = newCursor.getColumnIndexOrThrow("book_orderTime");
			indexuniqueId = newCursor.getColumnIndexOrThrow("uniqueId");

			indexori_categoryId = newCursor.getColumnIndexOrThrow("ori_categoryId");
			indexproduct_id = newCursor.getColumnIndexOrThrow("product_id");
			indexproduct_name = newCursor.getColumnIndexOrThrow("product_name");
			indexcover_path = newCursor.getColumnIndexOrThrow("cover_path");

			indexauthor = newCursor.getColumnIndexOrThrow("author");
			indexauthor_ori = newCursor.getColumnIndexOrThrow("author_ori");
			indexcp = newCursor.getColumnIndexOrThrow("cp");
			indexcp_ori = newCursor.getColumnIndexOrThrow("cp_ori");
			indexdesc = newCursor.getColumnIndexOrThrow("desc");

			indexonline_date = newCursor.getColumnIndexOrThrow("online_date");
			indexoffline_date = newCursor.getColumnIndexOrThrow("offline_date");
			indexreleased = newCursor.getColumnIndexOrThrow("released");
			indexlayer_1_seq = newCursor.getColumnIndexOrThrow("layer_1_seq");

			indexIsSubscription = newCursor.getColumnIndexOrThrow("IsSubscription");
			indexIsDownloaded = newCursor.getColumnIndexOrThrow("IsDownloaded");

		}

		// The indexes are resolved before the base class takes the new cursor, so any bind it
		// triggers sees indexes that match that cursor.
		return super.swapCursor(newCursor);
	}

	/**
	 * Always one more than the base count because of the header row, so the header is counted even
	 * when the base count is zero.
	 */
	@Override
	public int getItemCount() {
		return (1 + super.getItemCount());
	}

	@Override
	public int getItemViewType(int position) {
		return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	private boolean isPositionHeader(int position) {
		return position == 0;
	}


	/**
	 * Common base type that lets the generic adapter hold both header and item holders.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ViewHolder(View v) {
			super(v);
		}

	}

	/**
	 * Header holder with no fields; the header row binds nothing.
	 */
	public static class HeaderViewHolder extends ViewHolder {
		public HeaderViewHolder(View v) {
			super(v);
		}
	}

	/**
	 * Looks up every child view once per inflated item, so binding only reads these fields.
	 */
	public static class ItemViewHolder extends ViewHolder {
		public ConstraintLayout mainContainer;
		public ConstraintLayout bookContainer;
		public ConstraintLayout audioContainer;
		public ConstraintLayout omiaContainer;
		public JCropImageView imgBookCover;
		public ImageView imgBookFollow;
		public ImageView imgFormatPDF;
		public JCropImageView imgAudioCover;
		public ImageView imgAudioFollow;
		public JCropImageView imgOmiaCover;
		public ImageView imgOmiaPlay;
		public ImageView imgOmiaFollow;
		public TextView txOmiaMainLabel;
		public TextView txOmiaSubLabel;
		public TextView tvOnlineDate;

		public ItemViewHolder(View v) {
			super(v);

			mainContainer = (ConstraintLayout) v.findViewById(R.id.mainContainer);
			bookContainer = (ConstraintLayout) v.findViewById(R.id.bookContainer);
			audioContainer = (ConstraintLayout) v.findViewById(R.id.audioContainer);
			omiaContainer = (ConstraintLayout) v.findViewById(R.id.omiaContainer);
			imgBookCover = (JCropImageView) v.findViewById(R.id.imgBookCover);
			imgBookFollow = (ImageView) v.findViewById(R.id.imgBookFollow);
			imgFormatPDF = (ImageView) v.findViewById(R.id.imgFormatPDF);
			imgAudioCover = (JCropImageView) v.findViewById(R.id.imgAudioCover);
			imgAudioFollow = (ImageView) v.findViewById(R.id.imgAudioFollow);
			imgOmiaCover = (JCropImageView) v.findViewById(R.id.imgOmiaCover);
			imgOmiaPlay = (ImageView) v.findViewById(R.id.imgOmiaPlay);
			imgOmiaFollow = (ImageView) v.findViewById(R.id.imgOmiaFollow);
			txOmiaMainLabel = (TextView) v.findViewById(R.id.txOmiaMainLabel);
			txOmiaSubLabel = (TextView) v.findViewById(R.id.txOmiaSubLabel);
			tvOnlineDate = (TextView) v.findViewById(R.id.tvOnlineDate);
		}
	}

}
