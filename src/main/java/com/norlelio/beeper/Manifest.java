/*
 * Holds the app's own permission name as a string constant.
 */
package com.norlelio.beeper;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.norlelio.beeper.permission.C2D_MESSAGE";
    }

}
