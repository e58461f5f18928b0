package com.obbelia.android;

import java.io.DataInput;
import java.io.IOException;

/**
 * Class representing a single binary data record.
 */
public final class BinaryRecord extends Model {
	long timestamp;
	private byte[] data;

	BinaryRecord() {}

	/**
	 * Creates instance of {@link BinaryRecord} and reads its data from a {@link DataInput} stream.
	 * 
	 * @param input	{@link DataInput} stream
	 * @throws IOException if an I/O error occurs
	 */
	BinaryRecord(DataInput input) throws IOException {
		// Read order must match the writer: timestamp, two ints and a UTF string that are skipped,
		// then a length-prefixed byte array.
		this.timestamp = input.readLong();
		input.readInt();
		input.readInt();
		input.readUTF();
		this.data = new byte[input.readInt()];
		input.readFully(this.data);
	}
}
