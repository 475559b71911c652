package com.zenrivio.csp.internal.base.event;

import com.zenrivio.csp.internal.base.device.StringUtils;
import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.HashMap;

/**
 * The EventPattern class encapsulates the semantics of an event pattern used to match against a device event
 *
 */
public class EventPattern {

	private static final String TAG = "j";

	String id;
	/**
	 * These start empty, but load replaces them with whatever extractStringMap returns, which may
	 * be null; hasCriteria allows for that.
	 */
	HashMap<String,String> header = new HashMap<String,String>();
	HashMap<String,String> data = new HashMap<String,String>();
	boolean andMatch = false;
	
	/**
	 * Get the id of the pattern
	 * @return
	 */
	public String getId() {
		return this.id;
	}
	
	/**
	 * Load the event pattern
	 * @param pattern
	 */
	public boolean load(String pattern) {
		JsonWrapper parser = new JsonWrapper();
		boolean success = false;
		try {
			parser.loadJson(pattern, false);
			// If any extraction throws, fields assigned before it keep their new values and load
			// returns false.
			id = parser.extractString("id", true, false, false);
			header = parser.extractStringMap("header", false);
			data = parser.extractStringMap("data", false);
			andMatch = parser.extractBoolean("isand", false, false);
			success = true;
		}
		catch (Exception e) {
			LogHub.error(TAG, "Exception in load :" + e.getMessage());
		}
		return success;
	}
	
	/**
	 * Get the header. The header may be null
	 * @return
	 */
	public HashMap<String,String> getHeader() {
		return this.header;
	}
	
	/**
	 * Get the data
	 * @return
	 */
	public HashMap<String,String> getData() {
		return this.data;
	}

	/**
	 * If true, all rules must be matched in order to yield a successful match
	 * @return
	 */
	public boolean isAndMatch() {
		return andMatch;
	}
	
	/**
	 * Check if the event pattern has criteria that can be used to match an event
	 * @return
	 */
	public boolean hasCriteria() {
		// A pattern with nothing in either map cannot match anything.
		if ((header == null || header.isEmpty()) &&
		    (data == null || data.isEmpty())) {
			return false;
		}
		// A blank entry, as StringUtils.hasBlankEntry reports it, in either map also disqualifies
		// the pattern.
		return !StringUtils.hasBlankEntry(header) && !StringUtils.hasBlankEntry(data);
	}
}
