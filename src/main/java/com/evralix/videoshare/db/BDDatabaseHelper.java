/*
 * SQLiteOpenHelper for videoshare.db, which keeps one row per recorded video file in vc_file with
 * its path, day string, size and type. A unique index on the path limits each file to a single
 * row, so repeated scans can call add for files already stored. query returns rows newest day
 * first and skips files missing from disk; delete removes a row by path. All three are
 * synchronized on the helper instance.
 */
package com.evralix.videoshare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class BDDatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = "BDDatabaseHelper";
    private static final String DATABASE_NAME = "videoshare.db";

    private static final int VERSION = 2;

    private static final String TABLE_WEICHAT_FILE = "vc_file";

    private String CREATE_TABLE_WEICHAT_FILE = "CREATE TABLE "
            + TABLE_WEICHAT_FILE + " (" + "[vcpath]"
            + " VARCHAR(1024) NOT NULL , [vcdate] VARCHAR(20) NOT NULL, [vcsize] LONG, [vctype] INTEGER)";

    private static final String FILE_PATH = "vcpath";
    private static final String FILE_DATE = "vcdate";
    private static final String FILE_SIZE = "vcsize";
    private static final String FILE_TYPE = "vctype";

    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

    public BDDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_WEICHAT_FILE);
        // A second insert for the same vcpath fails here instead of adding a duplicate row.
        db.execSQL("CREATE UNIQUE INDEX unique_index_main ON vc_file(" + FILE_PATH + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database older than version 2 loses any table named wechat_file and gets vc_file and
        // its index built.
        if (oldVersion < 2) {
            db.execSQL("DROP TABLE IF EXISTS wechat_file");
            onCreate(db);
        }

    }

    public synchronized List<WechatFile> query(int type) {
        List<WechatFile> files = new ArrayList<WechatFile>();
        SQLiteDatabase db = getReadableDatabase();
        // Dates are zero-padded yyyy-MM-dd text, so sorting the text in descending order puts the
        // newest day first.
        Cursor cursor = db.rawQuery("SELECT * FROM vc_file" + " ORDER BY ["
                + FILE_DATE + "]" + " DESC", null);

        while (cursor.moveToNext()) {
            String path = cursor.getString(cursor.getColumnIndex(FILE_PATH));
            File file = new File(path);
            if (file.exists()) {
                String date = cursor.getString(cursor.getColumnIndex(FILE_DATE));
                long size = cursor.getLong(cursor.getColumnIndex(FILE_SIZE));
                // The type argument does not filter the query; it is set on every returned
                // WechatFile in place of the stored vctype.
                files.add(new WechatFile(path, date, size, type));
            }
        }
        cursor.close();
        return files;
    }

    public synchronized void add(WechatFile file) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(FILE_PATH, file.path);
            contentValues.put(FILE_DATE, file.date);
            contentValues.put(FILE_SIZE, file.size);
            contentValues.put(FILE_TYPE, file.type);
            // The unique index rejects a path that is already stored; the catch keeps any failure
            // here from reaching the caller and logs the file.
            db.insert(TABLE_WEICHAT_FILE, null, contentValues);
        } catch (Exception e) {
            Log.e("videoshare", "record duplicate:" + file);
        }
    }

    public synchronized void delete(String path) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_WEICHAT_FILE, "[" + FILE_PATH + "]=?",
                new String[] { path });
    }

}
