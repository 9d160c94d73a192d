/*
 * Serializable holder of queue state: size, validity, place in queue, longest wait and readiness.
 * queueSize is a primitive int that reads 0 when unset, while the boxed fields read null.
 */
package com.nornebex.videocollaboration.app.beans;

import java.io.Serializable;

public class QueueReturnBean implements Serializable {
	private int queueSize;
	private Boolean isValid;
	private Long placeInQueue;
	private Long longestWait;
	/**
	 * Has package access instead of private, so classes in this package can read it without the
	 * getter.
	 */
	Boolean isReady;

	public int getQueueSize() {
		return queueSize;
	}

	public void setQueueSize(int queueSize) {
		this.queueSize = queueSize;
	}

	public Boolean getIsValid() {
		return isValid;
	}

	public void setIsValid(Boolean isValid) {
		this.isValid = isValid;
	}

	public Long getPlaceInQueue() {
		return placeInQueue;
	}

	public void setPlaceInQueue(Long placeInQueue) {
		this.placeInQueue = placeInQueue;
	}

	public Long getLongestWait() {
		return longestWait;
	}

	public void setLongestWait(Long longestWait) {
		this.longestWait = longestWait;
	}

	public Boolean getIsReady() {
		return isReady;
	}

	public void setIsReady(Boolean isReady) {
		this.isReady = isReady;
	}

}
