/*
 * Parses a JSON array of pattern strings into EventPattern objects and keeps only those that load
 * and have criteria.
 */
package com.zenrivio.csp.internal.base.event;

import com.zenrivio.csp.internal.base.json.JsonWrapper;
import com.zenrivio.csp.internal.base.logging.LogHub;

import java.util.ArrayList;

public class EventPatternList {

	private static final String TAG = "k";

	ArrayList<EventPattern> patterns = new ArrayList<EventPattern>();
	
	/**
	 * Get the patterns
	 * @return
	 */
	public ArrayList<EventPattern> getPatterns() {
		return this.patterns;
	}
	
	/**
	 * Load the patterns
	 * @param patterns
	 */
	public boolean loadPatterns(String patterns) {
		JsonWrapper parser = new JsonWrapper();
		ArrayList<String> patternsList = null;
		boolean success = false;
		try {
			patternsList = parser.loadJsonArray(patterns);
			if (patternsList != null) {
				EventPattern pattern = null;
				for (String p : patternsList) {
					pattern = new EventPattern();
					// Patterns that fail to parse or lack criteria are dropped without notice, so
					// the list may stay empty.
					if (pattern.load(p) && pattern.hasCriteria()) {
						// Appends to the existing list, so repeated calls add to earlier patterns.
						this.patterns.add(pattern);
					}
				}
			}
			// True as long as the array parsed, even if no pattern was kept.
			success = true;
		}
		catch (Exception e) {
			// On failure, patterns added before the exception stay in the list.
			LogHub.error(TAG, "Exception in load :" + e.getMessage());
		}
		return success;
	}
	
	/**
	 * Determine if there are any patterns
	 * @return
	 */
	public boolean isEmpty() {
		return patterns.isEmpty();
	}
}
