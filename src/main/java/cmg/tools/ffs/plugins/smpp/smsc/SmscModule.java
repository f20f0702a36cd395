/*
 * Simulates an SMSC that pushes messages to a bound peer system and waits for that system's
 * replies. bind starts a listener whose factory creates an OurPDUProcessor per session, and each
 * processor calls back into insertReply for every SubmitSM it receives. send finds the receiver
 * session bound under the target system id, registers a PendingRequest under the sender address,
 * delivers one DeliverSM per data block and blocks on the request's latch. insertReply matches
 * each reply by its destination address, reassembles concatenated messages when needed, completes
 * the request and notifies any listener for that address.
 */
package cmg.tools.ffs.plugins.smpp.smsc;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.util.ByteHelper;

import org.smpp.SmppObject;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.ValueNotSetException;
import org.smpp.util.ByteBuffer;
import org.smpp.smscsim.DeliveryInfoSender;
import org.smpp.smscsim.PDUProcessorGroup;
import org.smpp.smscsim.SMSCListener;
import org.smpp.smscsim.SMSCListenerImpl;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessor;
import org.smpp.smscsim.util.Record;
import org.smpp.smscsim.util.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SmscModule implements SmscModuleInterface {

	Table mSystems;
	Logger mLogger;
	String mTargetSystemId;
	String mCallbackSystemId;

	/**
	 * Default port, kept when the bind.port argument cannot be parsed as a number.
	 */
	int mPort = 2775;

	private SMSCListener mSmscListener;
	private PDUProcessorGroup mProcessors = null;
	private DeliveryInfoSender mDeliveryInfoSender;
	/**
	 * Requests awaiting replies, keyed by address: the sender of a DeliverSM is the destination of
	 * the SubmitSM that answers it, and a new send to the same address replaces the old entry.
	 */
	private ConcurrentHashMap<String, PendingRequest> mPending = new ConcurrentHashMap<String, PendingRequest>();
	public static final String KEY_LOGICA_DEBUG = "logicadebug";
	/**
	 * Source of concatenation reference numbers; each fragmented send increments it and uses the
	 * value modulo 256.
	 */
	private int smsFragmentationSequenceCounter = 0;
	private PendingRequestListener catchAllListener = null;
	/**
	 * Listeners keyed by address; getPendingRequest also stores the catch-all listener here for
	 * addresses that reply with no request pending.
	 */
	private ConcurrentHashMap<String, PendingRequestListener> pendingRequestListeners = new ConcurrentHashMap<String, PendingRequestListener>();

	public SmscModule(Map<String, Object> arguments, Logger logger) {
		try {
			// Any value parseInt rejects leaves the default in place and is only logged.
			mPort = Integer.parseInt(AbstractFramework.getValueFromKey("bind.port", arguments));
		} catch (NumberFormatException e) {
			logger.log(Level.INFO, "Argument 'bind.port' not set, using: " + mPort);
		}

		// Boolean.parseBoolean is true only for the text true, ignoring case, so library debug
		// output is switched on only then.
		if (Boolean.parseBoolean(AbstractFramework.getValueFromKey(KEY_LOGICA_DEBUG,arguments))) {
			SmppObject.getDebug().activate();
		}

		mLogger = logger;
		mSystems = new Table();

	}

	@Override
	public void bind(int nBindingSystems, long timeoutMillis, boolean displayApiInfo) throws Exception {
		mSmscListener = new SMSCListenerImpl(mPort, true);
		mSmscListener.setAcceptTimeout(5000);

		mProcessors = new PDUProcessorGroup();
		ShortMessageStore messageStore = new OurMessageStore();
		mDeliveryInfoSender = new DeliveryInfoSender();
		mDeliveryInfoSender.start();
		// The factory gets mSystems, the table filled by setTargetSystem and setCallbackSystem, so
		// those calls belong before bind.
		OurPDUFactory factory = new OurPDUFactory(mProcessors, messageStore, mDeliveryInfoSender, mSystems);
		factory.setSmscModule(this);
		factory.setDisplayInfo(displayApiInfo);
		mSmscListener.setPDUProcessorFactory(factory);
		mSmscListener.start();

		// Polls every 10 ms until enough sessions are ready or the deadline passes. The check is
		// repeated after the loop, so a session that becomes ready on the last pass still counts.
		// For example, 2000 ms allows about 200 polls.
		long endTime = System.currentTimeMillis() + timeoutMillis;
		while (!areProcessorsReady(nBindingSystems) && (System.currentTimeMillis() < endTime)) {
			Thread.sleep(10);
		}

		if (!areProcessorsReady(nBindingSystems)) {
			String errorMessage = "Failed to get bind within timeout";
			mLogger.severe(errorMessage);
			throw new Exception(errorMessage);
		}

	}

	/**
	 * Counts only OurPDUProcessor sessions whose ready flag is set. The early return skips the
	 * scan when fewer sessions exist than required.
	 */
	private boolean areProcessorsReady(int nBindingSystems) {
		if(mProcessors.count() < nBindingSystems)
			return false;

		int readyCount = 0;
		for (int i = 0; i < mProcessors.count(); i++) {
			if (mProcessors.get(i) instanceof OurPDUProcessor) {
				if(((OurPDUProcessor)mProcessors.get(i)).isReady()) {
					++readyCount;
				}
			}
		}
		if(readyCount < nBindingSystems)
			return false;
		return true;
	}
	

	public void shutdown() throws Exception {
		mSmscListener.stop();
		mDeliveryInfoSender.stop();
	}

	/**
	 * send picks a session only by the target id; both ids are added as peer records.
	 */
	public void setTargetSystem(String systemId, String password) {

		mTargetSystemId = systemId;
		addPeersystem(systemId, password);
	}

	public void setCallbackSystem(String systemId, String password) {
		mCallbackSystemId = systemId;
		addPeersystem(systemId, password);
	}

	@Override
	public void setCatchAllPendingRequestListener(PendingRequestListener prl) {
		catchAllListener = prl;
	}

	@Override
	public void addPendingRequestListener(String receiver, PendingRequestListener prl) {
		pendingRequestListeners.put(receiver, prl);
	}

	@Override
	public void removePendingRequestListener(String receiver) {
		pendingRequestListeners.remove(receiver);
	}

	protected void setPDUProcessorGroup(PDUProcessorGroup ppg) {
		mProcessors = ppg;

	}

	/**
	 * Each call appends a new record, so registering the same id twice leaves two records.
	 */
	private void addPeersystem(String systemId, String password) {
		Record peersystem = new Record();
		peersystem.set("password", password);
		peersystem.set("name", systemId);
		mSystems.add(peersystem);
	}

	public byte[] send(String sender, byte[] messageData, Byte dcs, int useMessagePayload, long timeoutMillis) throws Exception {
		// With -1, data of 140 bytes or more goes as payload. Fragmentation below therefore
		// happens only with 0x00 and data longer than 140 bytes.
		boolean usePayload = sendAsPayload(messageData, useMessagePayload);

		// Zero expected replies means the first reply completes the request, since isComplete
		// checks size >= 0. It also makes insertReply reassemble concatenated replies before
		// counting them.
		int nrOfResponses = 0;
		ArrayList<byte[]> messageDataList = new ArrayList<byte[]>(1);
		Byte esmClass = null;

		if (!usePayload && messageData.length > USE_MESSAGE_PAYLOAD_LENGTH) {
			doFragmentation(messageData, messageDataList);
			if (esmClass == null) {
				esmClass = (byte) 0x00;
			}
			// Sets the UDHI bit so the receiver reads the header that doFragmentation puts in
			// front of each block.
			esmClass = (byte) (esmClass | 0x40);
		} else {
			messageDataList.add(messageData);
		}

		Collection<byte[]> responses = send(sender, messageDataList, nrOfResponses, dcs, usePayload ? 1 : 0, esmClass, timeoutMillis);

		// Joins the reply blocks into one array in arrival order.
		return ByteHelper.concatArrays(responses);
	}

	public Collection<byte[]> send(String sender, Collection<byte[]> messageDataList, int nrOfResponses, Byte dcs, int useMessagePayload, Byte esmClass, long timeoutMillis)
			throws Exception {
		if (sender == null) {
			throw new NullPointerException("Sender can not be null");
		}

		SimulatorPDUProcessor p = null;
		// Takes the first session bound as receiver under the target system id and skips sessions
		// without an id; every group entry is cast to OurPDUProcessor.
		for (int i = 0; i < mProcessors.count(); i++) {
			OurPDUProcessor pEvaluate = (OurPDUProcessor) mProcessors.get(i);
			if (pEvaluate != null && pEvaluate.getSystemId() != null) {
				if (pEvaluate.isReceiver() && pEvaluate.getSystemId().equals(mTargetSystemId)) {
					p = pEvaluate;
					break;
				}
			}
		}

		if (p == null) {
			throw new NullPointerException("SimulatorPDUProcessor not found");
		}

		// The entry is registered before any DeliverSM goes out so that an early reply finds it.
		// Registering also drops any listener set for this sender address.
		PendingRequest pr = new PendingRequest();
		addPendingRequest(sender, pr);
		pr.setNrOfResponses(nrOfResponses);

		for (byte[] messageData : messageDataList) {
			DeliverSM request = new DeliverSM();
			request.setSourceAddr((byte) 1, (byte) 1, sender);

			// Only exactly 1 selects the payload field; any other value sends the block as short
			// message data.
			if (useMessagePayload == 1) {
				request.setMessagePayload(new ByteBuffer(messageData));
				mLogger.finest(String.format("Sending to %s as message payload.", p.getSystemId()));
			} else {
				request.setShortMessageData(new ByteBuffer(messageData));
			}

			if (esmClass != null) {
				// 0x40 UDHI-bit
				request.setEsmClass(esmClass);
			}

			if (dcs != null) {
				request.setDataCoding(dcs);
			}

			p.serverRequest(request);
		}

		mLogger.finest("Sent request, acquiring semaphore");
		// On timeout the pending entry is removed.
		if (!pr.awaitDone(timeoutMillis, TimeUnit.MILLISECONDS)) {
			releasePendingRequest(sender);
			throw new TimeoutException();
		}
		return pr.getResponses();
	}

	public void insertReply(SubmitSM sm) {

		byte[] rawMsg = null;

		boolean binarymsg = false;
		// Bit 0x04 of the data coding marks 8-bit data; here it only keeps binary content out of
		// the log text.
		if ((sm.getDataCoding() & 0x04) > 0) {
			// 8-bit data coding
			binarymsg = true;
		}

		String receiver = sm.getDestAddr().getAddress();
		// May create an entry on the spot when a catch-all listener is set.
		PendingRequest pr = getPendingRequest(receiver);

		if (sm.hasMessagePayload()) {
			byte type = 0;
			try {
				type = sm.hasPayloadType() ? sm.getPayloadType() : type;
				rawMsg = sm.getMessagePayload().getBuffer();
			} catch (ValueNotSetException e) {
				mLogger.log(Level.WARNING, "ValueNotSetException", e);
			}
			if (mLogger.isLoggable(Level.FINEST)) {
				mLogger.log(Level.FINEST, "type:" + type);
			}
		} else {
			// With no pending request, or one expecting zero replies, concatenated replies are
			// reassembled. A request expecting a set count gets each segment as a separate
			// response.
			boolean reassembly = (pr != null) ? pr.getNrOfResponses() == 0 : true;

			rawMsg = getMessageAndReassemble(sm, reassembly);

			// Null means this fragment was stored while others of the same message are still
			// missing, or it was rejected; nothing is counted yet.
			if (rawMsg == null) {
				return;
			}
		}

		if (mLogger.isLoggable(Level.FINE)) {
			String address = sm.getSourceAddr().getAddress();
			StringBuilder sb = new StringBuilder("Got msg to: ").append(receiver).append(" from: ").append(address).append(" str: ");

			if (rawMsg == null)
				sb.append("(null)");
			else {
				if (binarymsg)
					sb.append("(binary)");
				else
					sb.append(new String(rawMsg));
			}

			sb.append(".");

			if (mLogger.isLoggable(Level.FINEST)) {
				sb.append(" Rawmsg: 0x" + ByteHelper.byteArrayToHexString(rawMsg));
			}

			mLogger.log(Level.FINE, sb.toString());
		}

		if (pr != null) {
			pr.addResponse(rawMsg);
			pr.setDcs(sm.getDataCoding());

			// For example, with nrOfResponses 3 the request completes on the third reply, and the
			// data coding kept is that of the last reply.
			if (pr.isComplete()) {
				reportAsDone(receiver, pr);
			}
		} else {
			mLogger.log(Level.WARNING, "Got reply, but could not find the receiver: " + receiver + " '" + new String(rawMsg) + "' raw:0x"
					+ ByteHelper.byteArrayToHexString(rawMsg));
		}
	}

	/**
	 * The entry is removed before the latch opens, so a reply arriving later no longer lands in
	 * this request. The listener runs on the thread that delivered the SubmitSM.
	 */
	private void reportAsDone(String receiver, PendingRequest pr) {
		releasePendingRequest(receiver);
		mLogger.fine("Marking request as done.");
		pr.markAsDone();
		notifyPendingRequestListeners(receiver, pr);
	}

	private void notifyPendingRequestListeners(String receiver, PendingRequest pr) {
		PendingRequestListener pendingRequestListener = pendingRequestListeners.get(receiver);

		if (pendingRequestListener == null) {
			return;
		}

		pendingRequestListener.received(receiver, pr);
	}

	/**
	 * A new send to an address discards any listener registered for it, including one set by the
	 * catch-all path.
	 */
	void addPendingRequest(String sender, PendingRequest pr) {
		mPending.put(sender, pr);
		pendingRequestListeners.remove(sender);
	}

	void releasePendingRequest(String receiver) {
		mPending.remove(receiver);
	}

	/**
	 * When no request is pending and a catch-all listener is set, an empty request expecting zero
	 * replies is created, so the reply completes it at once and reaches the catch-all listener.
	 * putIfAbsent keeps an entry another thread added in between.
	 */
	private PendingRequest getPendingRequest(String receiver) {
		PendingRequest pr = mPending.get(receiver);

		if (pr == null && catchAllListener != null) {
			PendingRequest value = new PendingRequest();
			pr = mPending.putIfAbsent(receiver, value);
			if (pr == null) {
				pr = value;
			}
			pendingRequestListeners.put(receiver, catchAllListener);
		}

		return pr;
	}

	/**
	 * Example with 300 bytes: each block carries 134 data bytes after the 6 header bytes, so
	 * totseg is 3. The blocks are 140, 140 and 38 bytes long, numbered 1, 2 and 3, and all share
	 * one ref.
	 */
	protected void doFragmentation(byte[] messageData, ArrayList<byte[]> messageDataList) {

		// UDHL is defined to
		// 05 is length in bytes of this information element (IEI+IEIDL+IED)
		// 00 is the reference info element (IEI)
		// 03 is IEIDL - the length in bytes of IED
		// 19 is the number of this concatenated message
		// 02 is the total number of parts
		// 01 is the "current" part

		int ref = (++smsFragmentationSequenceCounter) % 256;
		int seg = 1;
		int udhl = 6;
		int totseg = (byte) Math.ceil((double) messageData.length / (140 - udhl));

		for (int mdi = 0; mdi < messageData.length;) {
			int fragmentSize = messageData.length - mdi + udhl;
			if (fragmentSize > 140) {
				fragmentSize = 140;
			}
			byte[] f = new byte[fragmentSize];
			int udl = fragmentSize - udhl;

			int i = 0;
			// The first header byte gives the header length without itself, which is 5.
			f[i++] = (byte) (udhl - 1);
			f[i++] = (byte) 0x00;
			f[i++] = (byte) 0x03;
			f[i++] = (byte) ref;
			f[i++] = (byte) totseg;
			f[i++] = (byte) (seg++);

			System.arraycopy(messageData, mdi, f, i, udl);

			messageDataList.add(f);
			mdi += udl;
		}
	}

	/**
	 * Returns the block unchanged when reassembly is off or the message is not concatenated.
	 * Otherwise it returns the joined message once all parts have arrived, or null until then.
	 */
	protected byte[] getMessageAndReassemble(SubmitSM sm, boolean reassembly) {
		mLogger.log(Level.FINEST, "Getting message. Reassembly is set to " + Boolean.toString(reassembly));

		byte[] rawMsg = sm.getShortMessageData().getBuffer();

		byte[] r = rawMsg;

		if (reassembly) {

			Fragment f = new Fragment(sm.getDestAddr().getAddress());

			int i = 0;

			// The header is parsed only when the UDHI bit is set; i ends just past the last
			// element read, which is where user data begins.
			if ((sm.getEsmClass() & 0x40) > 0 && (rawMsg.length > 1)) {
				int udhl = rawMsg[i++];
				while (i <= udhl && i + 1 < rawMsg.length) {
					byte tag = rawMsg[i++];
					byte length = rawMsg[i++];
					// A negative or overlong element length stops parsing, leaving i at that
					// point.
					if (length < 0 || i + length > rawMsg.length) {
						break;
					}
					// Element 0 is the concatenation element with an 8-bit reference; its three
					// bytes give ref, total and part number.
					if (tag == 0) {
						if (i + 3 > rawMsg.length) {
							break;
						}
						f.ref = rawMsg[i++] & 0xFF;
						f.totseg = rawMsg[i++] & 0xFF;
						f.seg = rawMsg[i++] & 0xFF;
						f.fragmented = true;
					} else {
						// Other elements are kept whole, tag and length included, so they can be
						// placed back into the joined header.
						byte[] tmp = Arrays.copyOfRange(rawMsg, i - 2, i + length);
						f.unusedtags.add(tmp);
						i += length;
					}
				}
			}
			try {
				// SAR fields with a positive total override any values taken from the header.
				if (sm.hasSarTotalSegments() && sm.getSarTotalSegments() > 0) {
					f.ref = sm.getSarMsgRefNum();
					f.totseg = sm.getSarTotalSegments();
					f.seg = sm.getSarSegmentSeqnum();
					f.fragmented = true;
				}

			} catch (ValueNotSetException e) {
				e.printStackTrace();
			}

			if (f.fragmented) {
				mLogger.log(Level.FINEST, "Doing reassemlby.");
				// Without a header, i stays 0 and the whole block counts as user data.
				f.userData = Arrays.copyOfRange(rawMsg, i, rawMsg.length);

				r = concatFragments(f);
			} else {
				mLogger.log(Level.FINEST, "The message was not fragmented, so no reassemlby is needed.");
			}
		}

		return r;
	}

	/**
	 * Parts of one concatenated message, stored at index part number minus one.
	 */
	private static class SMS {
		Fragment[] fragments;
		String id;

		/**
		 * Returns null while any part is missing. The joined message gets a header only when some
		 * part carried other elements: one length byte, then those elements in part order, then
		 * all the user data. For example, two parts with 4 and 6 data bytes and no extra elements
		 * give a 10-byte result with no header.
		 */
		public synchronized byte[] getReassembled() {
			int udhl = 0;
			int udlen = 0;
			for (Fragment f : fragments) {
				if (f == null) {
					return null;
				}

				for (byte[] t : f.unusedtags) {
					udhl += t.length;
				}
				udlen += f.userData.length;
			}

			byte[] buff = new byte[(udhl > 0 ? 1 : 0) + udhl + udlen];
			int i = 0;

			if (udhl > 0) {
				buff[i++] = (byte) udhl;

				for (Fragment f : fragments) {
					for (byte[] t : f.unusedtags) {
						System.arraycopy(t, 0, buff, i, t.length);
						i += t.length;
					}
				}
			}

			for (Fragment f : fragments) {
				System.arraycopy(f.userData, 0, buff, i, f.userData.length);
				i += f.userData.length;
			}
			return buff;
		}

	}

	/**
	 * Incomplete messages keyed by receiver and reference, so the same ref from two addresses
	 * stays apart.
	 */
	private Map<String, SMS> smsMap = new ConcurrentHashMap<String, SmscModule.SMS>();

	private byte[] concatFragments(Fragment f) {
		// Rejects part numbers outside 1..totseg.
		if (f.totseg <= 0 || f.seg < 1 || f.seg > f.totseg) {
			mLogger.log(Level.WARNING, "Invalid fragment recived for ref:" + f.ref + " seg:" + f.seg + " totalseg:" + f.totseg);
			return null;
		}

		SMS sms = smsMap.get(f.getId());

		if (sms == null) {
			sms = new SMS();
			sms.id = f.getId();
			// The array size is fixed by the first part seen; a later part with a larger number is
			// refused below.
			sms.fragments = new Fragment[f.totseg];
			smsMap.put(f.getId(), sms);
		}

		if (f.seg > sms.fragments.length) {
			mLogger.log(Level.WARNING, "Invalid fragment recived for ref:" + f.ref + " seg:" + f.seg + " totalseg:" + sms.fragments.length);
			return null;
		}

		// A duplicate part is logged and the first copy is kept.
		if (sms.fragments[f.seg - 1] == null) {
			sms.fragments[f.seg - 1] = f;
		} else {
			mLogger.log(Level.WARNING, "Duplicate fragment recived for ref:" + f.ref + " seg:" + f.seg + " totalseg:" + sms.fragments.length);
		}

		byte[] concat = sms.getReassembled();

		if (concat != null) {
			// A complete message is removed, so a later reuse of the same ref starts fresh.
			smsMap.remove(f.getId());
		}

		return concat;
	}

	private static class Fragment {
		String receiver;
		int ref;
		int totseg;
		int seg;
		boolean fragmented = false;
		List<byte[]> unusedtags = new LinkedList<byte[]>();
		byte[] userData;

		private Fragment(String receiver) {
			this.receiver = receiver;
		}

		public String getId() {
			return receiver + "." + ref;
		}

	}

	/**
	 * Any mode other than -1, 0 or 1 throws.
	 */
	private boolean sendAsPayload(byte[] messageData, int useMessagePayload) {
		switch (useMessagePayload) {
		case -1:
			return (messageData.length >= USE_MESSAGE_PAYLOAD_LENGTH);
		case 0x00:
			return false;
		case 0x01:
			return true;
		default:
			throw new RuntimeException("Unhandled case useMessagePayload=" + useMessagePayload + ".");
		}
	}
	
	
}
