package com.ti.et.smartview.license.oauth;

import com.ti.et.smartview.license.exceptions.OAuthException;

/**
 * Starts a browser step and learns when the loopback listener is done.
 */
public interface OAuthTriggerInterface {

    void initialize();

    void triggerOAuthProcess() throws OAuthException;

    void updateSocketListenerStatus(boolean status);
}
