/*
 * Keeps per-thread download progress rows in a content provider, one row per thread and URL, with
 * a single shared instance built on the application context. A download first saves its thread
 * rows with saveInfos. It then updates each thread's completed size with updataInfos and reads the
 * rows back with getInfos to resume. It removes the rows by exact URL or by a substring of the
 * URL.
 */
package com.cyvoria.eReader.manager.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyvoria.eReader.HBApplication;
import com.cyvoria.eReader.db.download.data.DownloadInfo;
import com.cyvoria.eReader.db.provider.DownloadDBProvider;

import java.util.ArrayList;
import java.util.List;

public class DownloadDBManager {
	private static Context cxt;
	private static DownloadDBManager dbManager;

	/**
	 * Builds the single instance lazily from the application context. The method is synchronized,
	 * so two threads calling it before any instance exists still get one manager.
	 */
	public static synchronized DownloadDBManager getInst() {
		if (dbManager == null) {
			dbManager = new DownloadDBManager(HBApplication.getAppContext());
		}
		return dbManager;
	}

	private DownloadDBManager(Context context) {

		cxt = context;
	}

	/**
	 * Counts the rows whose url equals the argument exactly. A null cursor counts as zero rows, so
	 * the method then returns false.
	 */
	public boolean isHasInfors(String urlstr) {
		boolean isHas = true;
		int size = 0;
		Cursor cursor = null;
		ContentResolver cr = cxt.getContentResolver();
		String where = "url = ?";
		String[] selectionArgs = { urlstr };
		cursor = cr.query(
				DownloadDBProvider.URI_DownloadInfo,
				null, where, selectionArgs, null);
		if (cursor != null) {
			size = cursor.getCount();
			cursor.close();
		}
		if (size > 0) {
			isHas = true;
		} else {
			isHas = false;
		}
		return isHas;
	}

	/**
	 * Builds one ContentValues per info and inserts them all in one bulkInsert call. A null or
	 * empty list writes nothing. contentExtra is not set here; only updataInfos writes it.
	 */
	public void saveInfos(List<DownloadInfo> infos) {
		if (infos == null || infos.size() < 1) {
			return;
		}
		ContentValues[] values = new ContentValues[infos.size()];
		for (int i = 0; i < infos.size(); i++) {
			DownloadInfo info = infos.get(i);
			ContentValues value = new ContentValues();
			value.put("thread_id", info.getThreadId());
			value.put("start_pos", info.getStartPos());
			value.put("end_pos", info.getEndPos());
			value.put("compelete_size", info.getCompeleteSize());
			value.put("url", info.getUrl());
			values[i] = value;
		}
		cxt.getContentResolver().bulkInsert(
				DownloadDBProvider.URI_DownloadInfo, values);
	}

	/**
	 * Turns each matching row into a DownloadInfo in cursor order, including the contentExtra
	 * column. With no rows or a null cursor the list comes back empty, never null.
	 */
	public List<DownloadInfo> getInfos(String urlstr) {
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		Cursor cursor = null;
		ContentResolver cr = cxt.getContentResolver();
		String where = "url = ?";
		String[] selectionArgs = { urlstr };
		cursor = cr.query(
				DownloadDBProvider.URI_DownloadInfo,
				null, where, selectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				DownloadInfo data = null;
				do {
					data = new DownloadInfo(
							cursor.getInt(cursor
									.getColumnIndex("thread_id")),
							cursor.getInt(cursor
									.getColumnIndex("start_pos")),
							cursor.getInt(cursor
									.getColumnIndex("end_pos")),
							cursor.getInt(cursor
									.getColumnIndex("compelete_size")),
							cursor.getString(cursor
									.getColumnIndex("url")),
							cursor.getString(cursor
									.getColumnIndex("contentExtra")));
					list.add(data);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return list;
	}

	/**
	 * Matches on both thread id and URL, so only that thread's row changes. The int id is turned
	 * into a string because selection arguments are strings.
	 */
	public void updataInfos(int threadId, int compeleteSize, String urlstr,
			String extrainfo) {
		Uri uri = DownloadDBProvider.URI_DownloadInfo;
		String where = "thread_id = ? AND url = ? ";
		String[] whereValue = { threadId + "", urlstr };
		ContentValues values = new ContentValues();
		values.put("compelete_size", compeleteSize);
		values.put("contentExtra", extrainfo);
		cxt.getContentResolver().update(uri, values, where, whereValue);
	}

	public void delete(String urlstr) {
		Uri uri = DownloadDBProvider.URI_DownloadInfo;
		String where = "url = ?";
		String[] whereValue = { urlstr };
		cxt.getContentResolver().delete(uri, where, whereValue);
	}

	/**
	 * The pattern wraps bookId in % on both sides, so it matches any URL containing it. For
	 * example, bookId "42" also deletes rows whose URL contains "142".
	 */
	public void deleteByBookId(String bookId) {
		Uri uri = DownloadDBProvider.URI_DownloadInfo;
		String where = "url LIKE ?";
		String[] whereValue = { '%' + bookId + '%' };
		cxt.getContentResolver().delete(uri, where, whereValue);
	}
}
