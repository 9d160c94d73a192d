/*
 * Lists three status values, keeping FORCE_OFF separate from plain OFF.
 */
package com.nornebex.videocollaboration.app.enums;

public enum PipStatus {
    ON, OFF, FORCE_OFF
}
