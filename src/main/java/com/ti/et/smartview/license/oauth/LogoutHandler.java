package com.ti.et.smartview.license.oauth;

import com.ti.et.smartview.license.exceptions.OAuthException;
import com.ti.et.smartview.license.oauth.request.OAuthLogoutRequest;
import com.ti.et.smartview.license.oauth.request.OAuthRequest;
import com.ti.et.smartview.license.utils.TILicenseLogger;

/**
 * This class provides the basic utility required for the Sign Out process
 */
public class LogoutHandler implements OAuthHandler {

  /**
   * The log tag used to log messages
   */
  private static final String logTag = LogoutHandler.class.getName();

  /**
   * Generates the OAuthRequest to execute the Sign Out request
   *
   * @return the OAuthRequest
   */
  @Override
  public OAuthRequest generateRequest()  {
    return new OAuthLogoutRequest();
  }

  /**
   * Executes the Sign Out request in the browser
   *
   * @return whether the browser was called
   * @throws OAuthException in case an error occurs on this part of the process
   */
  @Override
  public Boolean obtainOAuthInformation() throws OAuthException {
    OAuthLogoutRequest request = (OAuthLogoutRequest) this.generateRequest();
    OAuthLogoutTrigger trigger = new OAuthLogoutTrigger(request);
    TILicenseLogger.logDetail(logTag, "Execute logout process in the browser");
    trigger.triggerOAuthProcess();
    return trigger.isBrowserCall();
  }

}
