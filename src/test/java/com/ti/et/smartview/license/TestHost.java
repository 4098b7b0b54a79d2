package com.ti.et.smartview.license;

import com.ti.et.smartview.license.errors.TILicenseError;
import com.ti.et.smartview.license.exports.ITILicenseListener;
import com.ti.et.smartview.license.model.LicenseStoreData;
import com.ti.et.smartview.license.model.ProxyData;
import com.ti.et.smartview.license.oauth.ui.OAuthLogInDialogBridge;
import com.ti.et.smartview.license.oauth.ui.OAuthProxyDialogBridge;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.CompletableFuture;

/**
 * The host's part in tests: records what the library reports, and runs the stand-in server of
 * stubs/ once for all tests, with the settings pointed at it.
 */
public class TestHost implements ITILicenseListener, OAuthLogInDialogBridge, OAuthProxyDialogBridge {

    private static String serverURL;
    public static Path acctFile;

    public final CompletableFuture<Object> result = new CompletableFuture<>();
    public boolean cancelSignIn;
    public boolean dialogShown;
    public boolean dialogClosed;
    public final Deque<ProxyData> proxyAnswers = new ArrayDeque<>();
    public final Deque<Boolean> proxyRetries = new ArrayDeque<>();

    /**
     * Starts the stand-in server once, points the settings at it and a free loopback port, and
     * empties the session.
     */
    public static synchronized TestHost prepare() throws Exception {
        if (serverURL == null) {
            int port = freePort();
            File java = new File(System.getProperty("java.home"), "bin/java");
            Process server = new ProcessBuilder(java.getPath(), "stubs/LicenseServerStub.java",
                    String.valueOf(port)).redirectErrorStream(true)
                    .redirectOutput(new File("target/stand-in-server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (int i = 0; i < 300 && !isOpen(port); i++) {
                Thread.sleep(100);
            }
            serverURL = "http://127.0.0.1:" + port;
            acctFile = Files.createTempDirectory("license").resolve("account.dat");
        }
        System.setProperty("license.environmentURL", serverURL);
        System.setProperty("license.port", String.valueOf(freePort()));
        System.setProperty("license.acctPath", acctFile.toString());
        Files.deleteIfExists(acctFile);
        LicenseStoreData.getInstance().setData(null, null, null);
        return new TestHost();
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean isOpen(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** The error reported, or null when a boolean result came. */
    public TILicenseError error() throws Exception {
        Object value = result.get();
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
