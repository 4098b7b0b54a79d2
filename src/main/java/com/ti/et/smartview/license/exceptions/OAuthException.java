/*
 * Forwards the code, message, action and optional cause to TILicenseException and keeps the
 * GENERAL_ERROR type. The two-argument constructor needs no code or action: it fixes
 * TI_SignInInitError with CLOSE_ACTION.
 */
package com.ti.et.smartview.license.exceptions;

import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.errors.LicenseErrorCode;

public class OAuthException extends TILicenseException {

    public OAuthException(String errorCode, String message, LicenseErrorAction errorAction) {
        super(errorCode, message, errorAction);
    }

    public OAuthException(String errorCode, String message, LicenseErrorAction errorAction,
                          Throwable cause) {
        super(errorCode, message, errorAction, cause);
    }

    public OAuthException(String message, Throwable cause) {
        super(LicenseErrorCode.TI_SignInInitError, message, LicenseErrorAction.CLOSE_ACTION, cause);
    }
}
