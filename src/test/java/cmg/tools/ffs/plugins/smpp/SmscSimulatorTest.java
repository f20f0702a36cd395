package cmg.tools.ffs.plugins.smpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.Result.Status;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

import sut.EchoEsme;

/**
 * SmscSimulator as the host runs it, with the system-under-test stand-in echoing every message.
 */
public class SmscSimulatorTest {

	static int port;
	static EchoEsme esme;
	static SmscSimulator simulator;

	/**
	 * Takes keys and values in pairs, kept in insertion order; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static Map<String, Object> map(String... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	/**
	 * Inits a simulator on the port while the stand-in binds to it from another thread, and
	 * there echoes every message when asked to.
	 */
	static SmscSimulator start(int port, EchoEsme esme, boolean echo) throws Exception {
		Thread binder = new Thread(() -> {
			try {
				esme.bind("target", "secret", "callback", "secret");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		binder.start();
		SmscSimulator simulator = new SmscSimulator();
		simulator.init(true, map("bind.port", String.valueOf(port), "target.systemid", "target", "target.password", "secret",
				"callback.systemid", "callback", "callback.password", "secret", "bind.timeout", "10", "request.timeout", "2000"));
		// Both sessions are bound before the echo thread starts receiving on them.
		binder.join();
		if (echo) {
			// With echo false, the caller answers each deliver_sm itself, as
			// SmscSimulatorCallbackTest does.
			new Thread(esme).start();
		}
		return simulator;
	}

	@BeforeClass
	public static void startSimulator() throws Exception {
		port = SmppTest.freePort();
		esme = new EchoEsme("localhost", port);
		simulator = start(port, esme, true);
	}

	@AfterClass
	public static void stopSimulator() throws Exception {
		esme.unbind();
		simulator.terminate();
	}

	static Result exec(AbstractFramework plugin, Map<String, Object> item) {
		return plugin.exec(item, new Result(item));
	}

	@Test
	public void oneMessageIsCheckedAgainstItsExpectedResponse() {
		Result result = exec(simulator, map("sender", "46700000001", "shortmessage", "BALANCE", "expectedresponse", "BAL.*"));
		assertEquals(Status.OK, result.getStatus());
		assertEquals("BALANCE", result.getOutputValues().get("shortmessage"));

		result = exec(simulator, map("sender", "46700000001", "shortmessage", "BALANCE", "expectedresponse", "BYE"));
		assertEquals(Status.FAILED, result.getStatus());
	}

	@Test
	public void severalMessagesAreEachCheckedAgainstTheirOwnExpectedResponse() {
		// Input messages are numbered from 1 and output values from 0.
		Result result = exec(simulator, map("sender", "46700000002", "shortmessage1", "FIRST", "shortmessage2", "SECOND",
				"responses", "2", "expectedresponse1", "FIRST", "expectedresponse2", "SEC.*"));
		assertEquals(Status.OK, result.getStatus());
		assertEquals("FIRST", result.getOutputValues().get("shortmessage0"));
		assertEquals("SECOND", result.getOutputValues().get("shortmessage1"));

		result = exec(simulator, map("sender", "46700000002", "shortmessage1", "FIRST", "shortmessage2", "SECOND",
				"responses", "2", "expectedresponse2", "FIRST"));
		assertEquals(Status.FAILED, result.getStatus());
	}

	@Test
	public void longMessageComesBackWholeAsSegmentsAndAsPayload() {
		StringBuilder message = new StringBuilder();
		// 300 characters is more than one short message holds, so the message must come back whole
		// with payload mode 0 and with payload mode 1.
		for (int i = 0; i < 300; i++) {
			message.append((char) ('a' + i % 26));
		}
		for (String payload : new String[] { "0", "1" }) {
			Result result = exec(simulator, map("sender", "46700000003", "shortmessage", message.toString(), "payload", payload));
			assertEquals(Status.OK, result.getStatus());
			assertEquals(message.toString(), result.getOutputValues().get("shortmessage"));
		}
	}

	@Test
	public void fewerRepliesThanAskedForTimesOut() {
		// Two replies are awaited but only one message is sent.
		Result result = exec(simulator, map("sender", "46700000004", "shortmessage1", "ONLY", "responses", "2"));
		assertEquals(Status.TIMEOUT, result.getStatus());
	}

	/**
	 * Its constructor matches the (Map, Logger) shape of SmscModule, so it gets built, and only
	 * the cast to SmscModule fails.
	 */
	public static class NotAModule {
		public NotAModule(Map<String, Object> arguments, Logger logger) {
		}
	}

	@Test
	public void initFailsWithoutBindOrWithAForeignModule() throws Exception {
		SmscSimulator lonely = new SmscSimulator();
		try {
			// No ESME binds, so the 1 given as bind.timeout runs out.
			lonely.init(true, map("bind.port", String.valueOf(SmppTest.freePort()), "bind.timeout", "1"));
			fail();
		} catch (Exception e) {
			assertEquals("Failed to get bind within timeout", e.getMessage());
		} finally {
			// terminate runs even when init has failed.
			lonely.terminate();
		}
		try {
			new SmscSimulator().init(true, map("smscmodule", NotAModule.class.getName()));
			fail();
		} catch (ClassCastException e) {
			assertTrue(e.getMessage().contains(NotAModule.class.getName()));
		}
	}

	@Test
	public void smppSubmitsToTheSimulatorAndUnbinds() throws Exception {
		Smpp smpp = new Smpp();
		smpp.init(true, SmppTest.arguments(String.valueOf(port), "secret"));
		Map<String, Object> item = map("sourceaddr", "12345", "destaddr", "46700000005", "message", "Hello");
		Result result = exec(smpp, item);
		assertEquals(Status.OK, result.getStatus());
		assertEquals(0, result.getIncommingTrafficData().get("status"));
		// Longer than the short message field takes: nothing is submitted.
		assertEquals(Status.FAILED, exec(smpp, map("sourceaddr", "12345", "destaddr", "46700000005", "message", "x".repeat(255))).getStatus());
		smpp.terminate();
		try {
			exec(smpp, item);
			fail("submitted after terminate");
		} catch (RuntimeException e) {
			// unbound: the session has nothing left to send with
		}

		try {
			// With the wrong password the bind is refused with a non-zero status.
			new Smpp().init(true, SmppTest.arguments(String.valueOf(port), "wrong"));
			fail();
		} catch (SmppException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Couldn't bind. Status="));
		}
	}
}
