/*
 * Holds only the stored photo's id. CXFileUploadService names this class as the data type of a
 * photo post, but it reads only the reply's success flag.
 */
package com.nornebex.videocollaboration.app.beans;

import java.io.Serializable;

/**
 * Serializable reply to a photo upload: the id the server gave the stored photo.
 */
public class VideoCollaborationPhotoSimple implements Serializable {

	private Long videoCollaborationPhotoId;

	public Long getVideoCollaborationPhotoId() {
		return videoCollaborationPhotoId;
	}
	public void setVideoCollaborationPhotoId(Long videoCollaborationPhotoId) {
		this.videoCollaborationPhotoId = videoCollaborationPhotoId;
	}
}
