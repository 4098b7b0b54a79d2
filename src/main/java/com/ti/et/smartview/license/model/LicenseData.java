/*
 * Holds the claims of a license token, namely issuer, ID, issue time, expiry, ibb, ibe and refresh
 * time, along with the raw token. LicenseResponse fills the protected fields from decoded claims.
 * The public constructor copies such a response into a plain LicenseData and drops its license,
 * hardware and feature values. The offSessExp flag comes from no claim and is not copied, so it
 * starts as false until a caller sets it.
 */
package com.ti.et.smartview.license.model;

import com.ti.et.smartview.license.consumption.LicenseResponse;

/**
 * The claims of a license token (times in epoch seconds) and the token itself.
 */
public class LicenseData {

    public static final String LICENSE_TOKEN = "license_token";

    protected String iss;
    protected String jti;
    protected long iat;
    protected long exp;
    protected long ibb;
    protected long ibe;
    /**
     * AuthorizationValidator treats rfr - iat as one refresh period. For example, iat 1000 and rfr
     * 4600 give 3600 seconds.
     */
    protected long rfr;
    protected String originalResponse;
    /**
     * The only mutable field; it is set after construction and is not part of the stored line.
     */
    private boolean offSessExp;

    protected LicenseData() {
    }

    public LicenseData(LicenseResponse response) {
        iss = response.getISS();
        jti = response.getJTI();
        iat = response.getIAT();
        exp = response.getEXP();
        ibb = response.getIBB();
        ibe = response.getIBE();
        rfr = response.getRFR();
        originalResponse = response.originalResponse;
    }

    public String getISS() {
        return iss;
    }

    public String getJTI() {
        return jti;
    }

    public long getIAT() {
        return iat;
    }

    public long getEXP() {
        return exp;
    }

    public long getIBB() {
        return ibb;
    }

    public long getIBE() {
        return ibe;
    }

    public long getRFR() {
        return rfr;
    }

    public boolean isOffSessExp() {
        return offSessExp;
    }

    public void setOffSessExp(boolean offSessExp) {
        this.offSessExp = offSessExp;
    }

    /**
     * @return the license token as a "key=value" line of the stored account file
     */
    public String getOriginalResponseAsProperty() {
        // A token of "abc" gives "license_token=abc". A null token gives "license_token=null"
        // through string concatenation.
        return LICENSE_TOKEN + "=" + originalResponse;
    }
}
