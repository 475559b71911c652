/*
 * Provides hashing, AES encryption, PBKDF2 key derivation, UTC date reformatting and random id
 * helpers, all as static methods. hash and hashSha256 go through digest, which writes the hash in
 * hex via toHex. encryptAes sets up an AES/CBC cipher and hands it to encryptAndEncode, which
 * calls doCipher and Base64-encodes the result. deriveKeyBytes and deriveKey each keep a one-entry
 * static cache of their last result and the salt, secret and iteration count that produced it.
 * Both methods lock on the class, so they never run at the same time.
 */
package com.zenrivio.csp.internal.base.crypto;

import android.util.Base64;

import com.zenrivio.csp.internal.base.logging.LogHub;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 This class provides helper methods for hashing, AES encryption, key derivation,
 date reformatting and random id generation.
 **/
public class CryptoUtils {
    /**
     * Log tag passed to LogHub by every error path in this class.
     */
    public final static String s_strTag = "a"; /**< TAG: To mark a distinct name for  class in logs**/
    /**
     * Last result of deriveKey; it is reused while the salt, secret and iteration count match
     * cached_keySalt, cached_keySecret and cached_keyIterations.
     */
    public static SecretKey cached_key = null; /**< cached_key: Pre generated SecretKey object **/
    /**
     * Last result of deriveKeyBytes; the same array is handed to every caller whose inputs match
     * the cached ones.
     */
    public static byte[] cached_keyBytes = null; /**< pre generated keybyte **/
    public static int KEY_GENERATION_ITERATIONS=1000;
    /**
     * The salt, secret and iteration count that produced cached_keyBytes; deriveKeyBytes compares
     * them on every call.
     */
    private static byte[] cached_keyBytesSalt = null;
    private static String cached_keyBytesSecret = null;
    private static int cached_keyBytesIterations = 0;
    /**
     * The salt, secret and iteration count that produced cached_key; deriveKey compares them on
     * every call.
     */
    private static byte[] cached_keySalt = null;
    private static String cached_keySecret = null;
    private static int cached_keyIterations = 0;
    /**
         * generate Hash on given raw data
         * @param raw the raw data
     * @see hash()
         */    
    public static String hashSha256(String raw) {
        // Uppercase hex, because toLowerCase is false; SHA-256 gives 32 bytes, so the result has
        // 64 characters, or is empty if hashing failed.
        return digest("SHA-256", raw, false);        
    }

    /**
         * hash on given raw data
         * @param raw the raw data
     * @see hashSha256()
     * @return the hash value as string
         */    
    public static String hash(String raw) {
        return hashSha256(raw);
    }
    
    /**
         * reformat a date string into a give date format.
         * @param strDate the input date in format "yyyy/MM/dd HH:mm:ss.SSS" or "yyyy-MM-dd HH:mm:ss.SSS"
         * @param strNewFormat the new/target format.
         */        
    public static String reformatDate(String strDate,String strNewFormat) {
        // The slash pattern stays only when the input has two or more '/' characters; with zero
        // slashes (both indexes -1) or exactly one, the dash pattern is used.
        String inpFormat = "yyyy/MM/dd HH:mm:ss.SSS";
        String dateRet = "";
        try {
            // Every 'T' becomes a space, so an ISO style separator fits the space in the input
            // patterns.
            strDate = strDate.replace("T", " ");
            int firstIndex = strDate.indexOf("/");
            int lastIndex = strDate.lastIndexOf("/");
            if (firstIndex == lastIndex) {
                inpFormat = "yyyy-MM-dd HH:mm:ss.SSS";
            }
            
            SimpleDateFormat inpSdf=new SimpleDateFormat(inpFormat);
            SimpleDateFormat sdf = new SimpleDateFormat(strNewFormat); 
            // Both formatters use UTC, so the wall-clock value is carried over unchanged and not
            // shifted by the device time zone.
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            inpSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date inpDate = inpSdf.parse(strDate);
            dateRet=sdf.format(inpDate);
        } catch (Exception e) {
            LogHub.error(s_strTag, "Exception at reformatRequestDate :" + e.getMessage());
            // Any failure, such as a null input, an unparseable date or an invalid target pattern,
            // is logged and returns this fixed text instead of throwing.
            dateRet="reformated date";
        }
        return dateRet;
    }
    
    public static String digest(String encoder, String raw, boolean toLowerCase) {
        try {
            MessageDigest digest = MessageDigest.getInstance(encoder);
            // A null raw throws here; the generic catch then logs it and returns an empty string.
            byte[] rawBytes = raw.getBytes("UTF-8");
            digest.update(rawBytes);
            if (toLowerCase){
                return new String(CryptoUtils.toHex(digest.digest())).toLowerCase();
            }
            else{
                return new String(CryptoUtils.toHex(digest.digest()));
            }
        } catch (NoSuchAlgorithmException e) {
            LogHub.error(s_strTag,"NoSuchAlgorithmException at getDigest :"+e.getMessage());
            return "";
        } catch (UnsupportedEncodingException e) {
            LogHub.error(s_strTag,"UnsupportedEncodingException at getDigest :"+e.getMessage());
            return "";
        }catch (Exception e) {
            LogHub.error(s_strTag,"Exception at getDigest :"+e.getMessage());
            return "";
        }
    }
    
    static public String toHex(byte[] bin) {
        // Signum 1 reads the bytes as unsigned. The width of twice the byte count keeps leading
        // zero bytes; for example {0x00,0x0F} gives 15, formatted to width 4 as "000F".
        BigInteger bi = new BigInteger(1, bin);
        return String.format( "%0" + (bin.length << 1) + "X", bi);
    }
    
    static public String encryptAes(String plainText, SecretKey key, byte[] ivBuf)
    throws UnsupportedEncodingException, InvalidAlgorithmParameterException, 
            InvalidKeyException, NoSuchAlgorithmException, 
            BadPaddingException, 
            IllegalBlockSizeException, NoSuchPaddingException{
        String retValue = "";
        // The key length chooses AES-128 or AES-256; CBC needs ivBuf to be exactly 16 bytes, or
        // init throws InvalidAlgorithmParameterException.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        IvParameterSpec ivSpec = new IvParameterSpec(ivBuf);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        retValue = encryptAndEncode(cipher, plainText);        
        return retValue;
    }
    
    static public String encryptAndEncode(Cipher cipher, String plainText)
    throws UnsupportedEncodingException, BadPaddingException, IllegalBlockSizeException{
        byte[] plainTextBytes = plainText.getBytes("UTF-8");
        byte[] buf = doCipher(cipher, plainTextBytes);
        // NO_WRAP keeps the Base64 output on a single line with no line breaks.
        return new String(Base64.encodeToString(buf,Base64.NO_WRAP));
    }
    
    static public byte[] doCipher(Cipher cipher, byte[] plainBytes)
    throws BadPaddingException, IllegalBlockSizeException{
          // The cipher must already be initialised; doFinal encrypts the whole buffer, including
          // padding, in one step.
          byte[] retValue = cipher.doFinal(plainBytes);        
          return retValue;
    }
    
    static public String randomUuid(boolean isReplaceRequired, int maxLength){
        // The standard form has 36 characters with hyphens. Removing them leaves 32 hex
        // characters, which are cut to maxLength only when maxLength is smaller, for example 8
        // keeps the first 8. maxLength is ignored when isReplaceRequired is false.
        String uuId = UUID.randomUUID().toString();
        if(isReplaceRequired){
            uuId = uuId.replace("-","");
            if(maxLength<uuId.length()){
                uuId = uuId.substring(0, maxLength);
            }
        }
        return uuId;
    }
    
    /**
     * Shares the class lock with deriveKey, so the cache fields are never read and written at the
     * same time. secret must not be null, because the cache check calls secret.equals.
     */
    static synchronized public byte[] deriveKeyBytes(byte[] salt, String secret, int keyIterations, boolean noCache)
    throws NoSuchAlgorithmException, InvalidKeySpecException{
        if(cached_keyBytes == null || noCache || keyIterations != cached_keyBytesIterations
                || !Arrays.equals(salt, cached_keyBytesSalt) || !secret.equals(cached_keyBytesSecret)){
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // A 128-bit derived length gives 16 bytes, the block size of AES.
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, keyIterations, 128);
            SecretKey tmpKey = factory.generateSecret(spec);
            cached_keyBytes = tmpKey.getEncoded();
            // The salt is cloned, so if the caller later changes its own array, the next cache
            // comparison is not affected.
            cached_keyBytesSalt = salt.clone();
            cached_keyBytesSecret = secret;
            cached_keyBytesIterations = keyIterations;
        }
        // The cached array itself is returned, not a copy, so if a caller writes into it, later
        // callers with the same inputs see the change.
        return cached_keyBytes;
    }
    
    static synchronized public SecretKey deriveKey(byte[] salt, String secret, int keyIterations, boolean noCache)
    throws NoSuchAlgorithmException, InvalidKeySpecException{
        SecretKey retValue = null;        
        if(cached_key == null || noCache || keyIterations != cached_keyIterations
                || !Arrays.equals(salt, cached_keySalt) || !secret.equals(cached_keySecret)){
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            // A 256-bit derived length gives a 32-byte key, so encryptAes runs AES-256 with it.
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt, keyIterations, 256);
            SecretKey tmpKey = factory.generateSecret(spec);
            // The raw PBKDF2 bytes are wrapped again under the algorithm name "Rijndael" and
            // stored as the shared cached key.
            cached_key = new SecretKeySpec(tmpKey.getEncoded(), "Rijndael");
            cached_keySalt = salt.clone();
            cached_keySecret = secret;
            cached_keyIterations = keyIterations;
        }
        retValue = cached_key;
        return retValue;
    }
}
