package com.elmetor.analytics.crypto;

/**
 * Decrypts the hidden analytics configuration (the app's encrypted asset and configuration
 * payloads). No decoder is part of this build: decrypt always fails, and callers take their
 * failure paths.
 */
public class AES256Decryption {

    public String decrypt(String encrypted) {
        throw new UnsupportedOperationException("AES256Decryption is not available: hidden configuration is not decoded");
    }
}
