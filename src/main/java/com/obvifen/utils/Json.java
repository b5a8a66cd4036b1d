package com.obvifen.utils;

import com.google.gson.Gson;

/**
 * JSON text of the models sent to the server and models read back from its answers.
 */
public class Json {

    /**
     * A new Gson each call; the model's field names are the JSON keys.
     */
    public static String toJson(Object object) {
        return new Gson().toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }
}
