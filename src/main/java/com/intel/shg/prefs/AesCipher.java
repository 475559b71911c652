package com.intel.shg.prefs;

import android.content.SharedPreferences;
import android.util.Base64;

import com.intel.shg.SHGApplication;
import com.intel.shg.notification.AppLogger;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utility class to encrypt strings.
 *
 */
class AesCipher {
    /**
     * Encrypts the data using the password provided.
     * Returns the plaintext unchanged if encryption fails.
     *
     * @param plaintext data to encrypt
     * @param key password
     * @return Base64 encoded ciphertext
     */
    public static String encrypt(String plaintext, String key) {
        // Base64 encoding and then decoding gives back plaintext's default-charset bytes.
        // plaintext must be non-null: null throws before the try.
        byte[] b = Base64.encodeToString(plaintext.getBytes(),Base64.NO_WRAP).getBytes();
        byte[] enc = Base64.decode(b, Base64.DEFAULT);
        try {
            // If createCipher returned null, doFinal throws here and the method falls through to
            // returning the plaintext.
            byte[] encryptData = createCipher(Cipher.ENCRYPT_MODE, key)
                    .doFinal(enc);
            return Base64.encodeToString(encryptData, Base64.NO_WRAP);
        } catch (Exception e) {
            AppLogger.logDebug("Exception: " + e.toString());
        }
        return plaintext;
    }

    /**
     * Creates an AES/CBC cipher; the IV is generated once and kept in the preferences.
     * Returns null on failure.
     */
    private static Cipher createCipher(int mode, String password) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecureRandom sr = new SecureRandom();
            // The IV length follows the cipher block size: 16 bytes for AES.
            byte[] iv = new byte[cipher.getBlockSize()];
            String ivString = null;
            SharedPreferences prefs = SHGApplication.getAppPreferences();
            ivString = prefs.getString("iv",null);
            IvParameterSpec ivspec = null;
            // The IV is not stored with the ciphertext, so decrypt only works with the same stored
            // "iv". Removing it breaks every earlier value.
            if (ivString == null) {
                sr.nextBytes(iv);
                SharedPreferences.Editor edit = prefs.edit();
                ivString = Base64.encodeToString(iv,Base64.DEFAULT);
                edit.putString("iv",ivString);
                // apply() writes to disk in the background, but later getString calls in this
                // process see the new value at once.
                edit.apply();
                ivspec = new IvParameterSpec(iv);
            } else {
                iv = Base64.decode(ivString, Base64.DEFAULT);
                ivspec = new IvParameterSpec(iv);
            }
            Key theKey = new SecretKeySpec(deriveKey(password), "AES");
            cipher.init(mode, theKey, ivspec);
            return cipher;
        } catch (Exception e) {
            AppLogger.logDebug(e.getMessage());
        }
        return null;
    }

    /**
     * Creates a key required for encryption using key.
     * The salt is generated once and kept in the preferences.
     *
     * @param key password
     * @return derived key bytes
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeySpecException
     */
    private static byte[] deriveKey(String key)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecureRandom sr = new SecureRandom();
        // The salt follows the same rule as the IV: 32 random bytes stored once under "salt".
        // Losing it changes the derived key.
        byte[] salt = new byte[32];
        SharedPreferences prefs = SHGApplication.getAppPreferences();
        String ivString = null;
        ivString = prefs.getString("salt", null);
        if(ivString == null)
        {
            sr.nextBytes(salt);
            SharedPreferences.Editor editor  =  prefs.edit();
            ivString = Base64.encodeToString(salt,Base64.DEFAULT);
            editor.putString("salt",ivString);
            editor.apply();
        }
        else
        {
            salt = Base64.decode(ivString,Base64.DEFAULT);
        }
        // 1000 PBKDF2 iterations with 256-bit output give a 32-byte AES key. A null password
        // throws here, and createCipher catches it.
        KeySpec keySpec = new PBEKeySpec(key.toCharArray(), salt, 1000, 256);
        SecretKeyFactory factory = SecretKeyFactory
                .getInstance("PBKDF2WithHmacSHA1");
        return factory.generateSecret(keySpec).getEncoded();
    }

    /**
     * Decrypts the data provided using password.
     * Returns the data unchanged if decryption fails.
     *
     * @param data Base64 encoded ciphertext
     * @param password password
     * @return decrypted string
     */
    public static String decrypt(String data, String password) {
        byte[] encData = Base64.decode(data, Base64.DEFAULT);
        try {
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, password);
            byte[] decryptbyte = cipher.doFinal(encData);
            // Uses the default charset, matching getBytes() in encrypt.
            return new String( decryptbyte);
        } catch (Exception e) {
            AppLogger.logDebug("Exception: " + e.toString());
        }
        return data;
    }

}
