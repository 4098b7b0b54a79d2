/*
 * Verifies RS256-signed JSON Web Tokens against one RSA public key and returns their claims as a
 * plain map. initializeVerification must succeed before decodeToken returns anything but null. It
 * builds the key from the modulus and exponent in PKData, wraps it in a key provider, and caches a
 * JWTVerifier in the verifier field. decodeToken runs each token through that verifier. Every
 * verification failure becomes a TIJWTDecoderException, except expiry: an expired token's claims
 * are still returned, with an extra "offExp" entry.
 */
package com.ti.et.smartview.license.jwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.AlgorithmMismatchException;
import com.auth0.jwt.exceptions.InvalidClaimException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.auth0.jwt.exceptions.TokenExpiredException;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.Clock;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.RSAKeyProvider;
import com.ti.et.smartview.license.exceptions.TIJWTDecoderException;
import com.ti.et.smartview.license.model.PKData;
import com.ti.et.smartview.license.utils.TILicenseLogger;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class JWTDecoderImplementation implements JWTDecoderHandler {

    private static final String logTag = JWTDecoderImplementation.class.getName();

    /**
     * Set once by a successful initializeVerification and never replaced, so every later
     * decodeToken uses the key from the first successful call.
     */
    private JWTVerifier verifier;
    /**
     * Optional time source. When present, the verifier checks expiry against it rather than the
     * system clock.
     */
    private Clock clock;

    public JWTDecoderImplementation() {
    }

    public JWTDecoderImplementation(Clock clock) {
        this.clock = clock;
    }

    /**
     * Returns null if the RSA KeyFactory is missing or the key material can't be decoded or
     * accepted; each failure is logged rather than thrown.
     */
    private static RSAPublicKey createPublicKey(PKData pkData) {
        RSAPublicKey rsaPublicKey = null;
        KeyFactory keyFactory;

        try {
            keyFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            TILicenseLogger.logDetail(logTag, "Unexpected Error: " + e.getMessage());
            return null;
        }

        try {
            // The values are read as base64url, and signum 1 keeps them positive even when the top
            // bit of the first byte is set, which is common for a modulus.
            BigInteger modulus = new BigInteger(1, Base64.getUrlDecoder().decode(pkData.getModulus()));
            BigInteger exponent = new BigInteger(1, Base64.getUrlDecoder().decode(pkData.getExponent()));

            rsaPublicKey = (RSAPublicKey) keyFactory
                    .generatePublic(new RSAPublicKeySpec(modulus, exponent));
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            // A malformed base64url string makes the decoder throw IllegalArgumentException, so
            // bad key data also ends here and leaves the result null.
            TILicenseLogger.logDetail(logTag, "Unexpected Configuration: " + e.getMessage());
        }

        return rsaPublicKey;
    }

    @Override
    public boolean initializeVerification(PKData pkData) {
        // Later calls keep the existing verifier and ignore their pkData.
        if (verifier != null) {
            TILicenseLogger.logDetail(logTag, "Decode Already Initialized");
            return true;
        }

        if (pkData == null) {
            TILicenseLogger.logDetail(logTag, "Invalid Data");
            return false;
        }

        RSAPublicKey publicKey = createPublicKey(pkData);
        if (publicKey == null) {
            return false;
        }

        final RSAPublicKey rsaPublicKey = publicKey;

        // Returns the same public key for every key id, so the token's kid header does not affect
        // verification. It has no private key, so the verifier can check signatures but not create
        // them.
        RSAKeyProvider keyProvider = new RSAKeyProvider() {
            private RSAPublicKey publicKey = rsaPublicKey;

            @Override
            public final RSAPublicKey getPublicKeyById(String kid) {
                return publicKey;
            }

            @Override
            public final RSAPrivateKey getPrivateKey() {
                return null;
            }

            @Override
            public final String getPrivateKeyId() {
                return null;
            }
        };

        try {
            // Issued-at is not checked, and acceptExpiresAt gives 900 seconds of leeway on exp.
            // For example, a token with exp 12:00:00 still verifies until 12:15:00.
            JWTVerifier.BaseVerification requireResult = (JWTVerifier.BaseVerification)
                    JWT.require(Algorithm.RSA256(keyProvider)).ignoreIssuedAt().acceptExpiresAt(900);

            JWTVerifier jwtVerifier;
            if (clock != null) {
                TILicenseLogger.logDetail(logTag, "Adding clock");
                jwtVerifier = requireResult.build(clock);
            } else {
                jwtVerifier = requireResult.build();
            }

            verifier = jwtVerifier;
        } catch (IllegalArgumentException e) {
            TILicenseLogger.logDetail(logTag, "Unexpected Decoded Init Error: " + e
                    .getMessage());
            return false;
        }

        TILicenseLogger.logDetail(logTag, "Decode Initialized");
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> decodeToken(String token) throws TIJWTDecoderException {
        TILicenseLogger.logDetail(logTag, "Decoding Information");
        DecodedJWT jwt;
        boolean offSessionExpired = false;

        if (verifier == null || token == null || token.isEmpty()) {
            TILicenseLogger.logDetail(logTag, "Unable to Decode information");
            return null;
        }

        try {
            TILicenseLogger.logDetail(logTag, "Verify Information");
            // The catch clauses go from specific to general. TokenExpiredException is a
            // JWTVerificationException, so it has to be caught before the last clause or it would
            // be reported as a plain decode error.
            jwt = verifier.verify(token);
        } catch (AlgorithmMismatchException | InvalidClaimException e) {
            TILicenseLogger.logError(logTag, "Unexpected Token");
            throw new TIJWTDecoderException("Decode Exception", e);
        } catch (SignatureVerificationException e) {
            TILicenseLogger.logError(logTag, "Invalid Token");
            throw new TIJWTDecoderException("Decode Exception", e);
        } catch (TokenExpiredException e) {
            TILicenseLogger.logError(logTag, "Session Expired");
            TILicenseLogger.logDetail(logTag, e.getMessage());
            // Expired tokens are still decoded and flagged with "offExp"
            jwt = JWT.decode(token);
            offSessionExpired = true;
        } catch (JWTVerificationException e) {
            TILicenseLogger.logError(logTag, "Decode Token Error");
            throw new TIJWTDecoderException("Decode Exception", e);
        }

        TILicenseLogger.logInfo(logTag, "Completed Decoding Information");

        Map<String, Claim> tokenClaims = jwt.getClaims();

        // LinkedHashMap keeps the claims in the order the token's map iterates them. Each value is
        // turned into an ordinary Java object by as(Object.class).
        Map<String, Object> claims = new LinkedHashMap();

        tokenClaims.keySet().forEach((k) -> {
            TILicenseLogger.logDetail(logTag, "" + k + ": " + ((Claim) tokenClaims.get(k)).as
                    (Object.class));

            claims.put(k, ((Claim) tokenClaims.get(k)).as(Object.class));
        });

        // "offExp" is added only when verify threw TokenExpiredException. At that point jwt came
        // from JWT.decode, which parses the token without running the verifier.
        if (offSessionExpired) {
            claims.put("offExp", true);
        }

        return claims;
    }
}
