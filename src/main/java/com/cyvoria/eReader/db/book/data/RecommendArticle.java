/*
 * Record for one recommended article. It holds text and media fields, read, collect and like
 * counts, and the current user's read, like and collect state. Position, size and download fields
 * start at -1 as unknown, and download progress starts at 0.
 */
package com.cyvoria.eReader.db.book.data;

public class RecommendArticle {

	public String recommendId;
	public String bookId;
	public String chapterId;
	public String title;
	public String summary;
	public String LOGO;
	public String bgColor;
	public String name;
	public String description;
	public String priority;
	public String startTime;
	public String endTime;
	public String categoryId;
	public String picURL;
	public String packageId;
	public String pdfBookId;
	public String clickTime;
	public int readCount;
	public int collectCount;
	public int likeCount;
	public String available;
	/**
	 * Boxed so that null can mean the state is not known, separately from false.
	 */
	public Boolean isLike;
	public Boolean isCollected;
	public Boolean isRead;
	public String userId;
	public int chapter = -1;		//章节号

    public int rank = -1;        //排名
	public int downloadedStatus = -1;     //文件下载状态
	public int picWidth = -1;      //图片和视频的宽度
	public int picHeight = -1;      //图片和视频的高度
	public int downloadState = -1;
	public float downloadProgress = 0.0f;
	
	/**
	 * Leaves recommendId null; set the public field before calling getRecommendId().
	 */
	public RecommendArticle() {
		super();
	}

	public RecommendArticle(String recommendId) {
		super();
		this.recommendId = recommendId;
	}

	public String getRecommendId() {
		return recommendId;
	}
	
}
