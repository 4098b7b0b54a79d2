package com.ti.et.smartview.license.release;

import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.errors.LicenseErrorCode;
import com.ti.et.smartview.license.exceptions.ReleaseException;
import com.ti.et.smartview.license.exceptions.RestException;
import com.ti.et.smartview.license.exceptions.TIJsonException;
import com.ti.et.smartview.license.exceptions.TILicenseException;
import com.ti.et.smartview.license.json.TIJsonObject;
import com.ti.et.smartview.license.model.AuthTokenData;
import com.ti.et.smartview.license.model.LicenseData;
import com.ti.et.smartview.license.model.LicenseStoreData;
import com.ti.et.smartview.license.rest.TIRestCreator;
import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.util.LinkedHashMap;

/**
 * This class handles the Release flow
 *
 */
public class ReleaseHandler
{
    /**
     * Log info
     */
    private static final String TAG = ReleaseHandler.class.getName();

    /**
     * This method executes a post to the release endpoint. It returns true when
     * success response, otherwise it throws a TILicenseException with the cause
     * @param url release endpoint
     * @param headers request headers
     * @return true when the release data is valid
     * @throws TILicenseException
     */
    private static boolean executeReleasePost(String url, LinkedHashMap headers, TIRestCreator restCreator) throws TILicenseException
    {
        TIJsonObject jinfo;

        try
        {
            jinfo = restCreator.executePostCall(url, headers);
        }
        catch (RestException | TIJsonException ex)
        {
            // Network failures keep their own code and are raised with no action, so the session
            // survives. Every other failure is rewritten as a sign-out error that forces sign-out,
            // and the original code is kept as the message.
            if (ex.getErrorCode().equals(LicenseErrorCode.TI_NetworkFailure))
            {
                ex.setErrorAction(LicenseErrorAction.NO_ACTION);
            }
            else
            {
                ex.setExceptionMessage(ex.getErrorCode());
                ex.setErrorCode(LicenseErrorCode.TI_SignOutError);
                ex.setErrorAction(LicenseErrorAction.FORCE_SIGNOUT_ACTION);
            }

            throw ex;
        }

        // The server reply is checked against the stored license; a reply that fails the check
        // also forces sign-out.
        if (ReleaseValidator.validateRelease(jinfo, LicenseStoreData.getInstance().getLicenseData()))
        {
            return true;
        }
        else
        {
            throw new ReleaseException(LicenseErrorCode.TI_SignOutError,
                                       "Invalid Release Data",
                                       LicenseErrorAction.FORCE_SIGNOUT_ACTION); // force to do sign out
        }
    }

    /**
     * This method executes the operations of the release flow.
     * @return true when success response, otherwise it throws a TILicenseException.
     * @throws TILicenseException this exception contains the error code and the error action.
     */
    public boolean initReleaseFlow() throws TILicenseException
    {
        // auth token
        AuthTokenData atData = LicenseStoreData.getInstance().getAuthTokenData();

        //headers
        LinkedHashMap headers = new LinkedHashMap();
        headers.put("Content-Type", "application/x-www-form-urlencoded");
        // A NullPointerException is thrown if no auth token data is stored; a sign-in must have
        // happened first.
        headers.put("Authorization", "Bearer " + atData.getAccessToken());
        headers.put("Cache-Control", "no-cache");

        LicenseData licenseData = LicenseStoreData.getInstance().getLicenseData();
        LicenseConfig config = LicenseConfig.getInstance();

        // Adding JTI
        StringBuffer urlBuilder = new StringBuffer();

        urlBuilder.append(config.obtainReleaseEndpoint());
        // The JTI is sent as a bare query key with no name, followed by a "release" flag, for
        // example "?abc&release".
        urlBuilder.append("?").append(licenseData.getJTI());
        urlBuilder.append("&release");

        // The logged URL contains the JTI but not the bearer token.
        TILicenseLogger.logDetail(TAG, "Release URL: "+ urlBuilder.toString());

        return executeReleasePost(urlBuilder.toString(), headers, TIRestCreator.getInstance());
    }
}
