/*
 * Stand-in for the host framework's result of one item: its status, timing, output values and
 * the traffic data the plug-in records.
 */
package cmg.tools.ffs.engine.result;

import java.util.LinkedHashMap;
import java.util.Map;

public class Result {
	public enum Status {
		OK, FAILED, TIMEOUT, EXCEPTION
	}

	private final Map<String, Object> itemData;
	private volatile Status status;
	private Exception exception;
	private long startMillis;
	private long durationMillis;
	private final Map<String, String> outputValues = new LinkedHashMap<String, String>();
	private Map<String, Object> outgoingTrafficData;
	private Map<String, Object> incommingTrafficData;

	public Result(Map<String, Object> itemData) {
		this.itemData = itemData;
	}

	public Map<String, Object> getItemData() {
		return itemData;
	}

	public void markAsOK() {
		status = Status.OK;
	}

	public void markAsFailed() {
		status = Status.FAILED;
	}

	public void markAsTimeout() {
		status = Status.TIMEOUT;
	}

	public void markAsException(Exception e) {
		exception = e;
		status = Status.EXCEPTION;
	}

	public Status getStatus() {
		return status;
	}

	public Exception getException() {
		return exception;
	}

	public void start() {
		startMillis = System.currentTimeMillis();
	}

	public void stop() {
		durationMillis = System.currentTimeMillis() - startMillis;
	}

	public long getDurationMillis() {
		return durationMillis;
	}

	public void setOutputValue(String key, String value) {
		outputValues.put(key, value);
	}

	public Map<String, String> getOutputValues() {
		return outputValues;
	}

	public void setOutgoingTrafficData(Map<String, Object> data) {
		outgoingTrafficData = data;
	}

	public Map<String, Object> getOutgoingTrafficData() {
		return outgoingTrafficData;
	}

	public void setIncommingTrafficData(Map<String, Object> data) {
		incommingTrafficData = data;
	}

	public Map<String, Object> getIncommingTrafficData() {
		return incommingTrafficData;
	}
}
