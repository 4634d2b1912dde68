/*
 * Mutable record describing one download or streaming item, made only of public fields with no
 * behaviour.
 */
package com.cyvoria.eReader.data;

public class DownLoadItem {

	public int _id;
	public String userId;
	public int orderType;
	public int shelftype; //書櫃類型
	/**
	 * Defaults to the literal "url" rather than null until a real link is assigned.
	 */
	public String url = "url";//書的連結
	public String bookId;
	public String articleBookId;
	public String bookName; //書名
	public String itemId;
	
	public String fileName; //下載儲存的檔名
	public String urlFileName; //原連結的檔名
	public int fileSize; //檔案大小
	
	public int queueState; // 存取狀態
	
	public float queueProgress; //下載進度
	public int downloadState; //下載狀態
	
	public int downloadType;
	public String saveFilePath=""; 
	
	public int queueType;
	
	//trial	
	public Boolean isTrial=false;//是否為試讀
	
	//stream
	public String notes;
	public int pageNo;
	public int chapter;
	public int rank;
	public int format;
	public String chapterId;
	public boolean isRealTime;
	/**
	 * A Boolean wrapper with no initializer, so it starts null, unlike isTrial and isEDM, which
	 * start false; unboxing it before it is assigned throws.
	 */
	public Boolean isDownloadAll;
	
	public int articleType; //作品類型
	
	public String orderId; //購買的訂單id
	
	public Boolean isEDM=false;//是否為EDM書
	
	public String cacheFilePath="";
	public String packageId;
	
	public boolean isCollectArticle = false;
	
	public String special_reader;
	
}
