/*
 * Loads the native soutil library once and exposes its info call.
 */
package com.fensatec.soutil;

public class soutil {
    static {
        System.loadLibrary("soutil");
    }


    public static native String info(Object dic);
}
