/*
 * Fills the inherited license fields from verified token claims. It adds the license and hardware
 * claims, records whether the configured feature appears as a claim key, and keeps the raw token
 * for storage. Validation goes to LicenseValidator: one overload passes only the hardware ID, and
 * the other also passes a given instant.
 */
package com.ti.et.smartview.license.consumption;

import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.config.hw.HardwareID;
import com.ti.et.smartview.license.json.TIJsonObject;
import com.ti.et.smartview.license.model.LicenseData;

import java.time.Instant;

/**
 * The decoded license token as the license server sent it.
 */
public class LicenseResponse extends LicenseData {

    private String lic = "";
    private String hw = "";
    private boolean featureNamed;

    public void initialize(TIJsonObject claims) {
        iss = claims.getJsonStringValueByKey("iss");
        jti = claims.getJsonStringValueByKey("jti");
        // Missing or non-numeric time claims become 0 through getJsonLongValueByKey.
        iat = claims.getJsonLongValueByKey("iat");
        exp = claims.getJsonLongValueByKey("exp");
        ibb = claims.getJsonLongValueByKey("ibb");
        ibe = claims.getJsonLongValueByKey("ibe");
        rfr = claims.getJsonLongValueByKey("rfr");
        lic = claims.getJsonStringValueByKey("lic");
        hw = claims.getJsonStringValueByKey("hw");
        // Only the key's presence counts, so a feature claim whose value is false still sets this
        // to true.
        featureNamed = claims.containsKey(LicenseConfig.getInstance().getFeatureName());
        // This is the raw token only when the claims object was built with one; otherwise it is
        // null.
        originalResponse = claims.getToken();
    }

    public String getLic() {
        return lic;
    }

    public String getHw() {
        return hw;
    }

    /**
     * @return true when the claims name the configured feature
     */
    public boolean getFeatureName() {
        return featureNamed;
    }

    public boolean validateLicense(HardwareID hardwareID) {
        return LicenseValidator.validateLicenseInformation(this, hardwareID);
    }

    public boolean validateLicense(HardwareID hardwareID, Instant now) {
        return LicenseValidator.validateLicenseContinueSession(this, hardwareID, now);
    }
}
