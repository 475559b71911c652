package com.zenrivio.csp.messaging.callback;

import com.zenrivio.csp.result.base.DefaultResult;

/**
 * Result of a messaging registration: its flag and error, delivered to the caller's callback.
 */
public class RegisterMessagingResult extends DefaultResult {

}
