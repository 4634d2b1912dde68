package com.cyvoria.eReader.business.logic;
import android.content.ContentValues;
import android.content.Context;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.server.data.Audio;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerHomeData;
import com.cyvoria.eReader.server.data.ServerNewRelease;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;
import com.cyvoria.eReader.server.data.ServerPopular;
import com.cyvoria.eReader.server.data.ServerReadUsual;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns server list responses into rows of the popular, read-usual and new-release tables. Each
 * parse method replaces the rows of one user and package pair rather than merging new rows into
 * the old ones.
 */
public class SyncDataLogic {
	/**
	 * Every delete and insert goes through this context's ContentResolver, so it must be set
	 * before any method is called.
	 */
	private Context cxt;
	
	/**
	 * Replaces the stored popular list of the user and package with the
	 * books, audios and OMIA articles of the response.
	 * @return the number of inserted rows, or -1 if there was nothing to insert
	 */
	public int parsePopular(ServerPopular popular,final String userId,final String packageId){
		int res = -1;
		// The old rows are deleted before the new ones are built. A response whose lists are all
		// null or empty therefore leaves this user and package with no popular rows, and the
		// method still returns -1.
		clearPopular(userId, packageId);
		List<ContentValues> mPValues = new ArrayList<ContentValues>();
		// popular.data itself must be non-null. Only the lists inside it may be null or empty, and
		// those lists are skipped.
		if (popular.data.books!=null&&popular.data.books.size()>0){
			for (ServerBook single:popular.data.books){
				final ContentValues mCValues=new ContentValues();
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				// This column marks the row kind in the shared table: 0 for books here, 1 for
				// audios and 2 for OMIA articles further down.
				final int type = 0;//book
                mCValues.put("type",type );
                mCValues.put("allformat",single.allformat);
                mCValues.put("bookAuthor",single.book_author);
                mCValues.put("bookCoverGiantURL",single.book_cover_giant);
                mCValues.put("bookCoverHugeURL", single.book_cover_huge);
                mCValues.put("bookCoverLargeURL",single.book_cover_large);
                mCValues.put("bookCoverURL", single.book_cover);
                mCValues.put("bookCP", single.book_cp);
                mCValues.put("bookId", single.book_id);
                mCValues.put("categoryId",single.getBook_category());
                mCValues.put("bookMd5",single.book_md5);
				mCValues.put("ISBNId",single.book_ISBN);
				mCValues.put("ISBNName",single.book_isbn_name);
				mCValues.put("bookName",single.book_name);
				mCValues.put("format",single.format);
				mCValues.put("fileSize",single.filesize);
				mCValues.put("book_orderTime",single.book_orderTime);
				mCValues.put("book_orderTime_t",single.book_orderTime_t);
				mCValues.put("book_end_time",single.book_end_time);
				mCValues.put("book_start_time",single.book_start_time);
				// A missing TTS flag is stored as "2" and a missing special_reader as "0". Any
				// value the server does send, including an empty string, is kept as it is.
				mCValues.put("ttsflag",single.ttsflag == null ? "2" : single.ttsflag);
				mCValues.put("special_reader",single.special_reader == null ? "0" : single.special_reader);
				mCValues.put("uniqueId",single.book_ISBN);
	            mCValues.put("bookNamePinyin", single.book_product_name_pinyin);
	            mCValues.put("bookAuthorPinyin", single.book_author_pinyin);
	            mCValues.put("bookCPPinyin", single.book_cp_pinyin);
	            // A missing version may arrive as null, as an empty string or as the literal text
	            // "null". All three cases store the ISBN combined with the book id. Any other
	            // value stores the ISBN combined with the version, so the key changes whenever the
	            // server version changes.
	            if (single.book_version == null || "".equals(single.book_version) || "null".equals(single.book_version)) {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_id);
	            } else {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_version);
	            }
	            // When the subcategory is null, the key is left out of the row entirely instead of
	            // being put as an explicit null.
	            if(single.book_subcategory!=null){
	            	mCValues.put("subCategoryId", single.book_subcategory);
	            }
	            // Only the exact string "1" marks the row as multimedia. Null, "0" or any other
	            // text stores 0.
	            mCValues.put("multiMedia",single.multimedia != null && single.multimedia.equals("1") ? 1:0);
	            mCValues.put("layer_1_seq",single.layer_1_seq);
	            // layer_2_seq is written only for popular rows. The read-usual and new-release
	            // methods store layer_1_seq alone.
	            mCValues.put("layer_2_seq",single.layer_2_seq);
				mPValues.add(mCValues);
			}
		}
		if (popular.data.audios!=null&&popular.data.audios.size()>0){
			for (Audio single:popular.data.audios){
				String catId = single.getCat_id();
				final ContentValues mCValues=new ContentValues();
				
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 1;
                mCValues.put("type",type );
                mCValues.put("categoryId", catId);
                // Both category columns start from the same cat_id.
                mCValues.put("ori_categoryId", catId);
                // Audio rows are keyed by user, package and product id run together with no
                // separator. The same product therefore gets a distinct uniqueId for every user
                // and package pair, while book rows use the bare ISBN with no user or package
                // part.
                mCValues.put("uniqueId", userId + packageId + single.getProduct_id());
                
                mCValues.put("product_id", single.getProduct_id());
                mCValues.put("product_name", single.getProduct_name());
                mCValues.put("cover_path", single.getCover_path());
                mCValues.put("author", single.getAuthor());
                mCValues.put("author_ori", single.getAuthor_ori());
                mCValues.put("cp", single.getCp());
                mCValues.put("cp_ori", single.getCp_ori());
                mCValues.put("desc", single.getDesc());
                // Concatenating with an empty string stores the dates and the released value as
                // text, whatever type the getters return.
                mCValues.put("online_date", single.getOnline_date()+"");
                mCValues.put("offline_date", single.getOffline_date()+"");
                mCValues.put("released", single.getReleased()+"");
                mCValues.put("layer_1_seq",single.layer_1_seq);
                mCValues.put("layer_2_seq",single.layer_2_seq);
				mPValues.add(mCValues);
				
			}
		}
		/**
		 * save omia project data to database
		 */
		if(popular.data.omias!=null && popular.data.omias.size() > 0){
			for(ServerOMIAEventArticle.ArticleData data : popular.data.omias){
				final ContentValues mCValues=new ContentValues();
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				int type = 2;
				mCValues.put("type", type);
				mCValues.put("image_url", data.image_url);
				mCValues.put("project_and_article_title", data.project_and_article_title);
				mCValues.put("author_name_and_title", data.author_name_and_title);
				mCValues.put("bookId", data.book_id);
				mCValues.put("url", data.url);
				mCValues.put("project_title", data.project_title);
				mCValues.put("article_title", data.article_title);
				mCValues.put("author_name", data.author_name);
				mCValues.put("author_title", data.author_title);
				mCValues.put("article_id", data.article_id);
				mCValues.put("project_tag_id", data.project_tag_id);
				mCValues.put("project_tag_title", data.project_tag_title);
				mCValues.put("mission", data.mission);
				mCValues.put("layer_1_seq",data.layer_1_seq);
				mCValues.put("layer_2_seq",data.layer_2_seq);
				mCValues.put("uniqueId",data.book_id + data.article_id);
				mPValues.add(mCValues);
				
			}
		}
		// When the list is empty the insert is skipped entirely. This is how -1 tells "nothing to
		// insert" apart from an insert that reported zero rows.
		if (mPValues.size()>0){
			// The array is presized to the list, so toArray fills this array rather than
			// allocating another.
			ContentValues mCBackValues[]=new ContentValues[mPValues.size()];
            mPValues.toArray(mCBackValues);
            // The result is the count reported by the provider's bulkInsert for this URI.
            res = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_Popular,mCBackValues);
		}
		return res;
	}
	/**
	 * Deletes the read-usual rows that match both userId and packageId, and returns how many were
	 * removed. Rows of the same user under other packages stay.
	 */
	public int clearReadUsual(String userId,String packageId){
		final String condition = "userId"
                + " = ? "+" AND " +"packageId" + " = ? ";
        final String[] args = { userId ,packageId};
        int res = cxt.getContentResolver().delete(BookDBProvider.URI_ReadUsual,condition,args);
       return res;
	}
	
	/**
	 * Fills the read-usual table from the home-page payload, which must be non-null; a null or
	 * empty books or audios list is skipped. It writes the same columns as parseReadUsual and
	 * clears the same rows first, so whichever of the two runs last decides what is stored.
	 * Returns the inserted count, or -1 when neither list has entries, in which case the old rows
	 * are already gone.
	 */
	public int parseReadUsualByHome(ServerHomeData.HomeData data,String userId,String packageId) {
		int res = -1;
		clearReadUsual(userId, packageId);
		List<ContentValues> mPValues = new ArrayList<ContentValues>();
		if (data.books!=null&&data.books.size()>0){
			for (ServerBook single:data.books){
				final ContentValues mCValues=new ContentValues();
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 0;//book
                mCValues.put("type",type );
                mCValues.put("allformat",single.allformat);
                mCValues.put("bookAuthor",single.book_author);
                mCValues.put("bookCoverGiantURL",single.book_cover_giant);
                mCValues.put("bookCoverHugeURL", single.book_cover_huge);
                mCValues.put("bookCoverLargeURL",single.book_cover_large);
                mCValues.put("bookCoverURL", single.book_cover);
                mCValues.put("bookCP", single.book_cp);
                mCValues.put("bookId", single.book_id);
                mCValues.put("categoryId",single.getBook_category());
                mCValues.put("bookMd5",single.book_md5);
				mCValues.put("ISBNId",single.book_ISBN);
				mCValues.put("ISBNName",single.book_isbn_name);
				mCValues.put("bookName",single.book_name);
				mCValues.put("format",single.format);
				mCValues.put("fileSize",single.filesize);
				mCValues.put("book_orderTime",single.book_orderTime);
				mCValues.put("book_orderTime_t",single.book_orderTime_t);
				mCValues.put("book_end_time",single.book_end_time);
				mCValues.put("book_start_time",single.book_start_time);
				mCValues.put("ttsflag",single.ttsflag == null ? "2" : single.ttsflag);
				mCValues.put("special_reader",single.special_reader == null ? "0" : single.special_reader);
				mCValues.put("uniqueId",single.book_ISBN);
	            mCValues.put("bookNamePinyin", single.book_product_name_pinyin);
	            mCValues.put("bookAuthorPinyin", single.book_author_pinyin);
	            mCValues.put("bookCPPinyin", single.book_cp_pinyin);
	            if (single.book_version == null || "".equals(single.book_version) || "null".equals(single.book_version)) {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_id);
	            } else {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_version);
	            }
	            if(single.book_subcategory!=null){
	            	mCValues.put("subCategoryId", single.book_subcategory);
	            }
	            mCValues.put("multiMedia",single.multimedia != null && single.multimedia.equals("1") ? 1:0);
	            mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
			}
		}
		if (data.audios!=null&&data.audios.size()>0){
			for (Audio single:data.audios){
				String catId = single.getCat_id();
				final ContentValues mCValues=new ContentValues();
				
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 1;
                mCValues.put("type",type );
                mCValues.put("categoryId", catId);
                mCValues.put("ori_categoryId", catId);
                mCValues.put("uniqueId", userId + packageId + single.getProduct_id());
                
                mCValues.put("product_id", single.getProduct_id());
                mCValues.put("product_name", single.getProduct_name());
                mCValues.put("cover_path", single.getCover_path());
                mCValues.put("author", single.getAuthor());
                mCValues.put("author_ori", single.getAuthor_ori());
                mCValues.put("cp", single.getCp());
                mCValues.put("cp_ori", single.getCp_ori());
                mCValues.put("desc", single.getDesc());
                mCValues.put("online_date", single.getOnline_date()+"");
                mCValues.put("offline_date", single.getOffline_date()+"");
                mCValues.put("released", single.getReleased()+"");
                mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
				
			}
		}
		if (mPValues.size()>0){
			ContentValues mCBackValues[]=new ContentValues[mPValues.size()];
            mPValues.toArray(mCBackValues);
            res = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_ReadUsual,mCBackValues);
		}
		return res;
	}
	/**
	 * Does the same replacement as parseReadUsualByHome, but the lists sit under data.data, which
	 * must be non-null. Returns the inserted count, or -1 when both lists are null or empty.
	 */
	public int parseReadUsual(final ServerReadUsual data, String userId, String packageId){
		int res = -1;
		clearReadUsual(userId, packageId);
		List<ContentValues> mPValues = new ArrayList<ContentValues>();
		if (data.data.books!=null&&data.data.books.size()>0){
			for (ServerBook single:data.data.books){
				final ContentValues mCValues=new ContentValues();
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 0;//book
                mCValues.put("type",type );
                mCValues.put("allformat",single.allformat);
                mCValues.put("bookAuthor",single.book_author);
                mCValues.put("bookCoverGiantURL",single.book_cover_giant);
                mCValues.put("bookCoverHugeURL", single.book_cover_huge);
                mCValues.put("bookCoverLargeURL",single.book_cover_large);
                mCValues.put("bookCoverURL", single.book_cover);
                mCValues.put("bookCP", single.book_cp);
                mCValues.put("bookId", single.book_id);
                mCValues.put("categoryId",single.getBook_category());
                mCValues.put("bookMd5",single.book_md5);
				mCValues.put("ISBNId",single.book_ISBN);
				mCValues.put("ISBNName",single.book_isbn_name);
				mCValues.put("bookName",single.book_name);
				mCValues.put("format",single.format);
				mCValues.put("fileSize",single.filesize);
				mCValues.put("book_orderTime",single.book_orderTime);
				mCValues.put("book_orderTime_t",single.book_orderTime_t);
				mCValues.put("book_end_time",single.book_end_time);
				mCValues.put("book_start_time",single.book_start_time);
				mCValues.put("ttsflag",single.ttsflag == null ? "2" : single.ttsflag);
				mCValues.put("special_reader",single.special_reader == null ? "0" : single.special_reader);
				mCValues.put("uniqueId",single.book_ISBN);
	            mCValues.put("bookNamePinyin", single.book_product_name_pinyin);
	            mCValues.put("bookAuthorPinyin", single.book_author_pinyin);
	            mCValues.put("bookCPPinyin", single.book_cp_pinyin);
	            if (single.book_version == null || "".equals(single.book_version) || "null".equals(single.book_version)) {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_id);
	            } else {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_version);
	            }
	            if(single.book_subcategory!=null){
	            	mCValues.put("subCategoryId", single.book_subcategory);
	            }
	            mCValues.put("multiMedia",single.multimedia != null && single.multimedia.equals("1") ? 1:0);
	            mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
			}
		}
		if (data.data.audios!=null&&data.data.audios.size()>0){
			for (Audio single:data.data.audios){
				String catId = single.getCat_id();
				final ContentValues mCValues=new ContentValues();
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 1;
                mCValues.put("type",type );
                mCValues.put("categoryId", catId);
                mCValues.put("ori_categoryId", catId);
                mCValues.put("uniqueId", userId + packageId + single.getProduct_id());
                
                mCValues.put("product_id", single.getProduct_id());
                mCValues.put("product_name", single.getProduct_name());
                mCValues.put("cover_path", single.getCover_path());
                mCValues.put("author", single.getAuthor());
                mCValues.put("author_ori", single.getAuthor_ori());
                mCValues.put("cp", single.getCp());
                mCValues.put("cp_ori", single.getCp_ori());
                mCValues.put("desc", single.getDesc());
                mCValues.put("online_date", single.getOnline_date()+"");
                mCValues.put("offline_date", single.getOffline_date()+"");
                mCValues.put("released", single.getReleased()+"");
                mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
				
			}
		}
		if (mPValues.size()>0){
			ContentValues mCBackValues[]=new ContentValues[mPValues.size()];
            mPValues.toArray(mCBackValues);
            res = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_ReadUsual,mCBackValues);
		}
		return res;
	}
	
	/**
	 * Deletes only the popular rows of this user and package pair, and returns how many were
	 * removed.
	 */
	public int clearPopular(String userId,String packageId){
		final String condition = "userId"
                + " = ? "+" AND " +"packageId" + " = ? ";
        final String[] args = { userId ,packageId};
        int res = cxt.getContentResolver().delete(BookDBProvider.URI_Popular,condition,args);
       return res;
	}
	
	/**
	 * Replaces the new-release rows of this user and package with the books and audios of the home
	 * payload. Returns the inserted count, or -1 when both lists are null or empty. It shares the
	 * table and the clear step with parseNewRelease, so the later call wins.
	 */
	public int parseNewReleaseByHome(ServerHomeData.HomeData data, String userId, String packageId) {
		int res = -1;
		clearNewRelease(userId, packageId);
		List<ContentValues> mPValues = new ArrayList<ContentValues>();
		if (data.books!=null&&data.books.size()>0){
			for (ServerBook single:data.books){
				final ContentValues mCValues=new ContentValues();
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 0;//book
                mCValues.put("type",type );
                mCValues.put("allformat",single.allformat);
                mCValues.put("bookAuthor",single.book_author);
                mCValues.put("bookCoverGiantURL",single.book_cover_giant);
                mCValues.put("bookCoverHugeURL", single.book_cover_huge);
                mCValues.put("bookCoverLargeURL",single.book_cover_large);
                mCValues.put("bookCoverURL", single.book_cover);
                mCValues.put("bookCP", single.book_cp);
                mCValues.put("bookId", single.book_id);
                mCValues.put("categoryId",single.getBook_category());
                mCValues.put("bookMd5",single.book_md5);
				mCValues.put("ISBNId",single.book_ISBN);
				mCValues.put("ISBNName",single.book_isbn_name);
				mCValues.put("bookName",single.book_name);
				mCValues.put("format",single.format);
				mCValues.put("fileSize",single.filesize);
				mCValues.put("book_orderTime",single.book_orderTime);
				mCValues.put("book_orderTime_t",single.book_orderTime_t);
				mCValues.put("book_end_time",single.book_end_time);
				mCValues.put("book_start_time",single.book_start_time);
				mCValues.put("ttsflag",single.ttsflag == null ? "2" : single.ttsflag);
				mCValues.put("special_reader",single.special_reader == null ? "0" : single.special_reader);
				mCValues.put("uniqueId",single.book_ISBN);
	            mCValues.put("bookNamePinyin", single.book_product_name_pinyin);
	            mCValues.put("bookAuthorPinyin", single.book_author_pinyin);
	            mCValues.put("bookCPPinyin", single.book_cp_pinyin);
	            if (single.book_version == null || "".equals(single.book_version) || "null".equals(single.book_version)) {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_id);
	            } else {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_version);
	            }
	            if(single.book_subcategory!=null){
	            	mCValues.put("subCategoryId", single.book_subcategory);
	            }
	            mCValues.put("multiMedia",single.multimedia != null && single.multimedia.equals("1") ? 1:0);
	            mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
			}
		}
		if (data.audios!=null&&data.audios.size()>0){
			for (Audio single:data.audios){
				String catId = single.getCat_id();
				final ContentValues mCValues=new ContentValues();
				
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 1;
                mCValues.put("type",type );
                mCValues.put("categoryId", catId);
                mCValues.put("ori_categoryId", catId);
                mCValues.put("uniqueId", userId + packageId + single.getProduct_id());
                
                mCValues.put("product_id", single.getProduct_id());
                mCValues.put("product_name", single.getProduct_name());
                mCValues.put("cover_path", single.getCover_path());
                mCValues.put("author", single.getAuthor());
                mCValues.put("author_ori", single.getAuthor_ori());
                mCValues.put("cp", single.getCp());
                mCValues.put("cp_ori", single.getCp_ori());
                mCValues.put("desc", single.getDesc());
                mCValues.put("online_date", single.getOnline_date()+"");
                mCValues.put("offline_date", single.getOffline_date()+"");
                mCValues.put("released", single.getReleased()+"");
                mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
				
			}
		}
		if (mPValues.size()>0){
			ContentValues mCBackValues[]=new ContentValues[mPValues.size()];
            mPValues.toArray(mCBackValues);
            res = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_NewRelease,mCBackValues);
		}
		return res;
	}
	/**
	 * Does the same as parseNewReleaseByHome for the full new-release response, whose data.data
	 * must be non-null. The old rows are cleared even when the response holds nothing to insert.
	 */
	public int parseNewRelease(ServerNewRelease data,String userId,String packageId){
		int res = -1;
		clearNewRelease(userId, packageId);
		List<ContentValues> mPValues = new ArrayList<ContentValues>();
		if (data.data.books!=null&&data.data.books.size()>0){
			for (ServerBook single:data.data.books){
				final ContentValues mCValues=new ContentValues();
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 0;//book
                mCValues.put("type",type );
                mCValues.put("allformat",single.allformat);
                mCValues.put("bookAuthor",single.book_author);
                mCValues.put("bookCoverGiantURL",single.book_cover_giant);
                mCValues.put("bookCoverHugeURL", single.book_cover_huge);
                mCValues.put("bookCoverLargeURL",single.book_cover_large);
                mCValues.put("bookCoverURL", single.book_cover);
                mCValues.put("bookCP", single.book_cp);
                mCValues.put("bookId", single.book_id);
                mCValues.put("categoryId",single.getBook_category());
                mCValues.put("bookMd5",single.book_md5);
				mCValues.put("ISBNId",single.book_ISBN);
				mCValues.put("ISBNName",single.book_isbn_name);
				mCValues.put("bookName",single.book_name);
				mCValues.put("format",single.format);
				mCValues.put("fileSize",single.filesize);
				mCValues.put("book_orderTime",single.book_orderTime);
				mCValues.put("book_orderTime_t",single.book_orderTime_t);
				mCValues.put("book_end_time",single.book_end_time);
				mCValues.put("book_start_time",single.book_start_time);
				mCValues.put("ttsflag",single.ttsflag == null ? "2" : single.ttsflag);
				mCValues.put("special_reader",single.special_reader == null ? "0" : single.special_reader);
				mCValues.put("uniqueId",single.book_ISBN);
	            mCValues.put("bookNamePinyin", single.book_product_name_pinyin);
	            mCValues.put("bookAuthorPinyin", single.book_author_pinyin);
	            mCValues.put("bookCPPinyin", single.book_cp_pinyin);
	            if (single.book_version == null || "".equals(single.book_version) || "null".equals(single.book_version)) {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_id);
	            } else {
	            	mCValues.put("bookVersion", single.book_ISBN+single.book_version);
	            }
	            if(single.book_subcategory!=null){
	            	mCValues.put("subCategoryId", single.book_subcategory);
	            }
	            mCValues.put("multiMedia",single.multimedia != null && single.multimedia.equals("1") ? 1:0);
	            mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
			}
		}
		if (data.data.audios!=null&&data.data.audios.size()>0){
			for (Audio single:data.data.audios){
				String catId = single.getCat_id();
				final ContentValues mCValues=new ContentValues();
				
				mCValues.put("userId", userId);
				mCValues.put("packageId", packageId);
				final int type = 1;
                mCValues.put("type",type );
                mCValues.put("categoryId", catId);
                mCValues.put("ori_categoryId", catId);
                mCValues.put("uniqueId", userId + packageId + single.getProduct_id());
                
                mCValues.put("product_id", single.getProduct_id());
                mCValues.put("product_name", single.getProduct_name());
                mCValues.put("cover_path", single.getCover_path());
                mCValues.put("author", single.getAuthor());
                mCValues.put("author_ori", single.getAuthor_ori());
                mCValues.put("cp", single.getCp());
                mCValues.put("cp_ori", single.getCp_ori());
                mCValues.put("desc", single.getDesc());
                mCValues.put("online_date", single.getOnline_date()+"");
                mCValues.put("offline_date", single.getOffline_date()+"");
                mCValues.put("released", single.getReleased()+"");
                mCValues.put("layer_1_seq",single.layer_1_seq);
				mPValues.add(mCValues);
				
			}
		}
		if (mPValues.size()>0){
			ContentValues mCBackValues[]=new ContentValues[mPValues.size()];
            mPValues.toArray(mCBackValues);
            res = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_NewRelease,mCBackValues);
		}
		return res;
	}
	/**
	 * Removes only the rows matching both userId and packageId. Its result is the count of deleted
	 * rows, which the parse methods ignore.
	 */
	public int clearNewRelease(String userId,String packageId){
		final String condition = "userId"
                + " = ? "+" AND " +"packageId" + " = ? ";
        final String[] args = { userId ,packageId};
	    return cxt.getContentResolver().delete(BookDBProvider.URI_NewRelease,condition,args);
	}
	/**
	 * Unlike the other clear methods, this one matches on userId alone, so the search results of
	 * every package of the user are removed.
	 */
	public int clearSearchResult(String userId){
		final String condition = "userId"
                + " = ? ";
        final String[] args = { userId };
	    return cxt.getContentResolver().delete(BookDBProvider.URI_WebSearchResult,condition,args);
	}
}
