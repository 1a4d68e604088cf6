package com.garvemex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

/**
 * The host's part: a content provider (contacts, call log) over one in-memory SQLite table, so
 * projections, selections and sort orders are answered as a real provider does. A phone_lookup
 * Uri selects the rows whose data1 (the number) equals its last segment.
 */
public class HostProvider extends ContentProvider {
    private SQLiteDatabase db;

    static HostProvider register(String authority, String... columns) {
        HostProvider provider = Robolectric.setupContentProvider(HostProvider.class, authority);
        provider.db = SQLiteDatabase.create(null);
        provider.db.execSQL("CREATE TABLE t (" + String.join(", ", columns) + ")");
        return provider;
    }

    HostProvider add(Object... row) {
        db.execSQL("INSERT INTO t VALUES (" + "?, ".repeat(row.length - 1) + "?)", row);
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        if (uri.getPathSegments().get(0).equals("phone_lookup")) {
            selection = "data1 = ?";
            args = new String[]{uri.getLastPathSegment()};
        }
        return db.query("t", projection, selection, args, null, null, sortOrder);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
