/*
 * Holds the app's custom C2D_MESSAGE permission name as a constant.
 */
package com.galnotia.prumobile;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.galnotia.prumobile.permission.C2D_MESSAGE";
    }
}
