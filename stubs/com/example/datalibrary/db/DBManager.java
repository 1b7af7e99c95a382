/*
 * Stand-in for com.example.datalibrary.db.DBManager, the face-user store of the face SDK's data module.
 * It keeps a real SQLite table of face users (user id and picture file); FaceSDKManager.registerFace
 * fills it.
 */
package com.example.datalibrary.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.torbenex.lib_common.utils.ConstantUtils;

public class DBManager {

    public static final String DB_NAME = "face_user.db";
    public static final String TABLE_USER = "face_user";

    private static final DBManager INSTANCE = new DBManager();

    public static DBManager getInstance() {
        return INSTANCE;
    }

    /** Opens the table in the current application's databases; each call closes what it opened. */
    private SQLiteDatabase open() {
        SQLiteDatabase database = ConstantUtils.getAppContext().openOrCreateDatabase(DB_NAME, 0, null);
        database.execSQL("create table if not exists " + TABLE_USER
                + " (user_id text primary key, image_name text, ctime integer)");
        return database;
    }

    /** Adds or replaces a face user. */
    public synchronized boolean addUser(String userId, String imageName) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("image_name", imageName);
        values.put("ctime", System.currentTimeMillis());
        SQLiteDatabase database = open();
        try {
            return database.replace(TABLE_USER, null, values) != -1;
        } finally {
            database.close();
        }
    }

    public synchronized boolean deleteUser(String userId) {
        SQLiteDatabase database = open();
        try {
            return database.delete(TABLE_USER, "user_id = ?", new String[]{userId}) > 0;
        } finally {
            database.close();
        }
    }

    public synchronized void clearTable() {
        SQLiteDatabase database = open();
        try {
            database.delete(TABLE_USER, null, null);
        } finally {
            database.close();
        }
    }
}
