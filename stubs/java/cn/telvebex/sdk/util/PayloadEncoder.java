package cn.telvebex.sdk.util;

/**
 * Stand-in for the carrier billing SDK, which can't be had: the coding of the SDK's log uploads is
 * not known here, so a payload goes as it is.
 */
public class PayloadEncoder {
    private final String name;

    public PayloadEncoder(String name) {
        this.name = name;
    }

    public byte[] encode(byte[] payload) {
        return payload;
    }
}
