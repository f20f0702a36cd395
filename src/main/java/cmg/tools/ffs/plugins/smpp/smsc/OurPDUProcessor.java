/*
 * Lets the superclass handle each client request first. It then passes every SubmitSM to the
 * module as a reply, records the bind type from bind requests, and marks itself ready after any
 * request. SmscModule polls the ready flag while binding and uses the receiver flag to choose
 * which session gets outgoing messages.
 */
package cmg.tools.ffs.plugins.smpp.smsc;

import org.smpp.pdu.BindRequest;
import org.smpp.pdu.Request;
import org.smpp.pdu.SubmitSM;
import org.smpp.smscsim.SMSCSession;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessor;
import org.smpp.smscsim.util.Table;

public class OurPDUProcessor extends SimulatorPDUProcessor {

	private SmscModule mModule;
	/**
	 * Both flags start true, so a session counts as transmitter and receiver until a bind request
	 * says otherwise.
	 */
	private boolean transmitter = true;
	private boolean receiver = true;
	private boolean ready = false;

	public OurPDUProcessor(SMSCSession session, ShortMessageStore messageStore, Table users) {
		super(session, messageStore, users);
	}

	public void setSmscModule(SmscModule module) {
		mModule = module;
	}

	@Override
	public void clientRequest(Request request) {
		super.clientRequest(request);
		
		if (request instanceof SubmitSM) {
			mModule.insertReply((SubmitSM) request);
		} else if (request instanceof BindRequest) {
			transmitter = ((BindRequest) request).isTransmitter();
			receiver = ((BindRequest) request).isReceiver();
		}
		// Set after any request, not only a bind, so the first request of any kind makes the
		// session count as bound.
		ready  = true;
	}

	public boolean isTransmitter() {
		return transmitter;
	}

	public boolean isReceiver() {
		return receiver;
	}
	
	public boolean isReady() {
		return ready;
	}

}
