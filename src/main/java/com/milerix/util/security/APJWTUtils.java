/*
 * Builds an HS256 JSON Web Token from a given JSON payload: header and payload are
 * Base64url-encoded without padding, joined by a dot, and signed with HMAC-SHA256 keyed by the raw
 * bytes of the key held by the passed AESCrypt, so checking it needs that same key.
 */
package com.milerix.util.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Compact JWTs (HS256) for the X-AP-Authorization header, signed with the request's AES key.
 */
public class APJWTUtils {

    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private final AESCrypt aesCrypt;

    public APJWTUtils(AESCrypt aesCrypt) {
        this.aesCrypt = aesCrypt;
    }

    public String encodeJWT(String payloadJson) {
        String header = Base64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8), FLAGS);
        String payload = Base64.encodeToString(payloadJson.getBytes(StandardCharsets.UTF_8), FLAGS);
        String signingInput = header + "." + payload;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(Base64.decode(aesCrypt.getKeyDecrypt(), Base64.NO_WRAP), "HmacSHA256"));
            return signingInput + "." + Base64.encodeToString(mac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8)), FLAGS);
        } catch (Exception e) {
            // Any failure from the crypto provider surfaces unchecked, so callers need not declare
            // it.
            throw new IllegalStateException(e);
        }
    }
}
