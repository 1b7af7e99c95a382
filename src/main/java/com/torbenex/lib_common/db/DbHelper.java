/*
 * Lazily builds one process-wide greenDAO session over the database file named by DB_NAME, opened
 * writable through MyDaoMaster with the context from ConstantUtils.
 */
package com.torbenex.lib_common.db;

import android.database.sqlite.SQLiteDatabase;

import com.torbenex.lib_common.db.dao.DaoMaster;
import com.torbenex.lib_common.db.dao.DaoSession;
import com.torbenex.lib_common.utils.ConstantUtils;

/**
 * @description 数据库初始化
 */
public class DbHelper {

    /**
     * 数据库名称
     */
    private final String DB_NAME = "faceInfo.db";

    private DaoSession daoSession;

    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed instance.
     */
    private static volatile DbHelper mSingleton;

    /**
     * 保持单例
     */
    public static DbHelper getInstance() {
        if (mSingleton == null) {
            synchronized (DbHelper.class) {
                if (mSingleton == null) {
                    mSingleton = new DbHelper();
                }
            }
        }
        return mSingleton;
    }

    /**
     * The database opens in the constructor, so the first getInstance call performs disk I/O and
     * needs the app context to be available.
     */
    private DbHelper() {
        initGreenDao();
    }

    private void initGreenDao() {
        DaoMaster.OpenHelper helper = new MyDaoMaster(ConstantUtils.getAppContext(), DB_NAME);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }

    /**
     * 空方法,数据库在 getInstance() 时完成初始化
     */
    public void init() {
    }

}
