package com.ti.et.smartview.license.errors;

/**
 * An error as the host is given it: its code and the action the host should take.
 */
public class TILicenseError {

    private final String errorCode;
    private final LicenseErrorAction errorAction;

    public TILicenseError(String errorCode, LicenseErrorAction errorAction) {
        this.errorCode = errorCode;
        this.errorAction = errorAction;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public LicenseErrorAction getErrorAction() {
        return errorAction;
    }
}
