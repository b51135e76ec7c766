/*
 * Holds a permission name string as a constant inside a nested permission class.
 */
package com.alrotec.moes;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.alrotec.snarfs.permission.C2D_MESSAGE";
    }
}
