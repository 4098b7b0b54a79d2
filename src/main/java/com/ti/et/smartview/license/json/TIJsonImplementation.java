/*
 * Parses JSON text into a map with string keys, using one shared Jackson ObjectMapper, and wraps
 * the map as a TIJsonObject without a token. Every failure reaches the caller as TIJsonException,
 * which carries TI_TokenFormatError and no action.
 */
package com.ti.et.smartview.license.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ti.et.smartview.license.exceptions.TIJsonException;

import java.util.Map;

/**
 * Reads and writes JSON text with Jackson.
 */
public class TIJsonImplementation {

    /**
     * Package-private so that TIJsonObject can reuse it to write non-text values as JSON text;
     * Jackson's ObjectMapper may be shared between threads once it is configured.
     */
    static final ObjectMapper MAPPER = new ObjectMapper();

    public TIJsonObject parseStringToJson(String text) throws TIJsonException {
        try {
            Map<String, Object> values = MAPPER.readValue(text, new TypeReference<Map<String, Object>>() {
            });
            // The text "null" parses to a null map, so it is turned away here as not being an
            // object.
            if (values == null) {
                throw new TIJsonException("Not a JSON object", null);
            }
            return new TIJsonObject(values, null);
        } catch (JsonProcessingException | IllegalArgumentException e) {
            throw new TIJsonException("Not a JSON object", e);
        }
    }
}
