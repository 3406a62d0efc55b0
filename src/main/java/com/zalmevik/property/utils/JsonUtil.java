package com.zalmevik.property.utils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 封装json解析的工具类
 *
 */
public abstract class JsonUtil {
    // 解析json
    private static Gson mGson = new Gson();

    /**
     * 将json字符串转换为实体类对象
     *
     * @param json            json字符串
     * @param objectClassName 所要解析成的实体类的类名
     * @return 解析后的实体类的对象
     */
    public static Object stringToObject(String json, Class objectClassName) {
        // The result is Object, so callers must cast it. Gson returns null for null or empty json.
        return mGson.fromJson(json, objectClassName);
    }

    /**
     * 将实体类对象转换成string
     *
     * @param object 实体类对象
     * @param <T>
     * @return 实体类转换后的json字符串
     */
    public static <T> String objectToString(T object) {
        return mGson.toJson(object);
    }

    /**
     * 将json数组转换成实体类list
     *
     * @param json            json字符串
     * @param objectClassName 对象类名称
     * @param <T>
     * @return 实体类的list
     */
    public static <T> List<T> stringToList(String json, Class<T> objectClassName) {
        Gson gson = new Gson();
        List<T> list = new ArrayList<T>();
        // The top level must be a JSON array; any other value throws. Each element is converted
        // with the given class, which keeps T. Parsing the whole string to List.class would give
        // maps.
        JsonArray array = new JsonParser().parse(json).getAsJsonArray();
        for (JsonElement element : array) {
            list.add(gson.fromJson(element, objectClassName));
        }
        return list;
    }

}
