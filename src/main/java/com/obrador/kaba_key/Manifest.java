/*
 * Holds the app's GCM C2D_MESSAGE permission name as a constant.
 */
package com.obrador.kaba_key;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE="com.obrador.kaba_key.gcm.permission.C2D_MESSAGE";
    }
}
