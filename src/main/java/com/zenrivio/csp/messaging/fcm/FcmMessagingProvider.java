/*
 * Adapts Firebase Cloud Messaging to the MessagingChannel interface through one shared instance
 * that owns a single FcmChannel. start checks Google Play services, and buildRegistrationPayload
 * passes the channel keys to FcmChannel.register to get a token. unregister hands the package
 * name, channel name and that same FcmChannel to FcmChannelRegistry. start and
 * buildRegistrationPayload both write lastError, so getErrorResult reports whichever of them ran
 * last.
 */
package com.zenrivio.csp.messaging.fcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.internal.base.CspCore;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.logging.CloudEventLogger;
import com.zenrivio.csp.messaging.ChannelStore;
import com.zenrivio.csp.messaging.MessagingChannel;
import com.zenrivio.csp.messaging.fcm.internal.channel.FcmChannel;
import com.zenrivio.csp.messaging.fcm.internal.channel.FcmChannelRegistry;
import com.zenrivio.csp.messaging.fcm.internal.config.FcmConfig;

import java.util.HashMap;

public class FcmMessagingProvider  implements MessagingChannel{
	/**
	 * Process-wide instance, and the private constructor stops other code from creating more, so
	 * every caller shares the FcmChannel and lastError.
	 */
	public static MessagingChannel INSTANCE = new FcmMessagingProvider();
	private final static String LOG_TAG = "a";
    private ErrorResult lastError;

	private FcmChannel fcmChannel = new FcmChannel();

	private FcmMessagingProvider() {}

	@Override
	public boolean initialize(Context context) {
		return true;
	}

	@Override
	public String getName() {
		return FcmConfig.CHANNEL_NAME;
	}

	@Override
	public boolean requiresRegistration() {
		return false;
	}

	@Override
	public ChannelStore getStore() {
		return fcmChannel;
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
        // Cleared first so that a passing check does not report an error left by an earlier call.
        lastError = null;
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS becomes PLAY_SERVICE_UNAVAILABLE, and the raw result code
        // goes only to the log.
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
	 * @return version of FcmProvider
	 */
	@Override
	public String getVersion() {
		if (FcmConfig.VERSION.compareTo("[MAJORVERSION].[MINORVERSION].[BUILDNUMBER].0") == 0) {
			FcmConfig.VERSION = "2.7.0.0";
		}
		return FcmConfig.VERSION;
	}

	@Override
	public boolean unregister(Context context, String packageName) {
		return FcmChannelRegistry.getInstance(context).unregisterChannel(packageName, getName(), getStore());
	}

	@Override
	public String buildRegistrationPayload(Context context ,HashMap<String, String> channelKeys) {
        String tokenId = fcmChannel.register(context, channelKeys);
        // No check is needed here because FcmChannel.register clears its error at the start and
        // sets it only on failure, so a returned token leaves lastError null.
        lastError = fcmChannel.getError();
		return tokenId;
	}
	@Override
	public ErrorResult getErrorResult() {
		return lastError;	}

}
