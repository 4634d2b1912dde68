/*
 * Describes the BookSetting SQLite table that stores the fields of the BookSetting data class. The
 * constructor registers the table, makes _id auto-increment and sets types for the numeric and
 * flag columns. type has no matching field in the data class, and scaleRatio, offsetX and offsetY
 * have no column here.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class BookSettingTable extends AbstractDBTable{
	public static final String TABLE_NAME = "BookSetting";
	
	public static String _id = "_id";
	public static final String type = "type";
	public static final String userId = "userId";
	public static final String backgroundColor = "backgroundColor";
	public static final String fontColor = "fontColor";
	public static final String fontSize = "fontSize";
	public static final String linkColor = "linkColor";
	public static final String keeppdfscale = "keeppdfscale";
	public static final String operation = "operation";
	public static final String isVertical = "isVertical";
	public static final String isBLVertical = "isBLVertical";
	public static final String fontLevel = "fontLevel";     //e书字号
	public static final String blFontLevel = "blFontLevel"; //文齐婴童字号
	public static final String lineHeight = "lineHeight";   //行间距
	public static final String margin = "margin";		    //边距
	public static final String bookkeeplimit = "bookkeeplimit";
	public static final String epubFlipEffect = "epubFlipEffect";		//翻页动画
	public static final String comicFlipEffect = "comicFlipEffect";

	public BookSettingTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, BookSettingTable.class);
		
		addAutoIncrement(_id);
		// The third arguments, 0 for isVertical and 1 for isBLVertical, line up with the data
		// class getters: an unset isVertical reads false and an unset isBLVertical reads true.
		modifyColumnType(isVertical, "tinyint(1)", 0);
		modifyColumnType(isBLVertical, "tinyint(1)", 1);
		modifyColumnType(keeppdfscale, "Real");
		// lineHeight is a float in BookSetting, so it is stored as Real; margin and both font
		// levels are ints, so they are Integer.
		modifyColumnType(lineHeight, "Real");
		modifyColumnType(margin, "Integer");
		modifyColumnType(fontLevel, "Integer");
		modifyColumnType(blFontLevel, "Integer");
		modifyColumnType(type, "Integer");

	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}
}
