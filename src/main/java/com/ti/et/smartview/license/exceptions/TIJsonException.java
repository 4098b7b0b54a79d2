package com.ti.et.smartview.license.exceptions;

import com.ti.et.smartview.license.errors.LicenseErrorCode;

/**
 * Text that could not be read as a JSON object; the caller sets the action.
 */
public class TIJsonException extends TILicenseException {

    public TIJsonException(String message, Throwable cause) {
        super(LicenseErrorCode.TI_TokenFormatError, message, null, cause);
    }
}
