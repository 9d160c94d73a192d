/*
 * Serializable carrier for one collaboration session's settings: the firstNamePh and lastNamePh
 * strings, fraud-language text, queue and acceptance flags, and company logo path and ID. It also
 * holds the session ID, token and API key, the collaboration ID, and feature switches such as
 * video share, adjusterPip and remote control, plus an archive ID and an initial video resolution.
 * Every field is a boxed type or an object, so each reads null until set, and a Boolean getter's
 * result must be checked before unboxing.
 */
package com.nornebex.videocollaboration.app.beans;

import java.io.Serializable;

public class SessionInfoBean  implements Serializable {
	
	/**
	 * Serialized along with this bean, so FraudLangSimple must remain Serializable or writing a
	 * SessionInfoBean fails with NotSerializableException.
	 */
	private FraudLangSimple fraudLanguageSimple;
	private String firstNamePh;
	private String lastNamePh;
	private Boolean requireAcceptanceInMobileApp;

	private Boolean isQueue;
	private String logoPath;
	private Long compId;
	
	private String sessionId;
	private String token;
	private String videoCollaborationId;
	private Integer apiKey;
	
	private Boolean videoShareRequest;
	private Boolean adjusterPip;
	private Boolean allowRemoteControl;
	private String archiveId;

	/**
	 * An enum, so Java serialization stores it by constant name.
	 */
	private VideoResolution initialVideoResolution;
	
	public FraudLangSimple getFraudLanguageSimple() {
		return fraudLanguageSimple;
	}
	public void setFraudLanguageSimple(FraudLangSimple fraudLanguageSimple) {
		this.fraudLanguageSimple = fraudLanguageSimple;
	}
	public String getFirstNamePh() {
		return firstNamePh;
	}
	public void setFirstNamePh(String firstNamePh) {
		this.firstNamePh = firstNamePh;
	}
	public String getLastNamePh() {
		return lastNamePh;
	}
	public void setLastNamePh(String lastNamePh) {
		this.lastNamePh = lastNamePh;
	}
	public Boolean getRequireAcceptanceInMobileApp() {
		return requireAcceptanceInMobileApp;
	}
	public void setRequireAcceptanceInMobileApp(Boolean requireAcceptanceInMobileApp) {
		this.requireAcceptanceInMobileApp = requireAcceptanceInMobileApp;
	}

	public Boolean getIsQueue() {
		return isQueue;
	}
	public void setIsQueue(Boolean isQueue) {
		this.isQueue = isQueue;
	}

	public Long getCompId() {
		return compId;
	}
	public void setCompId(Long compId) {
		this.compId = compId;
	}
	
	public String getLogoPath() {
		return logoPath;
	}
	public void setLogoPath(String logoPath) {
		this.logoPath = logoPath;
	}
	public String getSessionId() {
		return sessionId;
	}
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Integer getApiKey() {
		return apiKey;
	}
	public void setApiKey(Integer apiKey) {
		this.apiKey = apiKey;
	}

	public String getToken() {
		return token;
	}
	public void setToken(String token) {
		this.token = token;
	}

	public Boolean getAdjusterPip() {
		return adjusterPip;
	}
	public void setAdjusterPip(Boolean adjusterPip) {
		this.adjusterPip = adjusterPip;
	}

	public Boolean getVideoShareRequest() {
		return videoShareRequest;
	}
	public void setVideoShareRequest(Boolean videoShareRequest) {
		this.videoShareRequest = videoShareRequest;
	}

	public String getVideoCollaborationId() {
		return videoCollaborationId;
	}
	public void setVideoCollaborationId(String videoCollaborationId) {
		this.videoCollaborationId = videoCollaborationId;
	}

	public Boolean getAllowRemoteControl()
	{
		return allowRemoteControl;
	}

	public void setAllowRemoteControl(Boolean allowRemoteControl)
	{
		this.allowRemoteControl = allowRemoteControl;
	}
	
	public String getArchiveId() {
		return archiveId;
	}
	public void setArchiveId(String archiveId) {
		this.archiveId = archiveId;
	}

	public VideoResolution getInitialVideoResolution() {
		return initialVideoResolution;
	}

	public void setInitialVideoResolution(VideoResolution initialVideoResolution) {
		this.initialVideoResolution = initialVideoResolution;
	}
}
