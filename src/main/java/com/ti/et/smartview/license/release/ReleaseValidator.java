package com.ti.et.smartview.license.release;

import com.ti.et.smartview.license.consumption.LicenseValidator;
import com.ti.et.smartview.license.json.TIJsonObject;
import com.ti.et.smartview.license.model.LicenseData;

public final class ReleaseValidator {

    private ReleaseValidator() {
    }

    /**
     * @return true when the reply names the stored license's jti and holds no error
     */
    public static boolean validateRelease(TIJsonObject reply, LicenseData licenseData) {
        return reply != null && licenseData != null
                && LicenseValidator.validateLicenseElements(reply)
                && licenseData.getJTI().equals(reply.getJsonStringValueByKey("jti"));
    }
}
