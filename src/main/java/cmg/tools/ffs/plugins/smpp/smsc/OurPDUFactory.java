/*
 * Builds one processor per SMSC session. The constructor hands the processor group, message store,
 * delivery sender and user table to the superclass and also keeps them for its own use. Each new
 * session then gets an OurPDUProcessor wired with these objects and with the module given to
 * setSmscModule.
 */
package cmg.tools.ffs.plugins.smpp.smsc;

import org.smpp.smscsim.DeliveryInfoSender;
import org.smpp.smscsim.PDUProcessor;
import org.smpp.smscsim.PDUProcessorGroup;
import org.smpp.smscsim.SMSCSession;
import org.smpp.smscsim.ShortMessageStore;
import org.smpp.smscsim.SimulatorPDUProcessorFactory;
import org.smpp.smscsim.util.Table;

public class OurPDUFactory extends SimulatorPDUProcessorFactory {

	private ShortMessageStore mMessageStore;
	private Table mUsers;
	private PDUProcessorGroup mProcGroup;
	/**
	 * Handed to each processor, which sends delivery receipts through it.
	 */
	DeliveryInfoSender mDeliveryInfoSender;
	private SmscModule mModule;

	public OurPDUFactory(PDUProcessorGroup procGroup, ShortMessageStore messageStore, DeliveryInfoSender deliveryInfoSender, Table users) {
		super(procGroup, messageStore, deliveryInfoSender, users);
		mMessageStore = messageStore;
		mUsers = users;
		mProcGroup = procGroup;
		mDeliveryInfoSender = deliveryInfoSender;
	}

	@Override
	public PDUProcessor createPDUProcessor(SMSCSession session) {

		OurPDUProcessor simPDUProcessor = new OurPDUProcessor(session, mMessageStore, mUsers);
		// Copies the factory's display setting, which bind sets before the listener starts.
		simPDUProcessor.setDisplayInfo(getDisplayInfo());
		simPDUProcessor.setGroup(mProcGroup);
		simPDUProcessor.setDeliveryInfoSender(mDeliveryInfoSender);
		// The module is read when the session is created, so setSmscModule must be called before
		// the first client connects; bind does this before starting the listener.
		simPDUProcessor.setSmscModule(mModule);
		return simPDUProcessor;
	}

	public void setSmscModule(SmscModule module) {
		mModule = module;
	}

}
