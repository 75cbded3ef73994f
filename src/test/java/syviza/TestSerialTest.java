/*
 * Runs syviza.TestSerial in a separate JVM, using the classpath from the gw.classes property,
 * against a serial port, and checks what it prints. With a key script answering on tty(1), the
 * output must be the +CSQ reply and OK. With a port where no script was started, the output must
 * be null.
 */
package syviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

import prilera.Gateway;

public class TestSerialTest {

	/** Output of java syviza.TestSerial PORT 115200,N,8,2 10/0/200/./. AT+CSQ\r 3000. */
	static String run(String port) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp",
				System.getProperty("gw.classes"), "syviza.TestSerial", port, "115200,N,8,2", "10/0/200/./.",
				"AT+CSQ\\r", "3000").redirectErrorStream(true).start();
		// A run longer than 30 s fails the test; the output is read only after the process exits.
		assertTrue(p.waitFor(30, TimeUnit.SECONDS));
		return new String(p.getInputStream().readAllBytes());
	}

	@Test
	public void printsTheKeyReplyToCsq() throws Exception {
		try (Gateway gw = new Gateway()) {
			gw.stub("ikey.py", "--link", gw.tty(1), "--csq", "23");
			String out = run(gw.tty(1));
			assertTrue(out, out.matches("(?s)\\s*\\+CSQ: 23,99\\s+OK\\s*"));
		}
	}

	@Test
	public void printsNullForAMissingPort() throws Exception {
		try (Gateway gw = new Gateway()) {
			assertEquals("null", run(gw.tty(4)));
		}
	}
}
