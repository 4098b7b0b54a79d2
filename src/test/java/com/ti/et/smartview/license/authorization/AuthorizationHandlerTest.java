/*
 * Tests the authorization step. A code the stub server refuses must raise the server's error code
 * with a sign-out action. A token response is accepted only with both tokens present and, on
 * sign-in only, an ID token whose nonce matches the login request.
 */
package com.ti.et.smartview.license.authorization;

import com.ti.et.smartview.license.TestHost;
import com.ti.et.smartview.license.authorization.request.AuthorizationRefreshRequest;
import com.ti.et.smartview.license.authorization.request.AuthorizationRequest;
import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.exceptions.RestException;
import com.ti.et.smartview.license.json.TIJsonAPI;
import com.ti.et.smartview.license.model.LoginData;
import com.ti.et.smartview.license.oauth.request.OAuthLoginRequest;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthorizationHandlerTest {

    @Test
    void refusedCodeReportsTheServersErrorAndSignsOut() throws Exception {
        TestHost.prepare();
        OAuthLoginRequest loginRequest = new OAuthLoginRequest();
        // The returned URL is not used; the request is prepared as a real sign-in would prepare it
        // before being placed in LoginData.
        loginRequest.generateOAuthURL();

        // The stub refuses "unknown", so the flow must throw instead of returning tokens.
        RestException e = assertThrows(RestException.class, () -> new AuthorizationHandler()
                .initAuthorizationFlow(new AuthorizationRequest(new LoginData("unknown", loginRequest))));
        assertEquals("invalid_grant", e.getErrorCode());
        assertEquals(LicenseErrorAction.SIGNOUT_ACTION, e.getErrorAction());
    }

    @Test
    void tokensMustBePresentAndTheNonceMatchOnSignIn() throws Exception {
        OAuthLoginRequest loginRequest = new OAuthLoginRequest();
        loginRequest.generateOAuthURL();
        AuthorizationRequest signIn = new AuthorizationRequest(new LoginData("code", loginRequest));
        AuthorizationResponse response = new AuthorizationResponse();
        response.initialize(TIJsonAPI.parseMapToJson(Map.of("access_token", "a", "refresh_token", "r")));

        // The ID token repeats the login request's own nonce, so sign-in validation passes.
        assertTrue(response.validateAuthorizationToken(signIn,
                new IDToken(TIJsonAPI.parseMapToJson(Map.of("nonce", loginRequest.getNonce())))));
        IDToken otherNonce = new IDToken(TIJsonAPI.parseMapToJson(Map.of("nonce", "other")));
        // The same tokens with a different nonce are refused on sign-in.
        assertFalse(response.validateAuthorizationToken(signIn, otherNonce));
        // A refresh request skips the nonce comparison, so the mismatched ID token still passes.
        assertTrue(response.validateAuthorizationToken(new AuthorizationRefreshRequest(null), otherNonce));

        AuthorizationResponse noRefresh = new AuthorizationResponse();
        noRefresh.initialize(TIJsonAPI.parseMapToJson(Map.of("access_token", "a")));
        // With the refresh token missing, the no-argument check fails even though an access token
        // is present.
        assertFalse(noRefresh.validateAuthorizationToken());
    }
}
