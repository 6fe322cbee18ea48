package com.dravorio.demo;

public final class Manifest {
    public static final class permission {
        /**
         * C2D_MESSAGE permission name, prefixed with the com.dravorio.demo package.
         */
        public static final String C2D_MESSAGE = "com.dravorio.demo.permission.C2D_MESSAGE";
    }
}
