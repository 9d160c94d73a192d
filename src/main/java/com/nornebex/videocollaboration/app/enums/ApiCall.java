/*
 * Lists the server endpoints as path templates, each joined to a shared relative prefix by
 * getMapping. Brace placeholders such as {sessionId} are returned unchanged, so whoever uses a
 * mapping must fill them in before sending.
 */
package com.nornebex.videocollaboration.app.enums;

/**
 * ApiCall
 * Enum that holds refers to all api calls by their method and mapping
 */
public enum ApiCall {

	EULA_GET("eula/android/{language}"),
	GET_ENVIRONMENT_INFO_GET("videocollaboration/getEnvironmentInfo"),
    /**
     * This template also carries a query string, so filling it must keep the "?lang=" part intact.
     */
    CONFERENCE_CODE_POST("videocollaboration/verifyCode/{code}?lang={langCode}"),
	/**
	 * Each NO_LOCATION constant matches its located twin except for the missing
	 * {latitude}/{longitude} segments.
	 */
	COLLABORATION_PHOTO_NO_LOCATION_POST("videocollaboration/photo/upload/{sessionId}"),
	COLLABORATION_PHOTO_POST("videocollaboration/photo/upload/{sessionId}/{latitude}/{longitude}"),
	START_RECORDING_NO_LOCATION_POST("videocollaboration/record/start/{sessionId}"),
	START_RECORDING_POST("videocollaboration/record/start/{sessionId}/{latitude}/{longitude}"),
	STOP_RECORDING_POST("videocollaboration/record/stop/{archiveId}"),
	SET_QUEUE_POST("videocollaboration/queue"),
	GET_QUEUE_POSITION_GET("videocollaboration/queue/{compId}/{queueId}"),
	ABANDON_CALL_QUEUE_POST("videocollaboration/queue/remove/{queueId}"),
	CALL_READY_GET("videocollaboration/queue/ready/{queueId}"),
	USER_VIDEO_POST("videocollaboration/uservideo/upload/{sessionId}"),
	NETWORK_TEST_SESSION_GET("videocollaboration/getNetworkTestSession"),
	MESSAGING("videocollaboration/messaging/{conferenceCode}/{messageType}"),
	GET_COUNTRY_LIST("state/countries"),
	GET_STATE_LIST("state");

	/**
	 * The prefix has no leading slash, so it only works when joined to a base URL ending in "/".
	 */
	static final String prefix = "API/webresources/";
	private final String mapping;

	private ApiCall(final String mapping){
		this.mapping = mapping;
	}

	/**
	 * For example, SET_QUEUE_POST gives "API/webresources/videocollaboration/queue".
	 */
	public String getMapping(){
    	return prefix + mapping;
	}

	public static String getPrefix(){
		return prefix;
	}

}
