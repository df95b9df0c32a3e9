/*
 * Holds the names of three custom permissions as string constants, for the broadcast, detect and
 * bind uses.
 */
package com.torvemex.dobitv;

public final class Manifest {
    public static final class permission {
        public static final String BROADCAST = "com.torvemex.dobitv.permission.SORI.BROADCAST";
        public static final String DETECT = "com.torvemex.dobitv.permission.SORI.DETECT";
        public static final String BIND = "com.torvemex.dobitv.permission.SORI.BIND";
    }
}
