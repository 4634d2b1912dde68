package com.cyvoria.eReader.business.logic;

import android.app.Activity;
import com.cyvoria.eReader.book.data.BookInfo;
import com.cyvoria.eReader.data.OpenBookParams;
import com.cyvoria.eReader.manager.UserPreferencesManager;

public class BookLogic {

	public enum BookSelfType{
		Recommend_Book,
		Recommend_Article,
		Cloud,
		Subscrption,
		Local_Read_Time,
		Local,
		Custom_Category,
		Personal_Knowledge,
		Push_Msg,
		Personal_Lover,
		Search,
		BookInfo_Catalog,
		Web_Article,
		Collect_Article,
		EDM,
		Import_Book,
		Reader,
		From_Facebook,
		From_Reader_Extension_Article,
		Buy,
		Download_History,
		Re_Collect_Article,//再次收集文章
		Recommend_Theme,
		Book_Chapter,
		
		NONE
	}
	/**
	 * Returns false for each blocking case below and true otherwise, so order types other than 0
	 * and 1 always pass. Dialogs appear only when isShowDlg is set, which lets callers check
	 * silently with the same rules.
	 */
	public boolean isBookStatusOnByBuy(Activity context, BookInfo bookInfo, boolean isBookStore,
			boolean isShowDlg, OpenBookParams openBookParams) {
		if (bookInfo.getExtendInfo() == null) {
			if (bookInfo.getOrderType() == 0) {
				if (bookInfo.isBookOff()) {
					if (isShowDlg) {
                        if( isBookStore )
                            showGoToBookstoreBuyBook(context, bookInfo.getBook_id());
                        else
                            showUnBuyDlg( context, bookInfo );
					}
					return false;
				}
			} else if (1 == bookInfo.getOrderType()) {
				if (!bookInfo.isBookTimeOn()) {
					if (!bookInfo.getIsDownloaded()) {
						if (isShowDlg){
							// A non-null bookMark_id switches to showBookTimeOffIsDelNoteDlg
							// instead of showBookTimeOffDlg. openBookParams itself may be null.
							if (openBookParams != null && openBookParams.bookMark_id != null) {
								showBookTimeOffIsDelNoteDlg(context, openBookParams);
							}
							else {
								showBookTimeOffDlg(context, bookInfo, 0);
							}
						}
						return false;
					} else {
						// A downloaded time-off book still opens unless it is also off and has no
						// user package id. Null and "" count alike.
						if (bookInfo.isBookOff() && (bookInfo.getUserPackageId() == null 
								|| "".equals(bookInfo.getUserPackageId()))) {
							if (isShowDlg){
								if (openBookParams != null && openBookParams.bookMark_id != null) {
									showBookTimeOffIsDelNoteDlg(context, openBookParams);
								}
								else {
									showBookTimeOffDlg(context, bookInfo, 0);
								}
							}
							return false;
						}
					}
				} else {
					if (bookInfo.isBookOff()) {
						if (bookInfo.getUserPackageId() == null 
								|| "".equals(bookInfo.getUserPackageId())) {
							if (isShowDlg) {
								int lastPosition = UserPreferencesManager.getInstance().getUserLastShelfPosition();
								String selectedTypeId = UserPreferencesManager.getInstance().getBookShelfLastSelectedTypeId();
								// Only shelf position 2 with type id "0" gets showUnRentDlg; every
								// other shelf gets showJoinRentDlg. selectedTypeId must not be
								// null here.
								if (lastPosition == 2 && selectedTypeId.equalsIgnoreCase("0")) {
									showUnRentDlg(context, bookInfo,false);
								}
								else {
									showJoinRentDlg(context, bookInfo.getBookPackageId());
								}
								
							}
							return false;
						} else{
							// With a user package id, an off book is blocked only when it is not
							// downloaded.
							if (!bookInfo.getIsDownloaded()) {
								if (isShowDlg){
									if (openBookParams != null && openBookParams.bookMark_id != null) {
										showBookTimeOffIsDelNoteDlg(context, openBookParams);
									}
									else {
										showBookTimeOffDlg(context, bookInfo, 0);
									}
								}
								return false;
							}
						}
					}
				}
			}
		} else {
			if (bookInfo.getOrderType() == 0) {
				if (bookInfo.isBookOff()) {
					// With extended info present, an off book still passes while that extended
					// info is time-on and not itself off.
					if(!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff()){
						if (isShowDlg){
							showUnBuyDlg(context, bookInfo);
						}
						return false;
					}
				}
			} else if (1 == bookInfo.getOrderType()) {
				if (!bookInfo.isBookTimeOn()) {	
					// As with order type 0, the extended info can keep a time-off book open when
					// it is time-on and not off.
					if(!(bookInfo.getExtendInfo().isBookTimeOn()) || bookInfo.getExtendInfo().isBookOff()){
						if (!bookInfo.getIsDownloaded()) {
							if (isShowDlg){
								if (openBookParams != null && openBookParams.bookMark_id != null) {
									showBookTimeOffIsDelNoteDlg(context, openBookParams);
								}
								else {
									showBookTimeOffDlg(context, bookInfo, 0);
								}
							}
							return false;
						} else {
							if (bookInfo.isBookOff() 
									&& 
									(!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff())
									&& (bookInfo.getUserPackageId() == null 
										|| "".equals(bookInfo.getUserPackageId()))) {
								if (isShowDlg) {
									if (openBookParams != null && openBookParams.bookMark_id != null) {
										showBookTimeOffIsDelNoteDlg(context, openBookParams);
									}
									else {
										showBookTimeOffDlg(context, bookInfo, 0);
									}
								}
								return false;
							}
						}
					}
				} else {
					if (bookInfo.isBookOff() && (!bookInfo.getExtendInfo().isBookTimeOn() || bookInfo.getExtendInfo().isBookOff())) {
						if (bookInfo.getUserPackageId() == null 
								|| "".equals(bookInfo.getUserPackageId())) {
							if (isShowDlg) {
									showJoinRentDlg(context, bookInfo.getBookPackageId());
							}
							return false;
						}
						else{
							if (!bookInfo.getIsDownloaded()) {
								if (isShowDlg){
									if (openBookParams != null && openBookParams.bookMark_id != null) {
										showBookTimeOffIsDelNoteDlg(context, openBookParams);
									}
									else {
										showBookTimeOffDlg(context, bookInfo, 0);
									}
								}
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Unmapped types, for example Search or NONE, return "". A null shelfType throws
	 * NullPointerException at the switch.
	 */
	public String convertMenuShelfType(BookSelfType shelfType){
		String selfType = "";
		switch (shelfType) {
			case Recommend_Book:
				selfType = "-8";//推薦書籍
				break;
			case Recommend_Article:
				selfType = "-2";
				break;
			case Cloud:
				selfType = "-7";//雲端書籍
				break;
			case Subscrption:
				selfType = "-3";//訂閱珍藏
				break;
			case Local_Read_Time:
				selfType = "-5";
				break;
			case Local:
				selfType = "-6";//未分類
				break;
			case Custom_Category:
				selfType = "-11";
				break;
			case Web_Article:
				selfType = "-13";
				break;
			case Collect_Article:
				selfType = "-12";
				break;
			case Import_Book:
				selfType="-14";
				break;
		}
		return selfType;
	}

	/**
	 * Ids do not follow enum order (Collect_Article is 21, Re_Collect_Article is 13), so ordinal()
	 * cannot replace this table. Unmapped types such as NONE return 0. Keep this in step with
	 * convertLogIdToShelfType.
	 */
	public int convertLogShelfType(BookSelfType shelfType) {
		int selfType = 0;
		switch (shelfType) {
		case Recommend_Book:
			selfType = 1;//推薦書籍
			break;
		case Recommend_Article:
			selfType = 2;
			break;
		case Cloud:
			selfType = 3;//雲端書籍
			break;
		case Subscrption:
			selfType = 4;//訂閱珍藏
			break;
		case Local_Read_Time:
			selfType = 5;//最近閱讀
			break;
		case Local:
			selfType = 6;//未分類
			break;
		case Custom_Category:
			selfType = 7;//自訂分類
			break;
		case Personal_Knowledge:
			selfType = 8;//個人成長
			break;
		case Push_Msg:
			selfType = 9;//推播訊息
			break;
		case Personal_Lover:
			selfType = 10;//我的最愛
			break;
		case Search:
			selfType = 11;//全文檢索
			break;
		case Web_Article:
			selfType = 12;
			break;
		case Buy:
			selfType = 19;
			break;
		case Collect_Article:
			selfType = 21;
			break;
		case EDM:
			selfType = 14;
			break;
		case Import_Book:
			selfType = 15;
			break;
		case Reader:
			selfType = 16;
			break;
		case From_Facebook:
			selfType = 17;
			break;
		case From_Reader_Extension_Article:
			selfType = 18;
			break;
		case Download_History:
			selfType = 20;
			break;
		case Re_Collect_Article:
			selfType = 13;
			break;
		case Recommend_Theme:
			selfType = 22;
			break;
		case Book_Chapter:
			selfType = 23;
			break;
		}
		return selfType;
	}

	/**
	 * Reverse of convertLogShelfType. Any id not listed, including 0, returns null, so callers
	 * must check the result.
	 */
	public BookSelfType convertLogIdToShelfType(int id) {
		BookSelfType selfType = null;
		switch (id) {
		case 1:
			selfType = BookSelfType.Recommend_Book;//推薦書籍
			break;
		case 2:
			selfType = BookSelfType.Recommend_Article;
			break;
		case 3:
			selfType = BookSelfType.Cloud;//雲端書籍
			break;
		case 4:
			selfType = BookSelfType.Subscrption;//訂閱珍藏
			break;
		case 5:
			selfType = BookSelfType.Local_Read_Time;//最近閱讀
			break;
		case 6:
			selfType = BookSelfType.Local;//未分類
			break;
		case 7:
			selfType = BookSelfType.Custom_Category;//自訂分類
			break;
		case 8:
			selfType = BookSelfType.Personal_Knowledge;//個人成長
			break;
		case 9:
			selfType = BookSelfType.Push_Msg;//推播訊息
			break;
		case 10:
			selfType = BookSelfType.Personal_Lover;//我的最愛
			break;
		case 11:
			selfType = BookSelfType.Search;//全文檢索
			break;
		case 12:
			selfType = BookSelfType.Web_Article;
			break;
		case 21:
			selfType = BookSelfType.Collect_Article;
			break;
		case 15:
			selfType = BookSelfType.Import_Book;
			break;
		case 16:
			selfType = BookSelfType.Reader;
			break;
		case 13:
			selfType = BookSelfType.Re_Collect_Article;
			break;
		case 14:
			selfType = BookSelfType.EDM;
			break;
		case 17:
			selfType = BookSelfType.From_Facebook;
			break;
		case 18:
			selfType = BookSelfType.From_Reader_Extension_Article;
			break;
		case 22:
			selfType = BookSelfType.Recommend_Theme;
			break;
		case 23:
			selfType = BookSelfType.Book_Chapter;
			break;
		}
		return selfType;
	}

}
