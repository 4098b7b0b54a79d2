package com.ti.et.smartview.license.oauth;

import com.ti.et.smartview.license.model.ProxyData;
import com.ti.et.smartview.license.oauth.ui.OAuthProxyDialogBridge;

/**
 * Asks the user for the proxy's credentials through the host's dialog.
 */
public class ProxyAuthHandler {

    private final OAuthProxyDialogBridge dialogBridge;

    public ProxyAuthHandler(OAuthProxyDialogBridge dialogBridge) {
        this.dialogBridge = dialogBridge;
    }

    /**
     * @return the credentials, or null when the user cancels
     */
    public ProxyData obtainProxyAuthInformation(boolean retry) {
        return dialogBridge.showProxyDialog(retry);
    }
}
