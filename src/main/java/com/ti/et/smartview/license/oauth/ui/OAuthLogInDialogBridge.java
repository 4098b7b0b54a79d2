package com.ti.et.smartview.license.oauth.ui;

/**
 * Implemented by the host: the dialog shown while the user signs in through the browser.
 */
public interface OAuthLogInDialogBridge {

    /**
     * Shows the dialog; may return at once or block until it is closed.
     *
     * @param cancelAction to run when the user cancels the sign-in
     */
    void showLogInDialog(Runnable cancelAction);

    /**
     * Closes the dialog if it is still open; may be called more than once.
     */
    void closeLogInDialog();
}
