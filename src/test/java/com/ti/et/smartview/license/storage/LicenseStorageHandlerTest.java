/*
 * Saves and reads the account file through LicenseStorageHandler, starting from a session placed
 * by TestHost. A save needs tokens, license data and key, and the file holds Base64 of key=value
 * text. readLicenseInfo must reject any file that does not read back into a complete session.
 * deleteLicenseInfo returns true whether or not a file was there.
 */
package com.ti.et.smartview.license.storage;

import com.ti.et.smartview.license.TestHost;
import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.config.hw.HardwareID;
import com.ti.et.smartview.license.model.LicenseStoreData;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The stored account file, with the stand-in server's key; no license token here is signed.
 */
class LicenseStorageHandlerTest {

    /**
     * The hardware ID that each readLicenseInfo call is given.
     */
    private static final HardwareID HW = LicenseConfig.getInstance().getHardwareID();

    private static void write(String text) throws Exception {
        Files.write(TestHost.acctFile, text.getBytes(StandardCharsets.UTF_8));
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void filesThatDoNotReadBackAreRejected() throws Exception {
        TestHost.prepare();
        TestHost.placeSession(600);
        LicenseStoreData store = LicenseStoreData.getInstance();
        String key = store.getPKData().getPKPropertiesString();
        String tokens = store.getAuthTokenData().getAuthTokenPropertiesString();
        LicenseStorageHandler storage = new LicenseStorageHandler(TestHost.acctFile.toString());

        assertTrue(storage.saveLicenseInfo(store.getAuthTokenData(), store.getLicenseData(), store.getPKData()));
        // Emptying the store first means every read below starts from nothing.
        store.setData(null, null, null);
        assertFalse(storage.readLicenseInfo(HW), "license data without a license token");
        // Cases, in order: not Base64, empty, an unrelated pair, the key alone, key and tokens
        // without a license token, and a license token that is not a valid signed token. Each must
        // be rejected.
        String[] files = {"not base64 !", "", base64("a=b"), base64(key), base64(key + "\n" + tokens),
                base64(key + "\n" + tokens + "\nlicense_token=a.b.c")};
        for (String file : files) {
            write(file);
            assertFalse(storage.readLicenseInfo(HW), file);
        }
        Files.deleteIfExists(TestHost.acctFile);
        // A missing file also returns false and leaves the store's token data null.
        assertFalse(storage.readLicenseInfo(HW));
        assertNull(store.getAuthTokenData());
    }

    @Test
    void saveNeedsAllPartsAndDeleteLeavesNoFile() throws Exception {
        TestHost.prepare();
        TestHost.placeSession(600);
        LicenseStoreData store = LicenseStoreData.getInstance();
        LicenseStorageHandler storage = new LicenseStorageHandler(TestHost.acctFile.toString());

        // With the license data missing, the save fails before any file is written.
        assertFalse(storage.saveLicenseInfo(store.getAuthTokenData(), null, store.getPKData()));
        assertFalse(Files.exists(TestHost.acctFile));
        assertTrue(storage.saveLicenseInfo(store.getAuthTokenData(), store.getLicenseData(), store.getPKData()));
        // The file is Base64 of plain text, so the access token can be found as an access_token=
        // entry.
        String saved = new String(Base64.getDecoder().decode(Files.readAllBytes(TestHost.acctFile)));
        assertTrue(saved.contains("access_token=" + store.getAuthTokenData().getAccessToken()));

        assertTrue(storage.deleteLicenseInfo());
        assertFalse(Files.exists(TestHost.acctFile));
        // A second delete with no file left still returns true.
        assertTrue(storage.deleteLicenseInfo());
    }
}
