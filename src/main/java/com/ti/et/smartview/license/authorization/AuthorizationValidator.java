package com.ti.et.smartview.license.authorization;

import com.ti.et.smartview.license.model.AuthTokenData;
import com.ti.et.smartview.license.model.LicenseData;

import java.time.Instant;

public final class AuthorizationValidator {

    private AuthorizationValidator() {
    }

    /**
     * @return true when the access token no longer holds until the license's next refresh,
     * one refresh period (RFR - IAT) after askTime
     */
    public static boolean validateAuthorizationRefresh(AuthTokenData authTokenData,
                                                       LicenseData licenseData, Instant askTime) {
        long tokenEnd = authTokenData.getIssuedAt() + authTokenData.getExpiresIn();
        long nextRefresh = askTime.getEpochSecond() + licenseData.getRFR() - licenseData.getIAT();
        return tokenEnd <= nextRefresh;
    }
}
