/*
 * Holds a category/key pair with value equality, so it can serve as a hash map key.
 */
package com.zenrivio.csp.internal.base.event;

/**
 * EventKey is a basic POJO holding a category and a key.
 */
public class EventKey {
	private String category;
	private String key;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj == this) return true; 
		else if(obj == null) return false;
		else if(obj.getClass() != this.getClass()) return false;
		else {
			EventKey key = (EventKey)obj;
			// An instance with a null category or key equals nothing but itself.
			if(key == null || key.category == null || key.key == null)
				return false;
			else {
				boolean catEquals = category != null && category.equals(key.category);
				boolean keyEquals = this.key != null && this.key.equals(key.key);
				return catEquals && keyEquals;
			}
		}
	}

	@Override
	public int hashCode() {
		// Joining with "-" keeps hashes consistent with equals, but ("a-b","c") and ("a","b-c")
		// both hash "a-b-c" while comparing unequal.
		return (category + "-" + key).hashCode();
	}
}
