package com.ti.et.smartview.license.authorization.request;

/**
 * A request to the token endpoint.
 */
public interface AuthorizationRequestModel {

    String getGrantType();

    boolean isRefreshProcess();
}
