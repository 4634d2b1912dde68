/*
 * Exposes the download_info table of the database returned by DownloadDB.getDatabase through a
 * content provider with a single URI. Each query, insert, bulk insert, update and delete call
 * first checks the URI against the static matcher and then hands the work to the matching
 * BaseDBProvider helper, along with the shared database and table name. Insert and bulk insert
 * also pass DownloadTable.class. initCreate must run before these calls so that the database field
 * is set.
 */
package com.cyvoria.eReader.db.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import com.cyvoria.eReader.db.BaseDBProvider;
import com.cyvoria.eReader.db.HamiDatabase;
import com.cyvoria.eReader.db.download.DownloadDB;
import com.cyvoria.eReader.db.download.table.DownloadTable;

public class DownloadDBProvider extends BaseDBProvider {

	/**
	 * This field is static, so every instance shares it, and it stays null until initCreate
	 * assigns it.
	 */
	private static HamiDatabase mDatabase;
	private static final String AUTHORITY = "com.she.eReader.eink.db.provider.DownloadDBProvider";
	public static final Uri URI_DownloadInfo = Uri.parse("content://"
			+ AUTHORITY + "/DownloadInfo");
	private static final int DownloadInfo = 1;
	private static final UriMatcher matcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {

		// This registers the path taken from URI_DownloadInfo under code DownloadInfo (1), so it
		// is the only URI that matches.
		matcher.addURI(AUTHORITY, GetUriPath(URI_DownloadInfo), DownloadInfo);

	}

	@Override
	public boolean initCreate() {
		mDatabase = DownloadDB.getDatabase(getContext());
		// Creation reports failure when DownloadDB gives back no database.
		return mDatabase != null;

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		checkURI("delete", uri);
		return super.delete(mDatabase, "download_info", uri, selection,
				selectionArgs, true);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		checkURI("insert", uri);
		return super.insert(mDatabase, "download_info", DownloadTable.class,
				uri, values, true);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		checkURI("query", uri);
		return super.query(mDatabase, "download_info", uri, projection,
				selection, selectionArgs, sortOrder, true);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		checkURI("update", uri);
		return super.update(mDatabase, "download_info", uri, values,
				selection, selectionArgs, true);
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		checkURI("bulkInsert", uri);
		return super.bulkInsert(mDatabase, "download_info",
				DownloadTable.class, uri, values, true);
	}

	private void checkURI(String action, Uri uri) {
		final int code = matcher.match(uri);
		// UriMatcher returns NO_MATCH (-1) for any URI that was not registered, so the operation
		// named in action is rejected before it touches the database.
		if (!(code == DownloadInfo))
			throw new IllegalArgumentException(action + ": Unknown URI " + uri);
	}

}
