/*
 * Stand-in for the system under test: an SMPP client application (ESME) that binds to the
 * simulated SMSC, answers every deliver_sm and submits the same message back to its sender.
 * Usage: EchoEsme <host> <port> <target systemid> <target password> <callback systemid>
 * <callback password>; it runs until its standard input ends or it is stopped.
 */
package sut;

import org.smpp.Session;
import org.smpp.TCPIPConnection;
import org.smpp.pdu.BindReceiver;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindTransmitter;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.PDU;
import org.smpp.pdu.Response;
import org.smpp.pdu.SubmitSM;

import java.io.IOException;

public class EchoEsme implements Runnable {

	private final String host;
	private final int port;
	private Session receiver;
	private Session transmitter;
	private volatile boolean running = true;

	public EchoEsme(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Binds as receiver with the target id and as transmitter with the callback id.
	 */
	public void bind(String targetId, String targetPassword, String callbackId, String callbackPassword) throws Exception {
		receiver = bind(new BindReceiver(), targetId, targetPassword);
		transmitter = bind(new BindTransmitter(), callbackId, callbackPassword);
	}

	/**
	 * Retries the connection for ten seconds while nothing listens on the port.
	 */
	private Session bind(BindRequest request, String systemId, String password) throws Exception {
		request.setSystemId(systemId);
		request.setPassword(password);
		long endTime = System.currentTimeMillis() + 10000;
		while (true) {
			Session session = new Session(new TCPIPConnection(host, port));
			try {
				Response response = session.bind(request);
				if (response.getCommandStatus() != 0) {
					throw new Exception("Bind of " + systemId + " refused, status " + response.getCommandStatus());
				}
				return session;
			} catch (IOException e) {
				if (System.currentTimeMillis() > endTime) {
					throw e;
				}
				Thread.sleep(200);
			}
		}
	}

	/**
	 * The next deliver_sm, already answered with its response; null when none came in time.
	 */
	public DeliverSM receive(long timeoutMillis) throws Exception {
		PDU pdu = receiver.receive(timeoutMillis);
		if (pdu instanceof DeliverSM) {
			receiver.respond(((DeliverSM) pdu).getResponse());
			return (DeliverSM) pdu;
		}
		return null;
	}

	/**
	 * Submits the message back to the deliver_sm's source, with its esm_class and data_coding;
	 * message_payload goes back as message_payload with a payload_type.
	 */
	public Response reply(DeliverSM deliver) throws Exception {
		SubmitSM submit = new SubmitSM();
		submit.setDestAddr(deliver.getSourceAddr());
		submit.setEsmClass(deliver.getEsmClass());
		submit.setDataCoding(deliver.getDataCoding());
		if (deliver.hasMessagePayload()) {
			submit.setMessagePayload(deliver.getMessagePayload());
			submit.setPayloadType((byte) 0);
		} else {
			submit.setShortMessageData(deliver.getShortMessageData());
		}
		return submit(submit);
	}

	public Response submit(SubmitSM submit) throws Exception {
		return transmitter.submit(submit);
	}

	@Override
	public void run() {
		while (running) {
			try {
				DeliverSM deliver = receive(200);
				if (deliver != null) {
					reply(deliver);
				}
			} catch (Exception e) {
				if (running) {
					e.printStackTrace();
				}
			}
		}
	}

	public void unbind() throws Exception {
		running = false;
		receiver.unbind();
		transmitter.unbind();
	}

	public static void main(String[] args) throws Exception {
		EchoEsme esme = new EchoEsme(args[0], Integer.parseInt(args[1]));
		esme.bind(args[2], args[3], args[4], args[5]);
		System.out.println("EchoEsme bound to " + args[0] + ":" + args[1]);
		new Thread(esme).start();
		while (System.in.read() != -1) {
		}
		System.exit(0);
	}
}
