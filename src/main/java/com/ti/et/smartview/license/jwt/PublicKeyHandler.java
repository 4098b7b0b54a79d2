/*
 * Downloads the signing public key from the configured endpoint and turns it into PKData.
 * initPublicKey supplies the endpoint, headers and shared REST client to fetchPublicKey.
 * fetchPublicKey makes the GET call, chooses an error action for transport or JSON failures, and
 * extracts the single key from the "keys" array. A response without a usable key becomes a sign-in
 * error, while a null response body yields null.
 */
package com.ti.et.smartview.license.jwt;

import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.errors.LicenseErrorCode;
import com.ti.et.smartview.license.exceptions.RestException;
import com.ti.et.smartview.license.exceptions.TIJsonException;
import com.ti.et.smartview.license.exceptions.TILicenseException;
import com.ti.et.smartview.license.json.TIJsonAPI;
import com.ti.et.smartview.license.json.TIJsonObject;
import com.ti.et.smartview.license.model.PKData;
import com.ti.et.smartview.license.rest.TIRestCreator;
import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.util.LinkedHashMap;

public class PublicKeyHandler {

    private static final String logTag = PublicKeyHandler.class.getName();

    /**
     * A network failure is given CLOSE_ACTION and any other call or parsing failure is given
     * SIGNOUT_ACTION, before the same exception is rethrown.
     */
    private static PKData fetchPublicKey(String pkEndpoint, LinkedHashMap httpHeaders,
                                        TIRestCreator restCreator) throws TILicenseException {
        TIJsonObject responseJson;

        try {
            responseJson = restCreator.executeGetCall(pkEndpoint, httpHeaders );
        } catch (RestException | TIJsonException e) {
            if (e.getErrorCode().equals(LicenseErrorCode.TI_NetworkFailure)) {
                e.setErrorAction(LicenseErrorAction.CLOSE_ACTION);
            } else {
                e.setErrorAction(LicenseErrorAction.SIGNOUT_ACTION);
            }
            throw e;
        }

        if (responseJson != null) {

            PublicKeyResponse pkResponse = null;

            // Stripping the brackets turns a one-element array such as [{"n":"…","e":"…"}] into
            // the object text {"n":"…","e":"…"}, which is then parsed as a single JSON object.
            String keysJsonStr = responseJson.getJsonStringValueByKey("keys")
                    .replace("[", "")
                    .replace("]", "");

            // An empty array "[]" leaves an empty string, so pkResponse stays null and the check
            // below throws.
            if (keysJsonStr.isEmpty()) {
                TILicenseLogger.logDetail(logTag, "PK response does not contain specific format");
            } else {
                TIJsonObject pkJsonObject = TIJsonAPI.parseStringToJson(keysJsonStr);
                if (pkJsonObject == null) {
                    TILicenseLogger.logDetail(logTag, "PK response invalid");
                } else {
                    pkResponse = new PublicKeyResponse();
                    pkResponse.initialize(pkJsonObject);
                }
            }

            // Covers both an unparseable key object and one that fails validatePK, and reports
            // them as TI_SignInInitError with sign-out.
            if (pkResponse == null || !pkResponse.validatePK()) {
                TILicenseLogger.logDetail(logTag, "Invalid PK");
                throw new TILicenseException(LicenseErrorCode.TI_SignInInitError, "Invalid PK",
                        LicenseErrorAction.SIGNOUT_ACTION);
            }

            return new PKData(pkResponse);
        }
        // Reached only when the GET call returned no JSON. initiatePKAction in LicenseMediator
        // treats this null as a decoder setup failure.
        return null;
    }

    public PKData initPublicKey() throws TILicenseException {
        LinkedHashMap<String, String> httpHeaders = new LinkedHashMap();
        httpHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        httpHeaders.put("Cache-Control", "no-cache");

        return fetchPublicKey(LicenseConfig.getInstance().obtainPKEndpoint(), httpHeaders,
                TIRestCreator.getInstance());
    }
}
