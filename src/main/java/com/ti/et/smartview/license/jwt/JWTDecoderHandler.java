package com.ti.et.smartview.license.jwt;

import com.ti.et.smartview.license.exceptions.TIJWTDecoderException;
import com.ti.et.smartview.license.model.PKData;

import java.util.Map;

/**
 * Verifies tokens against the server's public key and returns their claims.
 */
public interface JWTDecoderHandler {

    boolean initializeVerification(PKData pkData);

    Map<String, Object> decodeToken(String token) throws TIJWTDecoderException;
}
