/*
 * Signs out by opening the logout request's URL in the system browser, with no reply awaited and
 * no socket listener involved. An IOException from the launch becomes an OAuthException carrying
 * the sign-out error code and no follow-up action.
 */
package com.ti.et.smartview.license.oauth;

import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.errors.LicenseErrorCode;
import com.ti.et.smartview.license.exceptions.OAuthException;
import com.ti.et.smartview.license.oauth.request.OAuthLogoutRequest;
import com.ti.et.smartview.license.utils.TIBrowserLauncher;

import java.io.IOException;

/**
 * Opens the sign-out page in the browser; no reply comes back.
 */
public class OAuthLogoutTrigger implements OAuthTriggerInterface {

    private final OAuthLogoutRequest request;
    /**
     * False until a launch returns without an IOException; nothing resets it.
     */
    private boolean browserCall;

    public OAuthLogoutTrigger(OAuthLogoutRequest request) {
        this.request = request;
    }

    @Override
    public void initialize() {
    }

    @Override
    public void triggerOAuthProcess() throws OAuthException {
        try {
            TIBrowserLauncher.executeURLInBrowser(request.generateOAuthURL());
            // Set only after the launch call returned, so a failed launch leaves it false.
            browserCall = true;
        } catch (IOException e) {
            throw new OAuthException(LicenseErrorCode.TI_SignOutError, "Cannot open the browser",
                    LicenseErrorAction.NO_ACTION, e);
        }
    }

    /**
     * Sign-out uses no listener, so a status is ignored.
     */
    @Override
    public void updateSocketListenerStatus(boolean status) {
    }

    public boolean isBrowserCall() {
        return browserCall;
    }
}
