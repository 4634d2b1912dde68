package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import com.cyvoria.eReader.db.book.data.ChapterDetail;
import com.cyvoria.eReader.db.book.data.ChapterDownloaded;
import com.cyvoria.eReader.db.book.data.ItemDetail;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.IBookInfo;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerBookChapter;
import com.cyvoria.eReader.server.data.ServerBookInfo;
import com.cyvoria.eReader.server.data.ServerBookInfos;
import com.cyvoria.eReader.server.data.ServerBookList;
import com.cyvoria.eReader.server.data.ServerChapterMask;
import com.cyvoria.eReader.server.data.ServerDefault;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

/**
 * 同步雲端書資訊Logic.
 */
public class SyncDataLogic {

	private static final String LOGTAG;
	private Context cxt;
	
	/**
	 * 插入圖書目錄信息
	 * @param info 圖書信息
	 * @param userId 會員帳號
	 */
	private void insertBookInfo(IBookInfo info, String userId) {
		String bookId = info.getBook_id();
		// 描述信息
		String desc = info.getDesc();
		String hasArImages = info.getHas_ar_images();
		String modifiedTime = info.getModified_date_t();
		
		// Stays -1 when the format is null or empty, and -1 matches none of the single-chapter
		// formats, so such books take the chapter-list branch; a non-numeric format throws
		// NumberFormatException.
		int format = -1;
		if (info.getFormat() != null && !"".equals(info.getFormat())) {
			format = Integer.valueOf(info.getFormat());
		}
		
		List<ServerChapterMask> serverChapterMasklist = info
				.getChapter_mask();
		if (serverChapterMasklist != null && serverChapterMasklist.size() > 0) {
			// Keyed by chapter order, so duplicate orders keep only the last mask and each chapter
			// gets one row.
			HashMap<String, ContentValues> chapterMaskMap = new HashMap<String, ContentValues>();
			for (ServerChapterMask serverChapterMask : serverChapterMasklist) {
				ContentValues cv = new ContentValues();
				cv.put("bookId", bookId);
				cv.put("chapter", serverChapterMask.getChapter_order());
				cv.put("availableTime", serverChapterMask.getAvailable_time_t());
				chapterMaskMap.put(serverChapterMask.getChapter_order(), cv);
			}
			// The whole mask set for the book is sent in one bulkInsert through the
			// delete-and-insert URI.
			if (chapterMaskMap.size() > 0) {
				ContentValues[] cvsBookMask = new ContentValues[chapterMaskMap
						.size()];
				chapterMaskMap.values().toArray(cvsBookMask);
				// 更新書籍遮罩資料
				cxt.getContentResolver().bulkInsert(
						CloudUpdateProvider.URI_DeleteAndInsert_BookMask,
						cvsBookMask);
			}
		}
		
		String dbModifiedTime = BookDBManager.getInst().getBookDetailLastModifiedTime(bookId);
		if (dbModifiedTime != null && !"".equals(dbModifiedTime) && modifiedTime != null) {
			"".equals(modifiedTime);
		}
		// 更新書籍描述资料表
		BookDBManager.getInst().updateBookDetailDescription(bookId, desc,
				modifiedTime);
		// Stored as "0" when the value is null, empty or the literal text "null".
		String haveAromeImage = "0";
		if (hasArImages != null && !hasArImages.equalsIgnoreCase("null")
				&& hasArImages.length() != 0) {
			haveAromeImage = hasArImages;
		}
		BookDBManager.getInst().updateBookDetailHasArImages(bookId,
				haveAromeImage);
		// 书籍章节对象
		ArrayList<ChapterDownloaded> chapterDownloadedList = new ArrayList<ChapterDownloaded>();
		ArrayList<ChapterDetail> chapterDetailList = new ArrayList<ChapterDetail>();
		ArrayList<ItemDetail> itemDetailList = new ArrayList<ItemDetail>();
		//判斷該圖書目錄是否已存在
		int hasChapterCover = BookDBManager.getInst().checkPDFHasChapterCover(userId, bookId);
		// The chapter structure is built only when none exists yet for this user and book, or when
		// checkPDFHasChapterCover returns 2; otherwise chapters, details and items are left
		// untouched.
		if (!BookDBManager.getInst().isHaveBookStructure(userId, bookId) || hasChapterCover == 2) {
			// 格式為1、2、3時只建立單一章節與頁面
			if (format == 2 || format == 3
					|| format == 1) {
				// Formats 1, 2 and 3 get one chapter and one item whose ids all equal bookId, with
				// chapter, pageNo and rank set to -1.
				String chapterId = bookId;
				ChapterDownloaded chapterDownloaded = new ChapterDownloaded();
				chapterDownloaded.userId = userId;
				chapterDownloaded.bookId = bookId;					// 圖書ID
				chapterDownloaded.chapterId = bookId;				// 章節ID
				chapterDownloaded.chapter = -1;						// 章節序號
				// BDId is userId_bookId, e.g. "u1_b9", and is the same for every chapter row of
				// the book.
				chapterDownloaded.BDId = userId + "_" + bookId;		// 唯一主鍵
				chapterDownloadedList.add(chapterDownloaded);
				
				ChapterDetail chapterDetail = new ChapterDetail();
				chapterDetail.bookId = bookId;						// 圖書ID
				chapterDetail.chapterId = bookId; 					// 章節ID
				chapterDetail.chapter = -1; 						//章節序號
				chapterDetail.name = "";
				chapterDetailList.add(chapterDetail);
				
				ItemDetail itemDetail = new ItemDetail();
				itemDetail.chapterId = chapterId;					// 章節ID
				itemDetail.bookId = bookId;							// 圖書ID
				itemDetail.itemId = bookId;							// 頁碼ID
				itemDetail.fileName = bookId;
				itemDetail.urlFileName = "";
				itemDetail.pageNo = -1;
				itemDetail.chapter = -1;
				itemDetail.rank = -1;
				itemDetailList.add(itemDetail);
			} else {
				// 書籍章節信息
				List<ServerBookChapter> chapterList = info.getBook_chapter();
				if (chapterList != null && chapterList.size() > 0) {
					for (ServerBookChapter chapter : chapterList) {
						// Chapter ids are bookId_serialNo, e.g. book "b9" with serial 3 gives
						// "b9_3"; item ids below extend this with the page number.
						String chapterId = bookId + "_"
								+ chapter.getSerial_no();

						ChapterDownloaded chapterDownloaded = new ChapterDownloaded();
						chapterDownloaded.userId = userId;
						chapterDownloaded.chapterId = chapterId;
						chapterDownloaded.bookId = bookId;
						// Integer.valueOf throws NumberFormatException on a non-numeric serial_no,
						// which ends the method before any chapter, detail or item row is
						// inserted.
						chapterDownloaded.chapter = Integer.valueOf(chapter.getSerial_no());
						chapterDownloaded.BDId = userId + "_" + bookId;
						chapterDownloaded.isDownloaded = false;
						chapterDownloadedList.add(chapterDownloaded);

						ChapterDetail chapterDetail = new ChapterDetail();
						chapterDetail.bookId = bookId;
						chapterDetail.chapterId = chapterId;
						chapterDetail.chapter = Integer.valueOf(chapter
								.getSerial_no());
						chapterDetail.name = chapter.getChapter_name();
						chapterDetail.pdfImg = chapter.getPdfImg();
						chapterDetailList.add(chapterDetail);
						// One item is made per comma-separated entry, e.g. pages "1,2,5" in
						// chapter "b9_3" give items b9_3_1, b9_3_2 and b9_3_5; an empty page
						// string still yields one entry.
						String pageList[] = chapter.getChapter_page_in_chapter().split(",");
						for (int i = 0; i < pageList.length; i++) {
							ItemDetail itemDetail = new ItemDetail();
							itemDetail.bookId = bookId;
							itemDetail.chapterId = chapterId;
							// 格式0、6、7時第一頁之後標為已下載
							if ((0 == format || 6 == format || 7 == format)
									&& i > 0) {
								itemDetail.isDownloaded = true;
							}
							itemDetail.fileName = "";
							itemDetail.urlFileName = chapter.getSerial_no();
							if (pageList[i] != "") {
								try {
									// Integer.valueOf drops leading zeros, so page "05" becomes
									// itemId "b9_3_5" and pageNo 5; a non-numeric page falls back
									// to itemId chapterId_1 with pageNo -1.
									itemDetail.itemId = chapterId + "_"
											+ Integer.valueOf(pageList[i]);
									itemDetail.pageNo = Integer.valueOf(pageList[i]);
								} catch (Exception e) {
									itemDetail.itemId = chapterId + "_" + 1;
									itemDetail.pageNo = -1;
								}
							} else {
								itemDetail.itemId = chapterId + "_" + 1;
								itemDetail.pageNo = -1;
							}
							// rank comes from the chapter order while chapter comes from the
							// serial number, so the two can differ for the same chapter.
							itemDetail.rank = Integer.valueOf(chapter.getChapter_order());
							itemDetail.chapter = Integer.valueOf(chapter.getSerial_no());
							itemDetailList.add(itemDetail);
						}
					}
				}
			}
			//插入章節目錄下載表
			BookDBManager.getInst().insertChapterDownloaded(chapterDownloadedList);
			//插入章節詳細內容表
			BookDBManager.getInst().insertChapterDetail(chapterDetailList);
			//插入章節頁碼資料表
			BookDBManager.getInst().insertItemDetail(itemDetailList);
			cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetBookChapterDownloadInfoByMask, null);
			
		}
	}


	/**
	 * 插入書籍目錄Logic
	 * @param serverbook
	 * @param userId
	 */
	private void insertBookInfos(ServerBookInfos serverbook, String userId) {
		// Only the first book of the list is processed, and the list must be non-empty.
		if (serverbook != null) {
			if (serverbook.getBooks() != null) {
				List<ServerBookInfo> bookList = serverbook.getBooks();
				insertBookInfo(bookList.get(0), userId);
			}
		}
	}


	// .Insert雲端書列表資訊
	private void insertCloudBookList(ServerBookList cloudBooklist, String userId) {
		long startTime = System.currentTimeMillis();

		// All maps are keyed by book_id or a book_id suffix, so a book in both the default and
		// package sections has its detail and cloud-book rows replaced by the package version.
		HashMap<String, ContentValues> booksMap = new HashMap<String, ContentValues>();
		HashMap<String, ContentValues> cloudBookMap = new HashMap<String, ContentValues>();
		HashMap<String, ContentValues> cloudOrderMap = new HashMap<String, ContentValues>();
		HashMap<String, ContentValues> categoryMap = new HashMap<String, ContentValues>();
		HashMap<String, ContentValues> subCategoryMap = new HashMap<String, ContentValues>();
		// 基本個人圖書庫資料
		ServerDefault serverBase = cloudBooklist.getDefault();
		if (serverBase != null) {
			// Seconds since epoch as text, e.g. 1700000000123 ms gives "1700000000"; one value is
			// shared by every order row in this section.
			String serverTime = String.valueOf(System.currentTimeMillis()/1000);
			List<ServerBook> serverBook = cloudBooklist.getDefault().getBook();
			if (serverBook != null && serverBook.size() > 0) {
				for (ServerBook serverBookInfo : serverBook) {
					ContentValues cvBooks = new ContentValues();
					cvBooks.put("allformat", serverBookInfo.allformat);
					cvBooks.put("bookAuthor", serverBookInfo.book_author);
					cvBooks.put("bookCoverGiantURL", serverBookInfo.book_cover_giant);
					cvBooks.put("bookCoverHugeURL", serverBookInfo.book_cover_huge);
					cvBooks.put("bookCoverLargeURL", serverBookInfo.book_cover_large);
					cvBooks.put("bookCoverURL", serverBookInfo.book_cover);
					cvBooks.put("bookCP", serverBookInfo.book_cp);
					cvBooks.put("bookId", serverBookInfo.book_id);
					cvBooks.put("categoryId", serverBookInfo.getBook_category());
					cvBooks.put("bookMd5", serverBookInfo.book_md5);
					cvBooks.put("ISBNId", serverBookInfo.book_ISBN);
					cvBooks.put("ISBNName", serverBookInfo.book_isbn_name);
					cvBooks.put("bookName", serverBookInfo.book_name);
					cvBooks.put("format", serverBookInfo.format);
					cvBooks.put("fileSize", serverBookInfo.filesize);
					// Missing ttsflag defaults to "2" and missing special_reader to "0"; the
					// package section sets no special_reader.
					cvBooks.put("ttsflag", serverBookInfo.ttsflag == null ? "2" : serverBookInfo.ttsflag);
					cvBooks.put("special_reader", serverBookInfo.special_reader == null ? "0" : serverBookInfo.special_reader);
					cvBooks.put("bookNamePinyin", serverBookInfo.book_product_name_pinyin); // 書籍發行名稱-拼音
					cvBooks.put("bookAuthorPinyin", serverBookInfo.book_author_pinyin); // 書籍作者-拼音
					cvBooks.put("bookCPPinyin", serverBookInfo.book_cp_pinyin); // 書籍製作者-拼音
					
					// bookVersion is ISBN followed by book_id when the version is null, empty or
					// "null", otherwise ISBN followed by the version, e.g. ISBN "A1" with version
					// "2" gives "A12".
					if (serverBookInfo.book_version == null || "".equals(serverBookInfo.book_version)|| "null".equals(serverBookInfo.book_version)) {
						cvBooks.put("bookVersion", serverBookInfo.book_ISBN + serverBookInfo.book_id);
					} else {
						cvBooks.put("bookVersion",serverBookInfo.book_ISBN + serverBookInfo.book_version);
					}

					if (serverBookInfo.book_subcategory != null) {
						cvBooks.put("subCategoryId", serverBookInfo.book_subcategory);
					}
					
					// 判斷圖書是否多媒體
					int multiMedia = 0;
					// Only the exact text "1" marks a book as multimedia; any other value,
					// including null, stores 0.
					if (serverBookInfo.multimedia != null) {
						if (serverBookInfo.multimedia.equals("1")) {
							multiMedia = 1;
						}
					}
					cvBooks.put("multiMedia", multiMedia);
					
					booksMap.put(serverBookInfo.book_id, cvBooks);
					// 书籍Server资料
					ContentValues cvCloudBook = new ContentValues();
					// CBLId is userId_bookId and links this row to the matching order rows.
					cvCloudBook.put("CBLId", userId + "_" + serverBookInfo.book_id);
					cvCloudBook.put("userId", userId);
					cvCloudBook.put("bookId", serverBookInfo.book_id);
					cvCloudBook.put("bookIsTrial", serverBookInfo.book_isTrial);
					cvCloudBook.put("rank", 0);
					cloudBookMap.put(serverBookInfo.book_id, cvCloudBook);
					
					// Server訂單资料
					ContentValues cvOrderData = new ContentValues();
					cvOrderData.put("CBLId", userId + "_" + serverBookInfo.book_id);
					cvOrderData.put("userId", userId);
					cvOrderData.put("bookId", serverBookInfo.book_id);
					cvOrderData.put("available", 1);
					cvOrderData.put("publishTime", serverBookInfo.getBook_orderTime_t());
					cvOrderData.put("unAvailableTime", serverBookInfo.getBook_end_time());
					cvOrderData.put("orderId", serverBookInfo.orderId);
					
					// CPPublishTime is written only for a 10-character value, the same length as
					// the seconds strings built above.
					if (serverBookInfo.getBook_releaseTime_t() != null && serverBookInfo.getBook_releaseTime_t().length() == 10) {
						cvOrderData.put("CPPublishTime", serverBookInfo.getBook_releaseTime_t());
					}
					// JSONObject.NULL.equals is true for both Java null and JSONObject.NULL, so
					// either stores "-1".
					if(JSONObject.NULL.equals(serverBookInfo.getBook_orderTime_t())){
						cvOrderData.put("orderTime", "-1");
					} else {
						cvOrderData.put("orderTime", serverBookInfo.getBook_orderTime_t());
					}
					cvOrderData.put("orderType", 0); // 0 单卖商品
					cvOrderData.put("serverOrderTime", serverBookInfo.getBook_orderTime_t());
					cvOrderData.put("modifiedTime", serverTime);
					// The "_general" suffix keeps the single-sale order separate from the package
					// orders of the same book.
					cloudOrderMap.put(serverBookInfo.book_id + "_general", cvOrderData);
				}
			}
		}

		// 打包圖書類別資料
		if (cloudBooklist.getPkg() != null) {
			String serverTime = String.valueOf(System.currentTimeMillis()/1000);
			List<ServerBook> pkgServerBook = cloudBooklist.getPkg().getBook();
			if (pkgServerBook != null && pkgServerBook.size() > 0) {
				for (ServerBook serverBookInfo : pkgServerBook) {
					// 書籍Server資料
					ContentValues cvBooks = new ContentValues();
					cvBooks.put("allformat", serverBookInfo.allformat);
					cvBooks.put("bookAuthor", serverBookInfo.book_author);
					cvBooks.put("bookCoverGiantURL",serverBookInfo.book_cover_giant);
					cvBooks.put("bookCoverHugeURL",serverBookInfo.book_cover_huge);
					cvBooks.put("bookCoverLargeURL",serverBookInfo.book_cover_large);
					cvBooks.put("bookCoverURL",serverBookInfo.book_cover);
					cvBooks.put("bookCP", serverBookInfo.book_cp);
					cvBooks.put("bookId", serverBookInfo.book_id);
					cvBooks.put("categoryId", serverBookInfo.getBook_category());
					cvBooks.put("bookMd5", serverBookInfo.book_md5);
					cvBooks.put("ISBNId", serverBookInfo.book_ISBN);
					cvBooks.put("ISBNName", serverBookInfo.book_isbn_name);
					cvBooks.put("bookName", serverBookInfo.book_name);
					cvBooks.put("format", serverBookInfo.format);
					cvBooks.put("fileSize", serverBookInfo.filesize);
					cvBooks.put("ttsflag",serverBookInfo.ttsflag == null ? "2" : serverBookInfo.ttsflag);
					cvBooks.put("bookNamePinyin", serverBookInfo.book_product_name_pinyin); // 書籍發行名稱-拼音
					cvBooks.put("bookAuthorPinyin", serverBookInfo.book_author_pinyin); // 書籍作者-拼音
					cvBooks.put("bookCPPinyin", serverBookInfo.book_cp_pinyin); // 書籍製作者-拼音
					
					if (serverBookInfo.book_version == null|| "".equals(serverBookInfo.book_version)|| "null".equals(serverBookInfo.book_version)) {
						cvBooks.put("bookVersion", serverBookInfo.book_ISBN+ serverBookInfo.book_id);
					} else {
						
						cvBooks.put("bookVersion",serverBookInfo.book_ISBN+ serverBookInfo.book_version);
					}

					if (serverBookInfo.book_subcategory != null) {
						cvBooks.put("subCategoryId",serverBookInfo.book_subcategory);
					}
					
					// 判斷圖書是否多媒體
					int multiMedia = 0;
					if (serverBookInfo.multimedia != null) {
						if (serverBookInfo.multimedia.equals("1")) {
							multiMedia = 1;
						}
					}
					cvBooks.put("multiMedia", multiMedia);

					booksMap.put(serverBookInfo.book_id, cvBooks);
					
					// 書籍Server資料
					ContentValues cvCloudBook = new ContentValues();
					cvCloudBook.put("CBLId", userId + "_"+ serverBookInfo.book_id);
					cvCloudBook.put("userId", userId);
					cvCloudBook.put("bookId", serverBookInfo.book_id);
					cvCloudBook.put("bookIsTrial",serverBookInfo.book_isTrial);
					cvCloudBook.put("rank", 0);
					cloudBookMap.put(serverBookInfo.book_id, cvCloudBook);

					List<ServerBook.PkgEx> pkgEx = serverBookInfo.getBook_pkg_ex();
					if (pkgEx != null) {
					for (int i = 0; i < pkgEx.size(); i++) {
								ServerBook.PkgEx pkgEx2 = pkgEx.get(i);
								String id = pkgEx2.id;
									
									// Any id containing "pkg_10001_", in any case, is stored as
									// "PKG_10001".
									if (id.toLowerCase().contains("pkg_10001_")) {
										id = "PKG_10001";
									}
									
									// With pkg_ex present, each package row takes its own start
									// and end time instead of the book-level times used below.
									String start_time = pkgEx2.start_time;
									String end_time = pkgEx2.end_time;
									// 套包和圖書的關聯訂單資料
									ContentValues cvOrder = new ContentValues();
									cvOrder.put("CBLId", userId + "_"+ serverBookInfo.book_id);
									cvOrder.put("userId", userId);
									cvOrder.put("bookId", serverBookInfo.book_id);
									cvOrder.put("available", 1);
									cvOrder.put("packageId", id);
									cvOrder.put("publishTime", start_time);
									cvOrder.put("unAvailableTime", end_time);
									cvOrder.put("orderId", serverBookInfo.orderId);
									cvOrder.put("orderTime",serverBookInfo.book_orderTime_t);
									cvOrder.put("orderType", 1); // 1 套包商品
									if (serverBookInfo.getBook_releaseTime_t() != null && serverBookInfo.getBook_releaseTime_t().length() == 10) {
										cvOrder.put("CPPublishTime",serverBookInfo.getBook_releaseTime_t());
									}
									cvOrder.put("serverOrderTime", serverBookInfo.getBook_orderTime_t());
									cvOrder.put("modifiedTime", serverTime);
									cloudOrderMap.put(serverBookInfo.book_id + "_"+ pkgEx2, cvOrder);
								
					}

					
					} else {
							// Without pkg_ex, one order row is written per package id, all sharing
							// the book-level start and end times.
							for (String pkgId : serverBookInfo.getBook_pkg_id()) {
								if (pkgId.toLowerCase().contains("pkg_10001_")) {
									pkgId = "PKG_10001";
								}
								// 套包和圖書的關聯訂單資料
								ContentValues cvOrder = new ContentValues();
								cvOrder.put("CBLId", userId + "_"+ serverBookInfo.book_id);
								cvOrder.put("userId", userId);
								cvOrder.put("bookId", serverBookInfo.book_id);
								cvOrder.put("available", 1);
								cvOrder.put("packageId", pkgId);
								cvOrder.put("publishTime",
										serverBookInfo.getBook_start_time());
								cvOrder.put("unAvailableTime",
										serverBookInfo.getBook_end_time());
								cvOrder.put("orderId", serverBookInfo.orderId);
								cvOrder.put("orderTime",serverBookInfo.book_orderTime_t);
								cvOrder.put("orderType", 1); // 1 套包商品
								if (serverBookInfo.getBook_releaseTime_t() != null && serverBookInfo.getBook_releaseTime_t().length() == 10) {
									cvOrder.put("CPPublishTime",serverBookInfo.getBook_releaseTime_t());
								}
								cvOrder.put("serverOrderTime",serverBookInfo.getBook_orderTime_t());
								cvOrder.put("modifiedTime", serverTime);
								// Ids collapsed to "PKG_10001" share one key, so only the last of
								// them is kept, e.g. "pkg_10001_a" and "PKG_10001_b" leave a
								// single row keyed B7_PKG_10001.
								cloudOrderMap.put(serverBookInfo.book_id + "_"+ pkgId, cvOrder);
							}
					}
				}
			}
			// 儲存個人圖書庫資料到本地
			if (booksMap.size() > 0) {
				saveBookList(booksMap, cloudBookMap, cloudOrderMap, categoryMap, subCategoryMap);
			}
			booksMap.clear();
			cloudBookMap.clear();
			cloudOrderMap.clear();
		}
		
		// These notifications are sent whether or not anything was saved.
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
		
		long endTime = System.currentTimeMillis();
		long useTime = endTime - startTime;
		SystemManager.dbgLog(LOGTAG, "CloudBookList execute time ="+ useTime + "ms");
	}
	
	/**
	 * 儲存雲端書列表到資料庫
	 * @param bookDetailMap   書籍清單
	 * @param cloudBookMap    雲端書對象
	 * @param cloudOrderMap   雲端購買控制對象
	 * @param categoryMap    分類清單
	 * @param subCategoryMap 子分類清單
	 */
	private void saveBookList(HashMap<String, ContentValues> bookDetailMap,
			HashMap<String, ContentValues> cloudBookMap,
			HashMap<String, ContentValues> cloudOrderMap,
			HashMap<String, ContentValues> categoryMap,
			HashMap<String, ContentValues> subCategoryMap) {
		// Each table is written only when its map has entries; rows within a table follow HashMap
		// order, which is unspecified.
		if (bookDetailMap.size() > 0) {
			ContentValues[] cvsBookDetail = new ContentValues[bookDetailMap.size()];
			bookDetailMap.values().toArray(cvsBookDetail);
			// 保存書籍資料表
			cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_BookDetail, cvsBookDetail);
		}
		if (categoryMap.size() > 0) {
			ContentValues[] cvsCategory = new ContentValues[categoryMap.size()];
			categoryMap.values().toArray(cvsCategory);
			// 保存分類資料表
			cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_Categories, cvsCategory);
		}
		if (cloudBookMap.size() > 0) {
			ContentValues[] cvsCloudBook = new ContentValues[cloudBookMap.size()];
			cloudBookMap.values().toArray(cvsCloudBook);
			// 保存雲端書列表資料表
			cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudBookList, cvsCloudBook);
		}
		if (cloudOrderMap.size() > 0) {
			ContentValues[] cvsCloudOrder = new ContentValues[cloudOrderMap.size()];
			cloudOrderMap.values().toArray(cvsCloudOrder);
			// 添加書籍購買資料表
			cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudOrderDetail, cvsCloudOrder);
		}
		
		if (subCategoryMap.size() > 0) {
			ContentValues[] cvsSubCategory = new ContentValues[subCategoryMap.size()];
			subCategoryMap.values().toArray(cvsSubCategory);
			// 保存子分類資料表
			cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_SubCategory, cvsSubCategory);
		}
	}
	
	/**
	 * 插入試閱書籍到本地資料庫
	 * @param serverBook 書籍清單
	 * @param userId 會員帳號
	 */
	private void insertTrialBook(ServerBookInfo serverBook, String userId) {
		
		long startTime = System.currentTimeMillis();
		// A null book returns before any write, notification or listener call.
		if(null == serverBook){
			return;
		}
		// The current time in seconds is used for order, publish and unavailable time alike, so
		// all three are equal for a trial book.
		String availableTime = String.valueOf(System.currentTimeMillis()/1000);
		String bookId = serverBook.getBook_id();
		// 訂閱書籍中關於圖書詳細訊息
		ContentValues cvTrialBookDetails = new ContentValues();
		cvTrialBookDetails.put("allformat", "0");
		cvTrialBookDetails.put("bookCoverGiantURL", serverBook.getBook_cover_giant());
		cvTrialBookDetails.put("bookCoverHugeURL", serverBook.getBook_cover_huge());
		cvTrialBookDetails.put("bookCoverLargeURL", serverBook.getBook_cover_large());
		cvTrialBookDetails.put("bookCoverURL", serverBook.getBook_cover());
		cvTrialBookDetails.put("ISBNName", serverBook.getBook_isbn_name());
		cvTrialBookDetails.put("format", serverBook.getFormat());
		cvTrialBookDetails.put("ISBNId", serverBook.getISBN());
		cvTrialBookDetails.put("bookId", serverBook.getBook_id());
		cvTrialBookDetails.put("bookName", serverBook.getBook_name());
		cvTrialBookDetails.put("bookCPPinyin", serverBook.getBook_cp_pinyin());
		cvTrialBookDetails.put("bookAuthorPinyin", serverBook.getBook_author_pinyin());
		cvTrialBookDetails.put("bookNamePinyin", serverBook.getBook_product_name_pinyin());
		// Trial books are stored with allformat "0", fileSize -1 and the category "trial".
		cvTrialBookDetails.put("fileSize", -1);
		cvTrialBookDetails.put("categoryId", "trial");
		// 判斷書籍對應版本屬性
		if (serverBook.getBook_version() == null || "".equals(serverBook.getBook_version())) {
			// 無版本時以book_id組成bookVersion
			cvTrialBookDetails.put("bookVersion", serverBook.getISBN()+ serverBook.getBook_id());
		} else {
			// 圖書版本訊息存取在bookVersion欄位上
			cvTrialBookDetails.put("bookVersion", serverBook.getISBN()+ serverBook.getBook_version());
		}

		// Gives the "trial" categoryId set on the book detail a matching category row.
		ContentValues cvCategory = new ContentValues();
		cvCategory.put("categoryId", "trial");
		cvCategory.put("categoryName", "試閱書籍");

		ContentValues cvCloudBookList = new ContentValues();
		cvCloudBookList.put("CBLId", userId + "_"+ serverBook.getBook_id());
		cvCloudBookList.put("userId", userId);
		cvCloudBookList.put("bookId", serverBook.getBook_id());
		cvCloudBookList.put("bookIsTrial", 1);

		// 訂閱書籍中關於圖書購買控制
		ContentValues cvOrderDetail = new ContentValues();
		cvOrderDetail.put("CBLId", userId + "_"+ serverBook.getBook_id());
		cvOrderDetail.put("userId", userId);
		cvOrderDetail.put("bookId", serverBook.getBook_id());
		cvOrderDetail.put("available", 1);
		cvOrderDetail.put("orderType", 0); // 0 單賣商品
		cvOrderDetail.put("orderTime", availableTime);
		cvOrderDetail.put("publishTime", availableTime);
		cvOrderDetail.put("unAvailableTime", availableTime);

		// 儲存訂閱書籍詳細資訊
		ContentValues[] cvDetailValues = { cvTrialBookDetails };
		// 儲存訂閱書籍詳細資訊
		cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_BookDetail, cvDetailValues);
		// 儲存訂閱書籍對應的類別資訊
		ContentValues[] cvCategoryValues = { cvCategory };
		// 儲存訂閱書籍類別資料
		cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_Categories, cvCategoryValues);

		// 儲存訂閱書籍訂單列表資訊
		ContentValues[] cvCloudBookListValues = { cvCloudBookList };
		cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudBookList,cvCloudBookListValues);

		// 儲存訂閱書籍購買控制資訊
		ContentValues[] cvOrderDetailValues = { cvOrderDetail };
		cxt.getContentResolver().bulkInsert(CloudUpdateProvider.URI_InsertOrUpdate_CloudOrderDetail,cvOrderDetailValues);
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudExContent, null);
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCloudContentCount, null);
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent,null);
		cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetCustomCategoryContent, null);
		
		long endTime = System.currentTimeMillis();
		long useTime = endTime - startTime;
		SystemManager.dbgLog(LOGTAG, "TrialBook execute time ="+ useTime + "ms");
		
		// The listener is told only after every insert and notification above, and is skipped when
		// unset.
		if (syncTrialBookListener != null) {
			syncTrialBookListener.onSyncBookInfoFinish(bookId);
			
		}
	}

	// 同驟試閱書籍回調接口
	private SyncTrialBookListener syncTrialBookListener;

	
	/**
	 * 同驟試閱書籍回調接口
	 */
	public interface SyncTrialBookListener {
		/**
		 * 回調接口
		 * @param bookId 圖書編號
		 */
		public void onSyncBookInfoFinish(String bookId);
	}
	
}
