/*
 * Deprecated holder for a user id, a background colour and a nullable vertical flag; unlike
 * BookSetting, isVertical() returns the raw Boolean, so callers can get null.
 */
package com.cyvoria.eReader.db.book.data;

@Deprecated
public class CPBookSetting {

	private String userId;
	public String backgroundColor;
	public Boolean isVertical;
	
	public CPBookSetting(String userId) {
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
	public Boolean isVertical() {
		return isVertical;
	}
	public void setVertical(Boolean isVertical) {
		this.isVertical = isVertical;
	}

}
