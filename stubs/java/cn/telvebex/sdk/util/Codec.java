package cn.telvebex.sdk.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the carrier billing SDK, which can't be had: hex and UTF-8 helpers for the flags
 * the SDK stores. The SDK hides its charge file from a reader; this stand-in has no such coding
 * and takes the file as the plain text it is.
 */
public final class Codec {

    private Codec() {
    }

    /** The charge file's text, taken as it is. */
    public static byte[] decodeText(String text) {
        return text.getBytes();
    }

    /** Two lower-case hex digits per byte. */
    public static String encodeToHex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            hex.append(Character.forDigit((data[i] >> 4) & 0xf, 16)).append(Character.forDigit(data[i] & 0xf, 16));
        }
        return hex.toString();
    }

    public static byte[] hexStringToBytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** UTF-8 text. */
    public static String decodeBytes(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }
}
