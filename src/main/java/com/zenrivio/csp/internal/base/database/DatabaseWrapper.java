/*
 * Declares a handle over one named SQLite database, with lifecycle calls, access to the underlying
 * SQLiteDatabase, and wrappers for statements, inserts, updates, deletes and queries. DbUtils
 * calls prepare before getDatabase and release afterward in a finally block.
 */
package com.zenrivio.csp.internal.base.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Handle to one of the SDK's databases.
 */
public interface DatabaseWrapper {
	public String getName();

	public boolean release();

	public void open(Context context);

	/**
	 * DbUtils passes true when it writes into the handle and false when it only reads, and treats
	 * a false result as failure to open.
	 */
	public boolean prepare(Context context, boolean bWrite);

	public SQLiteDatabase getDatabase();

	public void close(Context context);

	public void execSql(String str, String[] strArgs);

	public ArrayList<String> queryStrings(String sql, final String[] args);

	public long insert(final String table, final ContentValues values);

	public long replace(final String table, final ContentValues values);

	public long update(final String table, final ContentValues values, final String whereClause, final String[] whereArgs);

	public long delete(final String table, final String whereClause, final String[] whereArgs);

	public Cursor rawQuery(String sql, String[] selectionArgs);
}
