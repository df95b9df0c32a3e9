/*
 * Reads and writes the ignore_popup_notice table, so a popup notice can be dismissed by its
 * checksum and checked later. Each call opens its own DbHelper, runs one query or insert, and
 * closes the database in finally, so no connection outlives a call.
 */
package com.torvemex.dobitv.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class PopupNoticeHelper {
	
	public static boolean isIgnored(Context ctx, String checksum) {
		boolean result = false;
		SQLiteDatabase db = null;
		Cursor c = null;		
		
		try {
			DbHelper h = new DbHelper(ctx);
			db = h.getReadableDatabase();
			if( db == null ) {
				return result;
			}
			String whereselection = IgnorePopupNotice.COLUMN_CHECKSUM + " = ?";
		    String[] whereselectionArgs = new String[] { checksum };
			
		    c = db.query(IgnorePopupNotice.TABLE_NAME, null, 
		    		whereselection,
		            whereselectionArgs, 
		            null, 
		            null, 
		            null);
		    // Any matching row means the notice is ignored. With no row, or when no database is
		    // returned, the result stays false.
		    result = c.getCount() > 0;		    
		} finally {
			if( c  != null ) {
				c.close();
			}
			
			if( db != null ) {
				db.close();
			}
		}
		

		return result;
	}
	
	public static boolean ignore(Context ctx, String checksum) {
        boolean result = false;
		SQLiteDatabase db = null;
		try {
			DbHelper h = new DbHelper(ctx);
			db = h.getReadableDatabase();
			if( db == null ) {
				return result;
			}
			ContentValues values = new ContentValues();			
			values.put(IgnorePopupNotice.COLUMN_CHECKSUM, checksum);
			// insert returns -1 on failure. A repeated checksum breaks the primary key, so calling
			// ignore twice for the same notice returns false while the first row stays.
			result = db.insert(IgnorePopupNotice.TABLE_NAME, null, values) != -1;
		} finally {
			if( db != null )
				db.close();
		}
		
		return result;
	}
}
