/*
 * Calls SmscModule directly, without a network, to test how it splits and rejoins messages.
 * doFragmentation cuts a message into segments, each with a concatenation header.
 * getMessageAndReassemble returns null for each segment until every part with the same reference
 * has arrived, and then returns the whole message. The tests also cover a payload reply recorded
 * through insertReply into a PendingRequest, and a RuntimeException from send.
 */
package cmg.tools.ffs.plugins.smpp.smsc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.smpp.pdu.SubmitSM;
import org.smpp.util.ByteBuffer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.logging.Logger;

public class SmscModuleTest {

	/**
	 * JUnit builds a new instance for each test method, so partly reassembled messages never carry
	 * over from one test to another.
	 */
	private final SmscModule module = new SmscModule(new HashMap<String, Object>(), Logger.getLogger("test"));

	/**
	 * esm_class 0x40 is the SMPP flag saying that the short message starts with a user data
	 * header.
	 */
	private byte[] reassemble(int esmClass, byte[] data) throws Exception {
		SubmitSM sm = new SubmitSM();
		sm.setDestAddr("46700000001");
		sm.setEsmClass((byte) esmClass);
		sm.setShortMessageData(new ByteBuffer(data));
		return module.getMessageAndReassemble(sm, true);
	}

	private static byte[] bytes(int length) {
		byte[] data = new byte[length];
		for (int i = 0; i < length; i++) {
			// The letters a to z repeat, so a misplaced or missing segment changes the compared
			// bytes.
			data[i] = (byte) ('a' + i % 26);
		}
		return data;
	}

	@Test
	public void udhSegmentsReassembleToTheOriginal() throws Exception {
		byte[] message = bytes(300);
		ArrayList<byte[]> segments = new ArrayList<byte[]>();
		module.doFragmentation(message, segments);
		// 300 bytes split at 134 per segment gives 134 + 134 + 32. Each segment also carries a
		// 6-byte header: length 5, element 0, element length 3, reference, total and sequence.
		assertEquals(3, segments.size());
		assertEquals(6 + 134, segments.get(0).length);
		assertEquals(6 + 134, segments.get(1).length);
		assertEquals(6 + 32, segments.get(2).length);

		assertNull(reassemble(0x40, segments.get(0)));
		assertNull(reassemble(0x40, segments.get(1)));
		assertArrayEquals(message, reassemble(0x40, segments.get(2)));

		// Another information element in the first header is kept in the reassembled header.
		module.doFragmentation(message, segments = new ArrayList<byte[]>());
		byte[] first = segments.get(0);
		// The first segment is rebuilt with a header length of 8. The five concatenation bytes are
		// kept, an extra element (id 0x24, length 1, value 5) is appended, and then the segment's
		// text follows.
		byte[] withElement = new byte[first.length + 3];
		withElement[0] = 8;
		System.arraycopy(first, 1, withElement, 1, 5);
		withElement[6] = 0x24;
		withElement[7] = 1;
		withElement[8] = 5;
		System.arraycopy(first, 6, withElement, 9, first.length - 6);
		reassemble(0x40, withElement);
		reassemble(0x40, segments.get(1));
		byte[] result = reassemble(0x40, segments.get(2));
		// The result's header keeps only the extra element, with its length byte reduced to 3, and
		// the concatenation element is dropped.
		assertArrayEquals(new byte[] { 3, 0x24, 1, 5 }, Arrays.copyOf(result, 4));
		assertArrayEquals(message, Arrays.copyOfRange(result, 4, result.length));
	}

	@Test
	public void sarOptionsTakePrecedenceOverTheUdh() throws Exception {
		SubmitSM first = new SubmitSM();
		first.setDestAddr("46700000002");
		first.setEsmClass((byte) 0x40);
		// The header says one segment of one; the SAR options say the first of two.
		first.setShortMessageData(new ByteBuffer(new byte[] { 5, 0, 3, 9, 1, 1, 'A', 'B' }));
		first.setSarMsgRefNum((short) 7);
		first.setSarTotalSegments((short) 2);
		first.setSarSegmentSeqnum((short) 1);
		// Still null, because the SAR options count two segments and only the first one has
		// arrived.
		assertNull(module.getMessageAndReassemble(first, true));

		SubmitSM second = new SubmitSM();
		second.setDestAddr("46700000002");
		// No UDH flag and no header: this segment is identified only by its SAR options, which use
		// the same reference 7.
		second.setShortMessageData(new ByteBuffer(new byte[] { 'C', 'D' }));
		second.setSarMsgRefNum((short) 7);
		second.setSarTotalSegments((short) 2);
		second.setSarSegmentSeqnum((short) 2);
		assertArrayEquals("ABCD".getBytes(), module.getMessageAndReassemble(second, true));
	}

	@Test
	public void missingSegmentGivesNullAndDuplicateKeepsTheFirstCopy() throws Exception {
		// Reference 4 with three segments. The second call repeats sequence 1 with X and is
		// dropped, and sequence 3 arrives before sequence 2, yet the result is ABC in sequence
		// order.
		assertNull(reassemble(0x40, new byte[] { 5, 0, 3, 4, 3, 1, 'A' }));
		assertNull(reassemble(0x40, new byte[] { 5, 0, 3, 4, 3, 1, 'X' }));
		assertNull(reassemble(0x40, new byte[] { 5, 0, 3, 4, 3, 3, 'C' }));
		assertArrayEquals("ABC".getBytes(), reassemble(0x40, new byte[] { 5, 0, 3, 4, 3, 2, 'B' }));
	}

	@Test
	public void payloadReplyWithoutPayloadTypeIsRecorded() throws Exception {
		PendingRequest pr = new PendingRequest();
		module.addPendingRequest("46700000003", pr);
		SubmitSM sm = new SubmitSM();
		sm.setDestAddr("46700000003");
		// The message is in message_payload and no payload_type is set, yet the reply is still
		// queued on the pending request.
		sm.setMessagePayload(new ByteBuffer("PAYLOAD".getBytes()));
		module.insertReply(sm);
		assertArrayEquals("PAYLOAD".getBytes(), pr.getResponses().peek());
	}

	@Test(expected = RuntimeException.class)
	public void unknownPayloadModeThrows() throws Exception {
		// The test expects send to throw a RuntimeException for these arguments.
		module.send("46700000003", new byte[1], null, 2, 100);
	}
}
