/*
 * Holds one user's reader display settings: colours, font size and levels, two vertical-layout
 * flags, line spacing, margin, flip effects and a PDF zoom state of scale and offsets. Most fields
 * are public and also have getter/setter pairs. The two vertical flags are nullable Booleans whose
 * getters fill in a default when a flag was never set. The user id is the only value the
 * constructor takes.
 */
package com.cyvoria.eReader.db.book.data;

public class BookSetting {

	private String userId;
	public String backgroundColor;
	public String fontColor;
	public String fontSize;
	public String linkColor;
	public String operation;
	/**
	 * A boxed Boolean, so "never set" stays null and is told apart from an explicit false;
	 * isBLVertical() turns null into true.
	 */
	public Boolean isBLVertical;//婴童书
	/**
	 * Also boxed; isVertical() turns null into false.
	 */
	public Boolean isVertical;//文字网文
	public boolean keeppdfscale;//pdf是保持倍率不变
	public int fontLevel;
	public int blFontLevel;
	/**
	 * The PDF scale and the two offsets are private, so code outside the class reaches them only
	 * through their getters and setters.
	 */
	private float scaleRatio;
	private float offsetX;
	private float offsetY;
	public float lineHeight;//行间距
	public int margin;	//边距
	public String bookkeeplimit;
	public String epubFlipEffect;
    public String comicFlipEffect;

	public float getLineHeight() {
		return lineHeight;
	}

	public void setLineHeight(float lineHeight) {
		this.lineHeight = lineHeight;
	}

	public int getMargin() {
		return margin;
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

	/**
	 * Only userId is set here; the other fields keep Java defaults: null strings and Booleans, 0
	 * numbers, false for keeppdfscale.
	 */
	public BookSetting(String userId) {
		super();
		this.userId = userId;
	}
	public String getUserId() {
		return userId;
	}
	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public String getFontColor() {
		return fontColor;
	}

	public void setFontColor(String fontColor) {
		this.fontColor = fontColor;
	}

	public String getFontSize() {
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	public String getLinkColor() {
		return linkColor;
	}

	public void setLinkColor(String linkColor) {
		this.linkColor = linkColor;
	}

	public boolean getKeepPdfScale() {
		return keeppdfscale;
	}

	public void setKeepPdfScale(boolean keeppdfscale) {
		this.keeppdfscale = keeppdfscale;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * Unboxes after the null check, so this never throws; an unset flag reads as horizontal.
	 */
	public boolean isVertical() {
		if (isVertical == null)
			return false;
		return isVertical;
	}

	public void setVertical(boolean isVertical) {
		this.isVertical = isVertical;
	}

	/**
	 * The default is the opposite of isVertical(): an unset isBLVertical reads as true, while an
	 * unset isVertical reads as false.
	 */
	public boolean isBLVertical() {
		if (isBLVertical == null)
			return true;		//文齐婴童默认竖排
		return isBLVertical;
	}

	public void setBLVertical(boolean isBLVertical) {
		this.isBLVertical = isBLVertical;
	}

	public int getFontLevel() {
		return fontLevel;
	}

	public void setFontLevel(int fontLevel) {
		this.fontLevel = fontLevel;
	}

	public int getBlFontLevel() {
		return blFontLevel;
	}

	public void setBlFontLevel(int blFontLevel) {
		this.blFontLevel = blFontLevel;
	}

	public float getScaleRatio() {
		return scaleRatio;
	}

	public void setScaleRatio(float scaleRatio) {
		this.scaleRatio = scaleRatio;
	}

	public float getOffsetX() {
		return offsetX;
	}

	public void setOffsetX(float offsetX) {
		this.offsetX = offsetX;
	}

	public float getOffsetY() {
		return offsetY;
	}

	public void setOffsetY(float offsetY) {
		this.offsetY = offsetY;
	}

}
