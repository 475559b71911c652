package com.zenrivio.csp.messaging.callback;

import com.zenrivio.csp.result.base.DefaultResult;

/**
 * @ignore
 */

public class ChannelParseResult extends DefaultResult {

}
