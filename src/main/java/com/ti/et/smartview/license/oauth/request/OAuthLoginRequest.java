package com.ti.et.smartview.license.oauth.request;

import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.errors.LicenseErrorCode;
import com.ti.et.smartview.license.exceptions.OAuthException;
import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Allows to generate the OAuth Login URL to Sign In the user. This particular version is a generator for a particular phase of the Sign In process
 */
public class OAuthLoginRequest implements OAuthRequest {

  /**
   * The log tag used to log messages
   */
  private static final String logTag = OAuthLoginRequest.class.getName();

  /**
   * List of scopes to generate the request
   */
  private static final List<String> scopes = Arrays.asList("openid", "profile", "email");

  /**
   * State, verifier and nonce are only set inside createLoginParams. They stay null until
   * generateOAuthURL has run, so the same instance must be used for both the URL and the later
   * checks.
   */
  private String state;

  private String codeVerifier;

  private String nonce;

  private SecureRandom random = new SecureRandom();

  public String getState() {
    return state;
  }

  public String getCodeVerifier() {
    return codeVerifier;
  }

  public String getNonce() {
    return nonce;
  }

  /**
   * The length counts random bytes, not characters. Base64url without padding gives ceil(4n/3)
   * characters, so 64 bytes become 86 characters, 28 become 38, and 10 become 14.
   */
  private String generateRandomString(final int length) {
    byte[] byteArray = new byte[length];
    random.nextBytes(byteArray);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(byteArray);
  }

  /**
   * This method provides the set of parameters and its corresponding values required to perform the SignIn process
   *
   * @return a Map will all parameters and its values
   * @throws OAuthException in case the parameters cannot be generated
   */
  private Map<String, String> createLoginParams() throws OAuthException {
    TILicenseLogger.logDetail(logTag, "Creating Login Request URL");
    // LinkedHashMap keeps the insertion order, so the query parameters appear in the order they
    // are put here.
    Map<String, String> params = new LinkedHashMap<String, String>();
    // Create the URL to create the port listener and use it for further processing
    try {
      String redirectUrl = this.generateRedirectURL();
      // PKCE: the challenge is the base64url SHA-256 of the ASCII verifier, which matches the S256
      // method sent below. An 86-character verifier falls within the 43-128 length range set by
      // RFC 7636.
      codeVerifier = generateRandomString(64);
      final byte[] ascii = this.codeVerifier.getBytes("US-ASCII");
      final MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
      messageDigest.update(ascii, 0, ascii.length);
      final byte[] digest = messageDigest.digest();
      String codeChallenge = Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
      state = generateRandomString(28);
      nonce = generateRandomString(10);
      // Values are URL-encoded here and appended to the URL as they are. They must not be encoded
      // again later.
      params.put("response_type", URLEncoder.encode("code", "UTF-8"));
      params.put("client_id", URLEncoder.encode(LicenseConfig.getInstance().getClientId(), "UTF-8"));
      params.put("scope", URLEncoder.encode(String.join(" ", scopes), "UTF-8"));
      params.put("redirect_uri", URLEncoder.encode(redirectUrl, "UTF-8"));
      params.put("code_challenge_method", URLEncoder.encode("S256", "UTF-8"));
      params.put("code_challenge", URLEncoder.encode(codeChallenge, "UTF-8"));
      params.put("state", URLEncoder.encode(state, "UTF-8"));
      params.put("nonce", URLEncoder.encode(this.nonce, "UTF-8"));
    } catch (UnsupportedEncodingException ex) {
      TILicenseLogger.logDetail(logTag, "Unable to generate Login call: " + ex.getMessage());
      params.clear();
      throw new OAuthException(LicenseErrorCode.TI_SignInInitError, "Cannot generate Sign In Params", LicenseErrorAction.CLOSE_ACTION, ex);
    } catch (IOException ex) {
      TILicenseLogger.logDetail(logTag, "Unable to set up port: " + ex.getMessage());
      params.clear();
      throw new OAuthException(LicenseErrorCode.TI_SignInInitError, "Cannot generate Sign In Params", LicenseErrorAction.CLOSE_ACTION, ex);
    } catch (NoSuchAlgorithmException ex) {
      TILicenseLogger.logDetail(logTag, "Cannot generate code challange: " + ex.getMessage());
      params.clear();
      throw new OAuthException(LicenseErrorCode.TI_SignInInitError, "Cannot generate Sign In Params", LicenseErrorAction.CLOSE_ACTION, ex);
    }
    return params;
  }

  /**
   * This method creates the URL that is used as the response URL on the Authentication Server in case the SignIn is successful, based on the local port
   *
   * @return the port URL to set as response value
   * @throws IOException in case the port cannot be obtained
   */
  @Override
  public String generateRedirectURL() throws IOException {
    // The redirect goes to loopback on the configured port, where the socket listener must be
    // bound to receive the code.
    return "http://127.0.0.1:" + LicenseConfig.getInstance().getPort() + "/login";
  }

  /**
   * This method generates the OAuth URL used to execute the Sign In request. It generates the corresponding parameters and assembles them into the URL
   *
   * @return the Sign In URL
   * @throws OAuthException in case an error occurs on this part of the process
   */
  @Override
  public String generateOAuthURL() throws OAuthException {
    String loginURL = null;
    Map<String, String> params = this.createLoginParams();
    // An empty map is treated as a parameter failure, although createLoginParams already throws on
    // its own errors.
    if (!params.isEmpty()) {
      try {
        StringBuilder urlParams = new StringBuilder();
        urlParams.append(LicenseConfig.getInstance().obtainLoginEndpointToken());
        Iterator<String> iterator = params.keySet().iterator();
        boolean firstValue = true;
        String key;
        while (iterator.hasNext()) {
          key = iterator.next();
          if (firstValue) {
            firstValue = false;
            urlParams.append("?" + key + "=");
          } else {
            urlParams.append("&" + key + "=");
          }
          urlParams.append(params.get(key));
        }
        // URI.create and toURL throw an unchecked IllegalArgumentException on bad syntax or a
        // URL with no scheme; it is turned into an OAuthException like a malformed URL.
        URI uri = URI.create(urlParams.toString());
        loginURL = uri.toURL().toString();
        TILicenseLogger.logDetail(logTag, "Login URL: " + loginURL);
      } catch (MalformedURLException | IllegalArgumentException ex) {
        TILicenseLogger.logDetail(OAuthLoginRequest.class.getName(), "Unable to generate Login url.");
        throw new OAuthException(LicenseErrorCode.TI_SignInInitError, "Unable to generate Login URL", LicenseErrorAction.CLOSE_ACTION, ex);
      }
    } else {
      TILicenseLogger.logDetail(logTag, "Cannot generate login parameters");
      throw new OAuthException(LicenseErrorCode.TI_SignInInitError, "Cannot generate Sign In Params", LicenseErrorAction.CLOSE_ACTION);
    }
    return loginURL;
  }

}
