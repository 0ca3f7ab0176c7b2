/*
 * Wraps fastjson parsing and serialising so that failures are logged instead of thrown.
 */
package com.torsazo.ticwear.appstore.utils;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.util.List;

public class JsonUtil {

    /**
     * Returns null on any parse error; the log line includes neither the exception nor the input.
     */
    public static final <T> List<T> parseJsonArray(String txt, Class<T> clazz) {
        try {
            return JSON.parseArray(txt, clazz);
        } catch (Exception e) {
            Log.e("JSONUtil", String.format("Failed to parse json string to array."));
        }
        return null;
    }

    /**
     * Returns null on failure and logs the raw input together with the exception.
     */
    public static final <T> T parseJson(String rawJSON, Class<T> targetClazz) {
        try {
            return JSON.parseObject(rawJSON, targetClazz);
        } catch (Exception e) {
            Log.e("JSONUtil", "Fail to parse the string " + rawJSON + "\n" + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns an empty string rather than null when serialising throws.
     */
    public static final <T> String toJson(T model) {
        try {
            return JSON.toJSONString(model);
        } catch (Exception e) {
            Log.e("JSONUtil", e.getMessage(), e);
        }
        return "";
    }

}
