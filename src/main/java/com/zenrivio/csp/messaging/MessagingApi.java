package com.zenrivio.csp.messaging;

import com.zenrivio.csp.api.core.ServiceClient;
import com.zenrivio.csp.api.contract.Result;

/**
 * <code>MessagingApi</code> handles the registration, unregistration and updating the channel (i.e. push tokens,
 * app settings etc. when required.)
 *<br/> The request JSON for registration is -
 *<p>
 * {
 *<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"productCode": "00599",
 *<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"lang": "en",
 *<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"countryCode": "US",
 *<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"appId":"com.assistant",
 *<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"locale": "en_US",
 *<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"osType": "Android",
 *<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"osVersion" : "6.0.0" ,
 *<p>
 *	&nbsp; &nbsp;	"channelInfo": "&#123; &quot;channel&quot; : &quot;LS&quot;&#125;
 *<p>
 * }
 *<p>
 *</p>
 *Registration for GCM/FCM channel :
 *{<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"productCode": "00599",
 *<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"lang": "en",
 *<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"countryCode": "US",
 *<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"appId": "com.assistant",
 *<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"locale": "en",
 *<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"osType": "Android",
 *<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"osVersion": "8.0.0",
 *<p>
 *	&nbsp;&nbsp;&nbsp;&nbsp;"channelInfo": "&#123;&quot;channel&quot;: &quot;GCM&quot;, &quot;senderId&quot;: &quot;111111&quot;,
 				&quot;deviceToken&quot;: &quot;rjkdhfu54&quot;&#125;"</p>
 *}
 */
public interface MessagingApi {

	/**
	 * register is asynchronous api which return the return result of type {@link com.zenrivio.csp.api.contract.Result}.
	 * invoking this function, registration for messaging will happen for the input request
	 *
	 *
	 * @param svcClient	Service Client instance
	 * @param inputJson the registration request JSON
	 * @return Result  -the messaging result with status and error details upon registration completion.
	 */
	Result register(ServiceClient svcClient, String inputJson);

	/**
	 * <code>update</code> is asynchronous api which will send updated data to server for e.g
	 * after change in push token or settings like lang etc.
	 *
	 * @param svcClient	Service Client instance
	 *
	 * @param inputJson -Request JSON
	 *	<p> {
	 * 	&nbsp;&nbsp;&nbsp;&nbsp;		"productCode": "00599",
	 *	<p> 	&nbsp;&nbsp;&nbsp;&nbsp;	"lang": "en",
	 *	<p> 	&nbsp;&nbsp;&nbsp;&nbsp;	"countryCode": "US",
	 *	<p> 	&nbsp;&nbsp;&nbsp;&nbsp;	"appId": "com.assistant",
	 *	<p> 	&nbsp;&nbsp;&nbsp;&nbsp;	"channelInfo":"&#123;&quot;channel&quot;: &quot;LS&quot;&#125;"
	 *	<p> 	&nbsp;&nbsp;&nbsp;&nbsp;	 }
	 *
	 * @return Result  -the messaging result with status (pass/fail), error details
	 */
	Result update(ServiceClient svcClient, String inputJson);

	/**
	 *<code>unregister</code> is asyncronous api which will unregister from the messaging Sdk.
     *
	 *
	 * @param svcClient	Service Client instance
	 * @param inputJson	JSON request  {
	 * <p> 	&nbsp;&nbsp;&nbsp;&nbsp;	"productCode":"00599",
	 * <p> 	&nbsp;&nbsp;&nbsp;&nbsp;	"lang": "en",
	 * <p> 	&nbsp;&nbsp;&nbsp;&nbsp;	"countryCode": "US",
	 * <p> 	&nbsp;&nbsp;&nbsp;&nbsp;	"appId": "com.assistant",
	 * <p> 	&nbsp;&nbsp;&nbsp;&nbsp;	"channelInfo":"&#123;&quot;channel&quot;: &quot;LS&quot;&#125;"
	 * <p> 	}
	 * @return Result  -the messaging result with status and error details
	 */
	Result unregister(ServiceClient svcClient, String inputJson);
	
}
