/*
 * Parses a JSON string into an instance of the given class using one shared Gson.
 */
package com.transsion.api.widget;

import com.google.gson.Gson;

public class Tson {
    private static final Gson gson = new Gson();

    public static <T> T fromJsonString(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
