/*
 * Holds the permission name string that the app declares for cloud messages.
 */
package com.nornebex.videocollaboration.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.xactware.onexperience.permission.C2D_MESSAGE";
    }
}
