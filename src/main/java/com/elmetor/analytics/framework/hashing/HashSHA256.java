package com.elmetor.analytics.framework.hashing;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of the UTF-8 bytes of salt followed by value, as lower-case hex. A null salt adds nothing.
 */
public class HashSHA256 implements IHash {

    @Override
    public String getHashValue(String salt, String value) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        if (salt != null) {
            digest.update(salt.getBytes("UTF-8"));
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(value.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
