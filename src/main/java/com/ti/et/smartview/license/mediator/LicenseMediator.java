/*
 * Drives the license life cycle for an application and reports results through the listener.
 * initializeFlow restores a stored session and refreshes it, or runs proxy authentication, login,
 * public key setup, authorization and consumption. It then saves the session and starts a
 * background TIRefreshHandler. The release, logout, close and cancel flows pause, resume or shut
 * down that refresher, renew or consume as needed, and delete or save the stored session. Several
 * flows persist a refreshed token even after a later step fails, by checking
 * LicenseStoreData.isTokenUpdated.
 */
package com.ti.et.smartview.license.mediator;

import com.ti.et.smartview.license.authorization.AuthorizationValidator;
import com.ti.et.smartview.license.authorization.request.AuthorizationRequest;
import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.errors.LicenseErrorCode;
import com.ti.et.smartview.license.errors.TILicenseError;
import com.ti.et.smartview.license.exceptions.OAuthException;
import com.ti.et.smartview.license.exceptions.TILicenseException;
import com.ti.et.smartview.license.exports.ITILicenseListener;
import com.ti.et.smartview.license.jwt.PublicKeyHandler;
import com.ti.et.smartview.license.model.AuthTokenData;
import com.ti.et.smartview.license.model.EntitlementInformation;
import com.ti.et.smartview.license.model.LicenseData;
import com.ti.et.smartview.license.model.LicenseStoreData;
import com.ti.et.smartview.license.model.LoginData;
import com.ti.et.smartview.license.model.PKData;
import com.ti.et.smartview.license.model.ProxyData;
import com.ti.et.smartview.license.oauth.LoginHandler;
import com.ti.et.smartview.license.oauth.LogoutHandler;
import com.ti.et.smartview.license.oauth.ProxyAuthHandler;
import com.ti.et.smartview.license.oauth.ui.OAuthLogInDialogBridge;
import com.ti.et.smartview.license.oauth.ui.OAuthProxyDialogBridge;
import com.ti.et.smartview.license.refresh.TIRefreshHandler;
import com.ti.et.smartview.license.release.ReleaseHandler;
import com.ti.et.smartview.license.storage.LicenseStorageHandler;
import com.ti.et.smartview.license.utils.TILicenseLogger;
import com.ti.et.smartview.license.utils.TIProxy;

import java.time.Instant;

public class LicenseMediator extends CommonLicenseMediator {

    private static final String logTag = LicenseMediator.class.getName();

    private ITILicenseListener listener;
    private OAuthLogInDialogBridge logInDialog;
    private OAuthProxyDialogBridge proxyDialog;
    private LicenseStorageHandler storageHandler;
    private TIRefreshHandler refreshHandler;
    /**
     * Passed to LoginHandler to choose its login mode; true unless setIsUIFlow changes it.
     */
    private boolean uiFlow = true;

    public LicenseMediator(ITILicenseListener listener, OAuthLogInDialogBridge logInDialog,
                           OAuthProxyDialogBridge proxyDialog) {
        this.listener = listener;
        this.logInDialog = logInDialog;
        this.proxyDialog = proxyDialog;

        // Stored sessions are read from and written to the account path taken from config at
        // construction.
        storageHandler = new LicenseStorageHandler(LicenseConfig.getInstance().getAcctPath());
    }

    public void setIsUIFlow(boolean uiFlow) {
        this.uiFlow = uiFlow;
    }

    public boolean getIsUIFlow() {
        return uiFlow;
    }

    /**
     * Failures of the logout call are only logged, so callers continue with the local cleanup they
     * have already done.
     */
    private static void performLogout() {
        TILicenseLogger.logDetail(logTag, "Going to start the logout flow");
        LogoutHandler handler = new LogoutHandler();
        try {
            handler.obtainOAuthInformation();
        } catch (OAuthException e) {
            TILicenseLogger.logDetail(logTag, "Could not execute logout call: " + e.getMessage());
        }
    }

    /**
     * Returns true only after a session is established and the refresher is started. Each path
     * also notifies the listener, with true, false or an error.
     */
    public boolean initializeFlow() {
        TILicenseLogger.logInfo(logTag, "Starting LM process");
        boolean doLogin = true;

        try {
            // The hardware ID is passed in so stored information is read only for this machine. If
            // reading fails, whatever is stored is deleted and a new login follows.
            if (storageHandler.readLicenseInfo(LicenseConfig.getInstance().getHardwareID())) {
                TILicenseLogger.logDetail(logTag, "License Information found and valid");
                doLogin = false;
            } else {
                boolean result = deleteLicenseInformationAction(storageHandler);
                TILicenseLogger.logDetail(logTag, "Continue Session Delete: " + result);
            }

            if (!doLogin) {
                try {
                    TILicenseLogger.logDetail(logTag, "Start Continue Session Refresh");
                    // A restored session always renews its token here, without consulting
                    // AuthorizationValidator, before consuming the license.
                    AuthTokenData refreshAuthToken =
                            refreshAuthorization(LicenseStoreData.getInstance().getAuthTokenData());
                    updateLicenseSession(refreshAuthToken);

                    boolean result = saveLicenseInformationAction(storageHandler);

                    TILicenseLogger.logDetail(logTag, "Continue Session Refresh Save: " + result);
                } catch (TILicenseException e) {
                    TILicenseLogger.logError(logTag, "Continue Session: Could not refresh lic");
                    // An entitlement error or an expired offline session ends the stored session.
                    // Other failures keep it so the application can run offline.
                    if (e.getErrorType() == TILicenseException.LicenseErrorType.ENTITLEMENT_ERROR ||
                            LicenseStoreData.getInstance().getLicenseData().isOffSessExp()) {
                        if (deleteLicenseInformationAction(storageHandler)) {
                            TILicenseError error = toLicenseError(e);
                            listener.validateLicenseResult(error);
                            return false;
                        }
                        // Stored session could not be removed: fall back to a new login
                        doLogin = true;
                    } else {
                        // The token may have been renewed even though consumption failed. Saving
                        // it keeps the stored session on the newer token.
                        if (LicenseStoreData.getInstance().isTokenUpdated()) {
                            TILicenseLogger.logDetail(logTag, "Authorization updated: trying to save " +
                                    "information");
                            boolean result = saveLicenseInformationAction(storageHandler);
                            TILicenseLogger.logDetail(logTag, "Continue Session Auth Refresh Save: " +
                                    result);
                        }
                        TILicenseLogger.logDetail(logTag, "Application will launch as if offline");
                    }
                } finally {
                    // In finally so the updated-token marker is handled whether the
                    // continue-session refresh succeeded or failed.
                    LicenseStoreData.getInstance().restoreTokenUpdated();
                }
            }

            if (doLogin) {
                boolean loginFlow = true;

                // Proxy credentials are collected only when a proxy is in use and asks for
                // authentication. An abandoned or invalid proxy login skips the login dialog.
                if (TIProxy.isProxyUsed() && TIProxy.isProxyAuthRequired()) {
                    ProxyData proxyData = startProxyFlow();
                    if (proxyData == null || proxyData.isInvalid()) {
                        loginFlow = false;
                    }
                }

                if (loginFlow) {
                    LoginData loginData = startLoginFlow();
                    if (loginData != null) {
                        // The public key is fetched and the JWT decoder set up before
                        // authorization. A failure here throws CLOSE_ACTION before any
                        // authorization request is made.
                        PKData pkData = initiatePKAction();

                        AuthTokenData authToken = authorizationAction(new AuthorizationRequest
                                (loginData));
                        LicenseData licenseData = licenseConsumptionAction(authToken);

                        // All three pieces go into the store together, so the save that follows
                        // persists a consistent set.
                        LicenseStoreData.getInstance().setData(authToken, licenseData, pkData);

                        // A failed save throws a storage error. The outer catch turns it into a
                        // listener error and returns false.
                        if (!saveLicenseInformationAction(storageHandler)) {
                            throw new TILicenseException(
                                    LicenseErrorCode.TI_StorageError,
                                    "Failed to save information",
                                    LicenseErrorAction.SIGNOUT_ACTION);
                        }
                    } else {
                        loginFlow = false;
                    }
                }

                // Covers a cancelled proxy login and a null login result; the listener gets false
                // rather than an error.
                if (!loginFlow) {
                    TILicenseLogger.logDetail(logTag, "No actions from login process");
                    listener.validateLicenseResult(false);
                    return false;
                }
            }

            // A new handler is created on each successful call.
            refreshHandler = new TIRefreshHandler(listener, storageHandler);
            boolean refreshStarted = true;
            if (!refreshHandler.isAlive()) {
                refreshHandler.start();
            } else {
                refreshStarted = false;
            }

            if (!refreshStarted) {
                return false;
            }

            // Recorded after the refresher starts, as the starting point for later refresh timing.
            LicenseStoreData.getInstance().setLastRefreshTime(Instant.now());

            listener.validateLicenseResult(true);
            return true;
        } catch (TILicenseException e) {
            TILicenseLogger.logDetail(logTag, "Initialize Error");
            TILicenseError error = toLicenseError(e);
            listener.validateLicenseResult(error);
            return false;
        }
    }

    /**
     * Repeats until the proxy stops asking for authentication, or until the dialog returns null or
     * invalid data. It returns the last data obtained.
     */
    public ProxyData startProxyFlow() {

        ProxyData proxyData = null;
        // Set once the proxy still asks for authentication after a first attempt
        boolean authRetry = false;

        do {
            TILicenseLogger.logDetail(logTag, "Going to start the proxy authentication flow");
            ProxyAuthHandler proxyAuthHandler = new ProxyAuthHandler(proxyDialog);
            // authRetry is false on the first pass and true on later ones, so the handler can tell
            // the user that earlier credentials were rejected.
            proxyData = proxyAuthHandler.obtainProxyAuthInformation(authRetry);

            if (proxyData == null || proxyData.isInvalid()) {
                break;
            }

            // Installs the credentials before the loop condition checks the proxy again.
            TIProxy.setAuthenticator(proxyData);

        } while (authRetry = TIProxy.isProxyAuthRequired());

        return proxyData;
    }

    private LoginData startLoginFlow() {
        TILicenseLogger.logDetail(logTag, "Going to start the login flow");
        LoginHandler loginHandler = new LoginHandler(logInDialog, uiFlow);
        LoginData loginData = loginHandler.obtainOAuthInformation();

        if (loginData != null) {
            TILicenseLogger.logDetail(logTag, "LoginData: " + loginData);
        }

        return loginData;
    }

    /**
     * Throws TI_NetworkFailure with CLOSE_ACTION if no key was returned or LicenseConfig could not
     * initialize the JWT decoder with it.
     */
    private PKData initiatePKAction() throws TILicenseException {
        TILicenseLogger.logDetail(logTag, "Public Key Action");
        PublicKeyHandler keyHandler = new PublicKeyHandler();

        PKData initPKData = keyHandler.initPublicKey();

        if ((initPKData == null) || !LicenseConfig.getInstance().initializeJWTDecoder(initPKData)) {
            TILicenseLogger.logError(logTag, "Unable to set up decoder");
            throw new TILicenseException(LicenseErrorCode.TI_NetworkFailure,
                    "Failed to set up decoder", LicenseErrorAction.CLOSE_ACTION);
        }

        return initPKData;
    }

    public EntitlementInformation getEntitlementInformation() {
        TILicenseLogger.logInfo(logTag, "Obtain Entitlement Information");
        return LicenseStoreData.getInstance().getEntitlementInformation();
    }

    /**
     * Stops the refresher if it is running and deletes stored information. It returns true whether
     * or not the delete succeeded, and releaseLicenseFlow uses that value to mark the session as
     * cleaned up.
     */
    private boolean cleanupSession() {

        if (refreshHandler != null && refreshHandler.isAlive()) {
            refreshHandler.shutdown();
        }

        deleteLicenseInformationAction(storageHandler);
        return true;
    }

    /**
     * Returns null when nothing went wrong, or an error for the listener. The refresher is paused
     * first so it can't renew or consume while the release runs.
     */
    public TILicenseError releaseLicenseFlow() {
        TILicenseLogger.logInfo(logTag, "Starting release process");
        TILicenseError licenseError = null;

        if (refreshHandler != null && refreshHandler.isAlive()) {
            refreshHandler.pause();
        }

        try {
            TILicenseLogger.logInfo(logTag, "Start Release Refresh Process");
            AuthTokenData currAuthTokenData = LicenseStoreData.getInstance().getAuthTokenData();

            // Renews the token only when the validator says it is due, so the release request uses
            // a current token.
            if (AuthorizationValidator.validateAuthorizationRefresh(currAuthTokenData,
                    LicenseStoreData.getInstance().getLicenseData(), Instant.now())) {
                refreshAuthorization(currAuthTokenData);
            }
        } catch (TILicenseException e) {
            // A network failure keeps the session: its action becomes NO_ACTION and the refresher
            // resumes. Any other failure ends the session.
            if (e.getErrorCode().equals(LicenseErrorCode.TI_NetworkFailure)) {
                e.setErrorAction(LicenseErrorAction.NO_ACTION);
                if (refreshHandler != null) {
                    refreshHandler.restore();
                }
            } else {
                cleanupSession();
            }
            return toLicenseError(e);
        }

        try {
            TILicenseLogger.logDetail(logTag, "Going to release license");
            ReleaseHandler releaseHandler = new ReleaseHandler();

            // Only a successful release clears the local session and calls logout. If
            // initReleaseFlow returns false, neither happens and null is returned.
            if (releaseHandler.initReleaseFlow()) {
                cleanupSession();
                performLogout();
            }
        } catch (TILicenseException e) {
            boolean noErrorAction = false;

            // If the token was renewed before the release failed, it is saved. If that save fails,
            // the error becomes a storage error with sign-out and the session is cleaned up.
            if (LicenseStoreData.getInstance().isTokenUpdated()) {
                if (!saveLicenseInformationAction(storageHandler)) {
                    e.setErrorCode(LicenseErrorCode.TI_StorageError);
                    e.setErrorAction(LicenseErrorAction.SIGNOUT_ACTION);
                    noErrorAction = cleanupSession();
                }
            }

            licenseError = toLicenseError(e);

            // The refresher is resumed unless cleanupSession has already shut it down.
            if (!noErrorAction && refreshHandler != null) {
                refreshHandler.restore();
            }
        }

        return licenseError;
    }

    /**
     * Local cleanup comes first, so the stored session is removed even when the logout call fails.
     */
    public void logoutFlow() {
        cleanupSession();
        performLogout();
    }

    /**
     * Lets any refresh in progress finish, stops the refresher, then makes one last consumption
     * call with the stored token and saves the result. Failures are only logged.
     */
    public void closeRefreshFlow() {
        TILicenseLogger.logInfo(logTag, "Starting Close refresh process");

        try {
            if (refreshHandler != null && refreshHandler.isAlive()) {
                // Waiting first keeps a running refresh from being cut off between its store
                // update and its save.
                if (refreshHandler.isRefreshExecuting()) {
                    TILicenseLogger.logDetail(logTag, "Refresh process is executing. Waiting to be " +
                            "completed");
                    boolean status = refreshHandler.waitForCompletion();
                    TILicenseLogger.logDetail(logTag, "Status: " + status);
                }

                refreshHandler.shutdown();
            }

            TILicenseLogger.logDetail(logTag, "Start Close Refresh Process");
            AuthTokenData currAuthTokenData = LicenseStoreData.getInstance().getAuthTokenData();

            updateLicenseSession(currAuthTokenData);
            saveLicenseInformationAction(storageHandler);
        } catch (TILicenseException e) {
            TILicenseLogger.logError(logTag, "Failed to perform refresh process at close: " + e
                    .getErrorCode());
        }
    }

    /**
     * Stops the refresher without updating or saving the session.
     */
    public void cancelRefreshProcess() {
        TILicenseLogger.logDetail(logTag, "Canceling Refresh");

        if (refreshHandler != null && refreshHandler.isAlive()) {
            refreshHandler.shutdown();
        }
    }
}
