/*
 * One simulator and one EchoEsme, bound to a free port, are shared by every test in the class. The
 * simulator's framework callback appends each completed Result to callbacks. exec runs on the
 * single executor thread and blocks until the reply comes, while the test thread plays the ESME:
 * it takes the deliver_sm with receive and sends the answer with reply. Each test uses its own
 * destination number.
 */
package cmg.tools.ffs.plugins.smpp;

import static cmg.tools.ffs.plugins.smpp.SmscSimulatorTest.exec;
import static cmg.tools.ffs.plugins.smpp.SmscSimulatorTest.map;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.engine.result.Result.Status;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.SubmitSM;
import org.smpp.util.ByteBuffer;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import sut.EchoEsme;

/**
 * SmscSimulator with the test answering as the system under test, so that it decides when each
 * reply comes.
 */
public class SmscSimulatorCallbackTest {

	static EchoEsme esme;
	static SmscSimulator simulator;
	/**
	 * Filled from the library's listener thread and read from the test thread, hence a concurrent
	 * list; it is never cleared between tests.
	 */
	static final List<Result> callbacks = new CopyOnWriteArrayList<Result>();
	/**
	 * One thread, so at most one exec is in flight and the test thread stays free to answer it.
	 */
	static final ExecutorService host = Executors.newSingleThreadExecutor();

	@BeforeClass
	public static void startSimulator() throws Exception {
		int port = SmppTest.freePort();
		esme = new EchoEsme("localhost", port);
		simulator = SmscSimulatorTest.start(port, esme, false);
		simulator.setFrameworkCallback(callbacks::add);
	}

	@AfterClass
	public static void stopSimulator() throws Exception {
		// The executor is shut down first, then the ESME unbinds its sessions, and only then does
		// the simulator stop.
		host.shutdown();
		esme.unbind();
		simulator.terminate();
	}

	private Future<Result> execLater(Map<String, Object> item) {
		return host.submit(() -> exec(simulator, item));
	}

	private static SubmitSM submit(String destination, String message) throws Exception {
		SubmitSM submit = new SubmitSM();
		submit.setDestAddr(destination);
		submit.setShortMessageData(new ByteBuffer(message.getBytes()));
		return submit;
	}

	/**
	 * Listeners are called on the library's thread after the waiting sender is released.
	 */
	private static void awaitAny(Collection<?> collection) throws InterruptedException {
		// At most 100 polls of 20 ms, about 2 seconds, then it returns without error, leaving the
		// following assertion to report the failure.
		for (int i = 0; i < 100 && collection.isEmpty(); i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void callbackForAReceiverWithAPendingRequest() throws Exception {
		Map<String, Object> callbackData = map("receiver", "46700000011");

		// Timed out before the reply: nobody is called back.
		Future<Result> pending = execLater(map("sender", "46700000011", "shortmessage", "FIRST"));
		// receive has already sent the deliver_sm_resp, so exec's delivery has completed and only
		// the reply is outstanding.
		DeliverSM deliver = esme.receive(5000);
		Result timedOut = new Result(callbackData);
		// Registered and then timed out before the reply exists, so the later reply finishes exec
		// with OK but produces no callback, as the empty list below shows.
		simulator.waitingForCallback(timedOut, callbackData);
		assertTrue(simulator.timeout(timedOut));
		esme.reply(deliver);
		assertEquals(Status.OK, pending.get().getStatus());
		assertTrue(callbacks.isEmpty());

		pending = execLater(map("sender", "46700000011", "shortmessage", "SECOND"));
		deliver = esme.receive(5000);
		Result waiting = new Result(callbackData);
		// This time registration comes before the reply, so that reply completes this very Result
		// and passes it to the framework callback.
		simulator.waitingForCallback(waiting, callbackData);
		esme.reply(deliver);
		assertEquals(Status.OK, pending.get().getStatus());
		awaitAny(callbacks);
		// Exactly one callback, and it is the same object that was registered.
		assertEquals(Arrays.asList(waiting), callbacks);
		assertEquals(Status.OK, waiting.getStatus());
		// Replies are recorded as a collection of byte arrays under the key "responses" in the
		// incoming traffic data.
		Collection<?> responses = (Collection<?>) waiting.getIncommingTrafficData().get("responses");
		assertEquals("SECOND", new String((byte[]) responses.iterator().next()));
	}

	@Test(expected = NullPointerException.class)
	public void callbackWithoutReceiverThrows() {
		// An item map without a receiver key is expected to fail with a NullPointerException
		// rather than be ignored.
		simulator.waitingForCallback(new Result(map()), map());
	}

	@Test
	public void catchAllListenerGetsRepliesToUnknownAddresses() throws Exception {
		List<String> received = new CopyOnWriteArrayList<String>();
		// Nothing is registered for this number, so the reply can reach only the catch-all
		// listener. The finally block removes it again, because the simulator is shared by the
		// other tests.
		simulator.mSmscModule.setCatchAllPendingRequestListener(
				(receiver, pr) -> received.add(receiver + ":" + new String(pr.getResponses().peek())));
		try {
			esme.submit(submit("46700000012", "UNASKED"));
			awaitAny(received);
			assertEquals(Arrays.asList("46700000012:UNASKED"), received);
		} finally {
			simulator.mSmscModule.setCatchAllPendingRequestListener(null);
		}
	}

	@Test(timeout = 10000)
	public void submitAskingForADeliveryReceiptIsAnswered() throws Exception {
		SubmitSM submit = submit("46700000013", "RECEIPT");
		// registered_delivery 1 asks for a delivery receipt, and the test passes only if the
		// submit_sm_resp has status 0 within the 10-second timeout.
		submit.setRegisteredDelivery((byte) 1);
		assertEquals(0, esme.submit(submit).getCommandStatus());
	}

	@Test
	public void defaultPayloadModeUsesPayloadFrom140Bytes() throws Exception {
		// 139 and 140 lie on either side of the limit. Since the item sets no payload option, the
		// first message must arrive in short_message and the second in message_payload.
		for (int length : new int[] { 139, 140 }) {
			char[] message = new char[length];
			Arrays.fill(message, 'x');
			Future<Result> pending = execLater(map("sender", "46700000014", "shortmessage", new String(message)));
			DeliverSM deliver = esme.receive(5000);
			assertEquals(length >= 140, deliver.hasMessagePayload());
			esme.reply(deliver);
			assertEquals(Status.OK, pending.get().getStatus());
		}
	}
}
