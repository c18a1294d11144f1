package com.fendenia.hwdust.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MySQLiteHelper extends SQLiteOpenHelper {
    /**
     * Raising this number calls onUpgrade on existing installs; onCreate runs only when the
     * database file is new.
     */
    private static final int version = 1;
    private static final String name = "SKY_DB";

    public MySQLiteHelper(Context context) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //用户信息表
        db.execSQL("CREATE TABLE IF NOT EXISTS userinfo(_id integer primary key autoincrement,userId varchar,info varchar) ");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
