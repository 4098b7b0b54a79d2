/*
 * Checks JWTDecoderImplementation with fresh RSA key pairs, none of them a license key. pkData
 * wraps a public key as PKData through a PublicKeyResponse built from its modulus and exponent.
 * token signs a short token with the private key through the auth0 library. The test then checks
 * that decodeToken gives nothing before a key is set, returns the claims after
 * initializeVerification, marks long-expired tokens, and throws for a foreign signature.
 */
package com.ti.et.smartview.license.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.ti.et.smartview.license.exceptions.TIJWTDecoderException;
import com.ti.et.smartview.license.json.TIJsonAPI;
import com.ti.et.smartview.license.model.PKData;
import org.junit.jupiter.api.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Verification of tokens against the key; the tokens here are plain test tokens, not licenses.
 */
class JWTDecoderImplementationTest {

    private static KeyPair newKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        return generator.generateKeyPair();
    }

    /**
     * Modulus and exponent go in as unpadded base64url of BigInteger.toByteArray, which is two's
     * complement and so can carry a leading zero sign byte.
     */
    private static PKData pkData(KeyPair key) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        RSAPublicKey publicKey = (RSAPublicKey) key.getPublic();
        PublicKeyResponse response = new PublicKeyResponse();
        response.initialize(TIJsonAPI.parseMapToJson(Map.of(
                "n", encoder.encodeToString(publicKey.getModulus().toByteArray()),
                "e", encoder.encodeToString(publicKey.getPublicExponent().toByteArray()))));
        return new PKData(response);
    }

    /**
     * Each token carries only the email claim and an expiry, signed RS256 with both halves of the
     * pair.
     */
    private static String token(KeyPair key, Instant expiry) {
        return JWT.create().withClaim("email", "user@example.com").withExpiresAt(Date.from(expiry))
                .sign(Algorithm.RSA256((RSAPublicKey) key.getPublic(), (RSAPrivateKey) key.getPrivate()));
    }

    @Test
    void tokensAreCheckedAgainstTheFirstKeyAndExpiredOnesFlagged() throws Exception {
        KeyPair key = newKey();
        KeyPair otherKey = newKey();
        JWTDecoderImplementation decoder = new JWTDecoderImplementation();
        // With no key set, decodeToken returns null instead of throwing.
        assertNull(decoder.decodeToken(token(key, Instant.now().plusSeconds(60))));

        assertTrue(decoder.initializeVerification(pkData(key)));
        // The second call also returns true, yet the assertion below shows that tokens signed with
        // otherKey still fail, so the first key set stays in use.
        assertTrue(decoder.initializeVerification(pkData(otherKey)));

        Map<String, Object> claims = decoder.decodeToken(token(key, Instant.now().plusSeconds(60)));
        assertEquals("user@example.com", claims.get("email"));
        assertFalse(claims.containsKey("offExp"));
        // A token that expired 600 seconds ago gets no offExp claim, while one that expired 1000
        // seconds ago gets offExp true, so this decoder's cut-off lies between those two ages.
        assertFalse(decoder.decodeToken(token(key, Instant.now().minusSeconds(600))).containsKey("offExp"));
        assertEquals(true, decoder.decodeToken(token(key, Instant.now().minusSeconds(1000))).get("offExp"));
        // A token from the other key is rejected with TIJWTDecoderException, not with null.
        assertThrows(TIJWTDecoderException.class,
                () -> decoder.decodeToken(token(otherKey, Instant.now().plusSeconds(60))));
    }
}
