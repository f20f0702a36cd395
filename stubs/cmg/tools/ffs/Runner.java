/*
 * Stand-in for the host framework's runner: builds a plug-in by class name, calls init with the
 * keys of an init file and exec with the keys of each item file, and prints every result.
 * Usage: Runner <plug-in class> <init file> [<item file>...]; with no item file the plug-in stays
 * up until standard input ends or Enter is pressed.
 */
package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.util.ByteHelper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Runner {

	public static void main(String[] args) throws Exception {
		AbstractFramework plugin = (AbstractFramework) Class.forName(args[0]).getConstructor().newInstance();
		plugin.setFrameworkCallback(result -> System.out.println("callback: " + describe(result)));
		try {
			plugin.init(true, read(args[1]));
			for (int i = 2; i < args.length; i++) {
				Map<String, Object> item = read(args[i]);
				System.out.println(args[i] + ": " + describe(plugin.exec(item, new Result(item))));
			}
			if (args.length == 2) {
				System.out.println("Running; press Enter or end the input to stop.");
				System.in.read();
			}
			plugin.terminate();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
		// The SMPP library leaves threads running.
		System.exit(0);
	}

	/**
	 * key=value lines in the file's order; blank lines and lines starting with # are skipped.
	 */
	static Map<String, Object> read(String file) throws Exception {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (String line : Files.readAllLines(Paths.get(file))) {
			int eq = line.indexOf('=');
			if (eq > 0 && !line.startsWith("#")) {
				map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
		return map;
	}

	static String describe(Result result) {
		return result.getStatus() + (result.getException() != null ? " " + result.getException() : "")
				+ " in " + result.getDurationMillis() + " ms, output " + result.getOutputValues()
				+ ", outgoing " + readable(result.getOutgoingTrafficData())
				+ ", incoming " + readable(result.getIncommingTrafficData());
	}

	/**
	 * Byte arrays as hex, also inside maps and collections.
	 */
	static Object readable(Object value) {
		if (value instanceof byte[]) {
			return "0x" + ByteHelper.byteArrayToHexString((byte[]) value);
		}
		if (value instanceof Map) {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				map.put(e.getKey(), readable(e.getValue()));
			}
			return map;
		}
		if (value instanceof Collection) {
			List<Object> list = new ArrayList<Object>();
			for (Object o : (Collection<?>) value) {
				list.add(readable(o));
			}
			return list;
		}
		return value;
	}
}
