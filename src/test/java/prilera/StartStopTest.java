/*
 * Starts the gateway with its console, checks that it creates the four working directories and
 * rejects an unknown command, then stops it and expects status 0, an exit message and a saved
 * runtime config.
 */
package prilera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class StartStopTest {

	@Test
	public void consoleStartsAndExitSavesRuntimeConfig() throws Exception {
		try (Gateway gw = new Gateway()) {
			gw.start();
			assertTrue(gw.waitFor("CMD> ", 30));
			for (String d : new String[] { "logs", "config", "data", "temp" })
				assertTrue(d, new File(gw.dir, d).isDirectory());
			gw.type("hello");
			assertTrue(gw.waitFor("Invalid command", 10));
			assertEquals(0, gw.stop());
			assertTrue(gw.output(), gw.output().contains("Exiting application"));
			assertTrue(gw.read("config/prilera_rt.dat").contains("comm_last=1"));
		}
	}
}
