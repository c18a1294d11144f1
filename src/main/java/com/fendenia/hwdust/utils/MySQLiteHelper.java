/*
 * Opens the SKY_DB database at schema version 2. On first creation it makes a userinfo table (user
 * id plus info text) and a sample table (type, data, record), and an upgrade runs the same IF NOT
 * EXISTS statements again, so existing rows are kept.
 */
package com.fendenia.hwdust.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices holding a database at a
     * lower version.
     */
    private static final int version = 2;
    private static final String name = "SKY_DB";

    public MySQLiteHelper(Context context) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //用户信息表
        db.execSQL("CREATE TABLE IF NOT EXISTS userinfo(_id integer primary key autoincrement,userId varchar,info varchar) ");
        //样本数据表
        db.execSQL("CREATE TABLE IF NOT EXISTS sample(_id integer primary key autoincrement,type varchar,data varchar,record varchar) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 had no sample table; both tables are created only if missing.
        onCreate(db);
    }
}
