/*
 * Stand-in for the host framework's reflection helper.
 */
package cmg.tools.ffs.util;

public class ReflectionHelper {
	/**
	 * Loads the class by name and builds it with the constructor of the given parameter types.
	 */
	public static Object instantiate(String className, Object[] args, Class<?>[] types) throws Exception {
		return Class.forName(className).getConstructor(types).newInstance(args);
	}
}
