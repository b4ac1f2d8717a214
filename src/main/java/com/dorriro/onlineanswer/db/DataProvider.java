/*
 * Exposes one database table through a content provider, using DBHelper's shared instance. Rows
 * can only be added and read, and every request goes to the same table whatever its uri. Update
 * and delete report 0 rows.
 */
package com.dorriro.onlineanswer.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * 登录记录 content://com.dorriro.onlineanswer/login_log on DBHelper's database.
 */
public class DataProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// No set-up is done here; the database helper is fetched from getContext() on each call
		// instead.
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = DBHelper.getInstance(getContext()).getWritableDatabase()
				.insert(DataModel.LOGIN_LOG.TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure, so a failed insert yields null rather than
		// a uri. A new row id such as 7 gives the request uri with /7 appended.
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Grouping and having are always null; the cursor comes straight from the database and the
		// caller must close it.
		return DBHelper.getInstance(getContext()).getWritableDatabase()
				.query(DataModel.LOGIN_LOG.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		// One fixed directory type for every uri, since no single-row uris are told apart.
		return "vnd.android.cursor.dir/vnd.dorriro." + DataModel.LOGIN_LOG.TABLE_NAME;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
