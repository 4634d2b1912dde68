/*
 * Holds the catalog, ordering, download and reader settings of a single book as mutable fields,
 * almost all reached through plain getters and setters. The two derived answers, isBookOff and
 * isBookRent, are computed on demand from orderTime, orderType and userPackageId, so they change
 * as soon as any of those setters runs. Further order records are kept as ExtendInfo objects in
 * extendInfoList. setExtendInfo also makes its new record the one returned by getExtendInfo, while
 * addExtendInfo only appends. A few setters filter their input, so calling a setter does not
 * always change the field.
 */
package com.cyvoria.eReader.book.data;

import java.util.ArrayList;

public class BookInfo {
	/**
	 * Starts as an empty string rather than null, so getBook_id returns null only after null is
	 * passed to setBook_id.
	 */
	private String book_id = "";
	private String orderTime;
	private boolean deleteMode;
	private String downloadTime;
	private String allformat;// 支持的格式
	/**
	 * Stays -1 until setOrderType is called; only the value 1 matters to isBookOff and isBookRent,
	 * so the default never counts as rented.
	 */
	private int orderType = -1;
	private boolean isWarning = false;
	private boolean available;
	/**
	 * Grows by one entry on every setExtendInfo or addExtendInfo call; this class never removes
	 * entries and does not check for duplicates.
	 */
	private ArrayList<ExtendInfo> extendInfoList = new ArrayList<ExtendInfo>();
	/**
	 * Starts at -2 and keeps that value until setDownloadState is called; nothing else in this
	 * class reads or changes it.
	 */
	private int downloadState = -2;
	private String serverCacheId;
	private float rate;
	private String fileSize;
	private String book_ISBN;
	private boolean isFolder;
	private String book_name;
	private String book_author;
	private String book_cp;
	private String cp_publistTime;
	private String book_cover;
	private String book_cover_large;
	private String book_cover_huge;
	private String book_status;
	private String pic;
	private String bigPic;
	private String linkURL;
	private String book_categoryId;
	private String book_category_name;
	private String customCategoryId;
	private boolean isRecommend = false;/* 是否推荐 */
	private String recommend_desc = "";
	private String recommend_pic;/* 对应封面图片地址 */
	private String book_canPreview;/* 试读 */
	private String book_orderTime;
	private String book_orderTime_t;
	private String book_publistTime;
	private String book_endTime;
	private String book_rank;
	private int downloadProgress = -1;// 当前图书的下载进度表现
	private String book_ISBNName;
	/**
	 * Starts at -1, as do rateChapter and direction; none of these is validated, so any int passed
	 * to their setters is stored as is.
	 */
	private int downloadType = -1;
	private boolean bookDownloadedIsTrial; //图书下载是否为试读
	private boolean isBookReady = false;
	private String userId;
	private String orderId;
	private String bookVersion;
	private String userPackageId;
	private String bookPackageId;
	private boolean isDownloaded = false;
	private boolean isPromotion = false;
	private String description = "";
	private int format;
	private int rateChapter = -1;
	private boolean bookIsTrial;
	private boolean isBookTimeOn = true;
	/**
	 * Null until the first setExtendInfo call, then the record that call created most recently;
	 * addExtendInfo never updates it.
	 */
	private ExtendInfo extendInfo;
	private boolean showPublishTime=true;
	private boolean multiMedia=false;//是否多媒体	false:没有		true:有
	private int direction = -1;
	private String orientation;
	private String ttsflag = "2";
	private String special_reader = "0";/* 是否特殊定制的图书：0否，1是*/
	private String has_ar_images;/* 是否有实景图*/

	
	public boolean isMultiMedia() {
		return multiMedia;
	}

	public void setMultiMedia(boolean multiMedia) {
		this.multiMedia = multiMedia;
	}

	public void setShowPublishTime(boolean b){
		showPublishTime = b;
	}
	
	public boolean getShowPublishTime(){
		return showPublishTime;
	}
	
	public String getBookVersion(){
		return bookVersion;
	}
	public void setBookVersion(String version){
		bookVersion = version;
	}
	public boolean isBookReady(){
		return isBookReady;
	}
	public String getUserId(){
		return userId;
	}
	public void setUserId(String id){
		userId = id;
	}
	public void setBookReady(boolean b){
		isBookReady = b;
	}
	public String getDescription(){
		return description;
	}
	public void setDescription(String des){
		description = des;
	}
	public String getServerCacheId(){
		return serverCacheId;
	}
	public int getDownloadType(){
		return downloadType;
	}
	public void setDownloadType(int type){
		downloadType = type;
	}
	public void setServerCacheId(String id){
		serverCacheId = id;
	}
	public String getOrderTime(){
		return orderTime;
	}
	public void setOrderTime(String time){
		orderTime = time;
	}
	public String getDownloadTime(){
		return downloadTime;
	}
	public void setDownloadTime(String time){
		downloadTime = time;
	}
	public boolean isAvailable(){
		return available;
	}
	public void setAvailable(boolean enable){
		available = enable;
	}
	public int getDownloadProgress(){
		return downloadProgress;
	}
	public void setDownloadProgress(int p){
		downloadProgress = p;
	}

	public String getUserPackageId(){
		return userPackageId;
	}
	public void setUserPackageId(String s){
		// Null or empty input is ignored and the previous value kept, so once set the package id
		// cannot be cleared through this setter. This matters because isBookOff and isBookRent
		// treat a null userPackageId as rented when orderType is 1.
		if(s != null && !s.equals(""))
			userPackageId = s;
	}
	public String getBookPackageId(){
		return bookPackageId;
	}
	public void setBookPackageId(String s){
		// Same filter as setUserPackageId: null or "" leaves the old value in place.
		if(s != null && !s.equals(""))
			bookPackageId = s;
	}
	/**
	 * Writes the same isDownloaded flag as setIsDownloaded, so either setter has the same effect.
	 */
	public void setDownloaded(boolean b){
		isDownloaded = b;
	}
	public String getBook_ISBNName(){
		return book_ISBNName;
	}
	public void setBook_ISBNName(String s){
		book_ISBNName = s;
	}
	public int getOrderType(){
		return orderType;
	}
	public void setOrderType(int orderType){
		this.orderType = orderType;
	}
	public String getBook_ISBN(){
		return book_ISBN;
	}
	public void setBook_ISBN(String s){
		book_ISBN = s;
	}
	/**
	 * Despite its name this only returns the deleteMode flag stored by setDeleteMode and changes
	 * nothing.
	 */
	public boolean setIsDeleteMode(){
		return deleteMode;
	}
	public void setDeleteMode(boolean deleteMode){
		this.deleteMode = deleteMode;
	}
	public boolean getIsRecommend(){
		return isRecommend;
	}
	public void setIsRecommend(boolean isRecommend){
		this.isRecommend = isRecommend;
	}
	public String getPic() {
		return pic;
	}
	public void setPic(String pic) {
		this.pic = pic;
	}
	public String getBigPic(){
		return bigPic;
	}
	public void setBigPic(String s){
		bigPic = s;
	}
	public boolean getIsPromotion() {
		return isPromotion;
	}
	public void setPromotion(boolean isPromotion) {
		this.isPromotion = isPromotion;
	}
	public String getFileSize() {
		return fileSize;
	}
	public void setFileSize(String fileSize) {
		this.fileSize = fileSize;
	}
	public boolean getBookIsTrial(){
		return bookIsTrial;
	}
	public void setBookIsTrial(boolean b){
		bookIsTrial = b;
	}
	public boolean getIsDownloaded() {
		return isDownloaded;
	}
	public void setIsDownloaded(boolean isDownloaded) {
		this.isDownloaded = isDownloaded;
	}
	public float getRate() {
		return rate;
	}
	public void setRate(float rate) {
		this.rate = rate;
	}
	public String getLinkURL() {
		return linkURL;
	}
	public void setLinkURL(String linkURL) {
		this.linkURL = linkURL;
	}
	public String getRecommend_desc() {
		return recommend_desc;
	}
	public void setRecommend_desc(String recommend_desc) {
		this.recommend_desc = recommend_desc;
	}
	public String getRecommend_pic() {
		return recommend_pic;
	}
	public void setRecommend_pic(String recommend_pic) {
		this.recommend_pic = recommend_pic;
	}
	public String getBook_id() {
		return book_id;
	}
	public void setBook_id(String book_id) {
		this.book_id = book_id;
	}
	public String getBook_name() {
		return book_name;
	}
	public void setBook_name(String book_name) {
		this.book_name = book_name;
	}
	public String getBook_author() {
		return book_author;
	}
	public void setBook_author(String book_author) {
		this.book_author = book_author;
	}
	public String getBook_cp() {
		return book_cp;
	}
	public void setBook_cp(String book_cp) {
		this.book_cp = book_cp;
	}
	public String getBook_cover() {
		return book_cover;
	}
	public void setBook_cover(String book_cover) {
		this.book_cover = book_cover;
	}
	public String getBook_cover_large() {
		return book_cover_large;
	}
	public void setBook_cover_large(String bookCoverLarge) {
		this.book_cover_large = bookCoverLarge;
	}
	public String getBook_status() {
		return book_status;
	}
	public void setBook_status(String book_status) {
		this.book_status = book_status;
	}
	/**
	 * Returns book_categoryId, the value stored by setBook_categoryId; the display name is kept
	 * separately in book_category_name.
	 */
	public String getBook_category() {
		return book_categoryId;
	}
	public void setBook_categoryId(String bookCategoryId) {
		this.book_categoryId = bookCategoryId;
	}
	public String getBook_category_name(){
		return book_category_name;
	}
	public void setBook_category_name(String old) {
		this.book_category_name = old;
	}	
	public String getBook_canPreview() {
		return book_canPreview;
	}
	public void setBook_canPreview(String book_canPreview) {
		this.book_canPreview = book_canPreview;
	}
	public String getBook_orderTime() {
		return book_orderTime;
	}
	public void setBook_orderTime(String book_orderTime) {
		this.book_orderTime = book_orderTime;
	}
	public String getBook_orderTime_t() {
		return book_orderTime_t;
	}
	public void setBook_orderTime_t(String book_orderTime_t) {
		this.book_orderTime_t = book_orderTime_t;
	}
	public String getBook_publistTime() {
		return book_publistTime;
	}
	public void setBook_publistTime(String book_publistTime) {
		this.book_publistTime = book_publistTime;
	}
	public String getBook_endTime() {
		return book_endTime;
	}
	public void setBook_endTime(String book_endTime) {
		this.book_endTime = book_endTime;
	}
	public String getBook_rank() {
		return book_rank;
	}
	public void setBook_rank(String book_rank) {
		this.book_rank = book_rank;
	}
	
	public int getFormat() {
		return format;
	}
	public void setFormat(int format) {
		this.format = format;
	}
	

	public String getAllformat(){
		return allformat;
	}
	public void setAllformat(String s){
		allformat = s;
	}
	
	public boolean isFolder(){
		return isFolder;
	}
	
	public void setFolder(boolean b){
		isFolder = b;
	}
	
	public String getOrderId(){
		return orderId;
	}
	public void setOrderId(String id){
		orderId = id;
	}
	public String getBook_cover_huge() {
		return book_cover_huge;
	}
	public void setBook_cover_huge(String bookCoverHuge) {
		this.book_cover_huge = bookCoverHuge;
	}
	public int getDownloadState() {
		return downloadState;
	}
	public void setDownloadState(int downloadState) {
		this.downloadState = downloadState;
	}
	/**
	 * The field behind this pair is declared just after the accessors and is null until set.
	 */
	public void setBook_cover_giant(String book_cover_giant){
		this.book_cover_giant = book_cover_giant;
	}
	public String getBook_cover_giant(){
		return book_cover_giant;
	}
	private String book_cover_giant;

	public void setCustomCategoryId(String customCategoryId) {
		this.customCategoryId = customCategoryId;
	}
	public String getCustomCategoryId(){
		return customCategoryId;
	}

	public boolean isBookOff(){
		// True when an order time exists and either it is the literal "-1" or the book is rented
		// by the isBookRent rule. Example: orderTime "-1" gives true for any orderType; orderTime
		// "x" with orderType 1 and no userPackageId gives true; the same with a userPackageId set,
		// or with orderTime null, gives false.
		return orderTime != null && (("-1".equals(orderTime)) || (orderType == 1 && userPackageId == null));
	}
	
	public boolean isBookTimeOn(){
		return isBookTimeOn;
	}
	public void setIsBookTimeOn(boolean b){
		isBookTimeOn = b;
	}
	
	public boolean isBookRent(){
		// A narrower test than isBookOff: it needs a non-null orderTime, orderType equal to 1 and
		// a null userPackageId. Every rented book therefore also counts as off, but an orderTime
		// of "-1" alone does not make it rented.
		return orderTime != null && orderType == 1 && userPackageId == null;
	}

	public void setExtendInfo(String userpackageId, String bookpackageId,
			String ordertime, int ordertype, String publistTime, String endtime, boolean isBookTimeOn, boolean isShowPublishTime) {
		// Each call both replaces the current extendInfo and appends the same object to
		// extendInfoList, so two calls leave two list entries with the second one as current.
		extendInfo = new ExtendInfo(userpackageId, bookpackageId, ordertime, ordertype, publistTime, endtime, isBookTimeOn, isShowPublishTime);
		extendInfoList.add(extendInfo);
	}

	public ExtendInfo getExtendInfo() {
		return extendInfo;
	}
	public boolean getBookDownloadedIsTrial(){
		return bookDownloadedIsTrial;
	}
	public void addExtendInfo(String userPackageId, String bookPackageId,
			String orderTime2, int orderType2, String publish_date,
			String pkend_date, boolean isBookTimeOn, boolean isShowPublishTime) {
		// Only appends; getExtendInfo keeps returning whatever setExtendInfo stored last, or null
		// if it was never called.
		extendInfoList.add(new ExtendInfo(userPackageId, bookPackageId, orderTime2, orderType2,publish_date,pkend_date,isBookTimeOn, isShowPublishTime));
	}

	public ArrayList<ExtendInfo> getExtendInfoList() {
		// Returns the live list, not a copy, so changes made by the caller are seen by this
		// object.
		return extendInfoList;
	}

	/**
	 * One order record for the book, applying the same off and rent rules as the outer class to
	 * its own fields. As a non-static inner class, each instance is tied to a BookInfo, so outside
	 * code must create it through an existing instance.
	 */
	public class ExtendInfo {
		public String userPackageId;
		public String bookPackageId;
		public String orderTime;
		public int orderType;
		public String publistTime;
		public String endTime;
		private boolean isBookTimeOn;
		private boolean isShowPublishTime;

		public ExtendInfo(String userPackage, String bookpackage,
				String ordertime, int ordertype, String publistTime, String endtime, boolean isBookTimeOn, boolean isShowPublishTime) {
			// Null or empty userPackage leaves userPackageId null, which isBookRent reads as
			// rented when orderType is 1; bookPackageId, by contrast, is stored without this
			// filter.
			if(userPackage != null && !userPackage.equals(""))
				this.userPackageId = userPackage;
			bookPackageId = bookpackage;
			orderTime = ordertime;
			orderType = ordertype;
			this.publistTime = publistTime;
			this.endTime = endtime;
			this.isBookTimeOn = isBookTimeOn;
			this.isShowPublishTime = isShowPublishTime;
		}
		
		public boolean isBookOff(){
			// Same rule as BookInfo.isBookOff, so an entry can be off or rented independently of
			// the book's own fields.
			return orderTime != null && (("-1".equals(orderTime)) || (orderType == 1 && userPackageId == null));
		}
		
		public boolean isBookRent(){
			return orderTime != null && orderType == 1 && userPackageId == null;
		}
		
		public boolean isBookTimeOn(){
			return isBookTimeOn;
		}
		
		public boolean isShowPublishTime(){
			return isShowPublishTime;
		}
	}

	public void setBookDownloadedIsTrial(boolean b) {
		bookDownloadedIsTrial = b;
	}
	
	public int getRateChapter(){
		return rateChapter;
	}
	
	public void setRateChapter(int rate){
		rateChapter = rate;
	}

	public void setIsWarning(boolean isWarning) {
		this.isWarning = isWarning;
	}

	public boolean getIsWarning() {
		return isWarning;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public String getOrientation() {
		return orientation;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	public String getCp_publistTime() {
		return cp_publistTime;
	}

	public void setCp_publistTime(String cp_publistTime) {
		this.cp_publistTime = cp_publistTime;
	}

	public String getTtsflag() {
		return ttsflag;
	}

	public void setTtsflag(String ttsflag) {
		this.ttsflag = ttsflag;
	}

	public String getSpecial_reader() {
		return special_reader;
	}

	public void setSpecial_reader(String special) {
		// Only "1" is ever stored; any other value, null included, is ignored, so once the flag is
		// "1" this setter cannot reset it to "0".
		if(special != null && special.equals("1")){
			this.special_reader = "1";	
		}
	}

	public String getHas_ar_images() {
		return has_ar_images;
	}

	public void setHas_ar_images(String has_ar_images) {
		this.has_ar_images = has_ar_images;
	}

}
