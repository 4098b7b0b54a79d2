/*
 * A lazily created singleton that provides the library's settings, endpoint URLs, hardware ID and
 * token decoder. Each setting is looked up when asked for: a JVM system property wins, then the
 * bundled file's value, else an empty string. Endpoint URLs are rebuilt on every call from the
 * environment URL and the default locale's language, so a change to either applies to the next
 * call. The hardware ID and the decoder are each created once and kept. A decoder that accepts a
 * key is installed into TIJWTDecoderAPI for later decoding.
 */
package com.ti.et.smartview.license.config;

import com.ti.et.smartview.license.config.hw.HardwareID;
import com.ti.et.smartview.license.jwt.JWTDecoderImplementation;
import com.ti.et.smartview.license.jwt.TIJWTDecoderAPI;
import com.ti.et.smartview.license.model.PKData;
import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

/**
 * The library's settings, read from license.properties; a JVM system property of the same name
 * overrides each one.
 */
public class LicenseConfig {

    private static final String logTag = LicenseConfig.class.getName();
    private static final String SETTINGS_FILE = "/license.properties";

    private static LicenseConfig instance;

    private final Properties settings = new Properties();
    private HardwareID hardwareID;
    private JWTDecoderImplementation jwtDecoder;

    private LicenseConfig() {
        // The file is loaded once for the life of the singleton. An IOException is logged rather
        // than thrown, and getters then fall back to system properties or "".
        try (InputStream in = LicenseConfig.class.getResourceAsStream(SETTINGS_FILE)) {
            settings.load(in);
        } catch (IOException e) {
            TILicenseLogger.logError(logTag, "Cannot read settings: " + SETTINGS_FILE);
        }
    }

    public static synchronized LicenseConfig getInstance() {
        if (instance == null) {
            instance = new LicenseConfig();
        }
        return instance;
    }

    private String getSetting(String key) {
        // For example, -Dlicense.port=9000 gives "9000" even when the file says 8080, and a key
        // found in neither place gives "".
        return System.getProperty(key, settings.getProperty(key, ""));
    }

    public String getEnvironmentURL() {
        return getSetting("license.environmentURL");
    }

    public String getClientId() {
        return getSetting("license.clientId");
    }

    public String getFeatureName() {
        return getSetting("license.featureName");
    }

    public int getPort() {
        // Needs a numeric setting; an empty or non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        return Integer.parseInt(getSetting("license.port"));
    }

    /**
     * A relative path is taken from the user's home folder.
     */
    public String getAcctPath() {
        // Path.resolve returns an absolute setting unchanged, and an empty setting yields the home
        // folder itself. For example, home /home/u with ".lic/acct" gives /home/u/.lic/acct.
        return Paths.get(System.getProperty("user.home")).resolve(getSetting("license.acctPath"))
                .toString();
    }

    /**
     * Synchronized so that concurrent first callers share one HardwareID, which is initialized
     * before any caller receives it.
     */
    public synchronized HardwareID getHardwareID() {
        if (hardwareID == null) {
            hardwareID = new HardwareID();
            hardwareID.initalize();
        }
        return hardwareID;
    }

    /**
     * One decoder is kept; the first key it accepts stays in force.
     */
    public synchronized boolean initializeJWTDecoder(PKData pkData) {
        if (jwtDecoder == null) {
            jwtDecoder = new JWTDecoderImplementation();
        }
        // When this returns false, TIJWTDecoderAPI keeps whatever handler it already had. If it
        // had none, its decodeToken returns null.
        boolean initialized = jwtDecoder.initializeVerification(pkData);
        if (initialized) {
            TIJWTDecoderAPI.setDecoderHandler(jwtDecoder);
        }
        return initialized;
    }

    private LicTokenEndpoint endpoint() {
        // A fresh endpoint object is built on every call, so none is cached.
        return new LicTokenEndpoint(getEnvironmentURL(), Locale.getDefault().getLanguage());
    }

    public String obtainLoginEndpointToken() {
        return endpoint().getLoginURL();
    }

    public String obtainPKEndpoint() {
        return endpoint().getPKURL();
    }

    public String obtainTokenEndpoint() {
        return endpoint().getTokenURL();
    }

    public String obtainLicenseEndpoint() {
        return endpoint().getLicenseURL();
    }

    public String obtainReleaseEndpoint() {
        return endpoint().getReleaseURL();
    }

    public String obtainLogoutEndpoint() {
        return endpoint().getLogoutURL();
    }
}
