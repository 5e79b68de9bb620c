/*
 * Creates and versions the app's local SQLite database through Android's open helper, shared as
 * one lazily built instance. On first open, onCreate builds the nine tables. When the stored
 * version is below DB_Version, onUpgrade drops every table and rebuilds it, discarding all stored
 * rows. createTables and deleteAll list the same nine table names, so a new table must be added to
 * both.
 */
package com.lanvatia.zhuci.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ZhuciDBOpenHelper extends SQLiteOpenHelper {
	private final static String TAG = ZhuciDBOpenHelper.class.getSimpleName();

	private final static String DATABASE_NAME = "zhuciDB.db";
	/**
	 * Raising this number makes the next open call onUpgrade, which wipes and recreates every
	 * table.
	 */
	private final static int DB_Version = 1;

	private static ZhuciDBOpenHelper instance = null;

	private ZhuciDBOpenHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Synchronized so that concurrent first calls build only one helper; the context from the
	 * first call is kept, and later contexts are ignored.
	 */
	protected static synchronized ZhuciDBOpenHelper getInstance(Context context) {
		if (instance == null) {
			instance = new ZhuciDBOpenHelper(context, DATABASE_NAME, null,
					DB_Version);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE word ( _id INTEGER PRIMARY KEY, content TEXT NOT NULL, json TEXT);");
		db.execSQL("CREATE TABLE user ( _id TEXT PRIMARY KEY, nickname TEXT , avatar TEXT);");
		// Tables keyed by user and item use a composite primary key
		db.execSQL("CREATE TABLE wordscore ( wordId INTEGER, userId TEXT, score INTEGER DEFAULT 0, PRIMARY KEY (wordId, userId));");
		db.execSQL("CREATE TABLE category ( _id INTEGER PRIMARY KEY, title TEXT NOT NULL);");
		db.execSQL("CREATE TABLE topic ( _id INTEGER PRIMARY KEY, title TEXT NOT NULL, imageUrl TEXT);");
		db.execSQL("CREATE TABLE usertopic ( userId TEXT, topicId INTEGER, title TEXT NOT NULL, introduction TEXT,  imageUrl, PRIMARY KEY (userId, topicId));");
		db.execSQL("CREATE TABLE praisetopic ( userId TEXT, topicId INTEGER, praise INTEGER DEFAULT 0, PRIMARY KEY (userId, topicId));");
		db.execSQL("CREATE TABLE favouritetopic ( userId TEXT, topicId INTEGER, favourite INTEGER DEFAULT 0, PRIMARY KEY (userId, topicId));");
		db.execSQL("CREATE TABLE commenttopic ( userId TEXT, topicId INTEGER, comment TEXT, PRIMARY KEY (userId, topicId));");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i(TAG, "onUpgrade()-->Zhuci DB oldVersion:" + oldVersion
				+ ",newVersion" + newVersion);
		// Drops must run before creation, because CREATE TABLE without IF NOT EXISTS fails on a
		// table that is still present.
		deleteAll(db);
		createTables(db);
	}

	private void deleteAll(SQLiteDatabase db) {
		// IF EXISTS lets each drop succeed even when that table was never created.
		db.execSQL(" DROP TABLE IF EXISTS word;");
		db.execSQL(" DROP TABLE IF EXISTS user;");
		db.execSQL(" DROP TABLE IF EXISTS wordscore;");
		db.execSQL(" DROP TABLE IF EXISTS category;");
		db.execSQL(" DROP TABLE IF EXISTS topic;");
		db.execSQL(" DROP TABLE IF EXISTS usertopic;");
		db.execSQL(" DROP TABLE IF EXISTS praisetopic;");
		db.execSQL(" DROP TABLE IF EXISTS favouritetopic;");
		db.execSQL(" DROP TABLE IF EXISTS commenttopic;");
	}

}
