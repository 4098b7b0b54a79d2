package com.ti.et.smartview.license.oauth.request;

import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.exceptions.OAuthException;
import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.io.IOException;

/**
 * Allows to generate the OAuth Logout URL to Sign Out the user. This particular version is a generator for a particular phase of the Sign Out process
 */
public class OAuthLogoutRequest implements OAuthRequest {

  /**
   * The log tag used to log messages
   */
  private static final String logTag = OAuthLogoutRequest.class.getName();

  /**
   * This method creates the URL that is used as the response URL in case logout is successful. In the case of the logout operation, no response should be received.
   * This means this method IS NOT a valid one for this context
   *
   * @return the port URL to set as response value. For this case is Null
   */
  @Override
  public String generateRedirectURL() throws IOException {
    // Not required for Logout Operation
    return null;
  }

  /**
   * This method generates the OAuth URL used to execute the Logout request. It generates the corresponding parameters and assembles them into the URL
   *
   * @return the Logout URL
   * @throws OAuthException in case an error occurs on this part of the process
   */
  @Override
  public String generateOAuthURL() throws OAuthException {
    // The client id is appended without URL encoding. The only parameter sent is oauthConsumerKey;
    // no state or redirect is involved.
    StringBuffer logoutURL = new StringBuffer();
    logoutURL.append(LicenseConfig.getInstance().obtainLogoutEndpoint());
    logoutURL.append("?oauthConsumerKey=");
    logoutURL.append(LicenseConfig.getInstance().getClientId());
    TILicenseLogger.logDetail(logTag, "Logout URL: " + logoutURL.toString());
    return logoutURL.toString();
  }

}
