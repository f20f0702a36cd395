package cmg.tools.ffs.plugins.smpp;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.result.Result;

import org.smpp.Session;
import org.smpp.TCPIPConnection;
import org.smpp.TimeoutException;
import org.smpp.WrongSessionStateException;
import org.smpp.pdu.BindRequest;
import org.smpp.pdu.BindTransmitter;
import org.smpp.pdu.DeliverSM;
import org.smpp.pdu.PDUException;
import org.smpp.pdu.Response;
import org.smpp.pdu.SubmitSM;
import org.smpp.pdu.WrongLengthOfStringException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 
 * FFS Plug-in for SMPP
 */
public class Smpp extends AbstractFramework 
{

	/**
	 * Connection and session are created only after the argument checks in init pass; until then
	 * session stays null, which terminate checks.
	 */
	private TCPIPConnection connection;
	private Session session;
	/**
	 * Holds the latest reply: the bind response after init, then each submit response from exec,
	 * overwriting the previous one.
	 */
	private Response response;
	
	/**
	 * Argument names that init passes to checkMapWithVector; getMandatoryArguments hands out this
	 * same Vector, not a copy.
	 */
	private Vector<String> mandatoryArguments = new Vector<String>();
	
	public Smpp()
	{
		super("cmg.tools.ffs.plugins.smpp.Smpp");
		mandatoryArguments.add("address");
		mandatoryArguments.add("port");
		mandatoryArguments.add("systemID");
		mandatoryArguments.add("password");
	}
	
	@Override
	public void init(boolean shallLogData, Map<String, Object> arguments) throws Exception 
	{
		String errorMessage = "";

		checkMapWithVector(mandatoryArguments, arguments);
		String address = getValueFromKey("address", arguments);
		String port = getValueFromKey("port", arguments);
		String systemID = getValueFromKey("systemID", arguments);
		String password = getValueFromKey("password", arguments);
		
		// Checks run in the order port, systemID, password, so only the first missing value is
		// reported; an empty errorMessage afterwards means all three were present.
		if (null == port)
		{
			errorMessage = "Port number is missing!";
		}
		else
		{
			if (null == systemID)
			{
				errorMessage = "SystemID is missing!";
			}
			else
			{
				if (null == password)
				{
					errorMessage = "Password is missing!";
				}
			}
		}
		
		if (errorMessage.length() < 1)
		{
			//Open a TCP/IP connection to SMSC.
			if (null != address)
			{
				// A non-numeric port makes Integer.parseInt throw NumberFormatException, which
				// leaves init directly without reaching terminate.
				connection = new TCPIPConnection(address, Integer.parseInt(port));
			}
			else
			{
				connection = new TCPIPConnection("127.0.0.1", Integer.parseInt(port));				
			}
			session = new Session(connection);
		
			//Send 'bind transmitter' command to the SMSC
			BindRequest breq = new BindTransmitter();
			breq.setSystemId(systemID);
			breq.setPassword(password);
			breq.setSystemType(null);
			// Any exception from bind propagates out of init, which is declared to throw
			// Exception.
			response = session.bind(breq);
			
			// In SMPP a command status of 0 means success; any other value, e.g. 13, becomes the
			// message "Couldn't bind. Status=13".
			if (0 != response.getCommandStatus())
			{
				errorMessage = "Couldn't bind. Status=" + response.getCommandStatus();
			}			
		}
		
		if (errorMessage.length() > 0)
		{
			// Unbinds before throwing; terminate skips the unbind when no session was created.
			terminate();
			throw new SmppException(errorMessage);	
		}
	}

	@Override
	public Result exec(Map<String, Object> data, Result result) 
	{
		//Prepare 'submit SM' command
		DeliverSM messageDeliver = new DeliverSM();
		SubmitSM messageSubmit = new SubmitSM();

		try 
		{
			//must set something for source and destination addresses:
			byte source_addr_ton = 1;
		    byte dest_addr_ton   = 1;
		    byte source_addr_npi = 1;
		    byte dest_addr_npi   = 1;
		    // Sender, receiver and text come from the per-call data under sourceaddr, destaddr and
		    // message; every numeric PDU field is fixed here.
		    String source_addr = getValueFromKey("sourceaddr",data);
		    String destination_addr = getValueFromKey("destaddr",data);

		    //Use an empty 'service_type' field value.
		    String service_type = "";
		    byte esm_class = 0;
			byte protocol_id = 0;
			byte priority_flag  = 0;
			byte validity_period = 0;
			byte registered_delivery = 0;
			byte data_coding = 0;
			String short_message = getValueFromKey("message",data);
			messageDeliver.setServiceType(service_type);
			messageDeliver.setSourceAddr(source_addr_ton, source_addr_npi, source_addr);
			messageDeliver.setDestAddr(dest_addr_ton, dest_addr_npi, destination_addr);
			messageDeliver.setServiceType(service_type);
			messageDeliver.setEsmClass(esm_class);
			messageDeliver.setProtocolId(protocol_id);
			messageDeliver.setPriorityFlag(priority_flag);
			messageDeliver.setValid(validity_period);
			messageDeliver.setRegisteredDelivery(registered_delivery);
			messageDeliver.setDataCoding(data_coding);
			messageDeliver.setShortMessage(short_message);
			
			messageSubmit.setServiceType(service_type);
			messageSubmit.setSourceAddr(source_addr_ton, source_addr_npi, source_addr);
			messageSubmit.setDestAddr(dest_addr_ton, dest_addr_npi, destination_addr);
			messageSubmit.setServiceType(service_type);
			messageSubmit.setEsmClass(esm_class);
			messageSubmit.setProtocolId(protocol_id);
			messageSubmit.setPriorityFlag(priority_flag);
			messageSubmit.setValid(validity_period);
			messageSubmit.setRegisteredDelivery(registered_delivery);
			messageSubmit.setDataCoding(data_coding);
			messageSubmit.setShortMessage(short_message);
		
		} 
		catch (WrongLengthOfStringException e) 
		{
			// The setters throw this when a value is longer than its PDU field allows; the result
			// is marked failed and returned before anything is sent.
			logWarning(e.getMessage());
			result.markAsFailed();
			return result;
		}

		
		try 
		{
 			//Send 'submit SM' command to the SMSC
			response = session.submit(messageSubmit);
			// Status 0 marks the result OK and any other status marks it failed; the status itself
			// is recorded in both cases.
			if (0 == response.getCommandStatus())
			{
				result.markAsOK();
			}
			else
			{
				result.markAsFailed();
			}
			
			// Traffic data is set only when submit returns; when one of the exceptions below is
			// caught, the result carries just its mark.
			Map<String, Object> resultMap = new HashMap<String, Object>();	
			resultMap.put("status", response.getCommandStatus());
			resultMap.put("body", response.getBody().toString());
			
			result.setIncommingTrafficData(resultMap);
				
		} 
		catch (TimeoutException e) 
		{
			logWarning(e.getMessage());
			// Only a timeout while waiting for the submit reply is reported as a timeout; the
			// other three caught exceptions mark the result failed.
			result.markAsTimeout();
		} 
		catch (PDUException e) 
		{
			logWarning(e.getMessage());
			result.markAsFailed();
		} 
		catch (IOException e) 
		{
			logWarning(e.getMessage());
			result.markAsFailed();
		} 
		catch (WrongSessionStateException e) 
		{
			logWarning(e.getMessage());
			result.markAsFailed();
		} 
		return result; 
	}

	@Override
	public void terminate() 
	{
		if (null == session)
		{
			return;
		}
		// Unbind errors are only logged, so terminate never rethrows them, and init can still
		// throw its SmppException after calling it.
		try 
		{
			session.unbind();
		} 
		catch (TimeoutException e) 
		{
			logWarning(e.getMessage());
		} 
		catch (PDUException e) 
		{
			logWarning(e.getMessage());
		} 
		catch (IOException e) 
		{
			logWarning(e.getMessage());
		} 
		catch (WrongSessionStateException e) 
		{
			logWarning(e.getMessage());
		}		
	}

	@Override
	public List<String> getMandatoryArguments() 
	{
		return mandatoryArguments;
	}
}
