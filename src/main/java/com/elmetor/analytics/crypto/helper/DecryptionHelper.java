/*
 * Recovers a secret string from three byte arrays. They are joined in order, read as UTF-8 Base64
 * text and decoded, and each byte is XORed with an entry of the RAINBOW table. Each character of
 * the resulting UTF-8 text is then replaced by the character at the same index in source as its
 * index in target. decyptedSecrets drives the whole path and returns null when any input is null
 * or the join fails; the two private helpers hold no state.
 */
package com.elmetor.analytics.crypto.helper;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Decryption helper to decrypt the secrets
 * 
 */
public class DecryptionHelper {
	private static final String TAG = DecryptionHelper.class.getName();
    /**
     * source and target must stay the same length with no repeated characters, because a
     * character's index in target is used directly as an index into source.
     */
    private static final String source = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvwxyz.-";
    private static final String target = "jQa9lAb8ZWmS7XcEnDoCy6RzdFpVqT5eGrBu.Y4fHsNtU3Jv2iMgI1KhO0kLxPw-";
    private static final byte[] RAINBOW = {
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * Get the decrypted secrets.
     * 
     * @return Decrypted secrets
     * @throws UnsupportedEncodingException 
     */
    public static String decyptedSecrets(byte[] clientId, byte[] clientSecret, byte[] appId) throws UnsupportedEncodingException
    {
        if (clientId == null || clientSecret == null || appId == null )
        {
            return null;
        }
        byte[] secrets = null;
        String decryptedSecrets = null;
        boolean failed = false;
        // OutputStream declares that write(byte[]) throws IOException, so the catch is required; a
        // failure makes the method return null.
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        try
        {
            dataStream.write(clientId);
            dataStream.write(clientSecret);
            dataStream.write(appId);
            failed = false;
        }
        catch (IOException e)
        {
            failed = true;
        }
        if (failed)
        {
            return null;
        }
        secrets = dataStream.toByteArray();
        // The three arrays are decoded as one Base64 string, so they must be passed in this order.
        // Malformed Base64 makes Base64.decode throw IllegalArgumentException.
        byte[] base64EnocdeBytes = Base64.decode(new String(secrets, "UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP);
        String encodedValues = new String(xorSecretBytes(base64EnocdeBytes, base64EnocdeBytes.length),"UTF-8");
        decryptedSecrets = encodedValues != null ? unobfuscate(encodedValues): encodedValues;

        return decryptedSecrets;
    }
    
    private static String unobfuscate(String obfuscated) {
        if (obfuscated == null) {
            return null;
        }

        char[] unobfuscated = new char[obfuscated.length()];
        for (int i = 0; i < obfuscated.length(); i++) {
            int pos = target.indexOf(obfuscated.charAt(i));
            // Every character must appear in target; otherwise indexOf returns -1 and charAt
            // throws StringIndexOutOfBoundsException.
            unobfuscated[i] = source.charAt(pos);
        }
        return new String(unobfuscated);
    }
       
    private static byte[] xorSecretBytes(byte[] secrets, int secretLength) {
        int rainbowLength = RAINBOW.length;
        byte[] xoredSecrets = new byte[secrets.length];
        // The table index advances by 3 and resets to 0 once it reaches RAINBOW.length (32). It
        // visits 0, 3, ..., 30 and then repeats, so byte 11 reuses index 0, the same as byte 0.
        for(int rainBowIndex = 0, i = 0; i < secretLength; i++,rainBowIndex += 3){
            if(rainBowIndex >= rainbowLength){
                rainBowIndex = 0;
            }
            xoredSecrets[i] = (byte) (secrets[i] ^ RAINBOW[rainBowIndex]);
        }
        return xoredSecrets;
    }

}
