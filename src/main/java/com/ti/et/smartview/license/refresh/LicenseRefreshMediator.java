/*
 * Performs one background refresh through the inherited mediator actions. refreshAction runs with
 * the current instant, the session is saved through the storage handler, and that instant is then
 * recorded as the last refresh in the shared session. A TILicenseException from either step is
 * logged and returned as a host error, which handleRefreshError forwards to the listener.
 */
package com.ti.et.smartview.license.refresh;

import com.ti.et.smartview.license.errors.TILicenseError;
import com.ti.et.smartview.license.exceptions.TILicenseException;
import com.ti.et.smartview.license.exports.ITILicenseListener;
import com.ti.et.smartview.license.mediator.CommonLicenseMediator;
import com.ti.et.smartview.license.model.LicenseStoreData;
import com.ti.et.smartview.license.storage.LicenseStorageHandler;
import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.time.Instant;

/**
 * One background refresh: renews the session, saves it and reports errors to the host.
 */
public class LicenseRefreshMediator extends CommonLicenseMediator {

    private static final String logTag = LicenseRefreshMediator.class.getName();

    private final ITILicenseListener listener;
    private final LicenseStorageHandler storageHandler;

    public LicenseRefreshMediator(ITILicenseListener listener, LicenseStorageHandler storageHandler) {
        this.listener = listener;
        this.storageHandler = storageHandler;
    }

    /**
     * @return null when the session was renewed, otherwise the error for the host
     */
    public TILicenseError executeRefresh() {
        // One instant serves both the refresh check and the recorded refresh time, so the two
        // agree.
        Instant now = Instant.now();
        try {
            refreshAction(now);
            // A false save is only logged; the refresh still counts as done and its time is
            // recorded.
            boolean saved = saveLicenseInformationAction(storageHandler);
            TILicenseLogger.logDetail(logTag, "Refresh Save: " + saved);
            LicenseStoreData.getInstance().setLastRefreshTime(now);
            return null;
        } catch (TILicenseException e) {
            TILicenseLogger.logError(logTag, "Refresh failed: " + e.getErrorCode());
            // The last refresh time stays unchanged when refreshing or saving throws.
            return toLicenseError(e);
        }
    }

    public void handleRefreshError(TILicenseError error) {
        listener.validateLicenseResult(error);
    }
}
