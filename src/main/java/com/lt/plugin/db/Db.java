/*
 * Exposes the app's SQLite database to plugin callers: execSQL runs a statement, query returns
 * rows as JSON objects, and tables lists user tables. The first two read the SQL from "s" and
 * optional bind arguments from "a", converting each argument to its string form. Results go
 * through ResultUtil with code 0 on success, or code 1 and the exception message when the SQL is
 * missing or execution fails. All three use the database handed out by DbHelper.getDatabase.
 */
package com.lt.plugin.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import core.PluginContext;
import core.PluginCallback;
import core.PluginHandler;
import core.ResultUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// 操作数据库
public class Db implements PluginHandler {
    /**
     * Does nothing; tables installs it as the callback's message listener so any message sent back
     * on that callback is dropped.
     */
    private static void discardMessage(String msg) {
    }

    // 创建或更新数据库表格
    public void execSQL(JSONObject params, PluginContext context, PluginCallback callback) {
        final String sql = params.optString("s");

        if (TextUtils.isEmpty(sql)) {
            ResultUtil.sendResult(1, "missing sql", callback);

            return;
        }

        Object[] args = null;
        final JSONArray argsJSON = params.optJSONArray("a");
        if (argsJSON != null && argsJSON.length() > 0) {
            final List<String> arguments = new ArrayList<>(argsJSON.length());
            final int len = argsJSON.length();
            for (int i = 0; i < len; i++) {
                // String.valueOf turns numbers into their text, so 5 binds as "5", and a JSON null
                // becomes the string "null".
                arguments.add(String.valueOf(argsJSON.opt(i)));
            }

            args = arguments.toArray();
        }

        String message = "";
        try {
            // With no arguments an empty array is passed, because this execSQL overload rejects a
            // null bind array.
            DbHelper.getDatabase(context).execSQL(sql, args == null ? new Object[]{} : args);
        } catch (Exception e) {
            message = e.getMessage();

            e.printStackTrace();
        }

        // Failure is detected only by a non-empty exception message; success replies with an empty
        // string.
        if (!TextUtils.isEmpty(message)) {
            ResultUtil.sendResult(1, message, callback);
        } else {
            ResultUtil.sendResult(0, "", callback);
        }
    }

    // 查询数据
    public void query(JSONObject params, PluginContext context, PluginCallback callback) {
        final String sql = params.optString("s");

        if (TextUtils.isEmpty(sql)) {
            ResultUtil.sendResult(1, "missing sql", callback);

            return;
        }

        String[] args = null;
        final JSONArray argsJSON = params.optJSONArray("a");
        if (argsJSON != null && argsJSON.length() > 0) {
            final List<String> arguments = new ArrayList<>(argsJSON.length());
            final int len = argsJSON.length();
            for (int i = 0; i < len; i++) {
                arguments.add(String.valueOf(argsJSON.opt(i)));
            }

            // Left null when there are no arguments, which rawQuery accepts for SQL without
            // placeholders.
            args = arguments.toArray(new String[]{});
        }

        JSONArray data = new JSONArray();

        String message = "";
        try {
            SQLiteDatabase db = DbHelper.getDatabase(context);

            Cursor c = db.rawQuery(sql, args);

            while (c.moveToNext()) {
                try {
                    JSONObject item = new JSONObject();
                    final int columnCount = c.getColumnCount();

                    for (int i = 0; i < columnCount; i++) {
                        final String key = c.getColumnName(i);
                        final int type = c.getType(i);

                        // Integers come back as long and reals as double; blobs become Base64
                        // text. Everything else goes through getString, and for SQL NULL that
                        // yields null, which JSONObject.put treats as removing the key, so NULL
                        // columns are absent from the row object.
                        switch (type) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                item.put(key, c.getLong(i));
                                break;
                            case Cursor.FIELD_TYPE_FLOAT:
                                item.put(key, c.getDouble(i));
                                break;
                            case Cursor.FIELD_TYPE_BLOB:
                                byte[] arr = c.getBlob(i);
                                // Base64.DEFAULT inserts line breaks into long encodings, so a
                                // large blob's string contains newlines.
                                item.put(key, arr == null ? "" : Base64.encodeToString(arr, Base64.DEFAULT));
                                break;
                            default:
                                item.put(key, c.getString(i));
                        }
                    }

                    data.put(item);
                } catch (Exception e) {
                    message = e.getMessage();

                    e.printStackTrace();

                    // 出错后停止读取
                    break;
                }
            }

            c.close();
            db.close();
        } catch (Exception e) {
            message = e.getMessage();

            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(message)) {
            ResultUtil.sendResult(1, message, callback);
        } else {
            ResultUtil.sendResult(0, data.toString(), callback);
        }
    }

    // 获取数据库全部表
    public void tables(JSONObject params, PluginContext context, PluginCallback callback) {
        final SQLiteDatabase db = DbHelper.getDatabase(context);

        // Skips Android's metadata table and SQLite's autoincrement bookkeeping table so only
        // tables created through execSQL are listed, sorted by name.
        Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' and name != 'android_metadata' and name != 'sqlite_sequence' ORDER BY name", null);

        final List<String> data = new ArrayList<>();

        while (c.moveToNext()) {
            data.add(c.getString(0));
        }

        c.close();
        db.close();

        // Set before sendList so the discarding listener is in place when the list is delivered.
        callback.messageListener = Db::discardMessage;

        ResultUtil.sendList(data, callback);
    }
}
