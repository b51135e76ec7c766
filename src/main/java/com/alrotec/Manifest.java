package com.alrotec;

public final class Manifest {
    public static final class permission {
        /**
         * Permission string for C2DM messages, under the com.alrotec.snarfs prefix.
         */
        public static final String C2D_MESSAGE="com.alrotec.snarfs.permission.C2D_MESSAGE";
        
    }
}
