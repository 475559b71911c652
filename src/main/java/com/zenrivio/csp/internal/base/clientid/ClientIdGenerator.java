package com.zenrivio.csp.internal.base.clientid;

import android.content.Context;

import com.zenrivio.csp.internal.base.KeyStore;
import com.zenrivio.csp.internal.base.crypto.CryptoUtils;
import com.zenrivio.csp.internal.base.enrollment.DeviceIdentity;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.UUID;

/**
 * Generates an offline client id from a random guid and the shared key of the token key store.
 */
public class ClientIdGenerator
{
	private static final String TAG = "a";
	private Context context = null;

	public ClientIdGenerator(Context context)
	{
	   	this.context = context;
	}

	/**
	 * @return the generated identity, or null if generation failed
	 */
	public DeviceIdentity generateClientId()
	{
		String mainguid = "";
		
		KeyStore ksp = null;

	   	ksp = getTokenKeyStore();

	   	if(ksp == null)
		{
		   	LogHub.error(TAG, "CspTokenKeyStore object was null, so failed");
			return null;
		}
	   	
	   	String key = ksp.getSecret();
	   	
	   	if(key == null || key.isEmpty())
	   	{
	   		LogHub.error(TAG, "sharedKey was empty, so failed");
	   		return null;
	   	}

	   	mainguid = UUID.randomUUID().toString();
	   	
	   	if(mainguid==null||mainguid.isEmpty())
	   	{
	   		   LogHub.error(TAG, "main guid generation empty.so failed");
	   		return null;
	   	}
	   	// Strip the four dashes so the 36-character UUID becomes 32 hex characters before it is
	   	// hashed and used as the id prefix.
	   	mainguid = mainguid.replace("-","");

	   	String clientId =mainguid+"-";		   	

	   	// The hash input is the dash-free guid followed by the key store secret, which ties the id
	   	// to that secret.
	   	String guid = CryptoUtils.hash(mainguid+key);

		// Ten characters of the hash are taken below, so a shorter result cannot be used.
		if(guid == null || guid.length() < 10)
		   	return null;

		if(clientId.length()<2)
			return null;

		// guid + "-" + first 10 chars of the hash + first 2 chars of the guid
		guid = clientId + guid.substring(0, 10)+ clientId.substring(0,2);
		
		// The nonce is a second, independent UUID and keeps its dashes.
		String noncve = UUID.randomUUID().toString();
		
		LogHub.info(TAG, "Offline clientid has been generated :" + guid);
		
		DeviceIdentity id = new DeviceIdentity();
		
		id.setClientId(guid);
		
		id.setNonce(noncve);
		
		id.setTtl(0L);
		
	   	return id;
	}

	KeyStore getTokenKeyStore()
	{
		return KeyStore.getInstance(context, "YOUR_APP_ID");
	}
}
