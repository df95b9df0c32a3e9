/*
 * Defines the table name and checksum column name for one database table.
 */
package com.torvemex.dobitv.db;

import android.provider.BaseColumns;

/**
 * Implementing BaseColumns also brings in its _ID and _COUNT column names.
 */
public class IgnorePopupNotice implements BaseColumns {
	public static final String TABLE_NAME = "ignore_popup_notice";
	public static final String COLUMN_CHECKSUM = "checksum";
}
