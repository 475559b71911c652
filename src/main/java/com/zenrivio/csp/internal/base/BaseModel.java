/*
 * Named, typed node that can link to a parent model. Attaching a parent copies the parent's type,
 * and the qualified name prefers the parent's name over its own.
 */
package com.zenrivio.csp.internal.base;

public class BaseModel {

	protected String name;
	protected String type;
	protected BaseModel parent;

	public BaseModel() {
		this.name = "";
		this.type = "unknown";
		this.parent = null;
	}

	public BaseModel(String name, String type) {
		this.name = name != null ? name : "";
		this.type = (type != null) ? type : "unknown";
		this.parent = null;
	}

	/**
	 * A non-null parent overwrites type with the parent's type at the time of the call, so later
	 * changes to the parent do not follow. A null parent clears the link but keeps the current
	 * type.
	 */
	public void setParent(BaseModel parent) {
		this.parent = parent;
		if (this.parent != null) {
			this.type = this.parent.getType();
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getName() {
		return this.name;
	}

	public String getType() {
		return this.type;
	}

	/**
	 * Gives the parent's name when there is a parent whose name is non-null and non-empty.
	 * Otherwise it gives this model's own name: a parent with an empty name falls back to the own
	 * name.
	 */
	public String getQualifiedName() {
		String parentName = null;

		if (this.parent != null) {
			parentName = this.parent.getName();
		}

		if (parentName == null || parentName.isEmpty()) {
			return this.name;
		}

		return parentName;
	}
}
