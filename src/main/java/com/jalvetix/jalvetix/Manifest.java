/*
 * Defines the app's custom permission names as string constants, nested under a permission class
 * so code can refer to them by name.
 */
package com.jalvetix.jalvetix;

public final class Manifest {
    public static final class permission {
        public static final String A4S_SEND="com.jalvetix.jalvetix.permission.A4S_SEND";
        public static final String C2D_MESSAGE="com.jalvetix.jalvetix.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.jalvetix.jalvetix.permission.MAPS_RECEIVE";
    }
}
