package com.milerix.util.security;

import android.util.Base64;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;
import com.milerix.manager.conf.APLocalConfiguration;
import com.milerix.manager.ws.wsrequest.APWSRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256/CBC for the encrypted web-service calls. The key is either random (sent to the server in
 * the JWT as secure_key) or derived from the app key (SHA-256); each instance has its own random IV,
 * sent as X-AP-Secret. Keys, IVs and cipher texts travel as Base64.
 */
public class AESCrypt {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private final byte[] key;
    private final byte[] iv = new byte[16];

    /** A random key. */
    public AESCrypt() {
        key = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(key);
        random.nextBytes(iv);
    }

    /** The key of the app, derived from its app key. */
    public AESCrypt(APLocalConfiguration configuration) throws Exception {
        key = appKey(configuration);
        new SecureRandom().nextBytes(iv);
    }

    private static byte[] appKey(APLocalConfiguration configuration) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(configuration.getAppKey().getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    public String getRandomKey() {
        return b64(key);
    }

    public String getIV() {
        return b64(iv);
    }

    public String getKeyDecrypt() {
        return b64(key);
    }

    public String getKeyDecrypt(APLocalConfiguration configuration) {
        try {
            return b64(appKey(configuration));
        } catch (Exception e) {
            return b64(key);
        }
    }

    public String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return b64(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    public String decrypt(String cipherText, String keyBase64, String ivBase64) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.decode(keyBase64, Base64.NO_WRAP), "AES"),
                new IvParameterSpec(Base64.decode(ivBase64, Base64.NO_WRAP)));
        return new String(cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    /**
     * The body of a Volley response as text, decrypted with the IV of its X-AP-Secret header when
     * the request asks for encrypted answers.
     */
    public String decrypt(NetworkResponse response, APWSRequest request) throws Exception {
        String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        String secret = response.headers != null ? response.headers.get("X-AP-Secret") : null;
        if (request.isEncodeResponse() && secret != null) {
            return decrypt(body, getKeyDecrypt(), secret);
        }
        return body;
    }
}
