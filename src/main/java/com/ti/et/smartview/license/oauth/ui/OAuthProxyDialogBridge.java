package com.ti.et.smartview.license.oauth.ui;

import com.ti.et.smartview.license.model.ProxyData;

/**
 * Implemented by the host: asks the user for the proxy's credentials.
 */
public interface OAuthProxyDialogBridge {

    /**
     * @param retry true when the credentials given last were refused
     * @return the credentials, or null when the user cancels
     */
    ProxyData showProxyDialog(boolean retry);
}
