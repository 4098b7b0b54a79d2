package com.ti.et.smartview.license.exceptions;

/**
 * A token that could not be verified or decoded.
 */
public class TIJWTDecoderException extends Exception {

    public TIJWTDecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
