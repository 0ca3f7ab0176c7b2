/*
 * A single shared instance turns a map into a JSON string with fastjson, rethrowing fastjson's
 * JSONException as an IOException that keeps it as the cause.
 */
package com.torsazo.track;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.io.IOException;
import java.util.Map;

public class JsonSerializer {
    public static final JsonSerializer INSTANCE = new JsonSerializer();

    private JsonSerializer() {
    }

    public String serialize(Map<?, ?> map) throws IOException {
        try {
            return JSON.toJSONString(map);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
