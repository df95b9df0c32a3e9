/*
 * Names the timeline table and its columns, along with the category codes stored in its category
 * column: 0 for live and 1 for event.
 */
package com.torvemex.dobitv.db;

import android.provider.BaseColumns;

public final class Timeline implements BaseColumns {
    /**
     * Content type string in the dir form used for a cursor over many timeline rows.
     */
    public static final String CONTENT_TYPE = "vnd.torvemex.cursor.dir/vnd.torvemex.timeline";	
    public static final String TABLE_NAME = "timeline";
    // Column Category: This show is Live or Event category
    public static final String COLUMN_CATEGORY = "category";
    public static final int CATEGORY_LIVE = 0; 
    public static final int CATEGORY_EVENT = 1;
    
    public static final String COLUMN_TITLE= "title";
    public static final String COLUMN_SUBTITLE= "subtitle";
    public static final String COLUMN_EVENT= "event";
    public static final String COLUMN_IMAGE= "image";
    public static final String COLUMN_URL= "url";
    public static final String COLUMN_TYPE= "type";
    public static final String COLUMN_CODE= "code";
    /**
     * Stored as 0 when an insert gives no value, through the column default.
     */
    public static final String COLUMN_PAGEORDER= "pageorder";
}
