package com.raldatix.chatheatwhtsappnobluetick.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;

/**
 * The stored chat messages, one row each. The constructor only records the context, so it may
 * run in field initializers before an activity's context is attached.
 */
public class ChatDatabase extends SQLiteOpenHelper {
    private static final String SCHEMA = "CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "app TEXT NOT NULL, name TEXT NOT NULL, message TEXT, preview TEXT, time TEXT, "
            + "outgoing INTEGER NOT NULL DEFAULT 0, image BLOB)";

    public ChatDatabase(Context context) {
        super(context, "chatheads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SCHEMA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long insertMessage(String app, ByteArrayOutputStream imageStream, String name, String message, String preview, String time, boolean outgoing) {
        ContentValues values = new ContentValues();
        values.put("app", app);
        values.put("name", name.trim());
        values.put("message", message);
        values.put("preview", preview);
        values.put("time", time);
        values.put("outgoing", outgoing ? 1 : 0);
        if (imageStream != null && imageStream.size() > 0) {
            values.put("image", imageStream.toByteArray());
        }
        return getWritableDatabase().insert("messages", null, values);
    }

    /**
     * Column 0 the message, column 1 the time, newest first.
     */
    public Cursor getMessages(String name, String app) {
        return getReadableDatabase().rawQuery("SELECT message, time FROM messages WHERE name = ? AND app = ? ORDER BY id DESC", new String[]{name, app});
    }

    /**
     * Column 0 the message, column 1 the time, oldest first.
     */
    public Cursor getMessagesForExport(String name, String app) {
        return getReadableDatabase().rawQuery("SELECT message, time FROM messages WHERE name = ? AND app = ? ORDER BY id", new String[]{name, app});
    }

    /**
     * One row per chat, the most recent first: name, preview, time and image of its last message.
     */
    public Cursor getChats(String app) {
        return getReadableDatabase().rawQuery("SELECT name, preview, time, image FROM messages WHERE id IN "
                + "(SELECT MAX(id) FROM messages WHERE app = ? GROUP BY name) ORDER BY id DESC", new String[]{app});
    }

    public int deleteChat(String name, String app) {
        return getWritableDatabase().delete("messages", "name = ? AND app = ?", new String[]{name.trim(), app});
    }
}
