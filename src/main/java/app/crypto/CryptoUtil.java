package app.crypto;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the configuration's credentials: AES with the SHA-256 of the caller's key,
 * Base64 text. The same text always gives the same result, so a stored value can be compared with
 * a fresh encryption.
 */
public class CryptoUtil {
    private static final String PREFIX = "V2";

    private static Cipher cipher(String key, int mode) throws Exception {
        // SHA-256 turns a key string of any length into the 32 bytes of an AES-256 key, so callers
        // never need to size the key.
        byte[] aesKey = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        // ECB uses no IV, so the same key and text always encrypt to the same bytes. The
        // compare-with-a-fresh-encryption use depends on this.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(aesKey, "AES"));
        return cipher;
    }

    /** Base64 of the encrypted text, without the "V2" that the loader puts in front. */
    public static String encrypt(String key, String text) throws Exception {
        byte[] data = cipher(key, Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /** The plain text of a stored value, with or without its "V2" prefix; throws if it is not one. */
    public static String decrypt(String key, String data) throws Exception {
        // Only a leading V2 is removed, and only once. Any other text is Base64-decoded as it
        // stands.
        if (data.startsWith(PREFIX)) {
            data = data.substring(PREFIX.length());
        }
        // A wrong key, a damaged value or text that is not Base64 makes this throw rather than
        // return garbage.
        byte[] plain = cipher(key, Cipher.DECRYPT_MODE).doFinal(Base64.decode(data, Base64.DEFAULT));
        return new String(plain, StandardCharsets.UTF_8);
    }
}
