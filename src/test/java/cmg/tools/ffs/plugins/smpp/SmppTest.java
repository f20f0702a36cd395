/*
 * Tests Smpp.init with argument maps built by arguments. A map without the password key, or one
 * with a null port, must be rejected with a message naming the problem. A complete map whose port
 * has no listener must end in an IOException.
 */
package cmg.tools.ffs.plugins.smpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

public class SmppTest {

	/**
	 * Port 0 lets the system pick an unused port, and the socket is closed on return, so nothing
	 * listens on the number given back.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static Map<String, Object> arguments(Object port, String password) {
		Map<String, Object> arguments = new HashMap<String, Object>();
		arguments.put("address", "localhost");
		arguments.put("port", port);
		arguments.put("systemID", "callback");
		arguments.put("password", password);
		return arguments;
	}

	@Test
	public void initRejectsMissingAndNullValues() throws Exception {
		Map<String, Object> arguments = arguments("2775", "secret");
		arguments.remove("password");
		try {
			new Smpp().init(true, arguments);
			fail();
		} catch (Exception e) {
			// Any Exception type passes here, so only the missing key's name in the message is
			// checked, unlike the null-port case, which needs SmppException and an exact text.
			assertTrue(e.getMessage(), e.getMessage().contains("password"));
		}
		try {
			new Smpp().init(true, arguments(null, "secret"));
			fail();
		} catch (SmppException e) {
			assertEquals("Port number is missing!", e.getMessage());
		}
	}

	@Test(expected = IOException.class)
	public void initThrowsWhenNothingListens() throws Exception {
		new Smpp().init(true, arguments(String.valueOf(freePort()), "secret"));
	}
}
