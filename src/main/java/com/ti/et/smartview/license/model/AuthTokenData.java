package com.ti.et.smartview.license.model;

import com.ti.et.smartview.license.authorization.AuthorizationResponse;

/**
 * The user's tokens, the account and when the access token was received (epoch seconds).
 */
public class AuthTokenData {

    private final String accessToken;
    private final String refreshToken;
    private final String email;
    private final long expiresIn;
    private final long issuedAt;

    public AuthTokenData(AuthorizationResponse response, String email) {
        this.accessToken = response.getAccessToken();
        this.refreshToken = response.getRefreshToken();
        this.expiresIn = response.getExpiresIn();
        this.issuedAt = response.getIssuedAt();
        this.email = email;
    }

    /**
     * From a stored response, which holds the account itself.
     */
    public AuthTokenData(AuthorizationResponse response) {
        this(response, response.getEmail());
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getEmail() {
        return email;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public long getIssuedAt() {
        return issuedAt;
    }

    /**
     * @return the tokens as "key=value" lines of the stored account file
     */
    public String getAuthTokenPropertiesString() {
        return AuthorizationResponse.ACCESS_TOKEN + "=" + accessToken + "\n"
                + AuthorizationResponse.REFRESH_TOKEN + "=" + refreshToken + "\n"
                + AuthorizationResponse.EXPIRES_IN + "=" + expiresIn + "\n"
                + AuthorizationResponse.ISSUED_AT + "=" + issuedAt + "\n"
                + AuthorizationResponse.EMAIL + "=" + (email == null ? "" : email);
    }
}
