/*
 * Wraps one private SharedPreferences file, named at construction. It reads typed values with
 * fixed defaults and writes each value through one shared Editor, committing right away.
 */
package com.zalmevik.property.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Sharepreference工具类
 */
public class SharepreferenceUtil {
    // 本地存储SharedPreferences对象
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor localEditor;

    /**
     * The lint check is suppressed because edit() is called here without a commit; each write
     * method commits afterwards.
     */
    @SuppressLint("CommitPrefEdits")
    public SharepreferenceUtil(Context context, String fileName) {
        this.sharedPreferences = context.getSharedPreferences(fileName,
                Context.MODE_PRIVATE);
        this.localEditor = sharedPreferences.edit();
    }

    /**
     * 获取sharedPreferences存储的数据
     */
    public String getString(String key) {
        // Missing keys read as "", -1 or false, so a stored -1 or false can't be told apart from
        // an absent key.
        return sharedPreferences.getString(key, "");
    }

    public int getInt(String key) {
        return sharedPreferences.getInt(key, -1);
    }

    public boolean getBoolean(String key) {
        return sharedPreferences.getBoolean(key, false);
    }

    public long getLong(String key) {
        return sharedPreferences.getLong(key, -1);
    }

    /**
     * 存储String型字段
     *
     * @param key
     * @param value
     */
    public void commitString(String key, String value) {
        localEditor.putString(key, value);
        // commit() writes synchronously on the calling thread, and its boolean result is
        // discarded.
        localEditor.commit();
    }

    /**
     * 存储int型字段
     *
     * @param key
     * @param value
     */
    public void commitInt(String key, int value) {
        localEditor.putInt(key, value);
        localEditor.commit();
    }

    /**
     * 存储boolean型字段
     *
     * @param key
     * @param value
     */
    public void commitBoolean(String key, boolean value) {
        localEditor.putBoolean(key, value);
        localEditor.commit();
    }

    /**
     * 存储Long型字段
     *
     * @param key
     * @param value
     */
    public void commitLong(String key, long value) {
        localEditor.putLong(key, value);
        localEditor.commit();
    }

    public void clear() {
        // Removes every key in this file, including keys not written through this class.
        localEditor.clear().commit();
    }
}
