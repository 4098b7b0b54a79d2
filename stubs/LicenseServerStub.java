/*
 * STAND-IN, not the real service: a small sign-in service and license server for trying the
 * library on this machine. JDK only; run it with the port to listen on:
 *
 *     java stubs/LicenseServerStub.java 8089
 *
 * It serves the endpoints that LicTokenEndpoint names on 127.0.0.1: the OAuth sign-in with PKCE
 * (S256), single-use codes, refresh and sign-out, the JWKS of its one RSA key, and the license
 * calls. As a license server it always refuses: a license request is answered with a signed
 * denial, a release with an error. It never grants a license.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Runs a loopback HTTP server that plays an OAuth sign-in service and a license server. handle
 * routes each request by method and path to authorize, token, the JWKS reply, sign-out, license or
 * a fixed refusal. authorize stores a single-use code with its PKCE S256 challenge. token redeems
 * that code or a refresh token and records the new access and refresh tokens in shared maps, which
 * bearer reads for the license calls. Every license request gets a signed denial and every release
 * an error, so no license is granted. All tokens are signed with one RSA key made at start-up and
 * kept only in memory.
 */
public class LicenseServerStub {

    private static final String EMAIL = "user@example.com";
    private static final Pattern AUTHZ = Pattern.compile("(/[a-z]{2,3})?/user/oauth20/authz");
    private static final Pattern SIGNOUT = Pattern.compile("(/[a-z]{2,3})?/user/oauth20/signout");

    record Grant(String clientId, String redirectUri, String challenge, String nonce) {
    }

    record Session(String clientId, String email) {
    }

    private final SecureRandom random = new SecureRandom();
    private final KeyPair keyPair;
    private final String keyId = randomString(8);
    private final String issuer;
    private final Map<String, Grant> codes = new ConcurrentHashMap<>();
    /**
     * Access tokens are never dropped for age. An entry stays valid until its client signs out,
     * although the token reply states expires_in 3600.
     */
    private final Map<String, Session> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Session> refreshTokens = new ConcurrentHashMap<>();

    LicenseServerStub(int port) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        issuer = "http://127.0.0.1:" + port;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        LicenseServerStub stub = new LicenseServerStub(port);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        log("listening on " + stub.issuer);
    }

    private static void log(String message) {
        System.out.println("[stand-in server] " + message);
        System.out.flush();
    }

    private String randomString(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return base64Url(data);
    }

    private static String base64Url(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Query or form text as a map; a key without '=' maps to "". */
    private static Map<String, String> params(String text) {
        Map<String, String> params = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** A JWT signed RS256 with this server's key; claims are given as JSON members. */
    private String signJwt(String claimsJson) throws Exception {
        String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":" + quote(keyId) + "}";
        String content = base64Url(header.getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(claimsJson.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + base64Url(signature.sign());
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }

    private static void send(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sendError(HttpExchange exchange, int status, String error) throws IOException {
        log("  -> " + status + " " + error);
        send(exchange, status, "application/json", "{\"error\":" + quote(error) + "}");
    }

    private Session bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        return accessTokens.get(header.substring("Bearer ".length()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        log(method + " " + path);
        try {
            if (method.equals("GET") && path.equals("/")) {
                send(exchange, 200, "text/plain", "ok");
            } else if (method.equals("GET") && AUTHZ.matcher(path).matches()) {
                authorize(exchange, params(query));
            } else if (method.equals("POST") && path.equals("/user/oauth20/token")) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                token(exchange, params(form));
            } else if (method.equals("GET") && path.equals("/.well-known/jwks.json")) {
                RSAPublicKey key = (RSAPublicKey) keyPair.getPublic();
                send(exchange, 200, "application/json", "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\","
                        + "\"alg\":\"RS256\",\"kid\":" + quote(keyId)
                        + ",\"n\":" + quote(base64Url(unsigned(key.getModulus())))
                        + ",\"e\":" + quote(base64Url(unsigned(key.getPublicExponent()))) + "}]}");
            } else if (method.equals("GET") && SIGNOUT.matcher(path).matches()) {
                String clientId = params(query).getOrDefault("oauthConsumerKey", "");
                // Sign-out removes every access and refresh token of the client, whichever user
                // they were issued for, and it asks for no token.
                accessTokens.values().removeIf(s -> s.clientId().equals(clientId));
                refreshTokens.values().removeIf(s -> s.clientId().equals(clientId));
                log("  -> signed out client " + clientId);
                send(exchange, 200, "text/html", "<html><body>Signed out</body></html>");
            } else if (method.equals("POST") && path.equals("/authz/.jwt")) {
                license(exchange, params(query));
            } else if (method.equals("POST") && path.equals("/authz/.json")) {
                if (bearer(exchange) == null) {
                    sendError(exchange, 401, "invalid_token");
                } else {
                    sendError(exchange, 403, "ReleaseNotAllowed");
                }
            } else {
                sendError(exchange, 404, "not_found");
            }
        } catch (Exception e) {
            sendError(exchange, 500, "server_error");
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String redirectUri = params.getOrDefault("redirect_uri", "");
        if (!"code".equals(params.get("response_type")) || !"S256".equals(params.get("code_challenge_method"))
                || params.getOrDefault("client_id", "").isEmpty()
                || params.getOrDefault("code_challenge", "").isEmpty()
                || !redirectUri.startsWith("http://127.0.0.1:")) {
            sendError(exchange, 400, "invalid_request");
            return;
        }
        String code = randomString(24);
        codes.put(code, new Grant(params.get("client_id"), redirectUri, params.get("code_challenge"),
                params.getOrDefault("nonce", "")));
        String location = redirectUri + "?code=" + code + "&state="
                + URLEncoder.encode(params.getOrDefault("state", ""), StandardCharsets.UTF_8);
        log("  -> 302 to " + redirectUri + " with code and state");
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private void token(HttpExchange exchange, Map<String, String> form) throws Exception {
        String clientId = form.getOrDefault("client_id", "");
        String nonce = "";
        Session session;
        if ("authorization_code".equals(form.get("grant_type"))) {
            Grant grant = codes.remove(form.getOrDefault("code", ""));
            if (grant == null || !grant.clientId().equals(clientId)
                    || !grant.redirectUri().equals(form.get("redirect_uri"))) {
                sendError(exchange, 400, "invalid_grant");
                return;
            }
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(form.getOrDefault("code_verifier", "").getBytes(StandardCharsets.US_ASCII));
            if (!base64Url(digest).equals(grant.challenge())) {
                log("  PKCE code_verifier does not match the challenge");
                sendError(exchange, 400, "invalid_grant");
                return;
            }
            log("  PKCE code_verifier matches the challenge");
            session = new Session(clientId, EMAIL);
            nonce = grant.nonce();
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            // Removing the refresh token here makes it single-use; the new pair issued below
            // replaces it.
            session = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
            if (session == null || !session.clientId().equals(clientId)) {
                sendError(exchange, 400, "invalid_grant");
                return;
            }
        } else {
            sendError(exchange, 400, "unsupported_grant_type");
            return;
        }
        String accessToken = randomString(32);
        String refreshToken = randomString(32);
        accessTokens.put(accessToken, session);
        refreshTokens.put(refreshToken, session);
        long now = System.currentTimeMillis() / 1000;
        String idToken = signJwt("{\"iss\":" + quote(issuer) + ",\"sub\":" + quote(session.email())
                + ",\"aud\":" + quote(clientId) + ",\"email\":" + quote(session.email())
                + (nonce.isEmpty() ? "" : ",\"nonce\":" + quote(nonce))
                + ",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}");
        log("  -> tokens issued for " + session.email());
        send(exchange, 200, "application/json", "{\"access_token\":" + quote(accessToken)
                + ",\"refresh_token\":" + quote(refreshToken) + ",\"id_token\":" + quote(idToken)
                + ",\"token_type\":\"Bearer\",\"expires_in\":3600}");
    }

    /** Always a refusal: a signed token whose claims hold "<feature>_errorCode". */
    private void license(HttpExchange exchange, Map<String, String> params) throws Exception {
        if (bearer(exchange) == null) {
            sendError(exchange, 401, "invalid_token");
            return;
        }
        String feature = params.keySet().stream().findFirst().orElse("");
        log("  license asked for feature '" + feature + "', hw " + params.getOrDefault("hw", ""));
        long now = System.currentTimeMillis() / 1000;
        // The denial has an iat claim but no exp claim.
        String denial = signJwt("{\"iss\":" + quote(issuer) + ",\"jti\":" + quote(randomString(12))
                + ",\"iat\":" + now + "," + quote(feature + "_errorCode") + ":\"NoEntitlement\"}");
        log("  -> license refused: NoEntitlement");
        send(exchange, 200, "application/jwt", denial);
    }
}
