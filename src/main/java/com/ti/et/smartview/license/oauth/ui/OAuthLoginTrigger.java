/*
 * Drives an interactive sign-in. triggerOAuthProcess starts the socket listener on the login URL,
 * shows the host's dialog, then blocks on a one-shot latch. The listener ends the wait through
 * updateSocketListenerStatus, which counts the latch down and closes the dialog. initialize must
 * run before each trigger, since it creates the latch both methods use.
 */
package com.ti.et.smartview.license.oauth.ui;

import com.ti.et.smartview.license.exceptions.OAuthException;
import com.ti.et.smartview.license.oauth.OAuthTriggerInterface;
import com.ti.et.smartview.license.oauth.request.OAuthLoginRequest;
import com.ti.et.smartview.license.oauth.socket.OAuthSocketListener;
import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.util.concurrent.CountDownLatch;

/**
 * Interactive sign-in: opens the browser, shows the host's dialog and waits until the listener is
 * done or the user cancels.
 */
public class OAuthLoginTrigger implements OAuthTriggerInterface {

    private static final String logTag = OAuthLoginTrigger.class.getName();

    private final OAuthLogInDialogBridge dialogBridge;
    private final OAuthLoginRequest request;
    private final OAuthSocketListener listener;
    /**
     * Null until initialize; a fresh latch with count 1 is needed for every attempt.
     */
    private CountDownLatch listenerDone;

    public OAuthLoginTrigger(OAuthLogInDialogBridge dialogBridge, OAuthLoginRequest request,
                             OAuthSocketListener listener) {
        this.dialogBridge = dialogBridge;
        this.request = request;
        this.listener = listener;
    }

    @Override
    public void initialize() {
        listenerDone = new CountDownLatch(1);
    }

    /**
     * Cancelling closes the sockets, which ends the listener and so the wait.
     */
    @Override
    public void triggerOAuthProcess() throws OAuthException {
        try {
            listener.executeSocketListener(request.generateOAuthURL(), this);
            // The bridge may block here or return at once; either way the latch wait follows.
            dialogBridge.showLogInDialog(listener::closeSockets);
            // If the listener already finished while the dialog was shown, the count is 0 and this
            // returns at once.
            listenerDone.await();
        } catch (InterruptedException e) {
            TILicenseLogger.logDetail(logTag, "Sign in wait interrupted");
            // Restores the interrupt flag; the method then returns normally instead of throwing.
            Thread.currentThread().interrupt();
        } finally {
            // The dialog may already be closed by updateSocketListenerStatus; the bridge accepts
            // repeated closes.
            dialogBridge.closeLogInDialog();
            listener.closeSockets();
        }
    }

    @Override
    public void updateSocketListenerStatus(boolean status) {
        TILicenseLogger.logDetail(logTag, "Socket listener done: " + status);
        // Releases the thread waiting in triggerOAuthProcess.
        listenerDone.countDown();
        dialogBridge.closeLogInDialog();
    }
}
