/*
 * Loads the native "speex" library and declares its native encode, decode, frame size, open and
 * close calls; init loads the library and opens it.
 */
package com.fensatec.utils;

class SpeexUtils
{
    /**
     * Passed to open by init.
     */
    private static final int DEFAULT_COMPRESSION = 8;

    public void init()
    {
        load();
        // The library must be loaded before any native call.
        open(DEFAULT_COMPRESSION);
    }

    private void load()
    {
        try
        {
            // Any Throwable, including a link error, is only printed, so init still calls open.
            System.loadLibrary("speex");
        }
        catch (Throwable err)
        {
            err.printStackTrace();
        }
    }

    public native void close();

    public native int decode(byte[] encoded, short[] decoded, int size);

    public native int encode(short[] samples, int offset, byte[] encoded, int size);

    public native int getFrameSize();

    public native int open(int compression);
}
