/*
 * Loads the thread, agent start range, user and host settings from smsc.properties in the working
 * directory. main parses them and returns, and call yields a null Result.
 */
package cmg.tools.ffs.plugins.smpp.smsc;

import cmg.tools.ffs.engine.result.Result;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

public class Standalone implements Callable<Result> {

	AtomicLong mAgentId;
	AtomicLong mUserId;
	AtomicLong mProvisionId;

	public static void main(String args[]) throws FileNotFoundException, IOException {
		Properties properties = new Properties();
		// try-with-resources closes the stream; a missing file throws FileNotFoundException out of
		// main.
		try (FileInputStream in = new FileInputStream("smsc.properties")) {
			properties.load(in);
		}
		// Each setting falls back to its default when the key is absent; a non-numeric value
		// throws NumberFormatException.
		int threads = Integer.parseInt(properties.getProperty("threads", "10"));
		int agentStart = Integer.parseInt(properties.getProperty("agentstartrange", "10000"));
		int users = Integer.parseInt(properties.getProperty("users", "10000"));
		String host = properties.getProperty("host", "localhost:1077");

	}

	@Override
	public Result call() throws Exception {
		return null;
	}
}
