package com.ti.et.smartview.license.model;

import com.ti.et.smartview.license.jwt.PublicKeyResponse;

/**
 * The public key that verifies the server's tokens.
 */
public class PKData {

    public static final String MODULUS_KEY = "pk_modulus";
    public static final String EXPONENT_KEY = "pk_exponent";

    private final String modulus;
    private final String exponent;

    public PKData(PublicKeyResponse response) {
        modulus = response.getModulus();
        exponent = response.getExponent();
    }

    public String getModulus() {
        return modulus;
    }

    public String getExponent() {
        return exponent;
    }

    /**
     * @return the key as "key=value" lines of the stored account file
     */
    public String getPKPropertiesString() {
        return MODULUS_KEY + "=" + modulus + "\n" + EXPONENT_KEY + "=" + exponent;
    }
}
