/*
 * Builds the two parts of an encrypted payload. getRandomKey makes a session key, rsaEncrypt wraps
 * that key with the embedded public key, and aesEncrypt encrypts the JSON with the same key
 * string. The caller must pass the same key to both encrypt methods. All methods are static, and
 * the class cannot be instantiated.
 */
package sr.pago.sdk.connection;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the card payment payload: a random 32-character AES-256 key is sent RSA-encrypted with
 * the API's public key, and the JSON is AES/CBC-encrypted with that key, using its first 16 bytes
 * as the IV. Results are Base64 with line breaks, which the caller strips.
 */
public final class Encryptor {

    /**
     * RSA public key in Base64 X.509 SubjectPublicKeyInfo form, as X509EncodedKeySpec expects; it
     * is decoded again on each rsaEncrypt call.
     */
    private static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoFmZsq85CSrV9Mlm9wcVW30VLiHRWi0E"
            + "MQr/xQfF8AHUhDPTDlHhBz8MScYGAQkzSEteHo7qKOM5v432WNHVjqVUcojwgnn5aotGS5AiqDck"
            + "5q2OhDdBBlSlHbdZQf93g6XeuVkvJAgkwD2+q3oQ2TU1g1RD4aV01Ua67T0/XP2raFPrEA1pVnck"
            + "P6mkyrwfDPH2r1jxauWG1jKjIxmFnzhA2TfvOhgCuaDdFI99GNUuQWjpeeEsxFnteKApi2MouAWj"
            + "xmi+bVowaBZStUhUohJrdZVBZdCz81ButXIahWO/lNaIUKezxB/6pXoDzwKYg+5vTkbv4ASpJ7Z8"
            + "bNKzIQIDAQAB";
    /**
     * 62 symbols; nextInt(62) picks each key character independently and uniformly from them.
     */
    private static final String KEY_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Encryptor() {
    }

    public static String getRandomKey() {
        StringBuilder key = new StringBuilder(32);
        for (int i = 0; i < 32; i++) {
            key.append(KEY_CHARS.charAt(RANDOM.nextInt(KEY_CHARS.length())));
        }
        return key.toString();
    }

    /**
     * Throws on any key or cipher failure. PKCS#1 v1.5 padding adds random bytes, so encrypting
     * the same key twice gives different results.
     */
    public static String rsaEncrypt(String key) throws Exception {
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return Base64.encodeToString(cipher.doFinal(key.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }

    public static String aesEncrypt(String json, String key) throws Exception {
        // The byte length sets the AES size: 16, 24 or 32 bytes work, and other lengths make init
        // throw. With fewer than 16 bytes, the IV spec throws first. ASCII keys from getRandomKey
        // give 32 bytes.
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(keyBytes, 0, 16));
        return Base64.encodeToString(cipher.doFinal(json.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }
}
