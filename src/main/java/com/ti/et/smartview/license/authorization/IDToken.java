package com.ti.et.smartview.license.authorization;

import com.ti.et.smartview.license.json.TIJsonObject;

/**
 * The claims of the ID token that the sign-in uses.
 */
public class IDToken {

    private final String email;
    private final String nonce;

    public IDToken(TIJsonObject claims) {
        email = claims.getJsonStringValueByKey("email");
        nonce = claims.getJsonStringValueByKey("nonce");
    }

    public String getEmail() {
        return email;
    }

    public String getNonce() {
        return nonce;
    }
}
