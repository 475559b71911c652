/*
 * Singleton over the app's shared preferences that encrypts values before storing them and
 * decrypts them on read. Each encrypt or decrypt call first runs loadDeviceKey, which reads the
 * persisted "device_key" or obtains one from DeviceIdProvider and saves it. It then derives the
 * password by encoding a fixed string with that id. AesCipher does the cipher work and returns its
 * input unchanged on failure, so callers may get the original text back.
 */
package com.intel.shg.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.intel.shg.SHGApplication;
import com.intel.shg.notification.AppLogger;

/**
 * This class will provide sharedPrefs API with data
 * encrypted using a key derived from the device id.
 * It encrypts and decrypt the values being stored automatically.
 */
public class SecureStore {

    private static final SecureStore instance = new SecureStore();
    private static Context appContext;
    private static SharedPreferences preferences;
    private static  String deviceId;
    private String encryptionKey;

    private SecureStore() {}

    /**
     * The context is overwritten on every call, while preferences are fetched only once.
     */
    public static SecureStore getInstance(Context context) {
        appContext = context;
        if(preferences == null){
            preferences = SHGApplication.getAppPreferences();
        }
        return instance;
    }

    /**
     * Persisting the device id keeps the key stable across runs, which matters because the
     * fallback id includes the current time.
     */
    private void loadDeviceKey(){
        deviceId = preferences.getString("device_key", null);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = DeviceIdProvider.getDeviceId(appContext);
            SharedPreferences.Editor editor  =  preferences.edit();
            editor.putString("device_key",deviceId).apply();
        }
        AppLogger.logWarning("mDeviceId is " + (TextUtils.isEmpty(deviceId) ? "empty" : "set"));
        if(TextUtils.isEmpty(deviceId)) {
            encryptionKey = null;
        }else {
            // The result has as many hex characters as the 32-character constant, and is used as
            // the AES password.
            encryptionKey = DeviceIdProvider.encode("E5E6E7E9EA292A2B2D256789012345E5", deviceId);
        }

    }

    public String encrypt(String data) {
        if(TextUtils.isEmpty(data))
            return data;
        loadDeviceKey();
        try {
            return AesCipher.encrypt(data, encryptionKey);
        } catch (Exception e) {
           AppLogger.logDebug("Error in encrypting data");
        }
        return data;
    }

    /**
     * This also removes device_key and the iv and salt entries AesCipher keeps in the same
     * preferences, so values encrypted before the clear can no longer be decrypted.
     */
    public void clearAll() {
        preferences.edit().clear().apply();
    }

    public void putEncrypted(String key, String plainText) {
        SharedPreferences.Editor editor = preferences.edit();
        loadDeviceKey();
        String encDataStr =  encrypt(plainText);
        AppLogger.logWarning("Encrypted data is " + encDataStr);
        editor.putString(key, encDataStr);
        editor.apply();
    }

    public String decrypt(String data) {
        if(TextUtils.isEmpty(data))
            return data;
        loadDeviceKey();
        try {
            return AesCipher.decrypt(data, encryptionKey);
        } catch (Exception e) {
            AppLogger.logDebug("Error in decrypting " + data);
        }
        return data;
    }

    public String getDecrypted(String key, String defValue){
        // A missing key returns defValue without trying to decrypt it.
        if (!preferences.contains(key)) return defValue;
        String decData = preferences.getString(key, defValue);
        decData = decrypt(decData);
        AppLogger.logWarning("decrypted data for " + key);
        return decData;
    }
}
