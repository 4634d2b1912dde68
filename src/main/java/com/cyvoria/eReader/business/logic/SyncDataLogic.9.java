package com.cyvoria.eReader.business.logic;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import com.cyvoria.eReader.StaticResource;
import com.cyvoria.eReader.db.provider.BookDBProvider;
import com.cyvoria.eReader.db.provider.BookMutliCmdProvider;
import com.cyvoria.eReader.db.provider.CloudUpdateProvider;
import com.cyvoria.eReader.manager.SystemManager;
import com.cyvoria.eReader.manager.UserPreferencesManager;
import com.cyvoria.eReader.manager.communication.RequestType;
import com.cyvoria.eReader.manager.db.BookDBManager;
import com.cyvoria.eReader.server.data.ServerBook;
import com.cyvoria.eReader.server.data.ServerBook.PkgEx;
import com.cyvoria.eReader.server.data.ServerBookListV5;
import com.cyvoria.eReader.server.data.ServerMissionActivities;
import com.cyvoria.eReader.server.data.ServerMissionActivities.ActivityData;
import com.cyvoria.eReader.server.data.ServerMissionActivities.ActivityData.AwardData;
import com.cyvoria.eReader.server.data.ServerSuggestBooks;
import com.cyvoria.eReader.server.data.ServerSuggestBooks.SuggestBookData.SuggestBook;
import com.cyvoria.eReader.util.StringUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;

public class SyncDataLogic {

    private static final String LOGTAG;

    // ///////////////////////////////////////////////////////////
    // Data Members
    // ///////////////////////////////////////////////////////////
    private Context cxt;


    /**
     * Replaces the stored mission activities and awards of one user with the main and ending lists
     * from the server. One activity row is written per mission and one award row per award.
     */
    public void parseMissionActivity(final String userId, ServerMissionActivities missionActivities) {
        ActivityData activityData;

        ArrayList<ContentValues> missionActivityList = new ArrayList<ContentValues>();
        ArrayList<ContentValues> missionActivityAwardsList = new ArrayList<ContentValues>();
        ContentValues missionActivityValue;
        ContentValues awardValue;

        List<ActivityData> missionList = null;
        List<AwardData> awardList = null;

        long lastEndPriority = 0;
        // The read mission ids must be fetched before the deletes below, because those deletes
        // remove the only stored copy of each mission's read state. Without this order every
        // mission would come back unread.
        ArrayList<Integer> readList = BookDBManager.getInst().getMissionActivityReadMissionIds(userId);

        String[] selectionArgs = new String[] { userId };
        // Every existing mission and award row for this user is deleted, even when the server
        // returns no missions. An empty response therefore leaves the user with no rows.
        cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivity, "userId = ? ", selectionArgs);
        cxt.getContentResolver().delete(BookDBProvider.URI_MissionActivityAwards, "userId = ? ", selectionArgs);

        // find main missions and ending missions
        for (int k = 0; k < 2; k++) {
            missionList = null;

            if (k == 0) { // main
                missionList = missionActivities.getData().getMain();
            }

            if (k == 1) { // ending
                missionList = missionActivities.getData().getCalculating();
            }

            // sort mission
            if (missionList != null) {
                Collections.sort(missionList, new Comparator<ActivityData>() {
                    public int compare(ActivityData o1, ActivityData o2) {
                        // This orders missions by descending priority. The end flag and the
                        // priority offset below both depend on this order.
                        return (int) (o2.getPriority() - o1.getPriority());
                    }
                });

                int listSize = missionList.size();
                if (listSize > 0) {

                    if (k == 1) {
                        // Both lists are sorted by descending priority, so the last element holds
                        // the lowest priority of the ending missions.
                        lastEndPriority = missionList.get(listSize - 1).getPriority();
                    }

                    for (int i = 0; i < listSize; i++) {
                        activityData = missionList.get(i);
                        missionActivityValue = new ContentValues();

                        missionActivityValue.put("userId", userId);
                        int missionID = activityData.getMission_id();
                        missionActivityValue.put("dataId", missionID);
                        missionActivityValue.put("name", activityData.getName());
                        missionActivityValue.put("title", activityData.getTitle());
                        missionActivityValue.put("type", activityData.getType());
                        missionActivityValue.put("start_time", activityData.getStart_time());
                        missionActivityValue.put("end_time", activityData.getEnd_time());
                        // Index 0 of the ending list is its highest-priority entry, because the
                        // list was just sorted descending. Only that entry gets 2; the other
                        // ending missions get 1.
                        missionActivityValue.put("end", k == 0 ? 0 : i == 0 ? 2 : 1); // main
                                                                                      // mission=0
                                                                                      // none
                                                                                      // end=1
                                                                                      // end=2
                        missionActivityValue.put("image_type", activityData.getImage_type());
                        missionActivityValue.put("image_pointer", activityData.getImage_pointer());

                        boolean isRead = false;
                        for (int q = 0; q < readList.size(); q++) {
                            int missionAPKID = readList.get(q);
                            if (missionID == missionAPKID) {
                                isRead = true;
                                // A matched id is removed so that it marks only one row as read.
                                // Main missions are processed before ending ones, so if a mission
                                // id appears in both lists, only its main row gets read = 1.
                                readList.remove(q);
                                break;
                            }
                        }
                        if (isRead == true) {
                            missionActivityValue.put("read", 1);
                        } else {
                            missionActivityValue.put("read", 0);
                        }

                        long priority = activityData.getPriority();
                        if (k == 0) {
                            missionActivityValue.put("priority", priority);
                        } else {
                            // Ending-mission priorities are stored relative to the lowest one, so
                            // the lowest becomes 0. For example, priorities 30, 20 and 12 are
                            // stored as 18, 8 and 0. Main missions keep their raw priority.
                            missionActivityValue.put("priority", priority - lastEndPriority);
                        }

                        String awardText = "";
                        awardList = activityData.getAwards();
                        int awardSize = awardList.size();
                        if (awardSize > 0) {

                            for (int j = 0; j < awardSize; j++) {
                                AwardData awardData = awardList.get(j);

                                awardValue = new ContentValues();
                                awardValue.put("userId", userId);
                                awardValue.put("dataId", activityData.getMission_id());
                                awardValue.put("type", awardData.getType());
                                awardValue.put("limitation", awardData.getLimitation());
                                awardValue.put("type_name", awardData.getType_name());
                                awardValue.put("points", awardData.getPoints());
                                missionActivityAwardsList.add(awardValue);  // save awards

                                String typeName;
                                // Type 1 is always labelled "Points", whatever its type_name
                                // holds. Other types use type_name when it is non-empty, or an
                                // empty label otherwise.
                                if (awardData.getType() == 1) {
                                    typeName = "Points";
                                } else if (awardData.getType_name() != null && awardData.getType_name().length() > 0) {
                                    typeName = awardData.getType_name();
                                } else {
                                    typeName = "";
                                }

                                awardText += StringUtil.concatFormatString(StringUtil.DELIMITER1, StringUtil.DELIMITER2, awardData.getType() + "",
                                        awardData.getLimitation() + "", typeName, awardData.getPoints());
                            }

                            // A mission with no awards never has this column put, so its row is
                            // inserted without an awards value.
                            missionActivityValue.put("awards", awardText);
                        }

                        missionActivityList.add(missionActivityValue);
                    }
                }

            }
        }

        // bulk insert mission activities
        if (missionActivityList.size() > 0) {
            ContentValues[] array = new ContentValues[missionActivityList.size()];
            missionActivityList.toArray(array);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivity, array);
        }

        // bulk insert mission activities awards
        if (missionActivityAwardsList.size() > 0) {
            ContentValues[] array = new ContentValues[missionActivityAwardsList.size()];
            missionActivityAwardsList.toArray(array);
            cxt.getContentResolver().bulkInsert(BookDBProvider.URI_MissionActivityAwards, array);
        }

        missionActivityList.clear();
        missionActivityAwardsList.clear();
    }
    
    /**
     * Queues a banner request for the current user and returns the value from addRequestTask.
     */
    public long syncBannerInfoV5() {
        Object[] params = { SystemManager.getInstance().getCurrentUser(), getLoginDeviceParam(), };
        return HamiBookTaskLogic.getInstance().addRequestTask(
                RequestType.GET_BANNER_INFO, params);
    }
    
    public long syncUserDownloadRecordV5(String from, String to, String client) {
        // While the flag is true, no request is queued and -1 is returned. This method only sets
        // the flag and never clears it.
        if (!StaticResource.isDownloadHistoryUpdating.get()) {
            StaticResource.isDownloadHistoryUpdating.set(true);
            Object[] params = { UserPreferencesManager.getInstance().getSessionId(), from, to, client };
            return HamiBookTaskLogic.getInstance().addRequestTask(
                    RequestType.GET_USER_DOWNLOAD_RECORD_V5, params);
        }
        
        // -1 means no request was queued. Otherwise the caller gets the value returned by
        // addRequestTask.
        return -1;
    }

    // ///////////////////////////////////////////////////////////
    // Data Methods
    // ///////////////////////////////////////////////////////////


	private synchronized void insertBookListV5(ServerBookListV5 bookList, ServerSuggestBooks suggestBooks, String userId, final String catId, boolean isInsertBookInfo) {

        // Fills book detail, cloud book list and order rows from a server book list. The
        // suggested-books list is read only when the server book list or its list of books is
        // missing. The method is synchronized, so two calls on one instance cannot interleave
        // their extra-category clear and insert.
        String extraCategoryId = "";
        if(BookLogic.isExtraCategoryId(catId))
            extraCategoryId = catId;

        ContentValues bookDetailValue;
        ContentValues cloudBookListValue;
        ContentValues cloudOrderDetailValue;
		
		long startTime = System.currentTimeMillis();
        List<ServerBook> books;
        List<SuggestBook> suggestBookList;
		// Rows are keyed by book id, so a book id that appears twice keeps only its last entry.
		// Order rows are keyed by book id plus "_general" or plus a package id.
		HashMap<String, ContentValues> bookDetailMap = new HashMap<String, ContentValues>();
		HashMap<String, ContentValues> cloudBookMap = new HashMap<String, ContentValues>();
		HashMap<String, ContentValues> cloudOrderMap = new HashMap<String, ContentValues>();
        // Seconds since the epoch, computed once, so every order row written by this call shares
        // the same modifiedTime.
        String modifiedtime = System.currentTimeMillis()/1000+"";
        // book
        ServerBook book;
        PkgEx pkgex;
        // A book list whose list of books is non-null but empty still takes this branch. In that
        // case the suggested books are ignored and nothing is inserted.
        if (bookList != null && bookList.getBook_lists() != null) {
        	
        	books = bookList.getBook_lists();
            if (books != null && books.size() > 0) {

            for (int i = 0; i < books.size(); i++) {
                book = books.get(i);
                // Only books that carry both package fields get package-based order rows. All
                // other books fall to the else branch and get a single general order with
                // orderType 0.
                if (book.book_pkg_id != null && book.book_pkg_ex != null) {
                    bookDetailValue = new ContentValues();
                    bookDetailValue.put("allformat", book.allformat);
                    bookDetailValue.put("bookAuthor", book.book_author);
                    bookDetailValue.put("bookCoverGiantURL", book.book_cover_giant);
                    bookDetailValue.put("bookCoverHugeURL", book.book_cover_huge);
                    bookDetailValue.put("bookCoverLargeURL", book.book_cover_large);
                    bookDetailValue.put("bookCoverURL", book.book_cover);
                    bookDetailValue.put("bookCP", book.book_cp);
                    bookDetailValue.put("bookId", book.book_id);
                    bookDetailValue.put("categoryId", book.getBook_category());
                    bookDetailValue.put("bookMd5", book.book_md5);
                    bookDetailValue.put("ISBNId", book.book_ISBN);
                    bookDetailValue.put("ISBNName", book.book_isbn_name);
                    bookDetailValue.put("bookName", book.book_name);
                    bookDetailValue.put("format", book.format);
                    bookDetailValue.put("fileSize", book.filesize);
                    // A missing ttsflag defaults to "2" and a missing special_reader defaults to
                    // "0".
                    bookDetailValue.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2");
                    bookDetailValue.put("special_reader", book.special_reader != null ? book.special_reader : "0");
                    bookDetailValue.put("bookNamePinyin", book.book_product_name_pinyin);
                    bookDetailValue.put("bookAuthorPinyin", book.book_author_pinyin);
                    bookDetailValue.put("bookCPPinyin", book.book_cp_pinyin);
                    // An empty string or the literal text "null" counts as no version. For
                    // example, ISBN "X1" with version "3" gives "X13"; with no version and book id
                    // "77" it gives "X177".
                    if(book.book_version!=null && !"".equals(book.book_version) && !"null".equals(book.book_version)){
                        bookDetailValue.put("bookVersion", book.book_ISBN + book.book_version);
                    } else {
                        bookDetailValue.put("bookVersion", book.book_ISBN + book.book_id);
                    }

                    if(book.book_subcategory != null)
                        bookDetailValue.put("subCategoryId", book.book_subcategory);

                    // Only the exact string "1" counts as multimedia; null and every other value
                    // store 0.
                    bookDetailValue.put("multiMedia", book.multimedia != null && book.multimedia.equals("1") ? 1 : 0);
                    bookDetailValue.put("extraCategoryId", extraCategoryId);

                    bookDetailMap.put(book.book_id, bookDetailValue);

                    cloudBookListValue = new ContentValues();
                    cloudBookListValue.put("CBLId", userId + "_" + book.book_id);
	                cloudBookListValue.put("userId", userId);
	                cloudBookListValue.put("bookId", book.book_id);
                    cloudBookListValue.put("bookIsTrial", book.book_isTrial);
	                cloudBookListValue.put("rank", 0);
					cloudBookMap.put(book.book_id, cloudBookListValue);
					
					// A "books" package still yields one general order (orderType 0). Any other
					// package value yields one order per package (orderType 1).
					if(bookList.getPkg() != null && bookList.getPkg().equals("books")) {
	                		cloudOrderDetailValue = new ContentValues();
			                cloudOrderDetailValue.put("CBLId", userId + "_" + book.book_id);
			                cloudOrderDetailValue.put("userId", userId);
			                cloudOrderDetailValue.put("bookId", book.book_id);
			                cloudOrderDetailValue.put("available", 1);
	                        cloudOrderDetailValue.put("publishTime", book.getBook_orderTime_t());
	                        cloudOrderDetailValue.put("unAvailableTime", book.getBook_end_time());
                            cloudOrderDetailValue.put("orderId", book.orderId);

                            // Only a release time exactly 10 characters long is stored. Any other
                            // value leaves CPPublishTime unset, rather than writing an empty or
                            // partial value.
                            if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                                cloudOrderDetailValue.put("CPPublishTime", book.getBook_releaseTime_t());
                            }
	                        
                        // JSONObject.NULL.equals is true for both null and JSONObject.NULL, so a
                        // missing order time is stored as "-1". Package order rows do not apply
                        // this substitution.
                        if(JSONObject.NULL.equals(book.getBook_orderTime_t())){
                            cloudOrderDetailValue.put("orderTime", "-1");
                        } else {
                            cloudOrderDetailValue.put("orderTime", book.getBook_orderTime_t());
                        }
	                        
			                cloudOrderDetailValue.put("orderType", 0);
                            cloudOrderDetailValue.put("serverOrderTime", book.getBook_orderTime_t());    // save the data return from server
                            cloudOrderDetailValue.put("modifiedTime", modifiedtime);

							cloudOrderMap.put(book.book_id + "_"+ "general", cloudOrderDetailValue);
					} else {// other package types
						List<PkgEx> pkgexList = book.getBook_pkg_ex();
						
						if(pkgexList != null) {
							for(int j=0; j<pkgexList.size(); j++) {
								pkgex = pkgexList.get(j);
								
								String pkg_id = pkgex.id;
								// Any id containing "pkg_10001_" in any case collapses to
								// "PKG_10001". For example, "pkg_10001_a" and "PKG_10001_B" are
								// both stored as "PKG_10001".
								if(pkg_id.toLowerCase().contains("pkg_10001_")) {
									pkg_id = "PKG_10001";
								}
								
								String start_time = pkgex.start_time;
								String end_time = pkgex.end_time;
								
								cloudOrderDetailValue = new ContentValues();
								cloudOrderDetailValue.put("CBLId", userId + "_" + book.book_id);
								cloudOrderDetailValue.put("userId", userId);
								cloudOrderDetailValue.put("bookId", book.book_id);
								cloudOrderDetailValue.put("available", 1);
								cloudOrderDetailValue.put("packageId", pkg_id);
								cloudOrderDetailValue.put("publishTime", start_time);
								cloudOrderDetailValue.put("unAvailableTime", end_time);
								cloudOrderDetailValue.put("orderId", book.orderId);
								cloudOrderDetailValue.put("orderTime", book.book_orderTime_t);
								cloudOrderDetailValue.put("orderType", 1);

                                if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                                    cloudOrderDetailValue.put("CPPublishTime", book.getBook_releaseTime_t());
                                }

								cloudOrderDetailValue.put("serverOrderTime", book.getBook_orderTime_t());	// save the data return from server
                                cloudOrderDetailValue.put("modifiedTime", modifiedtime);
								
                                cloudOrderMap.put(book.book_id + "_" + pkgex, cloudOrderDetailValue);
							}
						} else {
	                        // This path is used only when getBook_pkg_ex() returns null. Because
	                        // the key is book id plus the normalized package id, two ids that
	                        // collapse to "PKG_10001" leave just one order row for that book.
	                        for (String pkg_id : book.getBook_pkg_id()) {
		                		if(pkg_id.toLowerCase().contains("pkg_10001_")) {
		                			pkg_id = "PKG_10001";
		                		}
		                		
		                		cloudOrderDetailValue = new ContentValues();
				                cloudOrderDetailValue.put("CBLId", userId + "_" + book.book_id);
				                cloudOrderDetailValue.put("userId", userId);
				                cloudOrderDetailValue.put("bookId", book.book_id);
				                cloudOrderDetailValue.put("available", 1);
		                		cloudOrderDetailValue.put("packageId", pkg_id);
		                		cloudOrderDetailValue.put("publishTime", book.getBook_start_time());
		                		cloudOrderDetailValue.put("unAvailableTime", book.getBook_end_time());
                                cloudOrderDetailValue.put("orderId", book.orderId);
				                cloudOrderDetailValue.put("orderTime", book.book_orderTime_t);
		                		cloudOrderDetailValue.put("orderType", 1);

                                if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                                    cloudOrderDetailValue.put("CPPublishTime", book.getBook_releaseTime_t());
                                }

								cloudOrderDetailValue.put("serverOrderTime", book.getBook_orderTime_t());	// save the data return from server
                                cloudOrderDetailValue.put("modifiedTime", modifiedtime);

                                cloudOrderMap.put(book.book_id + "_" + pkg_id, cloudOrderDetailValue);
	                        }
						}
					}
                } else {
                    // bookdetail
                    bookDetailValue = new ContentValues();
                    bookDetailValue.put("allformat", book.allformat);
                    bookDetailValue.put("bookAuthor", book.book_author);
                    bookDetailValue.put("bookCoverGiantURL", book.book_cover_giant);
                    bookDetailValue.put("bookCoverHugeURL", book.book_cover_huge);
                    bookDetailValue.put("bookCoverLargeURL", book.book_cover_large);
                    bookDetailValue.put("bookCoverURL", book.book_cover);
                    bookDetailValue.put("bookCP", book.book_cp);
                    bookDetailValue.put("bookId", book.book_id);
                    bookDetailValue.put("categoryId", book.getBook_category());
                    bookDetailValue.put("bookMd5", book.book_md5);
                    bookDetailValue.put("ISBNId", book.book_ISBN);
                    bookDetailValue.put("ISBNName", book.book_isbn_name);
                    bookDetailValue.put("bookName", book.book_name);
                    bookDetailValue.put("format", book.format);
                    bookDetailValue.put("fileSize", book.filesize);
                    bookDetailValue.put("ttsflag", book.ttsflag != null ? book.ttsflag : "2");
                    bookDetailValue.put("special_reader", book.special_reader != null ? book.special_reader : "0");
                    bookDetailValue.put("bookNamePinyin", book.book_product_name_pinyin);
                    bookDetailValue.put("bookAuthorPinyin", book.book_author_pinyin);
                    bookDetailValue.put("bookCPPinyin", book.book_cp_pinyin);
                    if(book.book_version!=null && !"".equals(book.book_version) && !"null".equals(book.book_version)){
                        bookDetailValue.put("bookVersion", book.book_ISBN + book.book_version);
                    } else {
                        bookDetailValue.put("bookVersion", book.book_ISBN + book.book_id);
                    }

                    if(book.book_subcategory != null)
                        bookDetailValue.put("subCategoryId", book.book_subcategory);

                    bookDetailValue.put("multiMedia", book.multimedia != null && book.multimedia.equals("1") ? 1 : 0);
                    bookDetailValue.put("extraCategoryId", extraCategoryId);

                    bookDetailMap.put(book.book_id, bookDetailValue);


                    // cloudbooklist
                    cloudBookListValue = new ContentValues();
                    cloudBookListValue.put("CBLId", userId + "_" + book.book_id);
                    cloudBookListValue.put("userId", userId);
	                cloudBookListValue.put("bookId", book.book_id);
                    cloudBookListValue.put("bookIsTrial", book.book_isTrial);
	                cloudBookListValue.put("rank", 0);

					cloudBookMap.put(book.book_id, cloudBookListValue);
					
	                // orderDetail
	                cloudOrderDetailValue = new ContentValues();
	                cloudOrderDetailValue.put("CBLId", userId + "_" + book.book_id);
	                cloudOrderDetailValue.put("userId", userId);
	                cloudOrderDetailValue.put("bookId", book.book_id);
	                cloudOrderDetailValue.put("available", 1);
                    cloudOrderDetailValue.put("publishTime", book.getBook_orderTime_t());
                    cloudOrderDetailValue.put("unAvailableTime", book.getBook_end_time());
                    cloudOrderDetailValue.put("orderId", book.orderId);
                    if(book.getBook_releaseTime_t() != null && book.getBook_releaseTime_t().length() == 10){
                        cloudOrderDetailValue.put("CPPublishTime", book.getBook_releaseTime_t());
                    }

                    if(JSONObject.NULL.equals(book.getBook_orderTime_t())){
                        cloudOrderDetailValue.put("orderTime", "-1");
                    } else {
                        cloudOrderDetailValue.put("orderTime", book.getBook_orderTime_t());
                    }

	                cloudOrderDetailValue.put("orderType", 0);
                    cloudOrderDetailValue.put("serverOrderTime", book.getBook_orderTime_t());	// save the data return from server
                    cloudOrderDetailValue.put("modifiedTime", modifiedtime);

					cloudOrderMap.put(book.book_id + "_"+ "general", cloudOrderDetailValue);

				}
				
				// This runs for each book in the server list, whichever branch built its rows. It
				// never runs for suggested books.
				if(isInsertBookInfo)
					insertBookInfo(book, userId);

            }
            }
        } else if (suggestBooks != null && suggestBooks.getData() != null) {
            // Suggested books always produce a package order (orderType 1), built from
            // getBook_pkg().
            suggestBookList = suggestBooks.getData().getBooks();

            if (suggestBookList != null && suggestBookList.size() > 0) {
                for (int i = 0; i < suggestBookList.size(); i++) {
                    SuggestBook sbook = suggestBookList.get(i);

                    // bookdetail
                    bookDetailValue = new ContentValues();
                    bookDetailValue.put("bookAuthor", sbook.getBook_author());
                    bookDetailValue.put("bookCoverHugeURL", sbook.getBook_cover_huge());
                    bookDetailValue.put("bookCoverLargeURL", sbook.getBook_cover_large());
                    bookDetailValue.put("bookCP", sbook.getBook_cp());
                    bookDetailValue.put("bookId", sbook.getBook_id());
                    bookDetailValue.put("categoryId", sbook.getBook_category());
                    bookDetailValue.put("bookMd5", sbook.getBook_md5());
                    bookDetailValue.put("ISBNId", sbook.getBook_ISBN());
                    bookDetailValue.put("ISBNName", sbook.getBook_isbn_name());
                    bookDetailValue.put("bookName", sbook.getBook_name());
                    bookDetailValue.put("format", sbook.getFormat());
                    bookDetailValue.put("fileSize", sbook.getFilesize());
                    bookDetailValue.put("ttsflag", sbook.getTtsflag() != null ? sbook.getTtsflag() : "2");
                    bookDetailValue.put("bookNamePinyin", sbook.getBook_product_name_pinyin());
                    bookDetailValue.put("bookAuthorPinyin", sbook.getBook_author_pinyin());
                    bookDetailValue.put("bookCPPinyin", sbook.getBook_cp_pinyin());
                    if(sbook.getBook_version()!=null && !"".equals(sbook.getBook_version()) && !"null".equals(sbook.getBook_version())){
                        bookDetailValue.put("bookVersion", sbook.getBook_ISBN() + sbook.getBook_version());
                    } else {
                        bookDetailValue.put("bookVersion", sbook.getBook_ISBN() + sbook.getBook_id());
                    }

                    if(sbook.getBook_subcategory() != null)
                        bookDetailValue.put("subCategoryId", sbook.getBook_subcategory());

                    bookDetailValue.put("multiMedia", sbook.getMultimedia() != null && sbook.getMultimedia().equals("1") ? 1 : 0);
                    bookDetailValue.put("extraCategoryId", extraCategoryId);

					bookDetailMap.put(sbook.getBook_id(), bookDetailValue);

                    // cloudbooklist
                    cloudBookListValue = new ContentValues();
                    cloudBookListValue.put("CBLId", userId + "_" + sbook.getBook_id());
                    cloudBookListValue.put("userId", userId);
	                cloudBookListValue.put("bookId", sbook.getBook_id());
                    cloudBookListValue.put("bookIsTrial", sbook.getBook_isTrial());
	                cloudBookListValue.put("rank", 0);
					cloudBookMap.put(sbook.getBook_id(), cloudBookListValue);
					
	                // orderdetail
                    cloudOrderDetailValue = new ContentValues();
	                cloudOrderDetailValue.put("CBLId", userId + "_" + sbook.getBook_id());
	                cloudOrderDetailValue.put("userId", userId);
	                cloudOrderDetailValue.put("bookId", sbook.getBook_id());
	                cloudOrderDetailValue.put("available", 1);
		            cloudOrderDetailValue.put("packageId", sbook.getBook_pkg().getId());
                    cloudOrderDetailValue.put("publishTime", sbook.getBook_pkg().getStart_time());
                    cloudOrderDetailValue.put("unAvailableTime", sbook.getBook_pkg().getEnd_time());
	                cloudOrderDetailValue.put("orderTime", sbook.getBook_start_time());
	                cloudOrderDetailValue.put("orderType", 1);

                    if(sbook.getBook_releaseTime() != null && sbook.getBook_releaseTime().length() == 10){
                        cloudOrderDetailValue.put("CPPublishTime", sbook.getBook_releaseTime());
                    }

					cloudOrderDetailValue.put("serverOrderTime", sbook.getBook_start_time());	// save the data return from server
                    cloudOrderDetailValue.put("modifiedTime", modifiedtime);

					cloudOrderMap.put(sbook.getBook_id() + "_" + sbook.getBook_pkg() + "", cloudOrderDetailValue);
				}
            }
        }
		
		// The extra-category tag is cleared before the new rows are written, so books no longer in
		// this category lose it. If the order were reversed, the tags just written would be wiped
		// as well. When there are no rows, nothing is cleared and old tags remain.
		if(bookDetailMap.size() > 0){
            if(BookLogic.isExtraCategoryId(catId))
                clearBookDetailExtraCategoryId(catId);
			insertBookListV5(bookDetailMap,cloudBookMap,cloudOrderMap);
		}
		bookDetailMap.clear();
		cloudBookMap.clear();
		cloudOrderMap.clear();
		
        // These notifications fire even when nothing was inserted.
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetSeriesBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetLocalDownloadedContent, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetMyDocDataByUser, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackSeriesBooks, null);
        cxt.getContentResolver().notifyChange(BookMutliCmdProvider.URI_GetTrackBooksCount, null);

        SystemManager.dbgLog(LOGTAG, "CloudBookList execute time =" + (System.currentTimeMillis() - startTime) + "ms");
	}
	
	/**
	 * Writes book details first, then cloud book list rows, then order rows. Within each table,
	 * rows follow the HashMap's iteration order, which is unspecified.
	 */
	private void insertBookListV5(HashMap<String, ContentValues> bookDetailMap
			, HashMap<String, ContentValues> cloudBookMap
			, HashMap<String, ContentValues> cloudOrderMap) {
		if(bookDetailMap.size() > 0){
			ContentValues[] arrays = new ContentValues[bookDetailMap.size()];
	        bookDetailMap.values().toArray(arrays);
	        Uri uri = CloudUpdateProvider.URI_InsertOrUpdate_BookDetail;
	        cxt.getContentResolver().bulkInsert(uri, arrays);
		}
		if(cloudBookMap.size() > 0){
			ContentValues[] arrays = new ContentValues[cloudBookMap.size()];
	        cloudBookMap.values().toArray(arrays);
	        Uri uri = CloudUpdateProvider.URI_InsertOrUpdate_CloudBookList;
	        cxt.getContentResolver().bulkInsert(uri, arrays);
		}
        if(cloudOrderMap.size() > 0){
            ContentValues[] arrays = new ContentValues[cloudOrderMap.size()];
            cloudOrderMap.values().toArray(arrays);
            Uri uri = CloudUpdateProvider.URI_InsertOrUpdate_CloudOrderDetail;
            cxt.getContentResolver().bulkInsert(uri, arrays);
        }
	} 
	
	/**
	 * Resets extraCategoryId on rows whose value matches, and returns the number of rows the
	 * provider reports as updated. The value is placed inside quotes in the where clause, so the
	 * selection arguments stay empty.
	 */
	public int clearBookDetailExtraCategoryId(String value) {
		String where = "extraCategoryId = '"+value+"'";
		String[] selectionArgs = new String[]{};
		ContentValues updateValues = new ContentValues();
		int count = this.cxt.getContentResolver().update(CloudUpdateProvider.URI_Clear_ExtraCategoryId, updateValues, where, selectionArgs);
		return count;
	}
}
