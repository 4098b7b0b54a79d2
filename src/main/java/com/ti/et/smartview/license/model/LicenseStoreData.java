/*
 * Holds one process-wide session of auth tokens, license and public key behind a single instance.
 * Every instance method is synchronized on it, so values written by the sign-in flows are seen by
 * the refresh thread and the other way round. setData replaces all three at once, while
 * setAuthTokenData also raises a flag that stays up until restoreTokenUpdated clears it.
 * getEntitlementInformation copies tokens, license and last refresh time under one lock, so all
 * three come from the same moment.
 */
package com.ti.et.smartview.license.model;

import java.time.Instant;

/**
 * The session in memory: tokens, license and key, shared by the flows and the refresh thread.
 */
public class LicenseStoreData {

    /**
     * Created when the class loads, so getInstance needs no lock.
     */
    private static final LicenseStoreData instance = new LicenseStoreData();

    private AuthTokenData authTokenData;
    private LicenseData licenseData;
    private PKData pkData;
    /**
     * Only setAuthTokenData sets this; setData leaves it as it was.
     */
    private boolean tokenUpdated;
    /**
     * Null until setLastRefreshTime runs; setData does not reset it.
     */
    private Instant lastRefreshTime;

    private LicenseStoreData() {
    }

    public static LicenseStoreData getInstance() {
        return instance;
    }

    /**
     * Passing three nulls empties the session, as TestHost.prepare does.
     */
    public synchronized void setData(AuthTokenData authTokenData, LicenseData licenseData,
                                     PKData pkData) {
        this.authTokenData = authTokenData;
        this.licenseData = licenseData;
        this.pkData = pkData;
    }

    public synchronized AuthTokenData getAuthTokenData() {
        return authTokenData;
    }

    /**
     * Marks the token as updated until restoreTokenUpdated.
     */
    public synchronized void setAuthTokenData(AuthTokenData authTokenData) {
        this.authTokenData = authTokenData;
        tokenUpdated = true;
    }

    public synchronized LicenseData getLicenseData() {
        return licenseData;
    }

    public synchronized void setLicenseData(LicenseData licenseData) {
        this.licenseData = licenseData;
    }

    public synchronized PKData getPKData() {
        return pkData;
    }

    public synchronized boolean isTokenUpdated() {
        return tokenUpdated;
    }

    public synchronized void restoreTokenUpdated() {
        tokenUpdated = false;
    }

    public synchronized void setLastRefreshTime(Instant lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public synchronized EntitlementInformation getEntitlementInformation() {
        EntitlementInformation information = new EntitlementInformation();
        information.setAuthTokenData(authTokenData);
        information.setLicenseData(licenseData);
        information.setLastRefresh(lastRefreshTime);
        return information;
    }
}
