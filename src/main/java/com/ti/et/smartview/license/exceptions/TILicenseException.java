/*
 * An unchecked exception that carries a string error code, an action for the host and a message
 * that can be replaced. All three have setters, so a layer that catches it can rewrite the error
 * before passing it on. getErrorType returns GENERAL_ERROR unless a subclass overrides it.
 */
package com.ti.et.smartview.license.exceptions;

import com.ti.et.smartview.license.errors.LicenseErrorAction;

/**
 * Base of the library's errors: an error code, the action for the host, and a message that the
 * catching code may replace.
 */
public class TILicenseException extends RuntimeException {

    public enum LicenseErrorType {
        GENERAL_ERROR,
        ENTITLEMENT_ERROR
    }

    private String errorCode;
    private LicenseErrorAction errorAction;
    /**
     * Kept apart from Throwable's message, which has no setter. The message passed to super stays
     * as it was.
     */
    private String exceptionMessage;

    public TILicenseException(String errorCode, String message, LicenseErrorAction errorAction) {
        this(errorCode, message, errorAction, null);
    }

    public TILicenseException(String errorCode, String message, LicenseErrorAction errorAction,
                              Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
        // The action may be null; RestException and TIJsonException pass null so that the code
        // catching them sets it.
        this.errorAction = errorAction;
        this.exceptionMessage = message;
    }

    @Override
    public String getMessage() {
        // Throwable's getLocalizedMessage and toString go through getMessage, so a replaced
        // message appears there too.
        return exceptionMessage;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public LicenseErrorAction getErrorAction() {
        return errorAction;
    }

    public void setErrorAction(LicenseErrorAction errorAction) {
        this.errorAction = errorAction;
    }

    public LicenseErrorType getErrorType() {
        return LicenseErrorType.GENERAL_ERROR;
    }
}
