/*
 * Provides static checks for license data: that the license fields are present and positive, that
 * the license matches this machine's fingerprint, and that a given instant falls inside the
 * license window. validateLicenseContinueSession combines the field check with the window check,
 * and validateLicenseRefresh adds that the instant is not past the EXP time.
 * validateLicenseElements works on the raw JSON and only screens for error keys. The boolean
 * checks report failure by returning false.
 */
package com.ti.et.smartview.license.consumption;

import com.ti.et.smartview.license.config.hw.HardwareID;
import com.ti.et.smartview.license.json.TIJsonObject;
import com.ti.et.smartview.license.model.LicenseData;
import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.time.Instant;
import java.util.Date;

public class LicenseValidator {

    private static final String TAG = LicenseValidator.class.getName();

    private LicenseValidator() {}
    /**
     * IBB and IBE are read as epoch seconds, and both bounds are inclusive; with IBB 100 and IBE
     * 200, an instant at second 100 or 200 passes and one at 201 fails. A null instant fails.
     */
    private static boolean isWithinLicensePeriod (LicenseData licenseData, Instant nowTimeUTC) {
        if (nowTimeUTC != null) {
            Instant validSince;
            Instant validUntil;
            TILicenseLogger.logDetail(TAG, "Now: " + new Date(nowTimeUTC.toEpochMilli()));
            validSince = Instant.ofEpochSecond(licenseData.getIBB());
            TILicenseLogger.logDetail(TAG, "License Start: " + new Date(validSince.toEpochMilli()));
            validUntil = Instant.ofEpochSecond(licenseData.getIBE());
            TILicenseLogger.logDetail(TAG, "License End: " + new Date(validUntil.toEpochMilli()));
            if (!nowTimeUTC.isBefore(validSince) && !nowTimeUTC.isAfter(validUntil)) {
                return true;
            } else {
                TILicenseLogger.logDetail(TAG, "License Invalid");
                return false;
            }
        } else {
            TILicenseLogger.logDetail(TAG, "Missing parameters for validation");
            return false;
        }
    }

    /**
     * The lic, fingerprint and feature-name checks apply only when the data is a LicenseResponse;
     * any other LicenseData only needs non-empty ISS and JTI and positive IBB, IBE, IAT, EXP and
     * RFR. The hardware check fails when hw is missing, empty, not a UUID, or different from this
     * machine's id.
     */
    public static boolean validateLicenseInformation (LicenseData licenseData, HardwareID hardwareID) {
        TILicenseLogger.logDetail(TAG, "Validate License Data");
        if (licenseData instanceof LicenseResponse) {
            if ((((LicenseResponse) licenseData).getLic() == null) ||
                ((LicenseResponse) licenseData).getLic().isEmpty()) {
                return false;
            }

            if ((((LicenseResponse) licenseData).getHw() == null)  ||
                (((LicenseResponse) licenseData).getHw().isEmpty()) ||
                !hardwareID.compareHWID(((LicenseResponse) licenseData).getHw())) {
                TILicenseLogger.logDetail(TAG, "Fingerprint invalid");
                return false;
            }
            if (!((LicenseResponse) licenseData).getFeatureName()) {
                TILicenseLogger.logDetail(TAG, "Feature Name invalid");
                return false;
            }
        }
        if ((licenseData.getISS() == null) || licenseData.getISS().isEmpty()) {
            return false;
        }

        if ((licenseData.getJTI() == null) || licenseData.getJTI().isEmpty()) {
            return false;
        }

        // A zero or negative timestamp is treated as missing, so such a license is rejected before
        // any time comparison takes place.
        if ((licenseData.getIBB() <= 0) || (licenseData.getIBE() <= 0)) {
            return false;
        }
        if ((licenseData.getIAT() <= 0) || (licenseData.getEXP() <= 0)) return false;
        if (licenseData.getRFR() <= 0) return false;

        return true;
    }

    public static boolean validateLicenseContinueSession (LicenseData licenseData, HardwareID hardwareID, Instant dateGMT) {
        TILicenseLogger.logDetail(TAG, "Continue Session Validation");
        if (!validateLicenseInformation(licenseData, hardwareID)) return false;
        if (!isWithinLicensePeriod(licenseData, dateGMT)) return false;
        return true;
    }

    /**
     * Runs after the period check, so the instant must lie within IBB to IBE and also not be after
     * EXP; with EXP 150, second 150 passes and 151 fails.
     */
    public static boolean validateLicenseRefresh (LicenseData licenseData, HardwareID hardwareID, Instant dateGMT) {
        Instant expirationDate;
        TILicenseLogger.logDetail(TAG, "Refresh Validation");
        if (! validateLicenseInformation(licenseData, hardwareID)) return false;
        if (! isWithinLicensePeriod(licenseData, dateGMT)) return false;

        if (dateGMT != null) {
            expirationDate = Instant.ofEpochSecond(licenseData.getEXP());
            TILicenseLogger.logDetail(TAG, "Session End: " + new Date(expirationDate.toEpochMilli()));
            if (dateGMT.isAfter(expirationDate)) {
                TILicenseLogger.logDetail(TAG, "License Invalid");
                return false;
            } else {
                return true;
            }
        } else {
            TILicenseLogger.logDetail(TAG, "Missing parameters for validation");
            return false;
        }
    }

    /**
     * Matching is a case-sensitive substring test on key names, so a key such as
     * "feature_errorCode" makes this return false, while an empty object returns true.
     */
    public static boolean validateLicenseElements(TIJsonObject licenseComposite) {
        boolean res = true;
        for (String key : licenseComposite.getJsonValues().keySet()) {
            if (key.contains("error")) {
                res= false;
                break;
            }
        }
        return res;
    }
}
