package com.ti.et.smartview.license.model;

import com.ti.et.smartview.license.oauth.request.OAuthLoginRequest;

/**
 * The authorization code from the browser, with the request whose verifier and nonce go with it.
 */
public class LoginData {

    private final String code;
    private final OAuthLoginRequest request;

    public LoginData(String code, OAuthLoginRequest request) {
        this.code = code;
        this.request = request;
    }

    public String getCode() {
        return code;
    }

    public OAuthLoginRequest getRequest() {
        return request;
    }
}
