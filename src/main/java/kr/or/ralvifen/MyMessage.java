/*
 * Keeps received pushes in one SQLite table of message.db: insert adds a row, select lists all
 * rows newest first, select_v fetches one by id, update_yn marks one read and delete removes one.
 * Every method opens the database itself and closes it, with any cursor, through
 * try-with-resources. Both list reads go through query, which maps columns by position into
 * MyMessageList.
 */
package kr.or.ralvifen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The inbox of received pushes, newest first.
 */
public class MyMessage extends SQLiteOpenHelper {
    private static final String DB_NAME = "message.db";
    private static final String TABLE = "message";
    /**
     * query reads these columns by index 0 to 6, so this order must match the getInt and getString
     * calls there.
     */
    private static final String COLUMNS = "id, title, comment, gourl, image, sdate, read_yn";

    public MyMessage(Context context) {
        // Schema version 1; onUpgrade is empty, so raising this number migrates nothing.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, comment TEXT,"
                + " gourl TEXT, image TEXT, sdate TEXT, read_yn TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * The gubun argument is stored in column gourl; read_yn is stored exactly as given.
     */
    public void insert(String title, String contents, String gubun, String image, String sdate, String read_yn) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("comment", contents);
        values.put("gourl", gubun);
        values.put("image", image);
        values.put("sdate", sdate);
        values.put("read_yn", read_yn);
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.insert(TABLE, null, values);
        }
    }

    public int max_id() {
        // MAX always returns one row, holding NULL when the table is empty, so moveToFirst
        // succeeds either way.
        try (SQLiteDatabase db = getReadableDatabase(); Cursor cursor = db.rawQuery("SELECT MAX(id) FROM " + TABLE, null)) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    public ArrayList<MyMessageList> select() {
        // AUTOINCREMENT ids only grow, so descending id puts the latest insert first.
        return query("SELECT " + COLUMNS + " FROM " + TABLE + " ORDER BY id DESC", null);
    }

    public ArrayList<MyMessageList> select_v(int id) {
        // id is the primary key, so the list holds one row or none.
        return query("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE id = ?", new String[]{String.valueOf(id)});
    }

    /**
     * Marks the message read.
     */
    public void update_yn(int id) {
        ContentValues values = new ContentValues();
        values.put("read_yn", "Y");
        try (SQLiteDatabase db = getWritableDatabase()) {
            // An unknown id updates no rows and raises nothing; delete below behaves the same way.
            db.update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
        }
    }

    public void delete(int id) {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
        }
    }

    private ArrayList<MyMessageList> query(String sql, String[] args) {
        // A query with no matching rows gives an empty list, never null.
        ArrayList<MyMessageList> list = new ArrayList<>();
        try (SQLiteDatabase db = getReadableDatabase(); Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                MyMessageList m = new MyMessageList();
                m.id = cursor.getInt(0);
                m.title = cursor.getString(1);
                m.comment = cursor.getString(2);
                m.gourl = cursor.getString(3);
                m.image = cursor.getString(4);
                m.sdate = cursor.getString(5);
                m.read_yn = cursor.getString(6);
                list.add(m);
            }
        }
        return list;
    }
}
