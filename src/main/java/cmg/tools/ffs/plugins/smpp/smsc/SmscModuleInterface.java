package cmg.tools.ffs.plugins.smpp.smsc;

import java.util.Collection;

public interface SmscModuleInterface {
	/**
	 * Both the payload threshold and the limit at which send splits data into segments.
	 */
	public static final int USE_MESSAGE_PAYLOAD_LENGTH = 140;

	/**
	 * 
	 * @param nBindingSystems
	 *            number of systems expected to bind.
	 * @param timeoutMillis
	 *            time in millis that bind must complete in before giving up.
	 * @param displayApiInfo
	 *            if API info is to be output to STDOUT or not.
	 * @throws Exception
	 */
	public void bind(int nBindingSystems, long timeoutMillis, boolean displayApiInfo) throws Exception;

	public void setTargetSystem(String systemId, String password);

	public void setCallbackSystem(String systemId, String password);

	/**
	 * Send a SMS (without Binary header).
	 * 
	 * @param sender
	 *            MSISDN
	 * @param messageData
	 *            Data (dont encode)
	 * @param dcs
	 *            null to default
	 * @param useMessagePayload
	 *            0x00 false, 0x01 true, -1 if the data length reaches
	 *            USE_MESSAGE_PAYLOAD_LENGTH
	 * @param timeoutMillis
	 * @throws Exception
	 */
	public byte[] send(String sender, byte[] messageData, Byte dcs, int useMessagePayload, long timeoutMillis) throws Exception;

	/**
	 * Send a SMS (with or withoutBinary header).
	 * 
	 * @param sender
	 *            MSISDN
	 * @param messageData
	 *            Collection of data, fragmented if binary headers
	 * @param nrOfResponses
	 *            expected responses
	 * @param dcs
	 *            null for default
	 * @param useMessagePayload
	 *            0x01 to send as message payload, otherwise as short message
	 * @param esmClass
	 *            null for default
	 * @param timeoutMillis
	 * @throws Exception
	 */
	public Collection<byte[]> send(String sender, Collection<byte[]> messageData, int nrOfResponses, Byte dcs, int useMessagePayload, Byte esmClass, long timeoutMillis) throws Exception;

	public void shutdown() throws Exception;

	/**
	 * Add a listener that will be called each time a request is done.
	 * 
	 * @param prl
	 */
	public void setCatchAllPendingRequestListener(PendingRequestListener prl);

	/**
	 * Add a listener that will be called if a request to a specific address is
	 * done.
	 * 
	 * @param receiver
	 * @param prl
	 */
	public void addPendingRequestListener(String receiver, PendingRequestListener prl);

	/**
	 * Remove a pending request listener
	 * 
	 * @param receiver
	 */
	public void removePendingRequestListener(String receiver);
}
