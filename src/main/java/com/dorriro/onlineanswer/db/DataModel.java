/*
 * Holds the names, content URI and creation SQL for the login_log table, whose rows have an
 * autoincrementing _id key and a varchar date column; DBHelper runs CREATE_SQL when the database
 * is first created.
 */
package com.dorriro.onlineanswer.db;

import android.net.Uri;

public final class DataModel {
	public final static String AUTHORITY = "com.dorriro.onlineanswer";

	public static final class LOGIN_LOG {
		public static final String TABLE_NAME = "login_log";
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + TABLE_NAME);
		public static final String ID = "_id";
		public static final String DATE = "date";
		public static final String CREATE_SQL = "create table if not exists "
				+ TABLE_NAME + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT"
				+ "," + DATE + " varchar)";
	}
}
