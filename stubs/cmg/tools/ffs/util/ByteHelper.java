/*
 * Stand-in for the host framework's byte helper.
 */
package cmg.tools.ffs.util;

import java.io.ByteArrayOutputStream;
import java.util.Collection;

public class ByteHelper {
	/**
	 * The arrays joined into one, in the collection's order.
	 */
	public static byte[] concatArrays(Collection<byte[]> arrays) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] array : arrays) {
			out.write(array, 0, array.length);
		}
		return out.toByteArray();
	}

	public static String byteArrayToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}
}
