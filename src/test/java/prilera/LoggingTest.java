/*
 * Starts the gateway without a console and checks that per-destination and per-module levels
 * choose the lines: the file takes INF and above, WEB goes down to DBG on the console, and COMM
 * goes up to ERR in the file.
 */
package prilera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.Test;

public class LoggingTest {

	@Test
	public void fileAndModuleLevelsChooseTheLines() throws Exception {
		try (Gateway gw = new Gateway("loglevfile=INF", "modlevcon=WEB:DBG", "modlevfile=COMM:ERR")) {
			gw.start("--noconsole");
			assertTrue(gw.waitFor("\\[SYS\\] Application running", 30));
			assertTrue(gw.waitFor("\\[COMM\\] Starting communication process", 10));
			assertTrue(gw.waitFor("Starting TCP Listener", 10));
			gw.get("/", null);
			assertTrue(gw.output(), gw.waitFor("DBG \\[WEB\\] Handling request: GET /", 10));
			File[] years = gw.file("logs").listFiles(File::isDirectory);
			// Logs live in logs/<year>/<yyyyMMdd>.log, so the file name must start with its
			// folder's year.
			File log = years[0].listFiles((d, n) -> n.matches("\\d{8}\\.log"))[0];
			assertTrue(log.getName().startsWith(years[0].getName()));
			String text = Files.readAllLines(log.toPath()).stream().collect(Collectors.joining("\n"));
			assertTrue(text, text.contains("INF [SYS] Application running"));
			// COMM's INF line is kept from the file because COMM:ERR overrides loglevfile=INF;
			// WEB's DBG line reached the console only.
			assertFalse(text, text.contains("[COMM] Starting"));
			assertFalse(text, text.contains("[WEB] Handling request"));
		}
	}
}
