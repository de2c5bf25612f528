package unnamed;

/**
 * Expands the run-length coded data of the 1-, 2- and 4-bit frames.  The coded
 * data is a sequence of byte pairs: a count from 1 to 255, then the byte that
 * stands that many times in a row.
 */
public final class Decompressor {
	/**
	 * Expands run-length coded data.
	 * @param data The coded data.
	 * @return The expanded bytes, or null if the data doesn't end on a whole pair.
	 */
	public static byte[] decompress(byte[] data) {
		if (data.length % 2 != 0) {
			return null;
		}
		int size = 0;
		for (int i = 0; i < data.length; i += 2) {
			size += data[i] & 0xFF;
		}
		byte[] expanded = new byte[size];
		int offset = 0;
		for (int i = 0; i < data.length; i += 2) {
			for (int count = data[i] & 0xFF; count > 0; count--) {
				expanded[offset++] = data[i+1];
			}
		}
		return expanded;
	}
}
