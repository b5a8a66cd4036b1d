package com.soltenor.daishu.utils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Reads the arguments of a call from Dart.
 */
public class ParamsUtil {

    /**
     * The argument under key, or null when the call does not carry it.
     */
    public static Object getParam(MethodCall call, String key) {
        // A key present with a null value counts as missing.
        return call.argument(key);
    }

    /**
     * The argument under key; a missing one is answered to Dart as an error and stops the call.
     */
    public static Object getParam(MethodCall call, MethodChannel.Result result, String key) {
        Object value = call.argument(key);
        if (value == null) {
            // The error goes to Dart first. The throw then ends the handler, so the caller must
            // not answer the result again.
            result.error("Missing parameter", "Cannot find parameter `" + key + "` or `" + key + "` is null!", 5);
            throw new RuntimeException("Cannot find parameter `" + key + "` or `" + key + "` is null!");
        }
        return value;
    }
}
