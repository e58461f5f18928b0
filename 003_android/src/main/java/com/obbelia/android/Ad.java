/*
 * Decodes one ad record from a binary stream into id, name, timestamp and cookie, and prints it
 * for logs with the cookie in hex. The no-argument constructor leaves every field at its default.
 */
package com.obbelia.android;

import java.io.DataInput;
import java.io.IOException;

final class Ad extends Model {

    long id;
    String name;
    long timestamp;
    byte[] cookie;

    Ad() {
    }

    Ad(DataInput in) throws IOException {

        this.id = in.readLong();
        {
            // Each discarded read still consumes bytes. Removing one shifts every later field and
            // misreads the record.
            in.readLong();
        }
        this.name = in.readUTF();
        {
            in.readUTF();
        }
        this.timestamp = in.readLong();
        {
            in.readLong();
        }
        // The length is one unsigned byte, so a cookie holds 0 to 255 bytes. readFully throws
        // EOFException if the stream ends first.
        cookie = new byte[in.readUnsignedByte()];
        in.readFully(cookie);
    }

    @Override
    public String toString() {
        return "ad {" +
                "id=" + id +
                ", name='" + name + "'" +
                ", cookie: '" + toHex(cookie) + "'" +
                '}';
    }

    /**
     * Two uppercase digits per byte, high nibble first: bytes 0x0F and -1 give "0FFF". bytes must
     * not be null, so toString needs cookie set.
     */
    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Shifting a negative byte keeps its sign bits, so the mask is needed: -1 >> 4 is
            // still -1, and masking gives 15, which prints as 'F'.
            int v = (bytes[i] >> 4) & 0xf;
            if (v < 10) {
                hex.append((char) ('0' + v));
            } else {
                hex.append((char) ('A' + v - 10));
            }

            v = (bytes[i]) & 0xf;
            if (v < 10) {
                hex.append((char) ('0' + v));
            } else {
                hex.append((char) ('A' + v - 10));
            }
        }

        return hex.toString();
    }
}
