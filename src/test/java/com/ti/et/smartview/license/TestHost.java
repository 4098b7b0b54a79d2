/*
 * Acts as the host in tests and holds the shared setup. prepare starts the
 * stubs/LicenseServerStub.java server once per JVM on a free port. Before each test it sets the
 * system properties for server URL, loopback port and account path, deletes the account file and
 * empties LicenseStoreData. Each instance records listener results in a future and dialog calls in
 * flags and queues, so tests can queue answers ahead and inspect calls afterwards.
 */
package com.ti.et.smartview.license;

import com.ti.et.smartview.license.authorization.AuthorizationHandler;
import com.ti.et.smartview.license.authorization.request.AuthorizationRequest;
import com.ti.et.smartview.license.config.LicenseConfig;
import com.ti.et.smartview.license.consumption.LicenseResponse;
import com.ti.et.smartview.license.errors.TILicenseError;
import com.ti.et.smartview.license.exports.ITILicenseListener;
import com.ti.et.smartview.license.json.TIJsonAPI;
import com.ti.et.smartview.license.jwt.PublicKeyHandler;
import com.ti.et.smartview.license.model.AuthTokenData;
import com.ti.et.smartview.license.model.LicenseData;
import com.ti.et.smartview.license.model.LicenseStoreData;
import com.ti.et.smartview.license.model.LoginData;
import com.ti.et.smartview.license.model.PKData;
import com.ti.et.smartview.license.model.ProxyData;
import com.ti.et.smartview.license.oauth.LoginHandler;
import com.ti.et.smartview.license.oauth.ui.OAuthLogInDialogBridge;
import com.ti.et.smartview.license.oauth.ui.OAuthProxyDialogBridge;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The host's part in tests: records what the library reports, and runs the stand-in server of
 * stubs/ once for all tests, with the settings pointed at it.
 */
public class TestHost implements ITILicenseListener, OAuthLogInDialogBridge, OAuthProxyDialogBridge {

    /**
     * Null until the first prepare; this is the once-per-JVM guard, read and written under the
     * class lock that prepare holds.
     */
    private static String serverURL;
    /**
     * The temp folder is made once; only the file inside it is deleted on each prepare.
     */
    public static Path acctFile;

    /**
     * Only the first listener call completes it; later complete calls return false and change
     * nothing.
     */
    public final CompletableFuture<Object> result = new CompletableFuture<>();
    /**
     * When true, showLogInDialog runs the cancel action at once, as a user cancelling would.
     */
    public boolean cancelSignIn;
    public boolean dialogShown;
    public boolean dialogClosed;
    /**
     * showProxyDialog hands these out in order; once empty, poll gives null, which the bridge
     * treats as a cancel.
     */
    public final Deque<ProxyData> proxyAnswers = new ArrayDeque<>();
    /**
     * Records the retry flag of each proxy dialog call, in call order.
     */
    public final Deque<Boolean> proxyRetries = new ArrayDeque<>();

    /**
     * Starts the stand-in server once, points the settings at it and a free loopback port, and
     * empties the session.
     */
    public static synchronized TestHost prepare() throws Exception {
        if (serverURL == null) {
            int port = freePort();
            // Uses the java binary of the JVM running the tests to launch the single .java source
            // file directly.
            File java = new File(System.getProperty("java.home"), "bin/java");
            Process server = new ProcessBuilder(java.getPath(), "stubs/LicenseServerStub.java",
                    String.valueOf(port)).redirectErrorStream(true)
                    .redirectOutput(new File("target/stand-in-server.log")).start();
            // Stops the server when the test JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            // Polls at most 300 times, 100 ms apart, so it waits up to 30 s for the port to accept
            // connections, then goes on either way.
            for (int i = 0; i < 300 && !isOpen(port); i++) {
                Thread.sleep(100);
            }
            serverURL = "http://127.0.0.1:" + port;
            acctFile = Files.createTempDirectory("license").resolve("account.dat");
        }
        System.setProperty("license.environmentURL", serverURL);
        // A fresh free port each time, so each test's loopback listener binds its own port.
        System.setProperty("license.port", String.valueOf(freePort()));
        System.setProperty("license.acctPath", acctFile.toString());
        // Removes any session file an earlier test saved, so nothing is read back from it.
        Files.deleteIfExists(acctFile);
        // Empties tokens, license and key; the token-updated flag and last refresh time keep their
        // values.
        LicenseStoreData.getInstance().setData(null, null, null);
        return new TestHost();
    }

    /**
     * Signs in against the stand-in for real tokens and places them in LicenseStoreData with
     * license data built in memory from claims (never a signed license token).
     */
    public static void placeSession(long refreshPeriodSeconds) throws Exception {
        // Order matters: the login code comes first, and the public key is installed in the JWT
        // decoder before the authorization flow requests tokens.
        LoginData login = new LoginHandler(null, false).obtainOAuthInformation();
        PKData pkData = new PublicKeyHandler().initPublicKey();
        LicenseConfig.getInstance().initializeJWTDecoder(pkData);
        AuthTokenData tokens = new AuthorizationHandler().initAuthorizationFlow(new AuthorizationRequest(login));
        LicenseStoreData.getInstance().setData(tokens, licenseData(refreshPeriodSeconds), pkData);
    }

    /**
     * Builds claims relative to now, e.g. with refreshPeriodSeconds 600 and now N: iat N, exp
     * N+90091, ibb N−86400 (one day back), ibe N+2592000 (30 days ahead), rfr N+600.
     */
    public static LicenseData licenseData(long refreshPeriodSeconds) {
        long now = Instant.now().getEpochSecond();
        LicenseResponse response = new LicenseResponse();
        response.initialize(TIJsonAPI.parseMapToJson(Map.of("iss", "test", "jti", "jti-1", "iat", now,
                "exp", now + 90091, "ibb", now - 86400, "ibe", now + 86400 * 30,
                "rfr", now + refreshPeriodSeconds), ""));
        return new LicenseData(response);
    }

    /**
     * Port 0 asks the system for any free port; the socket closes on return, leaving the port free
     * but not reserved.
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * True as soon as a TCP connect succeeds.
     */
    private static boolean isOpen(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** What the listener was given: a boolean or a TILicenseError. */
    public Object outcome() throws Exception {
        // Waits at most 30 s and throws a TimeoutException if no result arrives.
        return result.get(30, TimeUnit.SECONDS);
    }

    /** The error reported, or null when a boolean result came. */
    public TILicenseError error() throws Exception {
        Object value = outcome();
        // A boolean result gives null here.
        return (value instanceof TILicenseError) ? (TILicenseError) value : null;
    }

    @Override
    public void validateLicenseResult(boolean valid) {
        result.complete(valid);
    }

    @Override
    public void validateLicenseResult(TILicenseError error) {
        result.complete(error);
    }

    @Override
    public void showLogInDialog(Runnable cancelAction) {
        dialogShown = true;
        if (cancelSignIn) {
            // Runs synchronously inside showLogInDialog, before the trigger starts waiting on its
            // latch.
            cancelAction.run();
        }
    }

    @Override
    public void closeLogInDialog() {
        dialogClosed = true;
    }

    @Override
    public ProxyData showProxyDialog(boolean retry) {
        proxyRetries.add(retry);
        return proxyAnswers.poll();
    }
}
