/*
 * Holds the app's own push-message permission name as a constant.
 */
package com.wm.superinstaller;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.wm.superinstaller.permission.C2D_MESSAGE";
    }
}
