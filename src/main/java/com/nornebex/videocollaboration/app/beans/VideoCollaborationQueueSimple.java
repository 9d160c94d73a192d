/*
 * Plain Serializable bean with getters and setters only and no checks, so every value is stored
 * exactly as given.
 */
package com.nornebex.videocollaboration.app.beans;

import java.io.Serializable;

/**
 * Serializable queue entry: the contact details the user form posts, and the entry the server
 * returns with its queue id. preferredContact is "email" or "text". The boxed ids stay null until
 * set.
 */
public class VideoCollaborationQueueSimple implements Serializable {

	/**
	 * Boxed Long rather than long, so an unset id is null instead of 0.
	 */
	private Long videoCollaborationQueueId;
	private Long compId;
	private String firstName;
	private String lastName;
	/**
	 * Kept as a plain String, and the setter accepts any value, so keeping to "email" or "text" is
	 * up to the caller.
	 */
	private String preferredContact;
	private String email;
	private String phone;
	/**
	 * All contact fields are Strings, so a policy number with letters or leading zeros is kept as
	 * typed.
	 */
	private String policyNumber;

	public Long getVideoCollaborationQueueId() {
		return videoCollaborationQueueId;
	}
	public void setVideoCollaborationQueueId(Long videoCollaborationQueueId) {
		this.videoCollaborationQueueId = videoCollaborationQueueId;
	}
	public Long getCompId() {
		return compId;
	}
	public void setCompId(Long compId) {
		this.compId = compId;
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
	public String getPreferredContact() {
		return preferredContact;
	}
	public void setPreferredContact(String preferredContact) {
		this.preferredContact = preferredContact;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getPolicyNumber() {
		return policyNumber;
	}
	public void setPolicyNumber(String policyNumber) {
		this.policyNumber = policyNumber;
	}
}
