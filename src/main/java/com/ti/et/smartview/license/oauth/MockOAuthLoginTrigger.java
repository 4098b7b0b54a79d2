/*
 * Runs a sign-in with no dialog. triggerOAuthProcess hands the login request's URL and itself to
 * the socket listener, and the listener later reports through updateSocketListenerStatus, which
 * here only logs.
 */
package com.ti.et.smartview.license.oauth;

import com.ti.et.smartview.license.exceptions.OAuthException;
import com.ti.et.smartview.license.oauth.request.OAuthLoginRequest;
import com.ti.et.smartview.license.oauth.socket.OAuthSocketListener;
import com.ti.et.smartview.license.utils.TILicenseLogger;

/**
 * Sign-in without a dialog: the listener itself waits for the browser's redirect.
 */
public class MockOAuthLoginTrigger implements OAuthTriggerInterface {

    private static final String logTag = MockOAuthLoginTrigger.class.getName();

    private final OAuthLoginRequest request;
    private final OAuthSocketListener listener;

    public MockOAuthLoginTrigger(OAuthLoginRequest request, OAuthSocketListener listener) {
        this.request = request;
        this.listener = listener;
    }

    /**
     * No per-attempt state exists here, so there is nothing to set up.
     */
    @Override
    public void initialize() {
    }

    @Override
    public void triggerOAuthProcess() throws OAuthException {
        try {
            listener.executeSocketListener(request.generateOAuthURL(), this);
        } finally {
            // Runs whether the listener returns or throws, so the sockets are released after every
            // attempt.
            listener.closeSockets();
        }
    }

    @Override
    public void updateSocketListenerStatus(boolean status) {
        TILicenseLogger.logDetail(logTag, "Socket listener done: " + status);
    }
}
