package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import android.util.Pair;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.Audio;
import com.cyvoria.eReader.server.data.ServerAudioBookList;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerHomeData;
import com.cyvoria.eReader.server.data.ServerOMIAEventArticle;
import java.util.ArrayList;
import java.util.List;

public class SyncDataLogic {

	/** context */
	private Context cxt;
	
	/**
	 * parse ServerAudioBookList
	 * @param audiobooklist
	 * @param packageId 
	 * @return inserted row count
	 */
	public int parseAudioBookList(ServerAudioBookList audiobooklist, String packageId, String categoryId
			, boolean isHistory, boolean skipUpdateTime) {
		// Stays -1 when the list is null or yields no rows; otherwise it is the bulkInsert count.
		int ret = -1;
		if (audiobooklist == null) {
			return ret;
		}
		
		// Unix time in seconds, shared by every last-update entry written in this call.
		long now = System.currentTimeMillis() / 1000;

		String userId = SystemManager.getInstance().getCurrentUser();
		ArrayList<ContentValues> cvArr = new ArrayList<ContentValues>();
		
		List<String> cats = new ArrayList<String>();

		ServerAudioBookList.Data data = audiobooklist.getData();
		if (data != null && data.getAudios() != null) {
			if (data.getAudios() != null && data.getAudios().size() > 0) {
				for (Audio ci : data.getAudios()) {
					String cat_id = ci.getCat_id();
					// Distinct item categories, in first-seen order; each one drives a clear and a
					// timestamp below.
					if (!isHistory) {
						if (!cats.contains(cat_id)) {
							cats.add(cat_id);
						}
					}

					ContentValues cv = new ContentValues();
					cv.put("userId", userId);

					String product_id = ci.getProduct_id();
					
					if (isHistory) {
						cv.put("ori_categoryId", cat_id);
						cv.put("categoryId", BookDBManager.CATEGORY_AUDIOBOOK_HISTORY);
						// History rows are keyed on the history category, not the item's own
						// category, which is kept in ori_categoryId. For example, "u1" + "p" +
						// history category + "42".
						cv.put("uniqueId", userId + packageId + BookDBManager.CATEGORY_AUDIOBOOK_HISTORY + product_id);
					}
					else {	// not history
						cv.put("categoryId", cat_id);
						cv.put("ori_categoryId", cat_id);
						cv.put("uniqueId", userId + packageId + cat_id + product_id);
					}
					cv.put("packageId", packageId);	// package id 
					cv.put("product_id", product_id); // product id 
					cv.put("product_name", ci.getProduct_name()); // product name 
					cv.put("cover_path", ci.getCover_path()); // cover image URL  
					cv.put("author", ci.getAuthor()); // author 
					cv.put("author_ori", ci.getAuthor_ori()); // raw author 
					cv.put("cp", ci.getCp()); // cp 
					cv.put("cp_ori", ci.getCp_ori()); // raw cp 
					cv.put("desc", ci.getDesc()); // description 
					// Unlike uniqueId, this key leaves out the category, so one product listed
					// under two categories gets the same uniqueId2. For example, userId "u1",
					// packageId "p" and product "42" give "u1p42".
					cv.put("uniqueId2", userId + packageId + product_id);	// for unique identity
					// The dates are stored as Long here, while the module and popular tables below
					// store them as strings.
					cv.put("online_date", Long.valueOf(ci.getOnline_date())); // online date 
					cv.put("offline_date", Long.valueOf(ci.getOffline_date())); // offline date 
					cv.put("released", Long.valueOf(ci.getReleased())); // released 
					
					cvArr.add(cv);
				}
			}
		}
		
		// A history list always yields exactly one entry in cats here, because item categories are
		// only collected when isHistory is false.
		if (isHistory) {
			// history entries are cleared and timestamped under the history category
			cats.add(BookDBManager.CATEGORY_AUDIOBOOK_HISTORY);
		}
		
		// When skipUpdateTime is true, nothing is cleared and no last-update time is written; only
		// the insert below runs. If cats is empty (a non-history list with no audios), both
		// branches are skipped and the old rows stay.
		if (!skipUpdateTime) {
			// With exactly one category, old rows are cleared only when no categoryId filter was
			// passed (null or empty); the last-update time is written either way.
			if (cats.size() == 1) {
				for (String cat_id : cats) {
					if(categoryId == null || categoryId.length() == 0){
						clearAudioBookList(packageId, cat_id, isHistory);
					}
					UserPreferencesManager.getInstance().setAudioBookListLastUpdate(userId, packageId, cat_id, "" + now);
				}
			}else if(cats.size() > 1){
				// With several categories, every one is cleared and timestamped, whatever
				// categoryId holds.
				for (String cat_id : cats) {
					clearAudioBookList(packageId, cat_id, isHistory);
					UserPreferencesManager.getInstance().setAudioBookListLastUpdate(userId, packageId, cat_id, "" + now);
				}
			}
		}
		
		// Clearing must stay above this insert, or the rows just inserted would be deleted.
		if (cvArr.size() > 0) {
			ContentValues[] cvarr = new ContentValues[cvArr.size()];
			cvArr.toArray(cvarr);
			ret = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_AudioBookList, cvarr);
		}

		return ret;
	}
	
	/**
	 * clear AudioBookList
	 * @param packageId
	 * @param cat_id
	 * @param isHistory 
	 * @return deleted row count
	 */
	public int clearAudioBookList(String packageId, String cat_id, boolean isHistory) {
		String where = "userId = ? AND packageId = ? AND categoryId = ? ";
		String args[] = null;
		String userId = SystemManager.getInstance().getCurrentUser();
		// For history, cat_id is ignored and the history category is deleted instead. The user is
		// always the current user, never a parameter.
		if (isHistory) {
			args = new String[] { userId, packageId, BookDBManager.CATEGORY_AUDIOBOOK_HISTORY };
		}
		else {
			args = new String[] { userId, packageId, cat_id };
		}
		return cxt.getContentResolver()
				.delete(BookDBProvider.URI_AudioBookList, where, args);
	}
	

	/**
	 * parse ServerOMIAEventArticle
	 */
	public synchronized int parseOMIAEventArticle(String userId,
			ServerOMIAEventArticle omiaea) {
		// The user's rows are deleted before parsing, so empty or missing lists leave the table
		// empty and return -1. Synchronized so two calls cannot interleave their clear and insert.
		int ret = -1;
		if (omiaea == null) {
			return ret;
		}

		// clear OMIAEventArticle first
		clearOMIAEventArticle(userId);

		List<ServerOMIAEventArticle.ArticleData> newArticleArr = null;
		List<ServerOMIAEventArticle.ArticleData> randomArticleArr = null;

		ArrayList<ContentValues> cvArr = new ArrayList<ContentValues>();

		// new article
		if (omiaea.getData() != null && omiaea.getData().getNew_list() != null
				&& omiaea.getData().getNew_list().getData() != null) {
			newArticleArr = omiaea.getData().getNew_list().getData();
			if (newArticleArr.size() > 0) {
				for (ServerOMIAEventArticle.ArticleData ad : newArticleArr) {
					ContentValues cv = new ContentValues();
					cv.put("userId", userId); // userId 
					// The new and random lists share one table and are told apart only by
					// blog_type.
					cv.put("blog_type", "88888888"); // type
					cv.put("image_url", ad.getImage_url()); // image URL
					cv.put("project_and_article_title", ad.getProject_and_article_title()); // project and article title
					cv.put("author_name_and_title", ad.getAuthor_name_and_title()); // name and title
					cv.put("book_id", ad.getBook_id()); // book id
					cv.put("url", ad.getUrl()); // url
					cv.put("priority", ad.getIndex()); // priority
					cv.put("project_title", ad.getProject_title()); // project title
					cv.put("article_title", ad.getArticle_title()); // article title
					cv.put("author_name", ad.getAuthor_name()); // author name
					cv.put("author_title", ad.getAuthor_title()); // author title
					cv.put("article_id", ad.getArticle_id()); // article id
					cv.put("project_tag_id", ad.getProject_tag_id()); // project tag id
					cv.put("project_tag_title", ad.getProject_tag_title()); // project tag title
					cv.put("mission", ad.getMission()); // mission

					// The key is book_id followed by article_id with no separator, so an article
					// present in both lists gives two rows with the same uniqueId.
					cv.put("uniqueId", ad.getBook_id() + ad.getArticle_id()); // unique id
					cvArr.add(cv);
				}
			}
		}

		// random article
		if (omiaea.getData() != null && omiaea.getData().getRand_list() != null
				&& omiaea.getData().getRand_list().getData() != null) {
			randomArticleArr = omiaea.getData().getRand_list().getData();
			if (randomArticleArr.size() > 0) {
				for (ServerOMIAEventArticle.ArticleData ad : randomArticleArr) {
					ContentValues cv = new ContentValues();
					cv.put("userId", userId); // userId 
					cv.put("blog_type", "omia01"); // type
					cv.put("image_url", ad.getImage_url()); // image URL
					cv.put("project_and_article_title", ad.getProject_and_article_title()); // project and article title
					cv.put("author_name_and_title", ad.getAuthor_name_and_title()); // name and title
					cv.put("book_id", ad.getBook_id()); // book id
					cv.put("url", ad.getUrl()); // url
					cv.put("priority", ad.getIndex()); // priority
					cv.put("project_title", ad.getProject_title()); // project title
					cv.put("article_title", ad.getArticle_title()); // article title
					cv.put("author_name", ad.getAuthor_name()); // author name
					cv.put("author_title", ad.getAuthor_title()); // author title
					cv.put("article_id", ad.getArticle_id()); // article id
					cv.put("project_tag_id", ad.getProject_tag_id()); // project tag id
					cv.put("project_tag_title", ad.getProject_tag_title()); // project tag title
					cv.put("mission", ad.getMission()); // mission

					cv.put("uniqueId", ad.getBook_id() + ad.getArticle_id()); // unique id
					cvArr.add(cv);
				}
			}
		}

		if (cvArr.size() > 0) {
			ContentValues[] cvarr = new ContentValues[cvArr.size()];
			cvArr.toArray(cvarr);
			ret = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_OMIAEventArticle, cvarr);
		}

		return ret;
	}

	/**
	 * clear OMIAEventArticle
	 */
	public int clearOMIAEventArticle(String userId) {
		String where = "userId = ? ";
		String args[] = new String[] { userId };
		return cxt.getContentResolver().delete(
				BookDBProvider.URI_OMIAEventArticle, where, args);
	}

	/**
	 * clear module
	 */
	public int clearModule(String userId, String packageId) {
		String where = "userId = ?  AND packageId = ? ";
		String args[] = new String[] { userId, packageId };
		return cxt.getContentResolver().delete(BookDBProvider.URI_CommonModule,
				where, args);
	}

	/**
	 * clear module data
	 */
	public int clearModuleData(String userId, String packageId) {
		String where = "userId = ?  AND packageId = ? ";
		String args[] = new String[] { userId, packageId };
		return cxt.getContentResolver().delete(
				BookDBProvider.URI_CommonModuleData, where, args);
	}

	/**
	 * parse module by package, for home data
	 * @param datas 
	 */
	public Pair<Integer , Integer> parseModuleByHome(List<ServerHomeData.ModuleData> datas, String userId, String packageId) {
		// Both module tables are emptied for this user and package before any parsing, so an
		// exception further down leaves them empty.
		clearModule(userId, packageId);
		clearModuleData(userId, packageId);

		ArrayList<ContentValues> cvArr = new ArrayList<ContentValues>();
		ArrayList<ContentValues> cvModuleDataArr = new ArrayList<ContentValues>();


		for (ServerHomeData.ModuleData md : datas) {
			ContentValues cv = new ContentValues();
			String cat_id = md.cat_id;
			String name = md.name;
			// A null or non-numeric priority throws NumberFormatException here, after both tables
			// have already been cleared.
			int priority = Integer.parseInt(md.priority);

			cv.put("cat_id", cat_id);
			cv.put("name", name);
			cv.put("priority", priority);
			cv.put("userId", userId); // userId 
			cv.put("packageId", packageId); // packageId 
			
			// Starts true for every module, so a module with no items is stored with
			// hasSecondLayer 1.
			boolean hasSecondLayer = true;

			// module book data
			if (md.data != null && md.data.books != null && md.data.books.size() > 0) {
				for (ServerBook bi : md.data.books) {
					// A single item whose layer_2_seq equals Integer.MAX_VALUE sets the flag to
					// false for the whole module, whether that item is a book, audio or omia.
					if(bi.layer_2_seq == Integer.MAX_VALUE){
						hasSecondLayer = false;
					}
					
					ContentValues cvmd = new ContentValues();
					// Each data row repeats the module's cat_id, name and priority so it can be
					// matched back to its module row.
					cvmd.put("cat_id", cat_id);
					cvmd.put("name", name);
					cvmd.put("priority", priority);
					cvmd.put("userId", userId); // userId 
					cvmd.put("packageId", packageId); // packageId
					cvmd.put("type", 0); // type  book = 0; 

					cvmd.put("allformat", bi.allformat);
					cvmd.put("bookAuthor", bi.book_author);
					cvmd.put("bookCoverGiantURL", bi.book_cover_giant);
					cvmd.put("bookCoverHugeURL", bi.book_cover_huge);
					cvmd.put("bookCoverLargeURL", bi.book_cover_large);
					cvmd.put("bookCoverURL", bi.book_cover);
					cvmd.put("bookCP", bi.book_cp);
					cvmd.put("bookId", bi.book_id);
					cvmd.put("categoryId", bi.getBook_category());
					cvmd.put("bookMd5", bi.book_md5);
					cvmd.put("ISBNId", bi.book_ISBN);
					cvmd.put("ISBNName", bi.book_isbn_name);
					cvmd.put("bookName", bi.book_name);
					cvmd.put("format", bi.format);
					cvmd.put("fileSize", bi.filesize);
					cvmd.put("book_orderTime", bi.book_orderTime);
					cvmd.put("book_orderTime_t", bi.book_orderTime_t);
					cvmd.put("book_end_time", bi.book_end_time);
					cvmd.put("book_start_time", bi.book_start_time);
					// A missing ttsflag is stored as "2" and a missing special_reader as "0".
					cvmd.put("ttsflag", bi.ttsflag == null ? "2" : (bi.ttsflag));
					cvmd.put("special_reader", bi.special_reader == null ? "0" : (bi.special_reader));
					// Books are keyed by ISBN alone, so the same book appearing in two modules
					// yields two rows with one uniqueId.
					cvmd.put("uniqueId", bi.book_ISBN);

					cvmd.put("bookNamePinyin", bi.book_product_name_pinyin);
					cvmd.put("bookAuthorPinyin", bi.book_author_pinyin);
					cvmd.put("bookCPPinyin", bi.book_cp_pinyin);
					
					// A version that is null, empty or the literal text "null" falls back to the
					// book id. For example, ISBN "978X" with version "3" gives "978X3".
					if(bi.book_version	!= null && !"".equals(bi.book_version) && !"null".equals(bi.book_version)){
						cvmd.put("bookVersion", bi.book_ISBN + bi.book_version);	
					}else{
						cvmd.put("bookVersion", bi.book_ISBN + bi.book_id);	
					}

					// When there is no subcategory, the column is left out of this row rather than
					// written as null.
					if (bi.book_subcategory != null) {
						cvmd.put("subCategoryId", bi.book_subcategory);
					}

					// Only the exact string "1" counts as multimedia; null or any other value
					// gives 0.
					cvmd.put("multiMedia", bi.multimedia != null && bi.multimedia.equals("1") ? 1 : 0);

					cvmd.put("layer_1_seq", bi.layer_1_seq);
					cvmd.put("layer_2_seq", bi.layer_2_seq);
					cvModuleDataArr.add(cvmd);
				}
			}

			// audios
			if (md.data != null && md.data.audios != null && md.data.audios.size() > 0) {
				for (Audio d : md.data.audios) {
					String d_cat_id = d.getCat_id();
					
					if(d.layer_2_seq == Integer.MAX_VALUE){
						hasSecondLayer = false;
					}

					ContentValues cvaudio = new ContentValues();
					// cat_id is the module's category, while categoryId below is the audio's own
					// category.
					cvaudio.put("cat_id", cat_id); 
					cvaudio.put("name", name); 
					cvaudio.put("priority", priority); // priority 
					cvaudio.put("userId", userId); // userId 
					cvaudio.put("packageId", packageId); // packageId 
					cvaudio.put("type", 1); // type audio = 1; 

					cvaudio.put("categoryId", d_cat_id); // category id 
					cvaudio.put("ori_categoryId", d_cat_id); // data cat id 
					// Same format as uniqueId2 in the audio book list: no category part.
					cvaudio.put("uniqueId", userId + packageId + d.getProduct_id()); // unique id
					cvaudio.put("product_id", d.getProduct_id()); // product id 
					cvaudio.put("product_name", d.getProduct_name()); // product name 
					cvaudio.put("cover_path", d.getCover_path()); // cover image URL 
					cvaudio.put("author", d.getAuthor()); // author 
					cvaudio.put("author_ori", d.getAuthor_ori()); // raw author 
					cvaudio.put("cp", d.getCp()); // cp 
					cvaudio.put("cp_ori", d.getCp_ori()); // raw cp 
					cvaudio.put("desc", d.getDesc()); // description 

					// Appending "" turns the dates into strings before they are stored.
					cvaudio.put("online_date", d.getOnline_date() + ""); // online date 
					cvaudio.put("offline_date", d.getOffline_date() + ""); // offline date 
					cvaudio.put("released", d.getReleased() + ""); // released 
					
					cvaudio.put("layer_1_seq", d.layer_1_seq);
					cvaudio.put("layer_2_seq", d.layer_2_seq);
					
					cvModuleDataArr.add(cvaudio);
				}
			}

			// omias
			if (md.data != null && md.data.omias != null && md.data.omias.size() > 0) {
				for (ServerOMIAEventArticle.ArticleData o : md.data.omias) {
					if(o.layer_2_seq == Integer.MAX_VALUE){
						hasSecondLayer = false;
					}
					
					ContentValues cvomia = new ContentValues();
					cvomia.put("cat_id", cat_id); // cat id 
					cvomia.put("name", name); // name 
					cvomia.put("priority", priority); // priority 
					cvomia.put("userId", userId); // userId 
					cvomia.put("packageId", packageId); // packageId 
					cvomia.put("type", 2); // type omia = 2; 

					cvomia.put("image_url", o.image_url);
					cvomia.put("project_and_article_title", o.project_and_article_title);
					cvomia.put("author_name_and_title", o.author_name_and_title);
					cvomia.put("bookId", o.book_id);
					cvomia.put("url", o.url);
					cvomia.put("project_title", o.project_title);
					cvomia.put("article_title", o.article_title);
					cvomia.put("author_name", o.author_name);
					cvomia.put("author_title", o.author_title);
					cvomia.put("article_id", o.article_id);
					cvomia.put("project_tag_id", o.project_tag_id);
					cvomia.put("project_tag_title", o.project_tag_title);
					cvomia.put("mission", o.mission);
					
					cvomia.put("layer_1_seq", o.layer_1_seq);
					cvomia.put("layer_2_seq", o.layer_2_seq);
					cvomia.put("uniqueId", o.book_id + o.article_id); // unique id
					
					cvModuleDataArr.add(cvomia);
				}

			}
			
			cv.put("hasSecondLayer", hasSecondLayer ? 1 : 0);
			// 1 when the module has no audios and no omias, which includes modules whose data is
			// null or has no books at all.
			cv.put("isBookOnly", md.data != null && ((md.data.audios != null && md.data.audios.size() > 0) || (md.data.omias != null && md.data.omias.size() > 0)) ? 0 : 1);
			cvArr.add(cv);
		}
		
		// Each count stays -1 when its list is empty; the pair holds (module rows, module data
		// rows).
		int results = -1;
		int results2 = -1;
		
		if (cvArr.size() > 0) {
			ContentValues[] cvmdarr = new ContentValues[cvArr.size()];
			cvArr.toArray(cvmdarr);
			results = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_CommonModule, cvmdarr);
		}

		if (cvModuleDataArr.size() > 0) {
			ContentValues[] cvmdarr = new ContentValues[cvModuleDataArr.size()];
			cvModuleDataArr.toArray(cvmdarr);
			results2 = cxt.getContentResolver().bulkInsert(BookDBProvider.URI_CommonModuleData,
					cvmdarr);
		}
		
		return new Pair<Integer, Integer>(results, results2);
	}
	
	/**
	 * parse popular by package, for home data
	 */
	public int parsePopularByHome(ServerHomeData.HomeData hd, String userId,
			String packageId) {
		// Stays -1 when hd has no books, audios or omias; the popular rows for this user and
		// package are still cleared first.
		int ret = -1;
		// clear Popular first
		clearPopular(userId, packageId);
		ArrayList<ContentValues> cvArr = new ArrayList<ContentValues>();

		// popular data
		if (hd.books != null && hd.books.size() > 0) {
			for (ServerBook bi : hd.books) {
				ContentValues cv = new ContentValues();
				cv.put("userId", userId); // userId 
				cv.put("packageId", packageId); // packageId 
				cv.put("type", 0); // type  book = 0; 

				cv.put("allformat", bi.allformat);
				cv.put("bookAuthor", bi.book_author);
				cv.put("bookCoverGiantURL", bi.book_cover_giant);
				cv.put("bookCoverHugeURL", bi.book_cover_huge);
				cv.put("bookCoverLargeURL", bi.book_cover_large);
				cv.put("bookCoverURL", bi.book_cover);
				cv.put("bookCP", bi.book_cp);
				cv.put("bookId", bi.book_id);
				cv.put("categoryId", bi.getBook_category());
				cv.put("bookMd5", bi.book_md5);
				cv.put("ISBNId", bi.book_ISBN);
				cv.put("ISBNName", bi.book_isbn_name);
				cv.put("bookName", bi.book_name);
				cv.put("format", bi.format);
				cv.put("fileSize", bi.filesize);
				cv.put("book_orderTime", bi.book_orderTime);
				cv.put("book_orderTime_t", bi.book_orderTime_t);
				cv.put("book_end_time", bi.book_end_time);
				cv.put("book_start_time", bi.book_start_time);
				cv.put("ttsflag", bi.ttsflag == null ? "2" : (bi.ttsflag));
				cv.put("special_reader", bi.special_reader == null ? "0" : (bi.special_reader));
				cv.put("uniqueId", bi.book_ISBN);

				cv.put("bookNamePinyin", bi.book_product_name_pinyin);
				cv.put("bookAuthorPinyin", bi.book_author_pinyin);
				cv.put("bookCPPinyin", bi.book_cp_pinyin);
				
				if(bi.book_version	!= null && !"".equals(bi.book_version) && !"null".equals(bi.book_version)){
					cv.put("bookVersion", bi.book_ISBN + bi.book_version);	
				}else{
					cv.put("bookVersion", bi.book_ISBN + bi.book_id);	
				}

				if (bi.book_subcategory != null) {
					cv.put("subCategoryId", bi.book_subcategory);
				}

				cv.put("multiMedia", bi.multimedia != null && bi.multimedia.equals("1") ? 1 : 0);

				cv.put("layer_1_seq", bi.layer_1_seq);
				cv.put("layer_2_seq", bi.layer_2_seq);
				cvArr.add(cv);
			}
		}

		if (hd.audios != null && hd.audios.size() > 0) {
			for (Audio d : hd.audios) {
				String d_cat_id = d.getCat_id();
				ContentValues cv = new ContentValues();
				cv.put("userId", userId); // userId 
				cv.put("packageId", packageId); // packageId 
				// These rows use the same type codes as the module data rows: book 0, audio 1,
				// omia 2.
				cv.put("type", 1); // type audio = 1; 

				cv.put("categoryId", d_cat_id); // category id 
				cv.put("ori_categoryId", d_cat_id); // data cat id 
				cv.put("uniqueId", userId + packageId + d.getProduct_id()); // unique id
				cv.put("product_id", d.getProduct_id()); // product id 
				cv.put("product_name", d.getProduct_name()); // product name 
				cv.put("cover_path", d.getCover_path()); // cover image URL 
				cv.put("author", d.getAuthor()); // author 
				cv.put("author_ori", d.getAuthor_ori()); // raw author 
				cv.put("cp", d.getCp()); // cp 
				cv.put("cp_ori", d.getCp_ori()); // raw cp 
				cv.put("desc", d.getDesc()); // description 
				cv.put("online_date", d.getOnline_date() + ""); // online date 
				cv.put("offline_date", d.getOffline_date() + ""); // offline date 
				cv.put("released", d.getReleased() + ""); // released 

				cv.put("layer_1_seq", d.layer_1_seq);
				cv.put("layer_2_seq", d.layer_2_seq);
				cvArr.add(cv);
			}
		}

		if (hd.omias != null && hd.omias.size() > 0) {
			for (ServerOMIAEventArticle.ArticleData o : hd.omias) {
				ContentValues cv = new ContentValues();
				cv.put("userId", userId); // userId 
				cv.put("packageId", packageId); // packageId 
				cv.put("type", 2); // type omia = 2; 

				cv.put("image_url", o.image_url);
				cv.put("project_and_article_title", o.project_and_article_title);
				cv.put("author_name_and_title", o.author_name_and_title);
				cv.put("bookId", o.book_id);
				cv.put("url", o.url);
				cv.put("project_title", o.project_title);
				cv.put("article_title", o.article_title);
				cv.put("author_name", o.author_name);
				cv.put("author_title", o.author_title);
				cv.put("article_id", o.article_id);
				cv.put("project_tag_id", o.project_tag_id);
				cv.put("project_tag_title", o.project_tag_title);
				cv.put("mission", o.mission);

				cv.put("layer_1_seq", o.layer_1_seq);
				cv.put("layer_2_seq", o.layer_2_seq);

				cv.put("uniqueId", o.book_id + o.article_id); // unique id

				cvArr.add(cv);
			}

		}
		
		if (cvArr.size() > 0) {
			ContentValues[] cvarr = new ContentValues[cvArr.size()];
			cvArr.toArray(cvarr);
			ret = cxt.getContentResolver().bulkInsert(
					BookDBProvider.URI_Popular, cvarr);
		}
		
		return ret;
	}
	
}
