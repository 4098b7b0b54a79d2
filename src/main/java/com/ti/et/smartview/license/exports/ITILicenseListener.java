package com.ti.et.smartview.license.exports;

import com.ti.et.smartview.license.errors.TILicenseError;

/**
 * Implemented by the host to learn the outcome of the license flows.
 */
public interface ITILicenseListener {

    /**
     * @param valid true when a license is in force, false when the user abandoned the sign-in
     */
    void validateLicenseResult(boolean valid);

    /**
     * @param error the error and the action the host should take
     */
    void validateLicenseResult(TILicenseError error);
}
