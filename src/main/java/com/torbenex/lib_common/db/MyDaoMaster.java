/*
 * Opens the greenDAO database through DaoMaster.OpenHelper; the onUpgrade override only delegates
 * to the superclass, so schema upgrades behave exactly as the inherited helper defines.
 */
package com.torbenex.lib_common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.torbenex.lib_common.db.dao.DaoMaster;

import org.greenrobot.greendao.database.Database;

public class MyDaoMaster extends DaoMaster.OpenHelper {

    public MyDaoMaster(Context context, String name) {
        super(context, name);
    }

    public MyDaoMaster(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(Database db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
    }

}
