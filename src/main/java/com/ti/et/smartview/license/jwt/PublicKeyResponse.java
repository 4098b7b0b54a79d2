/*
 * Holds an RSA key's modulus and exponent, taken from a JWKS key's n and e members or from the
 * stored account properties under PKData's key names. validatePK checks only that both are
 * present.
 */
package com.ti.et.smartview.license.jwt;

import com.ti.et.smartview.license.json.TIJsonObject;
import com.ti.et.smartview.license.model.PKData;
import com.ti.et.smartview.license.storage.LicensePropertiesObject;

/**
 * The server's RSA public key: base64url modulus and exponent, from a JWKS key or the stored
 * account file.
 */
public class PublicKeyResponse {

    private String modulus = "";
    private String exponent = "";

    public void initialize(TIJsonObject jwksKey) {
        // A missing member becomes "" through getJsonStringValueByKey, which then fails
        // validatePK.
        modulus = jwksKey.getJsonStringValueByKey("n");
        exponent = jwksKey.getJsonStringValueByKey("e");
    }

    public void initialize(LicensePropertiesObject properties) {
        modulus = properties.getPropertyStringValueByKey(PKData.MODULUS_KEY);
        exponent = properties.getPropertyStringValueByKey(PKData.EXPONENT_KEY);
    }

    public boolean validatePK() {
        // Tests only that both are non-empty; the text is not decoded here, so a malformed value
        // still passes.
        return !modulus.isEmpty() && !exponent.isEmpty();
    }

    public String getModulus() {
        return modulus;
    }

    public String getExponent() {
        return exponent;
    }
}
