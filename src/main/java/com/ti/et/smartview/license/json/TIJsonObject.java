package com.ti.et.smartview.license.json;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.Map;

/**
 * A JSON object or a set of token claims, with the raw token when it came from one.
 */
public class TIJsonObject {

    private final Map<String, Object> values;
    private final String token;

    TIJsonObject(Map<String, Object> values, String token) {
        this.values = values;
        this.token = token;
    }

    public Map<String, Object> getJsonValues() {
        return values;
    }

    public String getToken() {
        return token;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    /**
     * @return the text value, a non-text value as its JSON text, or "" when the key is missing
     */
    public String getJsonStringValueByKey(String key) {
        Object value = values.get(key);
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            return (String) value;
        }
        try {
            return TIJsonImplementation.MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            return "";
        }
    }

    /**
     * @return the number value, or 0 when the key is missing or not a number
     */
    public long getJsonLongValueByKey(String key) {
        Object value = values.get(key);
        return (value instanceof Number) ? ((Number) value).longValue() : 0;
    }

    public boolean getJsonBooleanValueByKey(String key) {
        return Boolean.TRUE.equals(values.get(key));
    }
}
