package com.cyvoria.eReader.data;

/**
 * Storage figures of the personal area, each already formatted for display (for example "12.5MB").
 */
public class DeviceSpace {

	public String areaAvailableSpace;
	public String areaUsedSpace;
	public String bookcount;
	public String bookSizeOneWeek;
	public String bookSizeOneMonth;
	public String bookSizeThreeMonth;
	public String bookSizeOneYear;
	public String bookSizeAll;
	public String arBookcase;
	public String arArticle;
	public String ar3dBook;
	public String allArFiles;

}
