/*
 * Replaces the simulator's message store with one whose submit, cancel, replace and print do
 * nothing, so submitted messages are not kept.
 */
package cmg.tools.ffs.plugins.smpp.smsc;

import org.smpp.pdu.SubmitSM;
import org.smpp.smscsim.ShortMessageStore;

public class OurMessageStore extends ShortMessageStore {

	@Override
	public void submit(SubmitSM message, String messageId, String systemId) {
	}

	@Override
	public void cancel(String messageId) {
	}

	@Override
	public void replace(String messageId, String newMessage) {
	}

	public void print() {
	}

}
