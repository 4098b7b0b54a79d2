/*
 * Feeds request heads to OAuthSocketListener.parseResponse and checks what getResponse returns. It
 * holds code and state when both are present, the error value the redirect carries, and error
 * GenericErrorCode for anything else.
 */
package com.ti.et.smartview.license.oauth.socket;

import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class OAuthSocketListenerTest {

    private static Map<String, String> parse(String requestLine) {
        OAuthSocketListener listener = new OAuthSocketListener();
        listener.parseResponse(new StringBuffer(requestLine + "\r\nHost: 127.0.0.1\r\n\r\n"));
        return listener.getResponse();
    }

    @Test
    void redirectIsReadAsCodeAndStateOrAsAnError() {
        assertEquals(Map.of("code", "ab-1_c", "state", "x_Y-2"),
                parse("GET /login?code=ab-1_c&state=x_Y-2 HTTP/1.1"));
        // A code without state is still treated as a failure.
        assertEquals(Map.of("error", "GenericErrorCode"), parse("GET /login?code=ab HTTP/1.1"));
        assertEquals(Map.of("error", "access_denied"),
                parse("GET /login?error=access_denied&state=x HTTP/1.1"));
        assertEquals(Map.of("error", "GenericErrorCode"), parse("GET /favicon.ico HTTP/1.1"));
    }
}
