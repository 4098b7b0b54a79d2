/*
 * Exchanges either a login code or a refresh token for tokens at the configured token endpoint.
 * initAuthorizationFlow builds a form-encoded body with buildAuthParams, adds headers and hands
 * both to fetchAuthToken. That method posts through the shared TIRestCreator singleton, loads the
 * JSON into an AuthorizationResponse, decodes the ID token's JWT claims and checks them against
 * the original request. Only a decoded and validated ID token yields an AuthTokenData with the
 * response and the token's email; every other outcome throws with an error action attached.
 */
package com.ti.et.smartview.license.authorization;

import com.ti.et.smartview.license.authorization.request.AuthorizationRefreshRequest;
import com.ti.et.smartview.license.authorization.request.AuthorizationRequest;
import com.ti.et.smartview.license.authorization.request.AuthorizationRequestModel;
import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.errors.LicenseErrorCode;
import com.ti.et.smartview.license.exceptions.AuthException;
import com.ti.et.smartview.license.exceptions.RestException;
import com.ti.et.smartview.license.exceptions.TIJWTDecoderException;
import com.ti.et.smartview.license.exceptions.TIJsonException;
import com.ti.et.smartview.license.exceptions.TILicenseException;
import com.ti.et.smartview.license.json.TIJsonAPI;
import com.ti.et.smartview.license.json.TIJsonObject;
import com.ti.et.smartview.license.jwt.TIJWTDecoderAPI;
import com.ti.et.smartview.license.model.AuthTokenData;
import com.ti.et.smartview.license.rest.TIRestCreator;
import com.ti.et.smartview.license.utils.TILicenseLogger;
import com.ti.et.smartview.license.utils.TILicenseUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthorizationHandler {

    private final static String TAG = AuthorizationHandler.class.getName();

    public AuthorizationHandler() {
    }

    /**
     * Joins the encoded key and value as key=value and appends "&" unless last is true, so callers
     * must flag only the final pair; for example ("grant_type", "x", false) gives "grant_type=x&"
     * before encoding effects.
     */
    private static String encodeParam(String key, String value, boolean last ) throws UnsupportedEncodingException {
        return TILicenseUtils.encode(key) + "=" + TILicenseUtils.encode( value) + (last?"":"&");
    }

    /**
     * Produces the form body in a fixed order: client_id, grant_type, then either code,
     * code_verifier and redirect_uri or refresh_token; a null request throws at once with a
     * sign-out action.
     */
    private static StringBuffer buildAuthParams (AuthorizationRequestModel request) throws AuthException {
        StringBuffer authParams = new StringBuffer();
        if (request != null) {
            try {
                String grantType = request.getGrantType();
                authParams.append(encodeParam("client_id", LicenseConfig.getInstance().getClientId(), false));

                authParams.append(encodeParam("grant_type", grantType, false));
                // The casts rely on the flag matching the subtype: a non-refresh request must be
                // an AuthorizationRequest and a refresh request an AuthorizationRefreshRequest,
                // otherwise a ClassCastException escapes the catches below.
                if (!request.isRefreshProcess()) {
                    authParams.append(encodeParam("code", ((AuthorizationRequest)request).getLoginCode(), false));
                    authParams.append(encodeParam("code_verifier", ((AuthorizationRequest)request).getCodeVerifier(), false));
                    // local loopback redirect on the configured port
                    authParams.append(encodeParam("redirect_uri", "http://127.0.0.1:" + LicenseConfig.getInstance().getPort() + "/login", true));
                } else {
                    // Marked last because refresh_token ends the refresh body, so no trailing "&"
                    // is sent.
                    authParams.append(encodeParam("refresh_token", ((AuthorizationRefreshRequest) request).getRefreshToken(), true));
                }

            } catch (UnsupportedEncodingException e) {
                TILicenseLogger.logDetail (TAG, "Cannot generate Auth params: " + e.getMessage());
                throw new AuthException(LicenseErrorCode.TI_AuthorizationError, "Cannot generate Auth params", LicenseErrorAction.SIGNOUT_ACTION, e);
            } catch (IOException e) {
                TILicenseLogger.logDetail (TAG, "Cannot generate redirect uri: " + e.getMessage());
                throw new AuthException(LicenseErrorCode.TI_AuthorizationError, "Cannot generate Auth params", LicenseErrorAction.SIGNOUT_ACTION, e);
            }
        } else {
            throw new AuthException (LicenseErrorCode.TI_AuthorizationError, "Cannot generate Auth params", LicenseErrorAction.SIGNOUT_ACTION);
        }
        return authParams;
    }

    /**
     * Turns REST and JSON failures into user actions, then accepts the response only when its ID
     * token is non-empty, decodes to claims, and passes validateAuthorizationToken against the
     * request that started the flow.
     */
    private static AuthTokenData fetchAuthToken (AuthorizationRequestModel request,
                                          String uri,
                                          StringBuffer authParams,
                                          LinkedHashMap<String, String> headerContentValues,
                                          TIRestCreator restHandler) throws TILicenseException {
        AuthorizationResponse response;
        IDToken idToken;
        TIJsonObject tokenData = null;
        try {
            tokenData = restHandler.executePostCall(uri, headerContentValues, authParams);
        } catch (RestException | TIJsonException e) {

            // A network failure gets a close action so the session can be kept, while any other
            // REST or JSON failure forces sign-out; the same exception is rethrown with the action
            // changed.
            if (e.getErrorCode().equals(LicenseErrorCode.TI_NetworkFailure)) {
                e.setErrorAction(LicenseErrorAction.CLOSE_ACTION);
            } else {
                e.setErrorAction(LicenseErrorAction.SIGNOUT_ACTION);
            }
            throw e;
        }
        response = new AuthorizationResponse();
        response.initialize(tokenData);
        if (!response.getIdToken().isEmpty()) {
            try {
                Map<String, Object> jwtClaims = TIJWTDecoderAPI.decodeToken(response.getIdToken());
                // Null claims leave idToken null, which falls through to the TokenMismatch error
                // below rather than being treated as success.
                if (jwtClaims != null) {
                    TIJsonObject tokenRes = TIJsonAPI.parseMapToJson(jwtClaims);
                    idToken = new IDToken(tokenRes);
                } else {
                    idToken = null;
                }
            } catch (TIJWTDecoderException e) {
                TILicenseLogger.logDetail(TAG, "Error Decoding Authorization");
                throw new AuthException(LicenseErrorCode.TI_TokenKeyError, "Invalid response parameters", LicenseErrorAction.SIGNOUT_ACTION, e);
            }

            if (idToken != null) {
                // Validation compares the decoded ID token with the request, so the same request
                // object must be passed here that built the body.
                if (response.validateAuthorizationToken(request, idToken)) {
                    String email = idToken.getEmail();
                    return new AuthTokenData(response, email);
                } else {
                    TILicenseLogger.logDetail(TAG, "Invalid response in authorization token");
                    throw new AuthException (LicenseErrorCode.TI_TokenMismatch, "Invalid response parameters", LicenseErrorAction.SIGNOUT_ACTION);
                }
            } else {
                TILicenseLogger.logDetail(TAG, "Invalid response in authorization token");
                throw new AuthException(LicenseErrorCode.TI_TokenMismatch, "Invalid response parameters", LicenseErrorAction.SIGNOUT_ACTION);
            }
        } else {
            TILicenseLogger.logDetail (TAG, "Invalid response in authorization token: No ID");
            throw new AuthException (LicenseErrorCode.TI_TokenMismatch, "Invalid response parameters", LicenseErrorAction.SIGNOUT_ACTION);
        }

    }

    /**
     * Public entry point: resolves the token endpoint, builds the body first so a bad request
     * fails before any network call, then posts it as a no-cache form submission.
     */
    public AuthTokenData initAuthorizationFlow (AuthorizationRequestModel request) throws TILicenseException {
        LinkedHashMap <String, String> headerContentValues;
        String uri;
        StringBuffer authParams;
        uri = LicenseConfig.getInstance().obtainTokenEndpoint();
        authParams = buildAuthParams(request);

        headerContentValues = new LinkedHashMap<String, String> ();
        headerContentValues.put("Content-Type", "application/x-www-form-urlencoded");
        headerContentValues.put ("Cache-Control", "no-cache");

        return fetchAuthToken(request, uri, authParams, headerContentValues, TIRestCreator.getInstance());

    }
}
