/*
 * Runs sign-in through an HTTP proxy that the test implements on a loopback ServerSocket. The
 * proxy answers 407 to any request without the expected Proxy-Authorization value and forwards the
 * rest to the target, copying the reply back. prepareWithProxy starts it and points the JDK proxy
 * properties at it. removeProxy closes it and clears those properties and the default
 * Authenticator after each test. TestHost supplies credentials from proxyAnswers, and the tests
 * check host.proxyRetries and the forwarded counter afterwards.
 */
package com.ti.et.smartview.license.mediator;

import com.ti.et.smartview.license.TestHost;
import com.ti.et.smartview.license.errors.LicenseErrorAction;
import com.ti.et.smartview.license.errors.TILicenseError;
import com.ti.et.smartview.license.model.ProxyData;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sign-in through an HTTP proxy that asks for Basic credentials.
 */
class ProxySignInTest {

    private ServerSocket proxy;
    /**
     * Counts authorized requests. It is updated from the per-connection threads, hence atomic.
     */
    private final AtomicInteger forwarded = new AtomicInteger();
    /**
     * The header value must match this string exactly once trimmed. Any other user, password or
     * scheme is refused.
     */
    private final String credentials = "Basic " + Base64.getEncoder()
            .encodeToString("user:secret".getBytes(StandardCharsets.ISO_8859_1));

    /** The proxy settings as TIProxy.setHttpProxy() writes them, used for 127.0.0.1 too. */
    private TestHost prepareWithProxy() throws Exception {
        TestHost host = TestHost.prepare();
        // Port 0 takes any free port, and binding to the loopback address keeps the proxy local.
        proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            try {
                // The loop ends when removeProxy closes the socket, which makes accept throw. Each
                // client gets its own thread, so one slow upstream does not hold up the others.
                while (true) {
                    Socket client = proxy.accept();
                    new Thread(() -> serve(client)).start();
                }
            } catch (IOException e) {
                // closed
            }
        });
        // As a daemon, the acceptor cannot keep the JVM running after the tests.
        acceptor.setDaemon(true);
        acceptor.start();
        System.setProperty("proxySet", "true");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(proxy.getLocalPort()));
        System.setProperty("http.nonProxyHosts", "");
        return host;
    }

    @AfterEach
    void removeProxy() throws IOException {
        proxy.close();
        for (String key : List.of("proxySet", "http.proxyHost", "http.proxyPort", "http.nonProxyHosts")) {
            System.clearProperty(key);
        }
        // Clearing the default Authenticator stops one installed during a test from answering
        // proxy challenges in later tests.
        Authenticator.setDefault(null);
    }

    /**
     * Reads one byte at a time up to the blank line that ends the head, so that no body bytes are
     * taken. They stay in the stream for readNBytes. At end of stream it returns what it has.
     */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                break;
            }
            head.write(b);
        }
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    /** Answers 407 without the right credentials, else forwards the request and its reply. */
    private void serve(Socket client) {
        // The try-with-resources closes the client socket on every path, including right after a
        // 407, so a retry needs a new connection.
        try (client) {
            InputStream in = new BufferedInputStream(client.getInputStream());
            // String.split drops trailing empty strings, so the blank line after the head gives no
            // entry and every line after the first is a header.
            String[] lines = readHead(in).split("\r\n");
            // In proxy form the request line is method, absolute URI and version, so request[1] is
            // the full target URI.
            String[] request = lines[0].split(" ");
            StringBuilder headers = new StringBuilder();
            boolean authorized = false;
            int length = 0;
            for (int i = 1; i < lines.length; i++) {
                String name = lines[i].substring(0, lines[i].indexOf(':')).toLowerCase();
                String value = lines[i].substring(lines[i].indexOf(':') + 1).trim();
                authorized |= name.equals("proxy-authorization") && value.equals(credentials);
                // The body length comes from Content-Length. If the header appears twice, the last
                // one wins. Without it, no body is read.
                length = name.equals("content-length") ? Integer.parseInt(value) : length;
                // Proxy-* and Connection headers are not passed on. The forwarded request gets its
                // own Connection: close.
                if (!name.startsWith("proxy-") && !name.equals("connection")) {
                    headers.append(lines[i]).append("\r\n");
                }
            }
            byte[] body = in.readNBytes(length);
            OutputStream out = client.getOutputStream();
            if (!authorized) {
                // The challenge advertises Basic, with an empty body and Connection: close, so the
                // client must authenticate on a new connection.
                out.write(("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic "
                        + "realm=\"test\"\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                return;
            }
            forwarded.incrementAndGet();
            URI target = URI.create(request[1]);
            // The absolute URI becomes an origin-form path. For example, a target with an empty
            // path and the query a=1 is sent as "/?a=1". The raw forms keep the percent-encoding
            // as received.
            String path = (target.getRawPath().isEmpty() ? "/" : target.getRawPath()) + (target.getRawQuery() == null ? "" : "?" + target.getRawQuery());
            try (Socket upstream = new Socket(target.getHost(), target.getPort())) {
                upstream.getOutputStream().write((request[0] + " " + path + " HTTP/1.1\r\n" + headers
                        + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                upstream.getOutputStream().write(body);
                // Connection: close makes the upstream end its reply by closing, which is when
                // transferTo returns.
                upstream.getInputStream().transferTo(out);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    @Test
    void signInAsksAgainWhileTheProxyRefusesThenGoesThrough() throws Exception {
        TestHost host = prepareWithProxy();
        // The first answer has the wrong password, so the proxy refuses again. The second answer
        // has the password it expects.
        host.proxyAnswers.add(new ProxyData("user", "wrong"));
        host.proxyAnswers.add(new ProxyData("user", "secret"));
        assertFalse(new LicenseMediator(host, host, host).initializeFlow());
        // The host was asked twice, first with false and then with true.
        assertEquals(List.of(false, true), List.copyOf(host.proxyRetries));
        TILicenseError error = host.error();
        assertEquals("NoEntitlement", error.getErrorCode());
        assertEquals(LicenseErrorAction.SIGNOUT_ACTION, error.getErrorAction());
        assertTrue(forwarded.get() >= 4);
    }

    @Test
    void cancellingTheProxyDialogAbandonsTheSignIn() throws Exception {
        TestHost host = prepareWithProxy();
        // An answer with an empty user name acts as cancelling the proxy dialog. The host is asked
        // once, the outcome is false and the sign-in dialog never opens.
        host.proxyAnswers.add(new ProxyData("", "secret"));

        assertFalse(new LicenseMediator(host, host, host).initializeFlow());
        assertEquals(false, host.outcome());
        assertEquals(List.of(false), List.copyOf(host.proxyRetries));
        assertFalse(host.dialogShown);
    }
}
