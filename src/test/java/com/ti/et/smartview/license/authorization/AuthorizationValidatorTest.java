/*
 * Checks the boundary at which the access token must be renewed, and the rules a release reply
 * must meet. Both tests use data built in memory through TestHost.licenseData, so no server is
 * needed.
 */
package com.ti.et.smartview.license.authorization;

import com.ti.et.smartview.license.TestHost;
import com.ti.et.smartview.license.json.TIJsonAPI;
import com.ti.et.smartview.license.model.AuthTokenData;
import com.ti.et.smartview.license.model.LicenseData;
import com.ti.et.smartview.license.release.ReleaseValidator;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthorizationValidatorTest {

    @Test
    void tokenIsRenewedWhenItEndsByTheNextRefresh() {
        AuthorizationResponse response = new AuthorizationResponse();
        response.initialize(TIJsonAPI.parseMapToJson(Map.of("access_token", "a", "expires_in", 3600)));
        AuthTokenData token = new AuthTokenData(response, "user@example.com");
        LicenseData license = TestHost.licenseData(600);
        // The token ends 3600 s after its issue time, from expires_in.
        long end = token.getIssuedAt() + 3600;

        // With a 600 s refresh period, checking at end−601 lets the token outlive the next refresh
        // by one second, so no renewal is due.
        assertFalse(AuthorizationValidator.validateAuthorizationRefresh(token, license,
                Instant.ofEpochSecond(end - 601)));
        // At end−600 the next refresh falls exactly on the token's end, and the boundary counts as
        // renewal due.
        assertTrue(AuthorizationValidator.validateAuthorizationRefresh(token, license,
                Instant.ofEpochSecond(end - 600)));
    }

    @Test
    void releaseReplyMustNameTheLicenseAndHoldNoError() {
        LicenseData license = TestHost.licenseData(600);
        // licenseData always uses jti "jti-1", so a reply naming it matches.
        assertTrue(ReleaseValidator.validateRelease(TIJsonAPI.parseMapToJson(Map.of("jti", "jti-1")), license));
        assertFalse(ReleaseValidator.validateRelease(TIJsonAPI.parseMapToJson(Map.of("jti", "other")), license));
        // A matching jti is still refused once the reply carries an error key.
        assertFalse(ReleaseValidator.validateRelease(
                TIJsonAPI.parseMapToJson(Map.of("jti", "jti-1", "error", "x")), license));
    }
}
