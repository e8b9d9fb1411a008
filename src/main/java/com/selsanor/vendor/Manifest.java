/*
 * Exposes the app's two custom permission names as string constants in the nested permission
 * class.
 */
package com.selsanor.vendor;

public final class Manifest {
    public static final class permission {
        public static final String MAPS_RECEIVE = "com.selsanor.vendor.permission.MAPS_RECEIVE";
        public static final String C2D_MESSAGE = "com.selsanor.vendor.permission.C2D_MESSAGE";
    }
}
