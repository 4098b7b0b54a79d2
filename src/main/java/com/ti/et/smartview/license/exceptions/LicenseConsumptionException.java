package com.ti.et.smartview.license.exceptions;

import com.ti.et.smartview.license.errors.LicenseErrorAction;

/**
 * A failure to obtain the license; the only error that counts as an entitlement error.
 */
public class LicenseConsumptionException extends TILicenseException {

    public LicenseConsumptionException(String errorCode, String message,
                                       LicenseErrorAction errorAction) {
        super(errorCode, message, errorAction);
    }

    public LicenseConsumptionException(String errorCode, String message,
                                       LicenseErrorAction errorAction, Throwable cause) {
        super(errorCode, message, errorAction, cause);
    }

    @Override
    public LicenseErrorType getErrorType() {
        return LicenseErrorType.ENTITLEMENT_ERROR;
    }
}
