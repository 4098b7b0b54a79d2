/*
 * Describes a token endpoint request with the refresh_token grant. The refresh token is read from
 * the held AuthTokenData each time it is asked for. isRefreshProcess returns true, so
 * AuthorizationResponse skips its nonce check.
 */
package com.ti.et.smartview.license.authorization.request;

import com.ti.et.smartview.license.model.AuthTokenData;

/**
 * Renews the tokens with the refresh token.
 */
public class AuthorizationRefreshRequest implements AuthorizationRequestModel {

    private final AuthTokenData authTokenData;

    public AuthorizationRefreshRequest(AuthTokenData authTokenData) {
        this.authTokenData = authTokenData;
    }

    @Override
    public String getGrantType() {
        return "refresh_token";
    }

    @Override
    public boolean isRefreshProcess() {
        return true;
    }

    public String getRefreshToken() {
        return authTokenData.getRefreshToken();
    }
}
