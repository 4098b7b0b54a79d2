package com.ti.et.smartview.license.config;

public class LicTokenEndpoint {
    private String baseUrl = "";
    private String localePath = "";
    enum EndpointPath {
        LOGIN("/user/oauth20/authz"),
        PK("/.well-known/jwks.json"),
        AUTH("/user/oauth20/token"),
        LICENSE("/authz/.jwt"),
        RELEASE("/authz/.json"),
        LOGOUT("/user/oauth20/signout");

        String path;

        EndpointPath (String path) {
            this.path = path;
        }
    }

    public LicTokenEndpoint(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * The locale must be non-null because equals is called on it; any value other than "en"
     * becomes a leading "/" path segment.
     */
    public LicTokenEndpoint(String baseUrl, String locale) {
        this.baseUrl = baseUrl;
        this.localePath = locale.equals("en") ? "" : "/" + locale;
    }

    public String getLoginURL() {
        return baseUrl + localePath + EndpointPath.LOGIN.path;
    }

    public String getPKURL() {
        return baseUrl + EndpointPath.PK.path;
    }

    public String getTokenURL() {
        return baseUrl + EndpointPath.AUTH.path;
    }

    public String getLicenseURL() {
        return baseUrl + EndpointPath.LICENSE.path;
    }

    public String getReleaseURL() {
        return baseUrl + EndpointPath.RELEASE.path;
    }

    public String getLogoutURL() {
        return baseUrl + localePath + EndpointPath.LOGOUT.path;
    }

}
