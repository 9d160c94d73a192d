/*
 * Groups fixed string constants that each name one event as a short camel-case label, such as
 * "SwapCamera" or "UploadPhoto"; the class keeps no state and has no behaviour, so changing a
 * value changes that label everywhere the constant is read.
 */
package com.nornebex.videocollaboration.app.common;

public class CXFlurryEvent {
    public static final String FLURRY_EVENT_NETWORK_TEST_RESULT = "NetworkTestResult";
    public static final String FLURRY_EVENT_NETWORK_TEST_ERROR = "NetworkTestError";
    public static final String FLURRY_EVENT_SWAP_CAMERA = "SwapCamera";
    public static final String FLURRY_EVENT_VIDEO_DISABLE_WARNING = "VideoDisableWarning";
    public static final String FLURRY_EVENT_VIDEO_ENABLED = "VideoEnabled";
    public static final String FLURRY_EVENT_VIDEO_DISABLED = "VideoDisabled";
    public static final String FLURRY_EVENT_CONNECTION_LOST = "ConnectionLost";
    public static final String FLURRY_EVENT_REFRESH_SESSION = "RefreshSession";
    public static final String FLURRY_EVENT_UPLOAD_STARTING = "UploadStarting";
    public static final String FLURRY_EVENT_UPLOAD_VIDEO = "UploadVideo";
    public static final String FLURRY_EVENT_UPLOAD_PHOTO = "UploadPhoto";
    /**
     * Unlike the other labels, this value is the full phrase, so its constant name and its string
     * match word for word.
     */
    public static final String FLURRY_EVENT_REMOVING_PIP_DUE_TO_NETWORK_PERFORMANCE = "RemovingPIPDueToNetworkPerformance";
    public static final String FLURRY_EVENT_REDUCING_RESOLUTION = "ReducingResolution";
    public static final String FLURRY_EVENT_NETWORK_PERFORMANCE_BAD = "NetworkPerformanceBad";
}
