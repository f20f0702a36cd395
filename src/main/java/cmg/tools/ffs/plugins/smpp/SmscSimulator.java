/*
 * Plays the SMSC side of an SMPP test: init reads connection settings and message defaults, loads
 * a module class by reflection and binds it, and exec sends one or several short messages through
 * that module and checks the replies against regular expressions. Values for dcs, esm, payload,
 * encoding and responses in each item's data override the defaults that init stores in fields.
 * Callbacks work through listeners keyed by receiver: waitingForCallback registers one and timeout
 * removes it. init must run before the other methods, since they all use the module it creates.
 */
package cmg.tools.ffs.plugins.smpp;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.plugins.smpp.smsc.PendingRequest;
import cmg.tools.ffs.plugins.smpp.smsc.PendingRequestListener;
import cmg.tools.ffs.plugins.smpp.smsc.SmscModule;
import cmg.tools.ffs.plugins.smpp.smsc.SmscModuleInterface;
import cmg.tools.ffs.util.Arguments;
import cmg.tools.ffs.util.ReflectionHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SmscSimulator extends AbstractFramework {
	/**
	 * Keys read from the init arguments and from each item's data; shortmessage and
	 * expectedresponse also serve as prefixes for numbered messages and their patterns.
	 */
	public static final String KEY_EXPECTED_RESPONSE = "expectedresponse",
			KEY_LOG_FAILED_DATA = "datalogging.onlyfailed",
			KEY_REQUEST_TIMEOUT = "request.timeout",
			KEY_SMPPAPI_DISPLAYINFO = "smppapi.displayinfo",
			KEY_MANDATORY_BINDTIMEOUT = "bind.timeout",
			KEY_MANDATORY_CALLBACK_PASSWORD = "callback.password",
			KEY_MANDATORY_CALLBACK_SYSTEMID = "callback.systemid",
			KEY_MANDATORY_TARGET_PASSWORD = "target.password",
			KEY_MANDATORY_TARGET_SYSTEMID = "target.systemid",
			KEY_MANDATORY_PORT = "bind.port",
			KEY_SMSCMODULE_IMPL = "smscmodule",
			KEY_SMS_PAYLOAD = "payload",
			KEY_SMS_DCS = "dcs",
			KEY_SMS_ESM = "esm",
			KEY_ENCODING = "encoding",
			KEY_SHORTMESSAGE = "shortmessage",
			KEY_RESPONSES = "responses",
			KEY_SENDER = "sender",
			KEY_RECEIVER = "receiver";

	SmscModuleInterface mSmscModule;
	Logger mLogger;
	Logger loggerDataContent;

	List<String> mMandatoryArguments;
	/**
	 * Request timeout in milliseconds passed to every send; init sets it from request.timeout or
	 * to 3000.
	 */
	private long mTimeoutMillis;
	/**
	 * Charset name used both to encode outgoing text and to decode replies, so both directions of
	 * a message use the same encoding.
	 */
	private String mEncoding = "ASCII";
	/**
	 * Null until init parses a dcs or esm value; exec falls back to these when an item gives no
	 * valid value.
	 */
	private Byte mDcs = null;
	private Byte mEsmClass = null;
	int mUseMessagePayload = -1;

	public SmscSimulator() {
		super("cmg.tools.ffs.plugins.mobilemoney.SmscSimulator");
		mLogger = super.getLogger();
		loggerDataContent = Logger.getLogger("ffs.datafile");
		
		// Starts empty and nothing in this class adds to it, so checkMapWithVector in init has
		// nothing to require.
		mMandatoryArguments = new LinkedList<String>();
	}

	// Routes all "com.ericsson" logging to this plugin's handlers.
	private void setupPerformanceMonitoringLogger() {
		Handler[] resultHandlers = mLogger.getHandlers();
		Logger comEricsson = Logger.getLogger("com.ericsson");
		// FINEST together with no parent handlers means every record reaches only the plugin's
		// handlers.
		comEricsson.setLevel(Level.FINEST);
		comEricsson.setUseParentHandlers(false);
		// Each handler is removed before it is added, so running this again on a later init does
		// not register it twice.
		for (Handler rh : resultHandlers) {
			comEricsson.removeHandler(rh);
			comEricsson.addHandler(rh);
		}
	}

	@Override
	public Result exec(Map<String, Object> data, Result result) {

		logDebug("Sending message");
		Byte dcs = mDcs;
		try {
			// Integer.decode accepts hex and octal forms: "0x08" and "010" both give 8, and
			// byteValue keeps the low eight bits, so "0x1FF" becomes -1. An unparseable value is
			// ignored and the init default stays.
			dcs = Integer.decode(getValueFromKey(KEY_SMS_DCS, data))
					.byteValue();
		} catch (NumberFormatException e) {
			// ignore mis-configuration or no-config.
		}
		Byte esmClass = mEsmClass;
		try {
			esmClass = Integer.decode(getValueFromKey(KEY_SMS_ESM, data))
					.byteValue();
		} catch (NumberFormatException e) {
		}
		int useMessagePayload = mUseMessagePayload;
		try {
			useMessagePayload = Integer.parseInt(getValueFromKey(
					KEY_SMS_PAYLOAD, data));
		} catch (NumberFormatException e) {
		}
		String encoding = getValueFromKey(KEY_ENCODING, data);
		if (encoding.isEmpty()) {
			encoding = mEncoding;
		}
		String sender = getValueFromKey(KEY_SENDER, data);
		// With a null default, an absent shortmessage leaves this null and selects the
		// multi-message branch; otherwise a single message is sent.
		String shortMessage = getValueFromKey(KEY_SHORTMESSAGE, data, null);
		// Defaults to one expected response when responses is absent or not a number.
		int nrOfResponses = 1;
		try {
			nrOfResponses = Integer.parseInt(getValueFromKey(KEY_RESPONSES,
					data));
		} catch (NumberFormatException e) {
		}

		boolean resultFailed = false;
		Map<String, Object> logRequestMap = new LinkedHashMap<String, Object>(), logResponseMap = new LinkedHashMap<String, Object>();
		// Both maps are attached before sending, so entries added later, even before an exception,
		// still appear in the result.
		result.setOutgoingTrafficData(logRequestMap);
		result.setIncommingTrafficData(logResponseMap);

		try {
			// send a number of messages from testcase, if set
			if (shortMessage == null) {
				Map<String, byte[]> messageMap = new LinkedHashMap<String, byte[]>();
				byte[] value;
				for (Map.Entry<String, Object> e : data.entrySet()) {
					// Every key starting with shortmessage is a message and its suffix becomes the
					// map key, e.g. shortmessage1 gives 1. The LinkedHashMap keeps data's
					// iteration order, which later pairs messages with responses.
					if (e.getKey().startsWith(KEY_SHORTMESSAGE)) {
						String key = e.getKey().substring(
								KEY_SHORTMESSAGE.length());
						// A non-String value throws ClassCastException, which ends in
						// markAsException below.
						value = ((String) e.getValue()).getBytes(encoding);
						messageMap.put(key, value);
						
						logRequestMap.put(e.getKey(), e.getValue());
						logRequestMap.put(e.getKey() + "-(" + encoding + ")", value);
					}
				}
				// start and stop bracket only the module call, so encoding and validation time are
				// not measured.
				result.start();
				Collection<byte[]> responses = mSmscModule.send(sender,
						messageMap.values(), nrOfResponses, dcs,
						useMessagePayload, esmClass, mTimeoutMillis);
				result.stop();
				logResponseMap.put(KEY_RESPONSES, responses);
				String responseMessage;
				// set expected messages with alias: shortmessage(.*)
				int responseIndex = 0;
				// Responses are published as shortmessage0, shortmessage1 and so on by position,
				// independent of the message suffixes.
				for (byte[] msg : responses) {
					responseMessage = new String(msg, encoding);
					result.setOutputValue(KEY_SHORTMESSAGE + responseIndex, responseMessage);
					responseIndex++;
				}
				
				// do validation against .*expectedresponse(.*), these can be multiple to match multiple responses from a message
				Iterator<byte[]> responseIterator = responses.iterator();
				byte[] responseData;
				// The n-th message is checked against the n-th response: with shortmessage1 and
				// shortmessage2, the second response must fully match expectedresponse2. A message
				// with no pattern still uses up a response, and responses beyond the last message
				// are not checked.
				for (Map.Entry<String, byte[]> e : messageMap.entrySet()) {
					if (!responseIterator.hasNext()) {
						// no more responses to validate
						break;
					}
					responseData = responseIterator.next();
					String regex = (String) data.get(KEY_EXPECTED_RESPONSE + e.getKey());
					if (regex == null || regex.isEmpty()) {
						// no regex
						continue;
					}
					responseMessage = new String(responseData, encoding);
					logResponseMap.put(KEY_RESPONSES + e.getKey() + "-(" + encoding + ")", responseMessage);
					if (responseMessage != null
							&& responseMessage.matches(regex)) {
						continue;
					}
					// A mismatch records the pattern under its key plus -failed, and checking
					// continues with the remaining messages.
					resultFailed = true;
					logResponseMap.put(KEY_EXPECTED_RESPONSE + e.getKey() + "-failed", regex);
				}
			} else {
				// send a single message
				byte[] messageData = shortMessage.getBytes(encoding);
				logRequestMap.put(KEY_SHORTMESSAGE, shortMessage);
				logRequestMap.put(KEY_SHORTMESSAGE + "-(" + encoding + ")", messageData);
				result.start();
				// This send form takes no esm class or response count and returns a single reply.
				byte[] responseData = mSmscModule.send(sender, messageData,
						dcs, useMessagePayload, mTimeoutMillis);
				result.stop();
				String responseMessage = new String(responseData, encoding);
				logResponseMap.put(KEY_RESPONSES, responseData);
				logResponseMap.put(KEY_RESPONSES + "-(" + encoding + ")", responseMessage);
				
				result.setOutputValue(KEY_SHORTMESSAGE, responseMessage);
				// match expected message with regular exp.
				String regex = (String) data.get(KEY_EXPECTED_RESPONSE);
				// matches requires the whole reply to match; when no expectedresponse value is
				// given, the reply is accepted.
				if (regex != null && responseMessage != null
						&& !responseMessage.matches(regex)) {
					resultFailed = true;
					logResponseMap.put(KEY_EXPECTED_RESPONSE  + "-expected", regex);
				}
			}
			if (resultFailed) {
				result.markAsFailed();
			} else {
				result.markAsOK();
			}
			logDebug("Got reply");
		} catch (TimeoutException te) {
			logDebug("Send timed out");
			result.markAsTimeout();
		} catch (Exception e) {
			logger.log(Level.WARNING, "Send failed", e);
			result.markAsException(e);
		}
		logDebug("Returning");
		return result;
	}

	@Override
	public List<String> getMandatoryArguments() {
		return mMandatoryArguments;
	}

	@Override
	public void init(boolean logData, Map<String, Object> arguments)
			throws Exception {
		setupPerformanceMonitoringLogger();
		logInfo("Initializing SMSC simulator");
		checkMapWithVector(mMandatoryArguments, arguments);
		// Get mandatory arguments
		String targetSystemId = getValueFromKey(KEY_MANDATORY_TARGET_SYSTEMID,
				arguments);
		String targetSystemPassword = getValueFromKey(
				KEY_MANDATORY_TARGET_PASSWORD, arguments);
		String callbackSystemId = getValueFromKey(KEY_MANDATORY_CALLBACK_SYSTEMID,
				arguments);
		String callbackSystemPassword = getValueFromKey(
				KEY_MANDATORY_CALLBACK_PASSWORD, arguments);
		// Bind wait in seconds, 3 unless bind.timeout parses; it is converted to milliseconds for
		// bind below.
		long bindTimeout = 3;
		try {
			bindTimeout = Long.parseLong(getValueFromKey(
					KEY_MANDATORY_BINDTIMEOUT, arguments));
		} catch (NumberFormatException e) {
			// Do nothing
		}
		// Fetch optional stuff
		String sDisplayInfo = getValueFromKey(KEY_SMPPAPI_DISPLAYINFO,
				arguments);
		boolean bDisplayInfo = false;
		// Only the text true, in any letter case, enables display info.
		if (!sDisplayInfo.equals(""))
			bDisplayInfo = Boolean.parseBoolean(sDisplayInfo);
		String sTimeoutMillis = getValueFromKey(KEY_REQUEST_TIMEOUT, arguments);
		// Unlike the optional fields below, a non-numeric request.timeout makes parseInt throw out
		// of init.
		if (!sTimeoutMillis.equals(""))
			mTimeoutMillis = Integer.parseInt(sTimeoutMillis);
		else
			mTimeoutMillis = 3000; // 3 seconds
		// Argument parsing
		try {
			mUseMessagePayload = Integer.parseInt(getValueFromKey(
					KEY_SMS_PAYLOAD, arguments));
		} catch (NumberFormatException e) {
		}
		try {
			mDcs = Integer.decode(getValueFromKey(KEY_SMS_DCS, arguments))
					.byteValue();
		} catch (NumberFormatException e) {
		}
		try {
			mEsmClass = Integer.decode(
					getValueFromKey(KEY_SMS_ESM, arguments)).byteValue();
		} catch (NumberFormatException e) {
		}

		String encoding = getValueFromKey(KEY_ENCODING, arguments);
		if (!encoding.isEmpty()) {
			mEncoding = encoding;
		}
		// Instantiate module
		String smscModule = getValueFromKey(KEY_SMSCMODULE_IMPL, arguments);
		// Without smscmodule the built-in SmscModule class is used; whichever class is named is
		// instantiated through a constructor taking the argument map and the plugin logger.
		if (smscModule.isEmpty()) {
			smscModule = SmscModule.class.getName();
		}
		Object[] initarguments = new Object[]{arguments, mLogger};
		Class<?>[] initparameters = new Class[]{Map.class, Logger.class};
		Object tmpModule = ReflectionHelper.instantiate(smscModule, initarguments,
				initparameters);
		// A class that does not implement SmscModuleInterface ends init with ClassCastException
		// before anything is bound.
		if (tmpModule instanceof SmscModuleInterface) {
			mSmscModule = (SmscModuleInterface) tmpModule;
			// Set mandatory params and bind
			mSmscModule.setTargetSystem(targetSystemId, targetSystemPassword);
			mSmscModule.setCallbackSystem(callbackSystemId, callbackSystemPassword);
			logInfo(String.format(
					"Initialized SMSC simulator, waiting for bind for %d seconds.",
					bindTimeout));
			// The wait goes in as milliseconds, e.g. 3 seconds becomes 3000; an exception from
			// bind leaves init, so Successful bind is logged only after bind returns.
			mSmscModule.bind(2, bindTimeout * 1000, bDisplayInfo);
			logInfo("Successful bind");
		} else
			throw new ClassCastException("SMCModule '" + smscModule
					+ "' is not of type SmscModule.");
	}

	@Override
	public void waitingForCallback(Result result, Map<String, Object> data) {
		// A receiver is required to key the listener; without one the call fails with
		// NullPointerException before anything is registered.
		String receiver = Arguments.getAsString(KEY_RECEIVER, data);
		if (receiver == null) {
			throw new NullPointerException("No "+KEY_RECEIVER+" specified in argument '" + KEY_RECEIVER + "'");
		}
		mSmscModule.addPendingRequestListener(receiver,
				new PendingRequestListener() {
					@Override
					public void received(String receiver, PendingRequest pr) {
						// dcs, nrofresponses and responses are copied from the received request
						// into the map the result reports.
						HashMap<String, Object> indata = new HashMap<String, Object>();
						indata.put("dcs", pr.getDcs());
						indata.put("nrofresponses", pr.getNrOfResponses());
						indata.put("responses", pr.getResponses());
						// Any request arriving for this receiver marks the result OK, with the
						// collected indata map as its incoming traffic data.
						result.setIncommingTrafficData(indata);
						result.markAsOK();
						// Hands the finished result back to the framework, completing the wait
						// started in waitingForCallback.
						getFrameworkCallback().callback(result);
					}
				});
	}

	@Override
	public boolean timeout(Result result) {
		// Uses the same receiver key from the item data to drop the listener before the base class
		// handles the timeout.
		String receiver = Arguments.getAsString(KEY_RECEIVER, result.getItemData());
		mSmscModule.removePendingRequestListener(receiver);
		return super.timeout(result);
	}

	@Override
	public void terminate() {
		// Shutdown errors, including a null module when init never created one, are logged at INFO
		// and not rethrown.
		try {
			mSmscModule.shutdown();
		} catch (Exception e) {
			mLogger.log(Level.INFO, "Got exception when shutting down module.",
					e);
		}
	}
}
