package com.ti.et.smartview.license.oauth.request;

import com.ti.et.smartview.license.exceptions.OAuthException;

import java.io.IOException;

/**
 * Builds the URL of a browser step.
 */
public interface OAuthRequest {

    String generateRedirectURL() throws IOException;

    String generateOAuthURL() throws OAuthException;
}
