package com.ti.et.smartview.license.exceptions;

/**
 * A failed REST call; the caller sets the action.
 */
public class RestException extends TILicenseException {

    public RestException(String errorCode, String message) {
        super(errorCode, message, null);
    }

    public RestException(String errorCode, String message, Throwable cause) {
        super(errorCode, message, null, cause);
    }
}
