/*
 * Holds the app-specific permission name as a nested string constant.
 */
package com.zalroria.boomerang;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.zalroria.boomerang.permission.C2D_MESSAGE";
    }
}
