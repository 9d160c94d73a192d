/*
 * Picker entry with a boxed Long id and a display name, both null until set; being Serializable,
 * an entry can be passed whole.
 */
package com.nornebex.videocollaboration.app.beans;

import java.io.Serializable;

/**
 * Serializable country entry of the user form's country picker: its id and the name shown.
 */
public class CXCountry implements Serializable {

	private Long countryId;
	private String name;

	public Long getCountryId() {
		return countryId;
	}
	public void setCountryId(Long countryId) {
		this.countryId = countryId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
