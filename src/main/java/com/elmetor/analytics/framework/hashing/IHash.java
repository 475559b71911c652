package com.elmetor.analytics.framework.hashing;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes an attribute value with a salt.
 */
public interface IHash {

    String getHashValue(String salt, String value) throws UnsupportedEncodingException, NoSuchAlgorithmException;
}
