/*
 * Stores notifications per user in a single SQLite table, "notification", inside jiajia.db,
 * mapping MyNotification objects to rows and back. The helper keeps one SQLiteDatabase in db.
 * onCreate sets it when the database file is first built; otherwise each method that touches the
 * table opens it lazily through getWritableDatabase, and finalize closes it. Booleans are written
 * as 1 or 0 and read back by comparing with 1.
 */
package com.dalrolia.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalrolia.notification.MyNotification;

import java.util.ArrayList;

public class MyDBHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "jiajia.db";
    /**
     * Raising this number makes onUpgrade run on the next open, which drops and rebuilds the
     * notification table, so all stored rows are lost.
     */
    private static final int DB_VERSION = 6;// 数据库版本号
    private static final String TABLE_ADDRESS = "address";
    private static final String TABLE_NOTIFICATION = "notification";
    private static final String CREATE_TABLE_ADDRESS = " create table IF NOT EXISTS "
            + TABLE_NOTIFICATION
            + " "
            + " (id integer primary key autoincrement, name text , phone text , is_default integer, province text, city text, detailed_address text, zipcode text, user_id text)";
    private static final String CREATE_TABLE_NOTIFICATION = " create table IF NOT EXISTS "
            + TABLE_NOTIFICATION
            + " "
            + " (id integer primary key autoincrement, title text , content text , type integer ,  time text , readed integer , permanent text, fid text, forderid text, action integer, istag integer, user_id text)";
    private SQLiteDatabase db;

    public MyDBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when the database file is new; on later opens db stays null until one
        // of the data methods assigns it.
        this.db = db;
        db.execSQL(CREATE_TABLE_NOTIFICATION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration step: every version change deletes all notifications for all users
        // before recreating the empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATION);
        db.execSQL(CREATE_TABLE_NOTIFICATION);
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the cached connection when the helper is garbage collected, if it is still open.
        if (db != null && db.isOpen()) {
            db.close();
        }
        super.finalize();
    }

    public ArrayList<MyNotification> getAllMyNotifications(String userId) {
        ArrayList<MyNotification> temp = new ArrayList<MyNotification>();
        // A null or empty userId returns an empty list without opening the database.
        if (userId != null && !userId.equals("")) {
            String filter = "user_id=?";
            if (db == null) {
                db = getWritableDatabase();
            }
            Cursor cur = db.query(TABLE_NOTIFICATION, null, filter, new String[] { userId },
                    null, null, "time desc");
            if (cur.getCount() != 0) {
                // moveToFirst followed by isAfterLast visits each row once; column indexes are
                // looked up by name on every row.
                cur.moveToFirst();
                while (!cur.isAfterLast()) {
                    int id = cur.getInt(cur.getColumnIndex("id"));
                    String title = cur.getString(cur.getColumnIndex("title"));
                    String content = cur
                            .getString(cur.getColumnIndex("content"));
                    int type = cur.getInt(cur.getColumnIndex("type"));
                    String time = cur.getString(cur.getColumnIndex("time"));
                    String fid = cur.getString(cur.getColumnIndex("fid"));
                    String forderid = cur.getString(cur
                            .getColumnIndex("forderid"));
                    int readed = cur.getInt(cur.getColumnIndex("readed"));
                    int action = cur.getInt(cur.getColumnIndex("action"));
                    int istag = cur.getInt(cur.getColumnIndex("istag"));
                    int permanent = cur.getInt(cur.getColumnIndex("permanent"));
                    MyNotification noti = new MyNotification();
                    noti.id = id;
                    noti.title = title;
                    noti.content = content;
                    noti.type = type;
                    noti.time = time;
                    // Any stored value other than 1, including null read as 0, maps to false for
                    // these flags.
                    noti.readed = readed == 1;
                    noti.permanent = permanent == 1;
                    noti.isTag = istag == 1;
                    noti.action = action;
                    noti.FID = fid;
                    noti.FOrderID = forderid;
                    temp.add(noti);
                    cur.moveToNext();
                }
            }
            cur.close();
        }
        return temp;
    }

    public void deleteAllMyNotifications() {
            if (db == null) {
                db = getWritableDatabase();
            }
            // A null where clause removes every row in the table, for all users, not only the
            // current one.
            db.delete(TABLE_NOTIFICATION, null, null);
    }

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert; the id comes from autoincrement,
     * so notification.id is not written.
     */
    public long addMyNotification(MyNotification notification) {
        if (db == null) {
            db = getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("title", notification.title);
        values.put("content", notification.content);
        values.put("time", notification.time);
        values.put("type", notification.type);
        values.put("readed", notification.readed ? 1 : 0);
        values.put("permanent", notification.permanent ? 1 : 0);
        values.put("istag", notification.isTag ? 1 : 0);
        values.put("fid", notification.FID);
        values.put("forderid", notification.FOrderID);
        values.put("action", notification.action);
        values.put("user_id", notification.userId);
        return db.insert(TABLE_NOTIFICATION, null, values);
    }

    public void deleteMyNotification(int id) {
        if (db == null) {
            db = getWritableDatabase();
        }
        // The int id becomes the string bound to the placeholder; an id with no row deletes
        // nothing and raises no error.
        db.delete(TABLE_NOTIFICATION, "id=?", new String[] { id + "" });
    }

    /**
     * 更新指定通知的已读状态
     */
    public void updateNotification(long id, boolean readed) {
        if (db == null) {
            db = getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        values.put("readed", readed ? 1 : 0);
        String[] args = { String.valueOf(id) };
        // id is the primary key, so at most one row changes; an unknown id changes nothing and no
        // error is raised.
        db.update(TABLE_NOTIFICATION, values, "id=?", args);
    }

    public void updateNotificationType(int type, long id) {
        if (db == null) {
            db = getWritableDatabase();
        }
        ContentValues values = new ContentValues();
        // Only the type column changes; note the argument order here is (type, id), the reverse of
        // updateNotification's (id, readed).
        values.put("type", type);
        String[] args = { String.valueOf(id) };
        db.update(TABLE_NOTIFICATION, values, "id=?", args);
    }
}
