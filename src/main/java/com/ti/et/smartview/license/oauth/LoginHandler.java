package com.ti.et.smartview.license.oauth;

import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.errors.LicenseErrorCode;
import com.ti.et.smartview.license.exceptions.OAuthException;
import com.ti.et.smartview.license.model.LoginData;
import com.ti.et.smartview.license.oauth.request.OAuthLoginRequest;
import com.ti.et.smartview.license.oauth.request.OAuthRequest;
import com.ti.et.smartview.license.oauth.socket.OAuthSocketListener;
import com.ti.et.smartview.license.oauth.ui.OAuthLogInDialogBridge;
import com.ti.et.smartview.license.oauth.ui.OAuthLoginTrigger;
import com.ti.et.smartview.license.utils.TILicenseLogger;
import com.ti.et.smartview.license.utils.TILicenseUtils;

/**
 * This class provides the basic utility required for the Sign In process
 */
public class LoginHandler implements OAuthHandler {

  /**
   * The log tag used to log messages
   */
  private static final String logTag = LoginHandler.class.getName();

  private boolean interactive;

  private OAuthLogInDialogBridge dialogBridge;

  /**
   * When interactive is false, the dialog bridge is never used; a mock trigger is used instead.
   */
  public LoginHandler(OAuthLogInDialogBridge dialogBridge, boolean interactive) {
    this.interactive = interactive;
    this.dialogBridge = dialogBridge;
  }

  /**
   * Generates the OAuthRequest to execute the Sign In request
   *
   * @return the OAuthRequest
   */
  @Override
  public OAuthRequest generateRequest() {
    return (new OAuthLoginRequest());
  }

  /**
   * Executes the Sign In request and collects the authorization code returned by the authentication server
   *
   * @return the login data with the authorization code, or null if no response was received
   * @throws OAuthException in case an error occurs on this part of the process
   */
  @Override
  public LoginData obtainOAuthInformation() throws OAuthException {
    OAuthLoginRequest request = (OAuthLoginRequest) this.generateRequest();
    OAuthSocketListener listener = new OAuthSocketListener();
    OAuthTriggerInterface trigger;
    // Only the interactive trigger needs initialize() before it is triggered.
    if (interactive) {
      trigger = new OAuthLoginTrigger(this.dialogBridge, request, listener);
      trigger.initialize();
    } else {
      trigger = new MockOAuthLoginTrigger(request, listener);
    }
    LoginData loginData = null;
    if (TILicenseUtils.isInternetEnabled()) {
      trigger.triggerOAuthProcess();
      TILicenseLogger.logDetail(logTag, "Continue with process after completing the socket listener");
      // The response map is filled by the local listener after the browser redirect.
      if (listener.getResponse() != null) {
        if (listener.getResponse().containsKey("code") && listener.getResponse().containsKey("state")) {
          // The code is never logged, because it can be exchanged for tokens.
          TILicenseLogger.logDetail(logTag, "Code: [hidden]");
          TILicenseLogger.logDetail(logTag, "State: " + listener.getResponse().get("state"));
          // The returned state must equal the one this request generated; otherwise the response
          // is rejected.
          if (!request.getState().equals(listener.getResponse().get("state"))) {
            throw new OAuthException(LicenseErrorCode.TI_SignInInitError, "Invalid Response", LicenseErrorAction.CLOSE_ACTION);
          }
          loginData = new LoginData(listener.getResponse().get("code"), request);
        } else if (listener.getResponse().containsKey("error")) {
          TILicenseLogger.logDetail(logTag, "Error: " + listener.getResponse().get("error"));
          String errorCode = listener.getResponse().get("error");
          if (errorCode.equals("GenericErrorCode")) {
            throw new OAuthException(LicenseErrorCode.TI_SignInInitError, listener.getResponse().get("error"), LicenseErrorAction.CLOSE_ACTION);
          }
          // Any other error value from the server is passed through as both the error code and the
          // message.
          throw new OAuthException(listener.getResponse().get("error"), listener.getResponse().get("error"), LicenseErrorAction.CLOSE_ACTION);
        } else {
          // The response has neither code+state nor error. The message here is therefore whatever
          // the map holds for "error", possibly null.
          throw new OAuthException(LicenseErrorCode.TI_SignInInitError, listener.getResponse().get("error"), LicenseErrorAction.CLOSE_ACTION);
        }
      } else {
        TILicenseLogger.logDetail(logTag, "No data generated - Closed");
      }
    } else {
      TILicenseLogger.logDetail(logTag, "No Network Connection");
      throw new OAuthException(LicenseErrorCode.TI_NetworkFailure, "Offline Launch", LicenseErrorAction.CLOSE_ACTION);
    }
    return loginData;
  }

}
