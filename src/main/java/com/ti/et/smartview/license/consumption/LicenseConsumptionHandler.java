/*
 * Requests a license token for this machine and turns it into LicenseData.
 * initLicenseConsumptionFlow builds headers that carry the access token from AuthTokenData as a
 * bearer credential, builds the license URL from the configured endpoint, feature name and
 * hardware fingerprint, and then calls fetchLicense. fetchLicense posts the request, decodes the
 * returned JWT, rejects any claim set with an error key, and checks the parsed response against
 * the HardwareID before wrapping it. Failures throw with the close action for network errors and
 * with sign-out otherwise.
 */
package com.ti.et.smartview.license.consumption;

import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.config.hw.HardwareID;
import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.errors.LicenseErrorCode;
import com.ti.et.smartview.license.exceptions.LicenseConsumptionException;
import com.ti.et.smartview.license.exceptions.RestException;
import com.ti.et.smartview.license.exceptions.TIJWTDecoderException;
import com.ti.et.smartview.license.exceptions.TIJsonException;
import com.ti.et.smartview.license.exceptions.TILicenseException;
import com.ti.et.smartview.license.json.TIJsonAPI;
import com.ti.et.smartview.license.json.TIJsonObject;
import com.ti.et.smartview.license.jwt.TIJWTDecoderAPI;
import com.ti.et.smartview.license.model.AuthTokenData;
import com.ti.et.smartview.license.model.LicenseData;
import com.ti.et.smartview.license.rest.TIRestCreator;
import com.ti.et.smartview.license.utils.TILicenseLogger;
import com.ti.et.smartview.license.utils.TILicenseUtils;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

public class LicenseConsumptionHandler {

    private static final String TAG = LicenseConsumptionHandler.class.getName();

    /**
     * Fails with TI_FingerprintError when the HardwareID has not been initialized, because
     * getHWIDString returns null in that state.
     */
    private static String buildConsumptionUrl (HardwareID hardwareID) throws LicenseConsumptionException {
        String uri;
        String fingerprint;
        StringBuffer licenseLocUri = new StringBuffer();

        fingerprint = hardwareID.getHWIDString();

        if (fingerprint == null) {
            TILicenseLogger.logDetail(TAG, "Cannot obtain figerprint");
            throw new LicenseConsumptionException(LicenseErrorCode.TI_FingerprintError, "Cannot obtain fingerprint", LicenseErrorAction.SIGNOUT_ACTION);
        }

        try {
            uri = LicenseConfig.getInstance().obtainLicenseEndpoint();
            licenseLocUri.append(uri);
            // The feature name is added as a bare, encoded query key with no value; for endpoint
            // E, feature f and fingerprint U the result is E?f&consumptionMode=cache&hw=U.
            licenseLocUri.append("?").append(TILicenseUtils.encode(LicenseConfig.getInstance().getFeatureName()));
            licenseLocUri.append("&consumptionMode=cache");
            licenseLocUri.append("&hw=").append(TILicenseUtils.encode(fingerprint));
        } catch (UnsupportedEncodingException e) {
            TILicenseLogger.logDetail (TAG, "Cannot generate License Consumption URL: " + e.getMessage());
            throw new LicenseConsumptionException(LicenseErrorCode.TI_LicenseError, "Cannot generate License consumption URL", LicenseErrorAction.SIGNOUT_ACTION, e);
        }
        TILicenseLogger.logDetail (TAG, "License Consumption URL: " + licenseLocUri.toString());
        return licenseLocUri.toString();
    }

    /**
     * Returns only when the response decodes to claims, holds no error key, and passes
     * validateLicense for this hardware; every other path throws LicenseConsumptionException.
     */
    private static LicenseData fetchLicense (HardwareID hardwareID,
                                      String uri,
                                      LinkedHashMap<String, String> headerContentValues,
                                      TIRestCreator restHandler) throws TILicenseException {

        String responseTokenLicense;
        LicenseResponse response;
        Map<String, Object> jwtClaims;
        TIJsonObject licenseRes = null;
        LicenseData license;

        try {
            // This call returns the raw token text, which is JWT-decoded below.
            responseTokenLicense = restHandler.executePostCallToken(uri, headerContentValues);
        } catch (RestException | TIJsonException e ) {
            // Uses the same action mapping as the authorization flow: a network failure gets the
            // close action, anything else gets sign-out, and the original exception is rethrown.
            if (e.getErrorCode().equals(LicenseErrorCode.TI_NetworkFailure)) {
                e.setErrorAction(LicenseErrorAction.CLOSE_ACTION);
            } else {
                e.setErrorAction(LicenseErrorAction.SIGNOUT_ACTION);
            }
            throw e;
        }

        try {
            jwtClaims = TIJWTDecoderAPI.decodeToken(responseTokenLicense);
            // Null claims leave licenseRes null, which falls through to the "No valid license"
            // branch.
            if (jwtClaims != null) {
                // The raw token is passed to the JSON conversion together with its decoded claims.
                licenseRes = TIJsonAPI.parseMapToJson(jwtClaims, responseTokenLicense);
            }
        } catch (TIJWTDecoderException e) {
            TILicenseLogger.logDetail(TAG, "Error Decoding License");
            throw new LicenseConsumptionException(LicenseErrorCode.TI_TokenFormatError, "Invalid response param", LicenseErrorAction.SIGNOUT_ACTION, e);
        }
        if (licenseRes != null) {
            if (LicenseValidator.validateLicenseElements(licenseRes)) {
                response = new LicenseResponse();
                response.initialize(licenseRes);
                if (response.validateLicense(hardwareID)) {
                    license = new LicenseData(response);
                } else {
                    TILicenseLogger.logDetail(TAG, "Invalid Response in Consumption");
                    throw new LicenseConsumptionException(LicenseErrorCode.TI_TokenFormatError, "Invalid response param", LicenseErrorAction.SIGNOUT_ACTION);
                }
            } else {
                // When an error key is present, the server's per-feature error code, read under
                // the key "<feature>_errorCode", becomes the exception's code in place of a local
                // one.
                String error = licenseRes.getJsonStringValueByKey(LicenseConfig.getInstance().getFeatureName() + "_errorCode");
                TILicenseLogger.logDetail(TAG, "Error Response in Consumption");
                throw new LicenseConsumptionException(error, "Account does not have access to license", LicenseErrorAction.SIGNOUT_ACTION);
            }
        } else {
            TILicenseLogger.logDetail(TAG, "No valid license");
            throw new LicenseConsumptionException(LicenseErrorCode.TI_TokenFormatError, "Invalid response param", LicenseErrorAction.SIGNOUT_ACTION);
        }
        return license;
    }

    public LicenseData initLicenseConsumptionFlow (AuthTokenData authData) throws TILicenseException {
        String uri;
        LinkedHashMap<String, String> headerContentValues;

        LicenseData license;

        // Form content type, bearer access token and no-cache headers are inserted in this order;
        // the call itself passes no request body.
        headerContentValues = new LinkedHashMap<>();
        headerContentValues.put("Content-Type", "application/x-www-form-urlencoded");
        headerContentValues.put("Authorization", "Bearer " + authData.getAccessToken());
        headerContentValues.put ("Cache-Control", "no-cache");

        // Both the URL and the later response check take their HardwareID from LicenseConfig.
        uri = buildConsumptionUrl(LicenseConfig.getInstance().getHardwareID());
        license = fetchLicense(LicenseConfig.getInstance().getHardwareID(), uri, headerContentValues, TIRestCreator.getInstance());

        return license;
    }

}
