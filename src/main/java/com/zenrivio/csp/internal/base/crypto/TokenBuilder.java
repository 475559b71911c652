package com.zenrivio.csp.internal.base.crypto;

import android.util.Base64;

import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.internal.common.Token;

import java.util.ArrayList;

import javax.crypto.SecretKey;

/**
    This class provides functionality for creating a unique token
*/
public class TokenBuilder {
    public final static String TAG = "b"; /**< TAG: To mark a distinct name for this class in log **/
    String accessKey=""; /**< most important, top secret code...dont leak this **/
    String secret=""; /**< most important, top secret code...dont leak this **/
    String clientId=""; /**< client id allocated for auth token **/
    String version=""; /**< auth token version **/
    String store=""; /**< store value sent as the "st" token **/
    int iterations=0;/**< key derivation iteration count **/
    int uuidLength=0;/**< length of the random suffix appended to the encrypted token **/
    boolean skipDynamicFields=false;/**< leave out request date and message id **/

    /**
    Constructor
    @param accessKey - most important, top secret code...dont leak this 
    @param secret - most important, top secret code...dont leak this 
    @param clientId - client id allocated for auth token 
    @param version - auth token version  
    @param store - store value sent as the "st" token 
    @param iterations - key derivation iteration count 
    @param uuidLength - length of the random suffix appended to the encrypted token 
    */
    public TokenBuilder(String accessKey, String secret, String clientId, String version, 
    String store, int iterations, int uuidLength){
        this.accessKey = accessKey;
        this.secret = secret;
        this.clientId = clientId;
        this.version = version;        
        this.store = store;        
        this.iterations = iterations;
        this.uuidLength=uuidLength;
    }

    /**
    Enables/disables the request date and message id fields within the token.
    */
    public void setSkipDynamicFields(boolean skipDynamicFields) {
        this.skipDynamicFields = skipDynamicFields;
    }

    /**
        Build the token
        @param httpMethod - the HTTP method
        @param payloadOrQryStr - the payload, or the query string
        @param requestDateTime - time in UTC format in yyyy-mm-dd hh:mm:ss.SSS ie in java.text.SimpleDateFormat
        @param machineName - name of the machine
        @param ipAddr - ip address of the machine
        @param noCache - set true if any internal cache should be flushed and fresh calculations should be done.
        @return the token as a Token object with key/value pairs.
    */    
    public Token[] buildTokens(String httpMethod, String payloadOrQryStr, String requestDateTime, 
        String machineName, String ipAddr, boolean noCache) {
        try {            
            String strPayloadOrQryStrHashed = "";
            if((payloadOrQryStr != null && !payloadOrQryStr.equals(""))){
                strPayloadOrQryStrHashed = CryptoUtils.hash(payloadOrQryStr);
            }     
            requestDateTime = CryptoUtils.reformatDate(requestDateTime, "yyyySSS$MM#,dd.HHmm-ss");
            String msgUniqueId = CryptoUtils.randomUuid(false, 0);
            if (skipDynamicFields) {
                requestDateTime = "";
                msgUniqueId = "";
            }
            String sigHashAttV2 = machineName + requestDateTime + ipAddr + accessKey + secret + httpMethod +msgUniqueId + clientId + strPayloadOrQryStrHashed;
            sigHashAttV2 = CryptoUtils.hash(sigHashAttV2);
            sigHashAttV2 = new String(Base64.encodeToString(sigHashAttV2.getBytes("UTF-8"),Base64.NO_WRAP));
            String json = "{\"MachineName\":\"" + machineName + "\""
                + ",\"RequestDate\":\"" + requestDateTime + "\""
                + ",\"IPAddress\":\"" + ipAddr + "\""
                + ",\"MsgUniqueId\":\"" + msgUniqueId + "\""
                + ",\"HttpMethod\":\"" + httpMethod + "\""
                + ",\"ClientId\":\"" + clientId + "\""
                + ",\"SignatureHash\":\"" + sigHashAttV2 + "\""
                + "}";
            byte[] ivBuf = (accessKey.substring(0, 12)).getBytes("UTF-8");
            SecretKey secretKey = CryptoUtils.deriveKey(ivBuf, accessKey, iterations, noCache);
            byte[] keyBytes = CryptoUtils.deriveKeyBytes(ivBuf, secret, iterations, noCache);

            String accessTokenEncrypted = CryptoUtils.encryptAes(json,secretKey,keyBytes);
            // random suffix appended to the encrypted token
            String randKey = CryptoUtils.randomUuid(true,uuidLength);
            accessTokenEncrypted += randKey;
            
            String accessToken = new String(Base64.encodeToString(accessTokenEncrypted.getBytes("UTF8"),Base64.NO_WRAP));
            if(accessToken.length()>0){
                ArrayList<Token> tList=new ArrayList<Token>();
                tList.add(new Token("ak",accessKey));
                tList.add(new Token("cd",clientId));
                tList.add(new Token("ac",accessToken));    
                tList.add(new Token("st",store));
                tList.add(new Token("sv",version));
                return tList.toArray(new Token[tList.size()]);
            }
        }catch (Exception e) {
            LogHub.error(TAG, "Exception at GetTokens :"+e.getMessage());
        }
        return null;
    }
}
