package com.zenrivio.shp.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.PrefsStore;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The secure data encryptor/decrptor class
 * <p>Use {@link #encrypt(Context, String, String)} to encrypt and {@link #decrypt(Context, String, String)} to decrypt</p>
 */
class Encryptor {

    /**
     * Returns the encrypted value of the given string
     * @param context The {@code Context} to pass in
     * @param cleartext The unencrypted text
     * @param encryptionKey The encryption key
     * @return The encrypted string
     */
    public static String encrypt(final Context context, String cleartext, final String encryptionKey) {
        // Round-tripping through Base64 gives back the same bytes, so this is the cleartext
        // encoded with the platform default charset.
        final byte[] clearTextBytes = Base64.decode(Base64.encodeToString(cleartext.getBytes(), Base64.NO_WRAP), Base64.DEFAULT);

        try {
          // The output is Base64 with no line breaks; decrypt reads it back with DEFAULT decoding.
          return Base64.encodeToString(createCipher(context, Cipher.ENCRYPT_MODE, encryptionKey).doFinal(clearTextBytes), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any failure is caught here, including the null that createCipher returns when setup
            // fails.
            Logger.logWarning("Exception: " + e.toString());
        }

        // On failure the cleartext is returned unchanged, so the result alone does not show
        // whether encryption happened.
        return cleartext;
    }

    /**
     * Returns a {@code Cipher} instance in the given mode
     * @param context The {@code Context} to pass in
     * @param mode The cipher mode
     * @param encryptionKey The encryption key
     * @return The cipher instance
     */
    private static Cipher createCipher(final Context context, int mode, final String encryptionKey) {
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecureRandom rnd = new SecureRandom();
            // The IV is one cipher block long, 16 bytes for AES.
            byte[] iv = new byte[cipher.getBlockSize()];
            IvParameterSpec ivParams;

                // The IV is generated once and stored under "iv". Every later call in either mode
                // reads the stored value, so decrypt uses the same IV that encrypt used.
                final android.content.SharedPreferences prefs = PrefsStore.getPrefs(context);
                String savedIV = prefs.getString("iv", null);
                if (savedIV == null) {
                    rnd.nextBytes(iv);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("iv", Base64.encodeToString(iv, Base64.DEFAULT));
                    editor.apply();
                    ivParams = new IvParameterSpec(iv);
                } else {
                    iv = Base64.decode(savedIV, Base64.DEFAULT);
                    ivParams = new IvParameterSpec(iv);
                }
            // Any setup failure is logged, and the method then returns null.
            cipher.init(mode, new SecretKeySpec(deriveKey(context, encryptionKey), "AES"), ivParams);
            return cipher;
        } catch (Exception e) {
            Logger.logWarning(e.getMessage());
        }

        return null;
    }

    /**
     * Returns the derived key for the given password
     * @param context The {@code Context} to pass in
     * @param password The password for key derivation
     * @return The derived key
     * @throws NoSuchAlgorithmException if the key derivation algorithm is not available
     * @throws InvalidKeySpecException if the key spec is invalid
     */
    private static byte[] deriveKey(final Context context, final String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecureRandom rnd = new SecureRandom();
        // The salt is 32 random bytes, created on first use and stored under "salt". Later calls
        // decode the stored salt, so the same password always derives the same key.
        byte[] salt = new byte[32];
        final android.content.SharedPreferences prefs = PrefsStore.getPrefs(context);
        String saltStr = prefs.getString("salt", null);
        if (saltStr == null){
            rnd.nextBytes(salt);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("salt", Base64.encodeToString(salt, Base64.DEFAULT));
            editor.apply();
        } else {
            salt = Base64.decode(saltStr, Base64.DEFAULT);
        }
        // The key is derived with 1000 iterations and 256 bits of output, which gives a 32-byte
        // AES-256 key.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 1000, 256);

        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
    }

    /**
     * Returns the decrypted value of the given string
     * @param context The {@code Context} to pass in
     * @param cyphertext The encrytped text
     * @param encryptionKey The encryption key
     * @return The decrypted string
     */
    public static String decrypt(final Context context, String cyphertext, final String encryptionKey) {
        // This decode sits outside the try, so malformed Base64 input throws
        // IllegalArgumentException to the caller.
        final byte[] cypherTextBytes = Base64.decode(cyphertext, Base64.DEFAULT);

        try {
            final Cipher cipher = createCipher(context, Cipher.DECRYPT_MODE, encryptionKey);

            // The bytes are decoded with the platform default charset, matching getBytes() in
            // encrypt.
            return new String(cipher.doFinal(cypherTextBytes));
        } catch (Exception e) {
            Logger.logWarning("Exception: " + e.toString());
        }

        // On failure the input is returned unchanged.
        return cyphertext;
    }

}
