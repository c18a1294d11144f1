/*
 * Wraps MySQLiteHelper for a local database with two tables. The userinfo table pairs a userId
 * column with a text info column, and the sample table holds type, data and record columns. Each
 * public method opens a database, runs one insert, query, update or delete, and then closes it, so
 * no connection is kept between calls. Reads return the info column of userinfo, or test whether
 * any sample row has a given type.
 */
package com.fendenia.hwdust.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.util.ArrayList;

/**
 * 简化数据库操作
 */
public class SQLiteUtils {

    private MySQLiteHelper mySQLiteHelper;
    /**
     * Reassigned by every method and closed before that method returns, so outside a call it does
     * not hold a usable open handle.
     */
    private SQLiteDatabase db;
    private Context mContext;
    private final Gson gson;

    public SQLiteUtils(Context context) {
        mContext = context;
        mySQLiteHelper = new MySQLiteHelper(context);
        gson = new Gson();
    }


    /**
     * 插入数据
     */
    public long insert(String userId, String info) {

        db = mySQLiteHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("info", info);
        cv.put("userId", userId);

        // Returns the new row id, or -1 when SQLiteDatabase.insert fails. Nothing checks for an
        // existing userId, so repeated inserts for one user add more rows.
        long rowId = db.insert("userinfo", null, cv);

        if (db.isOpen()) {
            db.close();
        }

        return rowId;
    }

    /**
     * 查询
     */
    public String select() {

        ArrayList<String> list = new ArrayList<>();
        db = mySQLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(false, "userinfo", null, null, null, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String result = cursor.getString(cursor.getColumnIndex("info"));
                list.add(result);
            }
            cursor.close();
        }

        if (db.isOpen()) {
            db.close();
        }
        // The query has no ordering, so this is the info of whichever row the cursor yields first.
        // An empty table yields an empty string.
        return list.isEmpty() ? "" : list.get(0);
    }

    /**
     * 查询
     */
    public String selectById(String userId) {

        String result = "";
        db = mySQLiteHelper.getReadableDatabase();

        Cursor cursor = db.query(false, "userinfo", null, "userId=?", new String[]{userId}, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Each match overwrites result, so when one userId has several rows, the last row
                // read wins. When no row matches, the initial empty string is returned.
                result = cursor.getString(cursor.getColumnIndex("info"));
            }
            cursor.close();
        }

        if (db.isOpen()) {
            db.close();
        }
        return result;
    }


    /**
     * 更新
     */
    public int update(String info, String userId) {

        db = mySQLiteHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        //设置要更新的数据
        values.put("info", info);
        //参数3,4用于判断执行更新的条件
        int rows = db.update("userinfo", values, "userId=?", new String[]{userId});

        if (db.isOpen()) {
            db.close();
        }
        // Number of rows changed. This is 0 when no row has this userId, because update never
        // inserts a row.
        return rows;
    }

    /**
     * 删除
     */
    public void delete(String userId) {
        db = mySQLiteHelper.getWritableDatabase();

        // Removes every row with this userId, and the count of removed rows is discarded.
        db.delete("userinfo", "userId = ?", new String[]{userId});

        if (db.isOpen()) {
            db.close();
        }
    }

    /**
     * 插入Sample表数据
     */
    public long insertSample(String type, String data, String record) {

        db = mySQLiteHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("data", data);
        cv.put("record", record);

        long rowId = db.insert("sample", null, cv);

        if (db.isOpen()) {
            db.close();
        }

        return rowId;
    }

    /**
     * 通过type判断数据是否存在
     */
    public boolean selectIsExit(String type) {


        db = mySQLiteHelper.getReadableDatabase();


        Cursor cursor = db.query(false, "sample", null, "type=?", new String[]{type}, null, null, null, null);
        int count = 0;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                count++;
            }
            cursor.close();
        }

        if (db.isOpen()) {
            db.close();
        }
        // Rows are counted one by one only to test whether at least one matches.
        return count > 0;
    }
}
