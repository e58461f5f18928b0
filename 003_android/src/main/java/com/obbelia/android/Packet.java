/*
 * Encodes a named event with string parameters and a time into bytes. The layout is the UTF name,
 * a 16-bit pair count, each key and value as UTF, the time as a long, then a zero long.
 */
package com.obbelia.android;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;

final class Packet {
    private String name;
    private Map params;
    private long time;


    public Packet(String name, Map params, long time) {
        this.name = name;
        this.params = params;
        this.time = time;
    }

    public final byte[] serialize() {
        DataOutputStream out = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            out.writeUTF(name);
            if (params == null) {
                out.writeShort(0);
            } else {
                // writeShort keeps only the low 16 bits, so a map with more than 65535 entries
                // writes a wrong count. Keys and values must be Strings, or the cast throws.
                out.writeShort(params.size());
                for (Object element : params.entrySet()) {
                    Map.Entry entry = (Map.Entry) element;
                    out.writeUTF(Util.truncate((String) entry.getKey(), 255));
                    out.writeUTF(Util.truncate((String) entry.getValue(), 255));
                }
            }

            out.writeLong(time);
            out.writeLong(0);

            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        } finally {
            Util.closeQuietly(out);
        }
    }
}
