package com.zenrivio.csp.messaging.callback;

import com.zenrivio.csp.result.base.DefaultResult;

/**
 * @ignore
 */

public class ChannelSetResult extends DefaultResult {

}
