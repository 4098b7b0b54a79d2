/*
 * Holds one set of OAuth tokens, filled either from a token endpoint JSON reply or from the stored
 * account properties, and then checked for completeness. The JSON path records the ID token and
 * stamps issuedAt with the local clock. The stored path restores the email, expiresIn and issuedAt
 * instead, and turns numbers that cannot be parsed into 0. Callers call initialize first and
 * validate afterwards; the nonce comparison applies only to requests that are not refreshes.
 */
package com.ti.et.smartview.license.authorization;

import com.ti.et.smartview.license.authorization.request.AuthorizationRequest;
import com.ti.et.smartview.license.authorization.request.AuthorizationRequestModel;
import com.ti.et.smartview.license.json.TIJsonObject;
import com.ti.et.smartview.license.storage.LicensePropertiesObject;

import java.time.Instant;

/**
 * The token endpoint's reply, or the tokens read back from the stored account file.
 */
public class AuthorizationResponse {

    /**
     * AuthTokenData writes the stored file with these same keys, so renaming one here stops the
     * stored values from being read back.
     */
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String EXPIRES_IN = "expires_in";
    public static final String ISSUED_AT = "issued_at";
    public static final String EMAIL = "email";

    private String accessToken = "";
    private String refreshToken = "";
    private String idToken = "";
    private String email = "";
    private long expiresIn;
    private long issuedAt;

    /**
     * The reply is taken as issued now.
     */
    public void initialize(TIJsonObject reply) {
        accessToken = reply.getJsonStringValueByKey(ACCESS_TOKEN);
        refreshToken = reply.getJsonStringValueByKey(REFRESH_TOKEN);
        idToken = reply.getJsonStringValueByKey("id_token");
        expiresIn = reply.getJsonLongValueByKey(EXPIRES_IN);
        // The issue time is the local clock at receipt, not a value from the reply. With now =
        // 1000 and expires_in = 3600, the token ends at 4600, which is the sum
        // AuthorizationValidator uses.
        issuedAt = Instant.now().getEpochSecond();
    }

    public void initialize(LicensePropertiesObject stored) {
        accessToken = stored.getPropertyStringValueByKey(ACCESS_TOKEN);
        refreshToken = stored.getPropertyStringValueByKey(REFRESH_TOKEN);
        email = stored.getPropertyStringValueByKey(EMAIL);
        // A missing or malformed stored number becomes 0 through toLong. For example, "abc" gives
        // 0, so a file without issued_at puts the token's end expiresIn seconds after the epoch.
        expiresIn = toLong(stored.getPropertyStringValueByKey(EXPIRES_IN));
        issuedAt = toLong(stored.getPropertyStringValueByKey(ISSUED_AT));
    }

    private static long toLong(String value) {
        try {
            // Long.parseLong also throws NumberFormatException for null, so a null value gives 0
            // as well.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Both tokens must be present; for a sign-in the ID token must carry the request's nonce.
     */
    public boolean validateAuthorizationToken(AuthorizationRequestModel request, IDToken token) {
        if (!validateAuthorizationToken()) {
            return false;
        }
        // Requests that are not refreshes must be AuthorizationRequest, or the cast throws
        // ClassCastException. The token may be null only for refreshes, because for those the
        // right side of the || is never evaluated.
        return request.isRefreshProcess()
                || ((AuthorizationRequest) request).getNonce().equals(token.getNonce());
    }

    /**
     * Stored tokens must both be present.
     */
    public boolean validateAuthorizationToken() {
        // Holds only when both strings are non-empty; expiry is not considered here.
        return !accessToken.isEmpty() && !refreshToken.isEmpty();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getIdToken() {
        return idToken;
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
}
