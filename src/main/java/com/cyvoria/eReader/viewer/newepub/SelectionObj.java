/*
 * Holds one text highlight: its character offsets, the selected text, a color and an optional
 * note, plus an id and reading-position fields that stay at -1 until set. setObj and toObjString
 * share one format, with start, end, text and color joined by the separator, so a string written
 * by toObjString parses back through setObj. toArrayString renders the offsets, color and id as a
 * quoted script array literal.
 */
package com.cyvoria.eReader.viewer.newepub;

public class SelectionObj {
	/**
	 * Stays -1 until setId is called, and toArrayString emits that value as it is.
	 */
	private long _id = -1;

	private int position;
	private int startOffset;
	private int endOffset;
	private String text;
	private String note;
	private String color;
	/**
	 * setIsDelHighLight copies this value into color, so a highlight marked for deletion carries
	 * it in the color field of both output strings.
	 */
	private String delColor;
	private String separator;
	private int chapter ;
	private double percent;
	private double percentInChapter;
	
	public SelectionObj() {
		position = -1;
		startOffset = 0;
		endOffset = 0;
		text = "";
		note = "";
		color = "#aabbcc";
		delColor = "delete";
		separator = ";;";
		chapter = -1;
		percent = -1;
		percentInChapter = -1;
	}
	
	public SelectionObj(int position) {
		startOffset = 0;
		endOffset = 0;
		text = "";
		note = "";
		color = "#aabbcc";
		delColor = "delete";
		separator = ";;";
		chapter = -1;
		percent = -1;
		percentInChapter = -1;
		this.position = position;
	}
	
	public void setObj(String setstr) {
		// String.split treats the separator as a regex and drops trailing empty fields, so
		// "3;;10;;word;;" yields three parts and keeps the current color. Input with fewer than
		// three parts leaves the object unchanged, and a non-numeric offset throws
		// NumberFormatException.
		String[] setdata = setstr.split(separator);
		if (setdata.length < 3) {
			return;
		}
		
		startOffset = Integer.valueOf(setdata[0]);
		endOffset = Integer.valueOf(setdata[1]);
		text = setdata[2];
		if (setdata.length > 3){
			if (setdata[3]!= null && !setdata[3].equals("")){
				color = setdata[3];
			}
		}
	}
	
	public String toObjString(){
		return startOffset + separator + endOffset + separator + text + separator + color;
	}
	
	public String toArrayString(){
		return "['" + startOffset + "', '" + endOffset + "', '" + color + "', '" + getId() + "']";
	}
	
	public void setIsDelHighLight(){
		color = delColor;
	}
	
	public String getDelColor(){
		return delColor;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getStartOffset() {
		return startOffset;
	}

	public void setStartOffset(int startOffset) {
		this.startOffset = startOffset;
	}

	public int getEndOffset() {
		return endOffset;
	}

	public void setEndOffset(int endOffset) {
		this.endOffset = endOffset;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getSeparator() {
		return separator;
	}

	public int getChapter() {
		return chapter;
	}

	public void setChapter(int chapter) {
		this.chapter = chapter;
	}

	public double getPercent() {
		return percent;
	}

	public void setPercent(double percent) {
		this.percent = percent;
	}

	public double getPercentInChapter() {
		return percentInChapter;
	}

	public void setPercentInChapter(double percentInChapter) {
		this.percentInChapter = percentInChapter;
	}

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		this._id = id;
	}
}
