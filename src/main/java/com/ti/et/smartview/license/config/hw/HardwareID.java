/*
 * Derives a stable machine fingerprint as a name-based UUID built from the local host name
 * followed by the current user name. initalize must run before getHWID, getHWIDString or
 * compareHWID; until then hwid is null, and those methods log the omission and return null or
 * false. The host name lookup goes through resolveHostName, which catches its failures and
 * substitutes a fallback name, so initalize always produces an id.
 */
package com.ti.et.smartview.license.config.hw;

import com.ti.et.smartview.license.utils.PlatformManager;
import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.UUID;

public class HardwareID {

    private final static String TAG = HardwareID.class.getName();
    private final static String[] hostNameCommand = new String[]{"scutil", "--get", "LocalHostName"};
    private UUID hwid;

    public HardwareID() {
        hwid = null;
    }

    /**
     * On macOS this runs scutil and joins every output line without separators, with the error
     * stream merged into the output; elsewhere it asks InetAddress for the local host name.
     * Exceptions propagate to resolveHostName.
     */
    private static String readHostName() throws UnknownHostException, IOException {

        String hostName = "";
        if (PlatformManager.isMac()) {
            Process p;
            p = new ProcessBuilder(hostNameCommand)
                .redirectErrorStream(true)
                .start();
            try (BufferedReader b = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                StringBuilder hostNameBuilder = new StringBuilder();
                line = b.readLine();
                while (line != null) {
                    hostNameBuilder.append(line);
                    line = b.readLine();
                }
                hostName = hostNameBuilder.toString();

            }
        } else {
            hostName = InetAddress.getLocalHost().getHostName();
        }
        TILicenseLogger.logDetail(TAG, "Host Name (or Local) " + hostName);
        return hostName;
    }

    // falls back to COMPUTERNAME or a default value when the host name cannot be read
    private static String resolveHostName() {
        String hostName;
        // UnknownHostException is a subclass of IOException, so its catch must come first. That
        // branch tries the COMPUTERNAME environment variable on non-Mac systems, while any other
        // I/O failure goes straight to the default name.
        try {
            hostName = readHostName();
        } catch (UnknownHostException e) {
            TILicenseLogger.logDetail(TAG, "Unable to obtain 1st value: " + e.getMessage());
            TILicenseLogger.logDetail(TAG, "Trying fallout action");
            String hostNameCandidate;
            // try to get the hostname from the COMPUTERNAME
            hostNameCandidate = !PlatformManager.isMac() ? System.getenv("COMPUTERNAME"): null;
            if (hostNameCandidate != null) {
                hostName = hostNameCandidate;
            } else {
                hostName = "DEFAULT_HOST_NAME";
            }
        } catch (IOException e) {
            TILicenseLogger.logDetail(TAG, "Error obtaining Local host name: " + e.getMessage());
            hostName = "DEFAULT_HOST_NAME";
        }
        return hostName;
    }

    public void initalize() {

        String hostName;
        byte [] hostNameBytes;
        byte [] userNameBytes;
        String userName;
        byte [] businessData;

        hostName = resolveHostName();

        userName = System.getProperty( "user.name" );
        if (userName == null) {
            userName = "DEFAULT_USER_NAME";
        }

        // getBytes uses the platform default charset, so the same names can give different bytes,
        // and therefore a different id, under another default encoding.
        hostNameBytes = hostName.getBytes();
        userNameBytes = userName.getBytes();

        // copyOf pads the host bytes with zeros up to the combined length, and arraycopy then
        // overwrites that tail with the user bytes; for host "box" and user "ann" the input is the
        // six bytes of "boxann".
        businessData = Arrays.copyOf(hostNameBytes, hostNameBytes.length + userNameBytes.length);

        System.arraycopy(userNameBytes, 0, businessData, hostNameBytes.length, userNameBytes.length);

        // nameUUIDFromBytes hashes the bytes into a version 3 UUID, so the same host and user
        // always yield the same id.
        hwid = UUID.nameUUIDFromBytes(businessData);
    }

    public UUID getHWID() {
        if (hwid == null) {
            TILicenseLogger.logDetail(TAG, "Must initialize first");
        }
        return hwid;
    }

    public String getHWIDString() {
        if (hwid == null) {
            TILicenseLogger.logDetail(TAG, "Must initialize first");
            return null;
        } else {
            return hwid.toString();
        }
    }

    /**
     * Returns true only when this instance is initialized and the argument parses as a UUID equal
     * to hwid. A malformed string is logged and gives false rather than an exception.
     */
    public boolean compareHWID (String hardwareId) {
        boolean result;
        UUID candidateHwid;
        if (hwid == null) {
            TILicenseLogger.logDetail(TAG, "Must initialize first");
            return false;
        }
        try {
            candidateHwid = UUID.fromString(hardwareId);
        } catch (IllegalArgumentException e) {
            // The UUID does not have the correct format.
            TILicenseLogger.logDetail(TAG, "Obtained hardware does not have the correct format");
            return false;
        }

        if(hwid.compareTo(candidateHwid) == 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }
}
