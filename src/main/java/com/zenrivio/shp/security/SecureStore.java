package com.zenrivio.shp.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zenrivio.shp.ShpSdk;
import com.zenrivio.shp.internal.Logger;
import com.zenrivio.shp.internal.PrefsStore;

/**
 * A convenience singleton class to store values securely
 * <p>Use {@link #getDefaultInstance()} to get the singleton instance of this {@code SecureStore}</p>
 */
public class SecureStore {
    /**
     * All state is static except secretKey, so every caller shares one instance and one
     * preferences store.
     */
    private static final SecureStore instance = new SecureStore();

    private static Context appContext;
    private static SharedPreferences prefs;

    private String secretKey;
    private static String deviceKey;

    private SecureStore() {
    }

    /**
     * Returns the default singleton instance of this class
     * @return The default instance of this class
     */
    public static SecureStore getDefaultInstance() {
        return getInstance(ShpSdk.getContext());
    }

    /**
     * Returns the singleton instance of this class for the given context
     * @param context The context to pass in
     * @return The instance of this class, associated with the given context
     */
    public static SecureStore getInstance(final Context context) {
        // Only the first context is kept. Later calls with a different context still use the first
        // preferences.
        if(prefs == null) {
            appContext = context;
            prefs = PrefsStore.getPrefs(appContext);
        }
        return instance;
    }

    private void loadDeviceKey() {
        // The device id is resolved once and stored under "device_key". Reading it back keeps the
        // secret stable, even when the id was the time-based dummy.
        deviceKey = prefs.getString("device_key", null);
        if (TextUtils.isEmpty(deviceKey)){
            deviceKey = DeviceIdentifier.getDeviceId(appContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("device_key", deviceKey);
            editor.apply();
        }
        Logger.logError("mDeviceId is " + deviceKey);

        // With no device id, secretKey stays null and key derivation receives null.
        if(TextUtils.isEmpty(deviceKey)){
            secretKey = null;
            return;
        }

        // The fixed 32-character string is mixed with the device id through encodeWithKey, which
        // gives 32 hex digits.
        secretKey = DeviceIdentifier.encodeWithKey("E5594CC25D4F6C01B6F277EC49656638", deviceKey);
    }

    /**
     * Returns the encrypted form of a cleartext string
     * @param cleartext The plaintext string
     * @return The encrypted form of the plaintext
     */
    public String encrypt(String cleartext) {
        // Null or empty input is returned as is, without loading keys.
        if(!TextUtils.isEmpty(cleartext)) {
            loadDeviceKey();
            try {
                return Encryptor.encrypt(appContext, cleartext, secretKey);
            } catch (Exception e) {
                Logger.logWarning("Error in encrypting");
            }
        }
         return cleartext;
    }

    /**
     * Puts the given value (after encrypting it) in the app's secure store
     * @param key The key of the pair
     * @param value The un-encrypted value of the pair
     */
    public void putEncrypted(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        loadDeviceKey();
        // A null or empty value is stored unencrypted.
        value = encrypt(value);
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Returns the decrypted form of an encrypted string
     * @param cypherText The encrypted string
     * @return The un-encrypted form of the given string
     */
    public String decrypt(String cypherText) {
        if(!TextUtils.isEmpty(cypherText)) {
            loadDeviceKey();
            try {
                return Encryptor.decrypt(appContext, cypherText, secretKey);
            } catch (Exception e) {
                Logger.logWarning("Error in decrypting "+cypherText);
            }
        }

        return cypherText;
    }

    /**
     * Gets the decrypted value of a key from the app's secure store
     * @param key The key to find in the secure store
     * @param defaultValue The value to be returned by default of the key is not found
     * @return The value associated with the key or the <code>defaultValue</code> if the key is not found in the secure store
     */
    public String getDecrypted(String key, String defaultValue) {
        // A missing key returns defaultValue without decrypting. A stored value that fails to
        // decrypt is returned as stored.
        if (!prefs.contains(key))
            return defaultValue;
        String value =  prefs.getString(key, defaultValue);
        value = decrypt(value);
        return value;
    }
}
