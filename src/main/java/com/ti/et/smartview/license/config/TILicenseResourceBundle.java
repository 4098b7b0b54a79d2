/*
 * Loads the messages bundle for the default locale once, when the class is first used. A missing
 * bundle makes that initialization fail.
 */
package com.ti.et.smartview.license.config;

import java.util.ResourceBundle;

/**
 * The library's display texts.
 */
public final class TILicenseResourceBundle {

    public static final ResourceBundle BUNDLE =
            ResourceBundle.getBundle("com.ti.et.smartview.license.config.messages");

    private TILicenseResourceBundle() {
    }
}
