package com.torvemex.dobitv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.torvemex.dobitv.db.DbHelper;
import com.torvemex.dobitv.db.Timeline;

import java.util.HashMap;

public class TimelineProvider extends ContentProvider {

    public static final Uri CONTENT_URI;
    public static final String AUTHORITY = "com.torvemex.dobitv.Timeline";
    public static final String SCHEME = "content://";
    public static final String PATH_TIMELINE = "/timeline";
    public static final String PATH_TIMELINE_ITEM = "/timeline/";
    public static final Uri CONTENT_ID_URI_BASE;

    private static final int TIMELINE = 1;
    static {
        CONTENT_URI = Uri.parse(SCHEME + AUTHORITY + PATH_TIMELINE);
        CONTENT_ID_URI_BASE = Uri.parse(SCHEME + AUTHORITY + PATH_TIMELINE_ITEM);
    }

    private static final UriMatcher sUriMatcher;

    /**
     * Identity map of every column a query may name. With it set on the query builder, a
     * projection naming any other column is rejected, and a null projection selects all of these
     * columns.
     */
    private static HashMap<String, String> sTimelineProjectionMap;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "timeline", TIMELINE);

        sTimelineProjectionMap = new HashMap<String, String>();
        sTimelineProjectionMap.put("_id", "_id");
        sTimelineProjectionMap.put("category",
                "category");
        sTimelineProjectionMap.put("title",
                "title");
        sTimelineProjectionMap.put("subtitle",
                "subtitle");
        sTimelineProjectionMap.put("event",
                "event");
        sTimelineProjectionMap.put("image",
                "image");
        sTimelineProjectionMap.put("url", "url");
        sTimelineProjectionMap.put("type",
                "type");
        sTimelineProjectionMap.put("code",
                "code");
        sTimelineProjectionMap.put("pageorder",
                "pageorder");
    }

    private DbHelper mDbHelper;

    public TimelineProvider() {
    }

    @Override
    public boolean onCreate() {
        mDbHelper = new DbHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("timeline");

        String orderBy;
        switch (sUriMatcher.match(uri)) {
        case TIMELINE:
            qb.setProjectionMap(sTimelineProjectionMap);
            // Without an order from the caller, rows sort by category, then pageorder, then newest
            // id first.
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "category ASC, "
                        + "pageorder ASC, "
                        + "_id DESC";
            } else {
                orderBy = sortOrder;
            }

            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            if (db != null) {
                Cursor cursor = qb.query(db, projection, selection,
                        selectionArgs, null, null, orderBy);

                if (cursor != null) {
                    final Context context = getContext();
                    if (context != null) {
                        cursor.setNotificationUri(context.getContentResolver(),
                                uri);
                        return cursor;
                    }
                }
            }

            // Reached when no database or context is available, so callers get null instead of a
            // cursor.
            return null;
        }

        // Only the collection path is registered, so any other URI ends here, including the item
        // URIs that insert returns.
        throw new IllegalArgumentException("Incorrect URI: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        switch (match) {
        case TIMELINE:
            return Timeline.CONTENT_TYPE;
        }

        throw new IllegalArgumentException("Incorrect URI: " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if (sUriMatcher.match(uri) != TIMELINE) {
            throw new IllegalArgumentException("Incorrect URI: " + uri);
        }

        ContentValues values;
        if (initialValues != null) {
            // Copies the caller's values so the defaults added below don't change the caller's
            // object.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Each column the caller left out gets a default, while a key present with a null value
        // counts as given and is kept. Overload resolution picks the int, String or boolean
        // variant from the type of the literal.
        putValueIfEmpty(values, "category", Timeline.CATEGORY_LIVE);
        putValueIfEmpty(values, "title", "");
        putValueIfEmpty(values, "subtitle", "");
        putValueIfEmpty(values, "event", false);
        putValueIfEmpty(values, "image", "");
        putValueIfEmpty(values, "url", "");
        putValueIfEmpty(values, "type", "");
        putValueIfEmpty(values, "code", "");
        putValueIfEmpty(values, "pageorder", 0);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (db != null) {
            long rowId = db.insert("timeline", null,
                    values);
            // SQLiteDatabase.insert returns -1 on failure, so only a positive id counts as
            // success. Every other path ends in the SQLException below.
            if (rowId > 0) {
                Uri itemUri = ContentUris.withAppendedId(CONTENT_ID_URI_BASE,
                        rowId);
                final Context context = getContext();
                if (context != null) {
                    context.getContentResolver().notifyChange(itemUri, null);
                    return itemUri;
                }
            }
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Adds the value only when the key is absent, never replacing what the caller set.
     */
    private void putValueIfEmpty(ContentValues values, String key, int value) {
        if (!values.containsKey(key)) {
            values.put(key, value);
        }
    }

    private void putValueIfEmpty(ContentValues values, String key, String value) {
        if (!values.containsKey(key)) {
            values.put(key, value);
        }
    }

    private void putValueIfEmpty(ContentValues values, String key,
            boolean value) {
        if (!values.containsKey(key)) {
            values.put(key, value);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (sUriMatcher.match(uri) != TIMELINE)
            throw new IllegalArgumentException("Incorrect URI " + uri);

        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        if (db != null) {
            // A null selection deletes every row of the table. The notification goes to the URI
            // passed in, not to individual row URIs.
            int count = db.delete("timeline",
                    selection, selectionArgs);
            final Context context = getContext();
            if (context != null) {
                context.getContentResolver().notifyChange(uri, null);
                return count;
            }
        }

        // Also thrown when the context is missing, even if the delete has already run.
        throw new SQLException("Failed to delete row: " + uri);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        // this is read-only
        throw new UnsupportedOperationException("Do you want to update?");
    }

}
