package cmg.tools.ffs.plugins.smpp.smsc;

/**
 * Called after a request completes and has been removed from the pending map.
 */
public interface PendingRequestListener {

	/**
	 * 
	 * @param receiver
	 *            The address of the receiving MS.
	 * 
	 * @param pr
	 *            The complete pending request, where the response or responses
	 *            can be accessed.
	 */
	public void received(String receiver, PendingRequest pr);

}
