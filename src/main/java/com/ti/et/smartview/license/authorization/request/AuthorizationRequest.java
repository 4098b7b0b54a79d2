/*
 * Describes a token endpoint request with the authorization_code grant. It reads the code, code
 * verifier and nonce through the held LoginData each time they are asked for. This is the type
 * that AuthorizationResponse casts a request that is not a refresh to, so that it can compare the
 * nonce with the ID token's.
 */
package com.ti.et.smartview.license.authorization.request;

import com.ti.et.smartview.license.model.LoginData;

/**
 * Exchanges the sign-in code for tokens.
 */
public class AuthorizationRequest implements AuthorizationRequestModel {

    private final LoginData loginData;

    public AuthorizationRequest(LoginData loginData) {
        this.loginData = loginData;
    }

    @Override
    public String getGrantType() {
        return "authorization_code";
    }

    @Override
    public boolean isRefreshProcess() {
        return false;
    }

    public String getLoginCode() {
        return loginData.getCode();
    }

    public String getCodeVerifier() {
        return loginData.getRequest().getCodeVerifier();
    }

    public String getNonce() {
        return loginData.getRequest().getNonce();
    }
}
