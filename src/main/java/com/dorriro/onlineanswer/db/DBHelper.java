/*
 * Provides one shared SQLite helper for the local database, whose only table is login_log.
 * getInstance creates it lazily under a lock, and the public constructor also allows separate
 * instances. onCreate builds the table from DataModel's SQL. onUpgrade clears stored single
 * questions through PreferencesUtil. query runs raw SQL on the readable database and hands the
 * cursor to the caller.
 */
package com.dorriro.onlineanswer.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.PreferencesUtil;

public class DBHelper extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "corpcontact.db";
	private static final int DATABASE_VERSION = 4;
	
	Context mContext;
	private static DBHelper mInstance = null;
	
	/**
	 * Synchronized so that concurrent first calls build only one helper; the context from the
	 * first call is the one the helper keeps.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DBHelper(context);
		}
		return mInstance;
	}
	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	/**
	 * Shared by createTables and query, so it holds whichever database object either of them last
	 * touched.
	 */
	SQLiteDatabase db = null;
	private void createTables(SQLiteDatabase db) {
		this.db = db;
		db.execSQL(DataModel.LOGIN_LOG.CREATE_SQL);
	}

	private void initData() {
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			createTables(db);
			initData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Switches on the target version rather than the old one, so any upgrade that ends at 4,
		// for example from 2 or from 3, clears the questions once.
		switch (newVersion) {
		case 4:
			GlobalVar.appContext = mContext;
			PreferencesUtil.clearSingleQuestions();
			break;
		}
	}

	public Cursor query(String sql) {
		Cursor cursor = null;
		db = getReadableDatabase();
		try {
			cursor = db.rawQuery(sql, null);
		} catch (Exception e) {
			// a failed query yields a null cursor; the database stays open for a returned cursor
			db.close();
		}
		return cursor;
	}
}
