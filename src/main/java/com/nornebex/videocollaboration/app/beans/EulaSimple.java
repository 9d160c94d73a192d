/*
 * Serializable holder for one end-user agreement text with its ID, language ID and platform
 * string. The boxed fields stay null until set, and the getters return exactly what the setters
 * stored, with no checks.
 */
package com.nornebex.videocollaboration.app.beans;

import java.io.Serializable;

public class EulaSimple implements Serializable {

	private Long eulaId;
	private String eulaText;
	private Long languageId;
	private String platform;

	public Long getEulaId() {
		return eulaId;
	}
	public void setEulaId(Long eulaId) {
		this.eulaId = eulaId;
	}
	public Long getLanguageId() {
		return languageId;
	}
	public void setLanguageId(Long languageId) {
		this.languageId = languageId;
	}
	public String getPlatform() {
		return platform;
	}
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	public String getEulaText() {
		return eulaText;
	}
	public void setEulaText(String eulaText) {
		this.eulaText = eulaText;
	}


}
