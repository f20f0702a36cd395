package cmg.tools.ffs.plugins.smpp.smsc;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * One outstanding send per address: collects reply bodies and releases the waiting sender once the
 * expected count is reached.
 */
public class PendingRequest {

	LinkedBlockingDeque<byte[]> responses = new LinkedBlockingDeque<byte[]>();
	byte dcs;
	int nrOfResponses;
	CountDownLatch latch;
	
	public PendingRequest() {
		latch = new CountDownLatch(1);
	}

	/**
	 * @return the responses
	 */
	public BlockingDeque<byte[]> getResponses() {
		return responses;
	}

	/**
	 * @param response
	 *            the responses to add
	 */
	public void addResponse(byte[] response) {
		this.responses.add(response);
	}

	/**
	 * @return the dcs
	 */
	public byte getDcs() {
		return dcs;
	}

	/**
	 * @param dcs
	 *            the dcs to set
	 */
	public void setDcs(byte dcs) {
		this.dcs = dcs;
	}

	/**
	 * @return the nrOfResponses
	 */
	public int getNrOfResponses() {
		return nrOfResponses;
	}

	/**
	 * @param nrOfResponses
	 *            the nrOfResponses to set
	 */
	public void setNrOfResponses(int nrOfResponses) {
		this.nrOfResponses = nrOfResponses;
	}

	/**
	 * With nrOfResponses 0 this is true after the first reply, so one reply completes the request.
	 */
	public boolean isComplete() {
		return responses.size() >= nrOfResponses;
	}

	/**
	 * The latch counts one, so repeated calls have no further effect.
	 */
	public void markAsDone() {
		latch.countDown();
	}

	public void awaitDone() throws InterruptedException {
		latch.await();
	}

	/**
	 * Returns false on timeout.
	 */
	public boolean awaitDone(long timeout, TimeUnit unit) throws InterruptedException {
		return latch.await(timeout, unit);
	}

	public String toString() {
		return getClass().getName()+ "[" +responses +"]";
	}

}
