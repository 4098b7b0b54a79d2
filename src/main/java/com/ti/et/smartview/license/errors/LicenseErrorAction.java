package com.ti.et.smartview.license.errors;

/**
 * What the host should do after an error.
 */
public enum LicenseErrorAction {
    NO_ACTION,
    CLOSE_ACTION,
    SIGNOUT_ACTION,
    FORCE_SIGNOUT_ACTION
}
