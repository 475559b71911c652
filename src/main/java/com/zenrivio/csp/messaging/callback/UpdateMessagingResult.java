package com.zenrivio.csp.messaging.callback;

import com.zenrivio.csp.result.base.DefaultResult;

/**
 * Result of a messaging command status update: its flag and error, delivered to the caller's callback.
 */
public class UpdateMessagingResult extends DefaultResult {

}
