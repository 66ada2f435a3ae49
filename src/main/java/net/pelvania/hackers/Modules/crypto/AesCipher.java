/*
 * Encrypts and decrypts strings with AES in CBC mode, using a 256-bit key taken as the SHA-256
 * digest of a key string. encrypt draws a fresh 16-byte IV, prepends it to the ciphertext and
 * URL-safe Base64-encodes the result; decrypt splits that IV back off the decoded bytes. One
 * Cipher object is reinitialized on every call, so an instance must not be used from two threads
 * at once. If the constructor fails, the exception is only printed, cipher stays null, and encrypt
 * and decrypt throw NullPointerException.
 */
package net.pelvania.hackers.Modules.crypto;

import android.content.Context;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    private Context context;
    private Cipher cipher = null;
    private SecretKeySpec keySpec = null;

    public AesCipher(Context context, String key) {

        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(key.getBytes("UTF-8"));
            byte[] digest = sha.digest();
            byte[] keyBytes = new byte[32];
            // A SHA-256 digest is exactly 32 bytes, so the whole digest becomes the key, which
            // selects AES-256.
            System.arraycopy(digest, 0, keyBytes, 0, keyBytes.length);

            cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            keySpec = new SecretKeySpec(keyBytes, "AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.context = context;
    }

    public String encrypt(String value) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] clean = value.getBytes(Charset.forName("UTF-8"));
        byte[] iv = randomIv();
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);

        // Example: 5 UTF-8 bytes pad to one 16-byte block, so IV plus ciphertext is 32 bytes,
        // which Base64 turns into 44 characters.
        byte[] encrypted = cipher.doFinal(clean);

        // Combine IV and encrypted part.
        byte[] encryptedIVAndText = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, encryptedIVAndText, 0, iv.length);
        System.arraycopy(encrypted, 0, encryptedIVAndText, iv.length, encrypted.length);

        // Without the NO_WRAP flag, Android's Base64 output ends with a line break;
        // GameClient.sendLine removes newlines before sending, and decode skips line breaks.
        return new String(android.util.Base64.encode(encryptedIVAndText, android.util.Base64.URL_SAFE));
    }

    /**
     * Only the first 16 bytes of ivData are used, so decrypt can pass the whole IV-plus-ciphertext
     * array; input shorter than 16 bytes throws ArrayIndexOutOfBoundsException.
     */
    public AlgorithmParameterSpec makeIvSpec(byte[] ivData) {
        byte[] ivBytes = new byte[16];
        System.arraycopy(ivData, 0, ivBytes, 0, ivBytes.length);
        return new IvParameterSpec(ivBytes);
    }

    /**
     * Replaces both the cipher and the key for all later calls; cipherKind is a JCE transformation
     * string, and the key is derived exactly as in the constructor.
     */
    public void initCipher(String key, String cipherKind) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            sha.update(key.getBytes("UTF-8"));
            byte[] digest = sha.digest();
            byte[] keyBytes = new byte[32];
            System.arraycopy(digest, 0, keyBytes, 0, keyBytes.length);
            cipher = Cipher.getInstance(cipherKind);
            keySpec = new SecretKeySpec(keyBytes, "AES");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public byte[] randomIv(){
        Random r = new SecureRandom();
        byte[] iv = new byte[16];
        r.nextBytes(iv);
        return iv;
    }

    public String decrypt(String encrypted) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

        byte [] encryptedIvTextBytes = android.util.Base64.decode(encrypted, android.util.Base64.URL_SAFE);
        int ivSize = 16;

        // Extract encrypted part.
        int encryptedSize = encryptedIvTextBytes.length - ivSize;
        byte[] encryptedBytes = new byte[encryptedSize];
        System.arraycopy(encryptedIvTextBytes, ivSize, encryptedBytes, 0, encryptedSize);
        // Decrypt.
        cipher.init(Cipher.DECRYPT_MODE, keySpec, makeIvSpec(encryptedIvTextBytes) );
        byte[] decrypted = cipher.doFinal(encryptedBytes);
        return new String(decrypted, "UTF-8");
    }

}
