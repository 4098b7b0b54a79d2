/*
 * Tests license validation on claims built in memory for this machine and the configured feature.
 * The baseline set passes, and removing each required claim alone, or naming another machine, must
 * fail. Session and refresh windows are checked at both ends, and any error key in a reply must
 * count as a denial.
 */
package com.ti.et.smartview.license.consumption;

import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.config.hw.HardwareID;
import com.ti.et.smartview.license.json.TIJsonAPI;
import com.ti.et.smartview.license.model.LicenseData;
import org.junit.jupiter.api.Test;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The license checks, on claims built in memory.
 */
class LicenseValidatorTest {

    /**
     * Read from this machine, so the baseline claims name the machine running the tests.
     */
    private static final HardwareID HW = LicenseConfig.getInstance().getHardwareID();

    /**
     * Small fixed times keep the boundaries readable: iat 1000, exp 2000, ibb 500, ibe 3000, rfr
     * 1100. Copied into a HashMap because Map.of is immutable and the tests add and remove keys.
     */
    private static Map<String, Object> claims() {
        Map<String, Object> claims = new HashMap<>(Map.of("iss", "s", "jti", "j", "iat", 1000,
                "exp", 2000, "ibb", 500, "ibe", 3000, "rfr", 1100, "lic", "l",
                "hw", HW.getHWIDString()));
        // The feature claim's name comes from the configuration, so it is added after the fixed
        // claims.
        claims.put(LicenseConfig.getInstance().getFeatureName(), true);
        return claims;
    }

    private static LicenseResponse response(Map<String, Object> claims) {
        LicenseResponse response = new LicenseResponse();
        response.initialize(TIJsonAPI.parseMapToJson(claims, "token"));
        return response;
    }

    private static LicenseResponse without(String key) {
        Map<String, Object> claims = claims();
        claims.remove(key);
        return response(claims);
    }

    @Test
    void claimsMustNameThisMachineAndTheFeature() {
        assertTrue(response(claims()).validateLicense(HW));
        Map<String, Object> otherMachine = claims();
        // Any hw value other than this machine's must be refused.
        otherMachine.put("hw", "00000000-0000-0000-0000-000000000000");
        assertFalse(response(otherMachine).validateLicense(HW));
        // Removes each of the ten claims alone; the key is the assertion message, so a failure
        // names the missing claim.
        for (String key : new String[] {"lic", "hw", LicenseConfig.getInstance().getFeatureName(),
                "iss", "jti", "iat", "exp", "ibb", "ibe", "rfr"}) {
            assertFalse(without(key).validateLicense(HW), key);
        }
        // stored license data skips the response-only checks
        assertTrue(LicenseValidator.validateLicenseInformation(new LicenseData(without("lic")), HW));
    }

    @Test
    void sessionAndRefreshWindowsIncludeTheirEnds() {
        LicenseResponse license = response(claims());
        // The session window runs from ibb 500 to ibe 3000 inclusive: both ends pass, 499 and 3001
        // fail.
        assertTrue(license.validateLicense(HW, Instant.ofEpochSecond(500)));
        assertTrue(license.validateLicense(HW, Instant.ofEpochSecond(3000)));
        assertFalse(license.validateLicense(HW, Instant.ofEpochSecond(499)));
        assertFalse(license.validateLicense(HW, Instant.ofEpochSecond(3001)));
        // A null instant is refused, not treated as now.
        assertFalse(license.validateLicense(HW, null));

        // Refresh is allowed up to the exp claim 2000 inclusive and refused one second later.
        assertTrue(LicenseValidator.validateLicenseRefresh(license, HW, Instant.ofEpochSecond(2000)));
        assertFalse(LicenseValidator.validateLicenseRefresh(license, HW, Instant.ofEpochSecond(2001)));
    }

    @Test
    void anyErrorKeyMarksADenial() {
        // The baseline claims hold no error key, so they pass.
        assertTrue(LicenseValidator.validateLicenseElements(TIJsonAPI.parseMapToJson(claims())));
        // A lone key ending in "_errorCode" is enough for a denial.
        assertFalse(LicenseValidator.validateLicenseElements(
                TIJsonAPI.parseMapToJson(Map.of("feature_errorCode", "x"))));
    }
}
