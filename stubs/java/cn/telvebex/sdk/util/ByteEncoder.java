package cn.telvebex.sdk.util;

import android.util.Base64;

/** Stand-in for the carrier billing SDK, which can't be had: Base64 on one line. */
public final class ByteEncoder {

    private ByteEncoder() {
    }

    /** The bytes from offset on. */
    public static String encode(byte[] data, int offset) {
        return Base64.encodeToString(data, offset, data.length - offset, Base64.NO_WRAP);
    }
}
