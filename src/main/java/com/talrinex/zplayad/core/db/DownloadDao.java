/*
 * Stores one row per ad download in a SQLite table: download id, ad and request ids, request back
 * data, resource URL, file path, status and package name. One shared instance per application
 * context inserts records, looks up the oldest row matching any column, updates rows by id and
 * deletes rows by column value.
 */
package com.talrinex.zplayad.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talrinex.zplayad.entity.DownloadRecord;

/**
 * 广告下载记录表
 */
public class DownloadDao extends SQLiteOpenHelper {
    private static final String TABLE = "download";
    private static DownloadDao instance;
    private final Context appContext;

    private DownloadDao(Context appContext) {
        super(appContext, "zplayad_download.db", null, 1);
        this.appContext = appContext;
    }

    public static synchronized DownloadDao getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A new helper is made only when none exists or the application context differs by
        // reference.
        if (instance == null || instance.appContext != appContext) {
            instance = new DownloadDao(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id autoincrements; the other columns are nullable and not unique, so the same downloadid
        // can appear in several rows.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, downloadid TEXT,"
                + " adid TEXT, requestid TEXT, requestbackdata TEXT, resurl TEXT, filepath TEXT,"
                + " status INTEGER, packagename TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * id is left out, so inserts get a fresh one and updates never change it.
     */
    private static ContentValues values(DownloadRecord record) {
        ContentValues values = new ContentValues();
        values.put("downloadid", record.getDownloadId());
        values.put("adid", record.getAdId());
        values.put("requestid", record.getRequestId());
        values.put("requestbackdata", record.getRequestBackData());
        values.put("resurl", record.getResUrl());
        values.put("filepath", record.getFilePath());
        values.put("status", record.getStatus());
        values.put("packagename", record.getPackageName());
        return values;
    }

    /** 返回新记录的id */
    public long insert(DownloadRecord record) {
        // Returns -1 if the insert fails, as SQLiteDatabase.insert does.
        return getWritableDatabase().insert(TABLE, null, values(record));
    }

    /** column等于value的第一条记录，没有时返回null */
    public DownloadRecord queryBy(String column, String value) {
        // column is joined into the SQL text, so callers pass an actual column name; value is
        // bound. Ordering by id with limit "1" returns the oldest of any duplicate rows.
        Cursor c = getReadableDatabase().query(TABLE, null, column + " = ?", new String[]{value},
                null, null, "id", "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            // The constructor takes neither id nor packagename, so both are set afterwards.
            DownloadRecord record = new DownloadRecord(c.getString(c.getColumnIndex("downloadid")),
                    c.getString(c.getColumnIndex("adid")), c.getString(c.getColumnIndex("requestid")),
                    c.getString(c.getColumnIndex("requestbackdata")), c.getString(c.getColumnIndex("resurl")),
                    c.getString(c.getColumnIndex("filepath")), c.getInt(c.getColumnIndex("status")));
            record.setId(c.getLong(c.getColumnIndex("id")));
            record.setPackageName(c.getString(c.getColumnIndex("packagename")));
            return record;
        } finally {
            // Closed in finally so the cursor is released even on the early null return.
            c.close();
        }
    }

    public int deleteBy(String column, String value) {
        // Removes every matching row, not just the first, and returns how many were deleted.
        return getWritableDatabase().delete(TABLE, column + " = ?", new String[]{value});
    }

    /** 按id更新 */
    public int update(DownloadRecord record) {
        // Needs an id from insert or queryBy; an id with no row updates nothing and returns 0.
        return getWritableDatabase().update(TABLE, values(record), "id = ?",
                new String[]{String.valueOf(record.getId())});
    }
}
