package com.ti.et.smartview.license.rest.proxy;

import com.ti.et.smartview.license.model.ProxyData;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Answers the proxy's authentication requests with the user's credentials.
 */
public class TIAuthenticator extends Authenticator {

    private final ProxyData proxyData;
    private final String scheme;

    public TIAuthenticator(ProxyData proxyData, String scheme) {
        this.proxyData = proxyData;
        this.scheme = scheme;
    }

    /**
     * Only the proxy is answered, and only for the scheme it asked for when one is known.
     */
    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        if (getRequestorType() != RequestorType.PROXY
                || (!scheme.isEmpty() && !scheme.equalsIgnoreCase(getRequestingScheme()))) {
            return null;
        }
        String password = (proxyData.getPassword() == null) ? "" : proxyData.getPassword();
        return new PasswordAuthentication(proxyData.getUserName(), password.toCharArray());
    }
}
