/*
 * Reads one entry from a raw resource laid out as a series of byte blocks, each led by an unsigned
 * big-endian 16-bit length. It skips the given number of blocks and returns the contents of the
 * next one.
 */
package net.norvalix.bdtc.util;

import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public abstract class RawResourceReader {

	public static byte[] readRawResource(final Resources resources,
			final int resourceId, final int countOfSkippedStringArrays)
			throws IOException {

		DataInputStream dataInputStream = null;

		try {

			dataInputStream = new DataInputStream(new BufferedInputStream(
					resources.openRawResource(resourceId)));

			// skip the preceding length-prefixed entries
			for (int i = 0; i < countOfSkippedStringArrays; i++) {
				// With blocks of 3, 5 and 4 bytes and a skip count of 2, it skips 2+3 and then 2+5
				// bytes and returns the 4-byte block. skipBytes may skip fewer bytes than asked,
				// hence the loop.
				int len = dataInputStream.readUnsignedShort();
				while (len > 0) {
					len = len - dataInputStream.skipBytes(len);
				}
			}

			// A block holds at most 65535 bytes, and readFully throws if the stream ends before
			// that length is read.
			final int length = dataInputStream.readUnsignedShort();
			final byte[] data = new byte[length];

			dataInputStream.readFully(data);

			dataInputStream.close();
			// Nulling the stream after a normal close stops the finally block from closing it a
			// second time.
			dataInputStream = null;

			return data;

		} finally {
			if (dataInputStream != null) {
				dataInputStream.close();
			}
		}
	}

}
