/*
 * Generic reply envelope whose data has a type T chosen per call. CXFileUploadService counts only
 * Boolean.TRUE in success as a success, so a null flag and a false flag both count as failure.
 */
package com.nornebex.videocollaboration.app.beans;

import java.io.Serializable;

/**
 * Serializable reply envelope of the API: a success flag, an optional message and the payload.
 * ApiService fills it from the reply body; success stays null when the body has no such field.
 */
public class XcrResponse<T> implements Serializable {

	private Boolean success;
	private String message;
	private T data;

	public Boolean getSuccess() {
		return success;
	}
	public void setSuccess(Boolean success) {
		this.success = success;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public T getData() {
		return data;
	}
	public void setData(T data) {
		this.data = data;
	}
}
