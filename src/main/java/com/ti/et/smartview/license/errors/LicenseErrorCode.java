package com.ti.et.smartview.license.errors;

/**
 * The library's own error codes. Codes are strings, because the server's codes pass through the
 * same errors unchanged.
 */
public final class LicenseErrorCode {

    public static final String TI_NetworkFailure = "TI_NetworkFailure";
    public static final String TI_StorageError = "TI_StorageError";
    public static final String TI_AuthorizationError = "TI_AuthorizationError";
    public static final String TI_TokenKeyError = "TI_TokenKeyError";
    public static final String TI_TokenMismatch = "TI_TokenMismatch";
    public static final String TI_FingerprintError = "TI_FingerprintError";
    public static final String TI_LicenseError = "TI_LicenseError";
    public static final String TI_TokenFormatError = "TI_TokenFormatError";
    public static final String TI_SignInInitError = "TI_SignInInitError";
    public static final String TI_SignOutError = "TI_SignOutError";

    private LicenseErrorCode() {
    }
}
