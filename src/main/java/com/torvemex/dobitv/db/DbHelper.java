/*
 * Opens dobitv.db at schema version 3 and builds or migrates its two tables, timeline and
 * ignore_popup_notice. A fresh install runs both CREATE statements in onCreate. An older database
 * goes through onUpgrade instead, which applies each step whose target version is above the old
 * version.
 */
package com.torvemex.dobitv.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
	public static final int DATABASE_VERSION = 3;
	public static final String DATABASE_NAME = "dobitv.db";
	
	/**
	 * Includes pageorder with default 0, the same column the version 2 upgrade adds, so fresh and
	 * upgraded databases end up with the same shape.
	 */
	public static final String SQL_CREATE_TABLE_TIMELINE = "CREATE TABLE " 
			+ Timeline.TABLE_NAME + " (" 
			+ Timeline._ID + " INTEGER PRIMARY KEY,"
			+ Timeline.COLUMN_CATEGORY + " INTEGER" + ","
			+ Timeline.COLUMN_TITLE + " TEXT" + ","
			+ Timeline.COLUMN_SUBTITLE + " TEXT" + ","
			+ Timeline.COLUMN_EVENT + " INTEGER" + "," 
			+ Timeline.COLUMN_IMAGE + " TEXT" + "," 
			+ Timeline.COLUMN_URL + " TEXT" + "," 
			+ Timeline.COLUMN_TYPE + " TEXT" + ","
			+ Timeline.COLUMN_CODE + " TEXT" + "," 
			+ Timeline.COLUMN_PAGEORDER + " INTEGER" + " DEFAULT 0"
			+ ");";
	public static final String SQL_CREATE_TABLE_IGNOREPOPUPNOTICE = "CREATE TABLE "
			+ IgnorePopupNotice.TABLE_NAME + " ("
			+ IgnorePopupNotice.COLUMN_CHECKSUM + " TEXT PRIMARY KEY"
			+ ");";
	
	public DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_CREATE_TABLE_TIMELINE);
		db.execSQL(SQL_CREATE_TABLE_IGNOREPOPUPNOTICE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The steps are cumulative and run in order. Going from 1 to 3 runs both blocks, while
		// going from 2 to 3 runs only the table creation.
		if( oldVersion < 2) {
			db.execSQL("ALTER TABLE " + Timeline.TABLE_NAME + " ADD COLUMN " 
					+ Timeline.COLUMN_PAGEORDER + " INTEGER" + " DEFAULT 0;");					
		}
		
		if(oldVersion < 3) {
			db.execSQL(SQL_CREATE_TABLE_IGNOREPOPUPNOTICE);
		}
	}	
}
