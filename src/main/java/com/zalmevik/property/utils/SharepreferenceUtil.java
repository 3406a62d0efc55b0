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
     * @param filedName
     * @param filedText
     */
    public void commitString(String filedName, String filedText) {
        localEditor.putString(filedName, filedText);
        localEditor.commit();
    }

    /**
     * 存储int型字段
     *
     * @param filedName
     * @param filedText
     */
    public void commitInt(String filedName, int filedText) {
        localEditor.putInt(filedName, filedText);
        localEditor.commit();
    }

    /**
     * 存储boolean型字段
     *
     * @param filedName
     * @param filedText
     */
    public void commitBoolean(String filedName, boolean filedText) {
        localEditor.putBoolean(filedName, filedText);
        localEditor.commit();
    }

    /**
     * 存储Long型字段
     *
     * @param filedName
     * @param filedText
     */
    public void commitLong(String filedName, long filedText) {
        localEditor.putLong(filedName, filedText);
        localEditor.commit();
    }

    public void clear() {
        localEditor.clear().commit();
    }
}
