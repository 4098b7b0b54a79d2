/*
 * Base mediator for the license session. Authorization and license consumption each go through a
 * new handler per call. Their results are written into the LicenseStoreData singleton, which the
 * save action later persists. A refresh always runs in this order: first, only if
 * AuthorizationValidator says so, the authorization token is renewed and stored. Then a license
 * consumption call is made with the current token, and its result replaces the stored license
 * data. Consumption comes second because it needs the current token.
 */
package com.ti.et.smartview.license.mediator;

import com.ti.et.smartview.license.authorization.AuthorizationHandler;
import com.ti.et.smartview.license.authorization.AuthorizationValidator;
import com.ti.et.smartview.license.authorization.request.AuthorizationRefreshRequest;
import com.ti.et.smartview.license.authorization.request.AuthorizationRequestModel;
import com.ti.et.smartview.license.consumption.LicenseConsumptionHandler;
import com.ti.et.smartview.license.errors.TILicenseError;
import com.ti.et.smartview.license.exceptions.TILicenseException;
import com.ti.et.smartview.license.model.AuthTokenData;
import com.ti.et.smartview.license.model.LicenseData;
import com.ti.et.smartview.license.model.LicenseStoreData;
import com.ti.et.smartview.license.storage.LicenseStorageHandler;
import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.time.Instant;

public class CommonLicenseMediator {

    private static final String logTag = CommonLicenseMediator.class.getName();

    /**
     * Keeps only the code and action of the exception for the listener-facing error.
     */
    protected static TILicenseError toLicenseError(TILicenseException e) {
        return new TILicenseError(e.getErrorCode(), e.getErrorAction());
    }

    /**
     * Builds a refresh request from the current token, runs the full authorization flow with it,
     * and stores the new token before returning it. If the flow throws, the store keeps the old
     * token.
     */
    protected final AuthTokenData refreshAuthorization(AuthTokenData authTokenData)
            throws TILicenseException {
        TILicenseLogger.logDetail(logTag, "Updating Authorization");
        AuthorizationRefreshRequest refreshRequest = createAuthRefreshRequest(authTokenData);
        AuthTokenData updatedAuthData = authorizationAction(refreshRequest);

        LicenseStoreData.getInstance().setAuthTokenData(updatedAuthData);

        return updatedAuthData;
    }

    /**
     * The license data in the store is replaced only if consumption succeeds.
     */
    protected final void updateLicenseSession(AuthTokenData authTokenData)
            throws TILicenseException {
        TILicenseLogger.logDetail(logTag, "Updating License Session");
        LicenseData licenseData = licenseConsumptionAction(authTokenData);

        LicenseStoreData.getInstance().setLicenseData(licenseData);
    }

    public AuthorizationRefreshRequest createAuthRefreshRequest(AuthTokenData currAuthTokenData) {
        return new AuthorizationRefreshRequest(currAuthTokenData);
    }

    public AuthTokenData authorizationAction(AuthorizationRequestModel authRequest) throws
            TILicenseException {
        TILicenseLogger.logDetail(logTag, "Going to start the Authorization Token flow");
        AuthorizationHandler handler = new AuthorizationHandler();
        return handler.initAuthorizationFlow(authRequest);
    }

    public LicenseData licenseConsumptionAction(AuthTokenData authTokenData) throws
            TILicenseException {
        TILicenseLogger.logDetail(logTag, "Going to start the License Consumption Flow");
        LicenseConsumptionHandler handler = new LicenseConsumptionHandler();

        return handler.initLicenseConsumptionFlow(authTokenData);
    }

    /**
     * Reads the token, license data and key data from the store at the moment of the call, so it
     * should follow any store updates that need to be persisted.
     */
    public boolean saveLicenseInformationAction(LicenseStorageHandler storageHandler) {
        TILicenseLogger.logDetail(logTag, "Initializing Save Process");

        return storageHandler.saveLicenseInfo(LicenseStoreData.getInstance().getAuthTokenData(),
                LicenseStoreData.getInstance().getLicenseData(),
                LicenseStoreData.getInstance().getPKData());
    }

    public boolean deleteLicenseInformationAction(LicenseStorageHandler storageHandler) {
        TILicenseLogger.logDetail(logTag, "Initializing delete process");

        return storageHandler.deleteLicenseInfo();
    }

    /**
     * synchronized so two refreshes on the same mediator can't interleave their token and license
     * store updates.
     */
    public synchronized void refreshAction(Instant askTime) throws TILicenseException {
        TILicenseLogger.logInfo(logTag, "Start Refresh Process");
        AuthTokenData currAuthTokenData = LicenseStoreData.getInstance().getAuthTokenData();

        // askTime is the moment the validator uses to decide whether the token needs renewing. If
        // it does not, the stored token is passed through unchanged.
        if (AuthorizationValidator.validateAuthorizationRefresh(currAuthTokenData,
                LicenseStoreData.getInstance().getLicenseData(), askTime)) {

            currAuthTokenData = refreshAuthorization(currAuthTokenData);
        }

        updateLicenseSession(currAuthTokenData);
    }
}
