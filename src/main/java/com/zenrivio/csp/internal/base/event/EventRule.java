package com.zenrivio.csp.internal.base.event;

import java.util.ArrayList;

/**
 * Setters store values as given; no check, for example, that minSize is not above maxSize.
 */
public class EventRule {

	private static final String TAG = "g";
	
	String name;
	int priority;
	/**
	 * Flags default to false and sizes and limit to 0, while the lists and ruleSet stay null until
	 * set.
	 */
	boolean sampled,required, active, exact, negated, matchAll, strict;
	int minSize, maxSize, limit;
	EventPatternList ruleSet;
	/**
	 * Getters return the stored list instances, so changes made by callers alter the rule itself.
	 */
	ArrayList<String> types, includes, excludes, sources, ignored;
	
	/**
	 * Get the name of the configuration for this rule
	 * @return
	 */
	public String getName() {
		return name;
	}
	/**
	 * Set the priority of the rule
	 * @param priority
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}
	
	/**
	 * Set the name
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Set the includes
	 * @param includes
	 */
	public void setIncludes(ArrayList<String> includes) {
		this.includes = includes;
	}
	
	/**
	 * Set the active
	 * @param active
	 */
	public void setActive(boolean active) {
		this.active = active;
	}
	
	/**
	 * Set the minimum size
	 * @param minSize
	 */
	public void setMinSize(int minSize) {
		this.minSize = minSize;
	}
	
	/**
	 * Load the patterns of the rule set
	 * @param ruleSet
	 */
	public void loadRuleSet(String ruleSet) {
		// Patterns are appended to any already loaded, so loading twice accumulates them. The
		// loadPatterns result is discarded, so a failed parse leaves the earlier patterns in
		// place.
		if (this.ruleSet == null) {
			this.ruleSet = new EventPatternList();
		}
		this.ruleSet.loadPatterns(ruleSet);
	}
	
	/**
	 * Set exclusions list
	 * @param excludes
	 */
	public void setExcludes(ArrayList<String> excludes) {
		this.excludes = excludes;
	}
	
	/**
	 * Set strict mode
	 * @param strict
	 */
	public void setStrict(boolean strict) {
		this.strict = strict;
	}
	
	/**
	 * get is active
	 * @return
	 */
	public boolean isActive() {
		return active;
	}
	
	/**
	 * get the priority
	 * @return
	 */
	public int getPriority() {
		return priority;
	}
	
	/**
	 * set the maximum size
	 * @param maxSize
	 */
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}
	
	/**
	 * set the sources ids
	 * @param sources
	 */
	public void setSources(ArrayList<String> sources) {
		this.sources = sources;
	}
	
	/**
	 * set is required
	 * @param required
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}
	
	/**
	 * get includes list
	 * @return
	 */
	public ArrayList<String> getIncludes() {
		return includes;
	}
	
	/**
	 * set the limit for this rule
	 * @param limit
	 */
	public void setLimit(int limit) {
		this.limit = limit;	
	}
	
	/**
	 * set the list of types
	 * @param types
	 */
	public void setTypes(ArrayList<String> types) {
		this.types = types;
	}
	
	/**
	 * set the exact condition for the rule
	 * @param exact
	 */
	public void setExact(boolean exact) {
		this.exact = exact;
	}
	
	/**
	 * set the ignored list
	 * @param ignored
	 */
	public void setIgnored(ArrayList<String> ignored) {
		this.ignored = ignored;
	}
	
	/**
	 * set the negated flag
	 * @param negated
	 */
	public void setNegated(boolean negated) {
		this.negated = negated;
	}
	
	/**
	 * get the strict flag
	 * @return
	 */
	public boolean isStrict() {
		return strict;
	}
	
	/**
	 * get the exclusions list
	 * @return
	 */
	public ArrayList<String> getExcludes() {
		return excludes;
	}
	
	/**
	 * set the match all flag
	 * @param matchAll
	 */
	public void setMatchAll(boolean matchAll) {
		this.matchAll = matchAll;
	}
	
	/**
	 * get the rule set
	 * @return
	 */
	public EventPatternList getRuleSet() {
		return this.ruleSet;
	}
	
	/**
	 * set the sampled flag
	 * @param sampled
	 */
	public void setSampled(boolean sampled) {
		this.sampled = sampled;
	}
	
	/**
	 * get the required flag
	 * @return
	 */
	public boolean isRequired() {
		return required;
	}
	
	/**
	 * get the exact flag
	 * @return
	 */
	public boolean isExact() {
		return exact;
	}
	
	/**
	 * get the sources
	 * @return
	 */
	public ArrayList<String> getSources() {
		return sources;
	}
	
	/**
	 * get the negated flag
	 * @return
	 */
	public boolean isNegated() {
		return negated;
	}
	
	/**
	 * get the match all flag
	 * @return
	 */
	public boolean isMatchAll() {
		return matchAll;
	}
	
	/**
	 * get the minimum size to be matched
	 * @return
	 */
	public int getMinSize() {
		return minSize;
	}
	
	/**
	 * get the sampled flag
	 * @return
	 */
	public boolean isSampled() {
		return sampled;
	}
	
	/**
	 * get the maximum size
	 * @return
	 */
	public int getTotalAcceptedSize() {
		// This returns the value given to setMaxSize.
		return maxSize;
	}
	
	/**
	 * get the list of types
	 * @return
	 */
	public ArrayList<String> getTypes() {
		return types;
	}
	
	/**
	 * get the ignored list
	 * @return
	 */
	public ArrayList<String> getIgnored() {
		return ignored;
	}
	
	/**
	 * get the limit
	 * @return
	 */
	public int getLimit() {
		return limit;
	}
}
