/*
 * Stand-in for the host test framework, which cannot be had here: only the members the plug-ins
 * call, and the setter the host uses to hand in its callback.
 */
package cmg.tools.ffs;

import cmg.tools.ffs.engine.result.Result;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class AbstractFramework {
	protected Logger logger;
	private FrameworkCallback frameworkCallback;

	public AbstractFramework(String name) {
		logger = Logger.getLogger(name);
	}

	public Logger getLogger() {
		return logger;
	}

	public void logDebug(String message) {
		logger.fine(message);
	}

	public void logInfo(String message) {
		logger.info(message);
	}

	public void logWarning(String message) {
		logger.warning(message);
	}

	/**
	 * Throws naming the first key that the map lacks.
	 */
	public void checkMapWithVector(List<String> keys, Map<String, Object> map) throws Exception {
		for (String key : keys) {
			if (!map.containsKey(key)) {
				throw new Exception("Mandatory argument '" + key + "' is missing");
			}
		}
	}

	/**
	 * The value's text; null when the key holds null, "" when the key is absent.
	 */
	public static String getValueFromKey(String key, Map<String, Object> map) {
		return getValueFromKey(key, map, "");
	}

	public static String getValueFromKey(String key, Map<String, Object> map, String defaultValue) {
		if (!map.containsKey(key)) {
			return defaultValue;
		}
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}

	public abstract void init(boolean shallLogData, Map<String, Object> arguments) throws Exception;

	public abstract Result exec(Map<String, Object> data, Result result);

	public abstract void terminate();

	public abstract List<String> getMandatoryArguments();

	public void waitingForCallback(Result result, Map<String, Object> data) {
	}

	public boolean timeout(Result result) {
		result.markAsTimeout();
		return true;
	}

	public FrameworkCallback getFrameworkCallback() {
		return frameworkCallback;
	}

	public void setFrameworkCallback(FrameworkCallback frameworkCallback) {
		this.frameworkCallback = frameworkCallback;
	}
}
