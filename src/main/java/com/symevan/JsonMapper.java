/*
 * Parses JSON into an instance of the given class through one shared Gson.
 */
package com.symevan;

import com.google.gson.Gson;

public class JsonMapper {

    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
