package com.ti.et.smartview.license.oauth;

import com.ti.et.smartview.license.exceptions.OAuthException;
import com.ti.et.smartview.license.oauth.request.OAuthRequest;

/**
 * One step of the browser sign-in or sign-out.
 */
public interface OAuthHandler {

    OAuthRequest generateRequest();

    Object obtainOAuthInformation() throws OAuthException;
}
