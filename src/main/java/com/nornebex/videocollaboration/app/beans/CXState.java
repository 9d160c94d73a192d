/*
 * Picker entry with a boxed Long id, a display name and a postal abbreviation, each null until its
 * setter runs; being Serializable, an entry can be passed whole.
 */
package com.nornebex.videocollaboration.app.beans;

import java.io.Serializable;

/**
 * Serializable state entry of the user form's state picker (United States only): its id, the
 * name shown and its postal abbreviation.
 */
public class CXState implements Serializable {

	private Long stateId;
	private String name;
	private String abbreviation;

	public Long getStateId() {
		return stateId;
	}
	public void setStateId(Long stateId) {
		this.stateId = stateId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getAbbreviation() {
		return abbreviation;
	}
	public void setAbbreviation(String abbreviation) {
		this.abbreviation = abbreviation;
	}
}
