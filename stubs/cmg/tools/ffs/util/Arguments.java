/*
 * Stand-in for the host framework's argument helper.
 */
package cmg.tools.ffs.util;

import java.util.Map;

public class Arguments {
	/**
	 * The value's text, null when the key is absent.
	 */
	public static String getAsString(String key, Map<String, Object> map) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}
}
