/*
 * Reads one purchase record from a binary stream and keeps only its kind byte; every other field
 * is read and dropped.
 */
package com.obbelia.android;

import java.io.DataInput;
import java.io.IOException;

final class Purchase extends Model {

    byte kind;

    Purchase() {
    }

    Purchase(DataInput in) throws IOException {
        // After kind come a UTF string, two longs, then three groups of UTF string, unsigned short
        // and int. Each must be consumed so that the stream ends positioned after this record.
        kind = in.readByte();
        {
            in.readUTF();
        }
        {
            in.readLong();
        }
        {
            in.readLong();
        }

        {
            in.readUTF();
        }
        {
            in.readUnsignedShort();
        }
        {
            in.readInt();
        }

        {
            in.readUTF();
        }
        {
            in.readUnsignedShort();
        }
        {
            in.readInt();
        }

        {
            in.readUTF();
        }
        {
            in.readUnsignedShort();
        }
        {
            in.readInt();
        }
    }

}
