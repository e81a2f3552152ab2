/*
 * Opens the SQLite database ks_data at schema version 1, using the application instance as its
 * context, so that instance must be published first. Folders, documents and pages live in three
 * tables with identical columns. Any version change drops all three tables and recreates them
 * empty, which discards every stored row.
 */
package com.raltenia.scanner.data;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raltenia.scanner.ScannerApplication;

public class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper() {
        super(ScannerApplication.getInstance(), "ks_data", null, 1);
    }

    private String[] tableNames = new String[]{"folder", "document", "page"};

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String tableName : tableNames) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName
                    + "(id INTEGER PRIMARY KEY," +
                    "parent_id INTEGER," +
                    "date_created INTEGER," +
                    "date_modified INTEGER," +
                    "name TEXT," +
                    "child_count INTEGER," +
                    "image_uri TEXT," +
                    "item_position INTEGER" +
                    ")");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String tableName : tableNames) {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
        onCreate(db);
    }
}
