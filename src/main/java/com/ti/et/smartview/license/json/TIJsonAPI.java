package com.ti.et.smartview.license.json;

import com.ti.et.smartview.license.exceptions.TIJsonException;

import java.util.Map;

/**
 * Entry point for JSON handling; the implementation is set once by the REST layer.
 */
public final class TIJsonAPI {

    private static TIJsonImplementation implementation;

    private TIJsonAPI() {
    }

    public static synchronized void init(TIJsonImplementation jsonImplementation) {
        implementation = jsonImplementation;
    }

    /**
     * @throws TIJsonException when the text is not a JSON object
     */
    public static TIJsonObject parseStringToJson(String text) throws TIJsonException {
        return implementation.parseStringToJson(text);
    }

    /**
     * Wraps decoded claims; needs no implementation, so stored data can be read before any REST
     * call.
     */
    public static TIJsonObject parseMapToJson(Map<String, Object> values) {
        return new TIJsonObject(values, null);
    }

    /**
     * Wraps decoded claims and keeps the raw token they came from.
     */
    public static TIJsonObject parseMapToJson(Map<String, Object> values, String token) {
        return new TIJsonObject(values, token);
    }
}
