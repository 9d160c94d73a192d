/*
 * Three video resolution levels, declared in order LOW, MEDIUM, HIGH.
 */
package com.nornebex.videocollaboration.app.beans;

public enum  VideoResolution {
    LOW,
    MEDIUM,
    HIGH
}
