/*
 * Manages the single account file at the path given to setAcctPath. One shared instance
 * synchronizes its four methods on itself, so reads, writes and deletes never interleave. Reads
 * and saves log IOExceptions and return an empty array or false, and a delete reports whether the
 * file is gone afterwards. setAcctPath must run first, because acctPath starts out null.
 */
package com.ti.et.smartview.license.storage;

import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Reads, writes and deletes the stored account file.
 */
public class TILicenseFileManagement {

    private static final String logTag = TILicenseFileManagement.class.getName();
    private static final TILicenseFileManagement instance = new TILicenseFileManagement();

    private Path acctPath;

    private TILicenseFileManagement() {
    }

    public static TILicenseFileManagement getInstance() {
        return instance;
    }

    public synchronized void setAcctPath(String path) {
        acctPath = Paths.get(path);
    }

    /**
     * @return the file's bytes, or an empty array when it is absent or unreadable
     */
    public synchronized byte[] readAcctFile() {
        try {
            return Files.readAllBytes(acctPath);
        } catch (IOException e) {
            TILicenseLogger.logDetail(logTag, "Cannot read account file: " + e.getMessage());
            // An absent file and an unreadable one look the same to callers: both give zero bytes.
            return new byte[] {};
        }
    }

    /**
     * Makes the folder when needed.
     */
    public synchronized boolean saveAcctFile(byte[] data) {
        try {
            // Made absolute so a bare name such as "account.dat" still gets the working folder as
            // its parent.
            Path folder = acctPath.toAbsolutePath().getParent();
            if (folder != null) {
                Files.createDirectories(folder);
            }
            // With no options, Files.write creates the file or truncates an existing one.
            Files.write(acctPath, data);
            return true;
        } catch (IOException e) {
            TILicenseLogger.logError(logTag, "Cannot save account file: " + e.getMessage());
            return false;
        }
    }

    /**
     * @return true when no file is left
     */
    public synchronized boolean deleteAcctFile() {
        try {
            // A missing file is not an error here.
            Files.deleteIfExists(acctPath);
        } catch (IOException e) {
            TILicenseLogger.logError(logTag, "Cannot delete account file: " + e.getMessage());
        }
        // Checked afterwards instead of trusting the delete, so an absent file gives true and a
        // failed delete gives false.
        return !Files.exists(acctPath);
    }
}
