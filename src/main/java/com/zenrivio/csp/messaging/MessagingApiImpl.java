/*
 * Public entry point for messaging register, update and unregister. Each call first validates the
 * ServiceClient through checkInput. On success it hands the JSON and a fresh result object to the
 * MessagingClient singleton for the matching async operation; otherwise it fills that result with
 * the error itself. Either way the result object is returned to the caller at once.
 */
package com.zenrivio.csp.messaging;

import com.zenrivio.csp.api.types.ErrorCode;
import com.zenrivio.csp.api.core.ServiceClient;
import com.zenrivio.csp.api.contract.ErrorInfo;
import com.zenrivio.csp.api.contract.Result;
import com.zenrivio.csp.internal.base.error.ErrorResult;
import com.zenrivio.csp.internal.base.logging.LogHub;
import com.zenrivio.csp.messaging.callback.RegisterMessagingResult;
import com.zenrivio.csp.messaging.callback.UnregisterMessagingResult;
import com.zenrivio.csp.messaging.callback.UpdateMessagingResult;
import com.zenrivio.csp.messaging.channel.MessagingClient;

public class MessagingApiImpl implements MessagingApi {

	private static final String TAG = "d";


	/**
	 * Returns null when the call may proceed. A null client yields an INVALID_INPUT error;
	 * otherwise the client checks the API against MessagingModule.coreModule, which is set when
	 * MessagingModule is built.
	 */
	private ErrorInfo checkInput(ServiceClient svcClient) {
		ErrorInfo error = null;
		ErrorResult errorResult = null;

		if((svcClient == null)) {
			errorResult = new ErrorResult();
			errorResult.setStatus(ErrorCode.INVALID_INPUT);
			error = errorResult;
		} else {
			error = svcClient.validateApi(MessagingModule.coreModule);		
		}

		return error;
	}

	@Override
	public Result register(ServiceClient svcClient, String inputJSON) {
		LogHub.debug(TAG, "API : registerMessaging() with inputJSON = " + inputJSON);

		ErrorInfo error = null;

		RegisterMessagingResult registerResult = new RegisterMessagingResult();

		error = checkInput(svcClient);
		if(error == null) {
			// The result object is handed over to be filled in by the client's async register, so
			// the log below shows whatever it holds when this method returns.
			MessagingClient.getInstance(svcClient.getContext()).registerMessagingAsync(inputJSON, registerResult);	
		} else {
			// Failure path: flag false, the validation error attached and notify-on-result set, so
			// the caller gets a completed failure and no MessagingClient call is made.
			registerResult.setFlag(false);
			registerResult.setError(error);
			registerResult.setNotifyOnResult(true);
		}

		LogHub.debug(TAG, "API : registerMessaging() status = "
				+ registerResult.getFlag() + " with errorinfo = "
				+ registerResult.getError());

		return registerResult;
	}


	@Override
	public Result update(ServiceClient svcClient, String inputJSON) {

		LogHub.debug(TAG, "API : updateMessaging() with inputJSON = " + inputJSON);
		UpdateMessagingResult updateResult = new UpdateMessagingResult();
		ErrorInfo error = checkInput(svcClient);
		if(error == null) {
			MessagingClient.getInstance(svcClient.getContext()).updateMessagingEventAsync(inputJSON, updateResult);
		} else {
			updateResult.setFlag(false);
			updateResult.setError(error);
			updateResult.setNotifyOnResult(true);
		}

		LogHub.debug(TAG, "API : updateMessaging() status = " + updateResult.getFlag());

		return updateResult;
	}

	@Override
	public Result unregister(ServiceClient svcClient, String inputJSON) {
		LogHub.debug(TAG, "API : unregisterMessaging() with inputJSON = " + inputJSON);
		UnregisterMessagingResult unregisterResult = new UnregisterMessagingResult();

		ErrorInfo error = checkInput(svcClient);
		if(error == null) {
			MessagingClient.getInstance(svcClient.getContext()).unregisterMessagingAsync(inputJSON, unregisterResult);
		} else {
			unregisterResult.setFlag(false);
			unregisterResult.setError(error);
			unregisterResult.setNotifyOnResult(true);
		}

		LogHub.debug(TAG, "API : unregisterMessaging() status = "
				+ unregisterResult.getFlag() + " with errorinfo = "
				+ unregisterResult.getError());

		return unregisterResult;
	}

}
