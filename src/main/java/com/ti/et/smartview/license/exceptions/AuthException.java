/*
 * Adds no behavior to TILicenseException. It forwards the code, message, action and optional
 * cause, and keeps the GENERAL_ERROR type, so handlers can tell it apart only by its class.
 */
package com.ti.et.smartview.license.exceptions;

import com.ti.et.smartview.license.errors.LicenseErrorAction;

public class AuthException extends TILicenseException {

    public AuthException(String errorCode, String message, LicenseErrorAction errorAction) {
        super(errorCode, message, errorAction);
    }

    public AuthException(String errorCode, String message, LicenseErrorAction errorAction,
            Throwable cause) {
        super(errorCode, message, errorAction, cause);
    }
}
