/*
 * Serializable message carrying a person's first and last name, whether the fraud language was
 * accepted, and the ID of that language text. The string constants give each field's name and a
 * message type label.
 */
package com.nornebex.videocollaboration.app.beans;

import java.io.Serializable;

public class VideoCollaborationMessage implements Serializable {

	/**
	 * Each field constant spells one of the fields below exactly, so renaming a field means
	 * changing its constant as well.
	 */
	public static final String MESSAGE_FIELD_FIRST_NAME = "firstName";
	public static final String MESSAGE_FIELD_LAST_NAME = "lastName";
	public static final String MESSAGE_FIELD_FRAUD_ACCEPTED = "fraudAccepted";
	public static final String MESSAGE_FIELD_FRAUD_LANG_ID = "fraudLangId";
	public static final String MESSAGE_TYPE_FRAUD_AGREEMENT_ACCEPTANCE = "FRAUD_AGREEMENT_ACCEPTANCE";
	
	private String firstName;
	private String lastName;
	private Boolean fraudAccepted;
	private Long fraudLangId;
	
	public Boolean getFraudAccepted() {
		return fraudAccepted;
	}

	public void setFraudAccepted(Boolean fraudAccepted) {
		this.fraudAccepted = fraudAccepted;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public Long getFraudLangId() {
		return fraudLangId;
	}

	public void setFraudLangId(Long fraudLangId) {
		this.fraudLangId = fraudLangId;
	}

	

}
