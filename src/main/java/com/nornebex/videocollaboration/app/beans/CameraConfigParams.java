package com.nornebex.videocollaboration.app.beans;

/**
 * Plain holder for capture size, frame rate and still picture size. All fields are public and
 * start at 0.
 */
public class CameraConfigParams {
	
	/**
	 *  Capture height in pixels
	 */
	public int mCaptureHeight;

	/**
	 * Capture width in pixels
	 */
	public int mCaptureWidth;

	/**
	 * Capture rate in frames per second
	 */
	public int mCaptureFPS;
	
	/**
	 * Picture height in pixels
	 */
	public int mPictureHeight;
	
	/**
	 * Picture width in pixels
	 */
	public int mPictureWidth;
}
