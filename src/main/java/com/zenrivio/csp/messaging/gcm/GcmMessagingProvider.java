/*
 * Adapts GCM InstanceID registration to the MessagingChannel interface through one shared instance
 * that owns a GcmChannel. start checks Google Play services, and buildRegistrationPayload gets a
 * token from GcmChannel.register. unregister goes through GcmChannelRegistry with the name "GCM"
 * and that same GcmChannel. The reported version comes from the shared VersionInfo.version field.
 */
package com.zenrivio.csp.messaging.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.logging.CloudEventLogger;
import com.zenrivio.csp.messaging.ChannelStore;
import com.zenrivio.csp.messaging.MessagingChannel;
import com.zenrivio.csp.messaging.gcm.internal.channel.GcmChannel;
import com.zenrivio.csp.messaging.gcm.internal.channel.GcmChannelRegistry;
import com.zenrivio.csp.messaging.version.VersionInfo;

import java.util.HashMap;

public class GcmMessagingProvider implements MessagingChannel {
	/**
	 * Single shared instance behind a private constructor, so start and buildRegistrationPayload
	 * write to one lastError for all callers.
	 */
	public static MessagingChannel INSTANCE = new GcmMessagingProvider();
	private final static String LOG_TAG = "a";
    private ErrorResult lastError;

	private GcmChannel gcmChannel = new GcmChannel();

	private GcmMessagingProvider() {}

	@Override
	public boolean initialize(Context context) {
		return true;
	}

	@Override
	public String getName() {
		return "GCM";
	}

	@Override
	public boolean requiresRegistration() {
		return false;
	}

	@Override
	public ChannelStore getStore() {
		return gcmChannel;
	}

    /**
     * Checks the availability of google play services to support messaging.
     *
     */
    @Override
    public boolean start(Context context)
    {
        // Check device for Play Services APK.
        boolean isSuccess = true;
        // Cleared so that a passing check reports no error. Any result code other than SUCCESS
        // becomes PLAY_SERVICE_UNAVAILABLE and is logged.
        lastError = null;
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS)
        {
            lastError = CspCore.buildRegistration(ErrorCode.PLAY_SERVICE_UNAVAILABLE, "Play service is not available");
            CloudEventLogger.getInstance(context)
                    .logException(LOG_TAG, "registerMessaging() - Google Play Services errorCode: " + resultCode);
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
	 * @return version of GcmProvider
	 */
	@Override
	public String getVersion() {
		if (VersionInfo.version.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0") == 0) {
			VersionInfo.version = "2.7.0.0";
		}
		return VersionInfo.version;
	}

	@Override
	public boolean unregister(Context context, String packageName) {
		return GcmChannelRegistry.getInstance(context).unregisterChannel(packageName, getName(), getStore());
	}

	@Override
	public String buildRegistrationPayload(Context context ,HashMap<String, String> channelKeys) {
        String tokenId = gcmChannel.register(context, channelKeys);
        // Overwritten after each registration with the channel's error, or cleared when a token is
        // returned, since GcmChannel does not reset that error on success.
        lastError = (tokenId == null || tokenId.isEmpty()) ? gcmChannel.getError() : null;
		return tokenId;
	}

    @Override
    public ErrorResult getErrorResult() {
        // Reports the error from whichever of start or buildRegistrationPayload ran last.
        return this.lastError;
    }
}
