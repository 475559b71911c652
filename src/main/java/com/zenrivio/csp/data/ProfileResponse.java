/*
 * Empty result subclass; all its state and behaviour come from DefaultResult.
 */
package com.zenrivio.csp.data;

import com.zenrivio.csp.result.base.DefaultResult;

public class ProfileResponse extends DefaultResult {

}
