/*
 * Describes the CPBookSetting table for the deprecated CPBookSetting record: an auto-increment _id
 * plus userId, backgroundColor and isVertical columns.
 */
package com.cyvoria.eReader.db.book.table;

import android.database.sqlite.SQLiteOpenHelper;

import com.cyvoria.eReader.db.AbstractDBTable;

import java.util.List;

public class CPBookSettingTable extends AbstractDBTable{
	public static final String TABLE_NAME = "CPBookSetting";
	
	public static String _id = "_id";
	public static final String userId = "userId";
	public static final String backgroundColor = "backgroundColor";
	public static final String isVertical = "isVertical";

	public CPBookSettingTable(SQLiteOpenHelper helper) {
		super(helper, TABLE_NAME, CPBookSettingTable.class);
		
		addAutoIncrement(_id);
		// isVertical is tinyint(1) with 1 as its third argument here, while BookSettingTable
		// passes 0 for its own isVertical.
		modifyColumnType(isVertical, "tinyint(1)", 1);

	}

	@Override
	public List<String> getUpgradeCMD(int oldVersion, int newVersion) {
		return null;
	}
}
