package com.ti.et.smartview.license.jwt;

import com.ti.et.smartview.license.exceptions.TIJWTDecoderException;

import java.util.Map;

/**
 * Entry point for token decoding, through the handler that the configuration sets up.
 */
public final class TIJWTDecoderAPI {

    private static final String OFFLINE_EXPIRATION_KEY = "offExp";

    private static JWTDecoderHandler handler;

    private TIJWTDecoderAPI() {
    }

    public static synchronized void setDecoderHandler(JWTDecoderHandler decoderHandler) {
        handler = decoderHandler;
    }

    /**
     * @return the verified claims, or null when no decoder is set up
     */
    public static Map<String, Object> decodeToken(String token) throws TIJWTDecoderException {
        JWTDecoderHandler current = handler;
        return (current == null) ? null : current.decodeToken(token);
    }

    /**
     * @return the claim that flags a token decoded after its session expired
     */
    public static String getOfflineExpirationKey() {
        return OFFLINE_EXPIRATION_KEY;
    }
}
