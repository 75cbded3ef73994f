/*
 * Starts one gateway for the whole class with a device script that serves a value file and a
 * history file, waits for discovery, and logs in once. The status test expects rows flagged #1 as
 * table rows, rows flagged #0 hidden, and rows flagged #9 as bold escaped lines. The history tests
 * expect CSV for a valid day range and error texts otherwise. Every test shares the gateway and
 * the cookie, so the language test sets English again in a finally block.
 */
package prilera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web pages that need the device stand-in: status, history and every page in both languages. */
public class WebDeviceTest {
	/**
	 * Shared by all tests; created in up() and closed in down().
	 */
	static Gateway gw;
	/**
	 * Cookie of the one admin session; it stays null if all 30 login attempts are refused.
	 */
	static String cookie;

	@BeforeClass
	public static void up() throws Exception {
		gw = new Gateway("ig_language=en", "cbxexitonly=1");
		// ISO-8859-1 like the device: the degree sign is one byte
		Files.write(gw.file("dat.txt").toPath(), (";Temp Aria;21.5;[\u00b0C];#1;\r\n;Umidita;64;[%];#1;\r\n"
				+ ";Nascosto;7;[];#0;\r\n;Pioggia;ON;[];#9;\r\n;Vento & <raffica>;3,2;[m/s];#9;\r\n").getBytes("ISO-8859-1"));
		// Four header lines come before the dated rows; the download is expected to begin at the
		// third of them, the column names.
		Files.write(gw.file("met.txt").toPath(), (";1;2;3;\r\n;D0;D0;D0;\r\n;Data;Temp;Umid;\r\n;;\u00b0C;%;\r\n"
				+ ";10/03/2024 10:00;20,5;60;\r\n;10/03/2024 10:15;20,7;61;\r\n;11/03/2024 09:00;19,0;70;\r\n")
				.getBytes("ISO-8859-1"));
		// The script answers on tty(2) and reports serial 001EC0ABCDEF, which the status page must
		// show.
		gw.stub("device.py", "--link", gw.tty(2), "--serial", "001EC0ABCDEF", "--dat", gw.file("dat.txt").getPath(),
				"--met", gw.file("met.txt").getPath());
		gw.start("--noconsole");
		// output() is the failure message, so a timed-out discovery shows the gateway log.
		assertTrue(gw.output(), gw.waitFor("Found .* at port", 60));
		assertTrue(gw.waitFor("Starting TCP Listener", 10));
		// right after discovery the serial id is not read yet and a request fails: retry the login
		for (int t = 0; t < 30 && cookie == null; t++)
			if ((cookie = WebPagesTest.login(gw, "admin")) == null)
				Thread.sleep(1000);
	}

	@AfterClass
	public static void down() throws Exception {
		gw.close();
	}

	/**
	 * Day, month and year go as strings, so a non-numeric value such as 20x3 can be sent.
	 */
	static Gateway.Reply history(String d1, String m1, String y1, String d2, String m2, String y2) throws Exception {
		return gw.post("/index.html?page=history", cookie, "FLD_DD1", d1, "FLD_MM1", m1, "FLD_YY1", y1, "FLD_DD2", d2,
				"FLD_MM2", m2, "FLD_YY2", y2, "BTGETHISTORY", "1");
	}

	@Test
	public void statusShowsValuesAndEvidences() throws Exception {
		String b = gw.get("/index.html?page=status", cookie).body;
		assertTrue(b, b.contains("<b>ONLINE</b>"));
		assertTrue(b, b.contains("001EC0ABCDEF"));
		assertTrue(b.contains("<td class=\"label\">Temp Aria</td>"));
		// The degree sign was written as one ISO-8859-1 byte and must reach the page as &deg;.
		assertTrue(b, b.contains("21.5 [&deg;C]"));
		assertTrue(b.contains("64 [%]"));
		assertFalse(b.contains("Nascosto"));
		assertTrue(b.contains("<b>Pioggia</b>: ON</div>"));
		// The name is HTML-escaped, and in a bold line the unit loses its brackets: [m/s] becomes
		// m/s.
		assertTrue(b.contains("<b>Vento &amp; &lt;raffica&gt;</b>: 3,2 m/s</div>"));
		assertFalse(b.contains("<td class=\"label\">Pioggia"));
		assertTrue(b.contains("<th>Name</th>"));
	}

	@Test
	public void historyDownloadsCsvOrReportsErrors() throws Exception {
		Gateway.Reply r = history("10", "3", "2024", "11", "3", "2024");
		assertEquals(200, r.code);
		assertEquals("text/csv", r.headers.get("Content-Type").get(0));
		// The file name joins the two dates as yyyyMMdd: 10/3/2024 to 11/3/2024 gives
		// ig20240310-20240311.csv.
		assertEquals("attachment;filename=\"ig20240310-20240311.csv\"", r.headers.get("Content-Disposition").get(0));
		assertTrue(r.body, r.body.startsWith(";Data;Temp;Umid;\r\n"));
		assertTrue(r.body.contains(";10/03/2024 10:15;20,7;61;\r\n"));
		assertTrue(r.body.contains(";11/03/2024 09:00;19,0;70;\r\n"));

		// With the same start and end day, only that day's rows come back.
		r = history("10", "3", "2024", "10", "3", "2024");
		assertTrue(r.body.contains(";10/03/2024 10:00;20,5;60;"));
		assertFalse(r.body.contains("11/03/2024"));

		// No rows in the range gives a message, and the form is refilled with the entered year.
		r = history("1", "2", "2023", "5", "2", "2023");
		assertTrue(r.body, r.body.contains("No data in the chosen days"));
		assertTrue(r.body.contains("name=\"FLD_YY1\" value=\"2023\""));
		assertTrue(history("1", "2", "20x3", "5", "2", "2023").body.contains("Bad date"));
		// An end day before the start day is refused with the same text as a non-numeric year.
		assertTrue(history("5", "2", "2024", "1", "2", "2024").body.contains("Bad date"));
	}

	@Test
	public void everyPageTranslatedInBothLanguages() throws Exception {
		String[] pages = { "status", "install", "configuration", "network", "history", "manteinance" };
		try {
			for (String lang : new String[] { "it", "en" }) {
				String b = gw.post("/index.html?page=status", cookie, "LANG", lang).body;
				assertTrue(lang, b.contains(lang.equals("it") ? "Storico" : "History"));
				for (String p : pages) {
					b = gw.get("/index.html?page=" + p, cookie).body;
					WebPagesTest.noPlaceholder(p + " (" + lang + ")", b);
					// No page may show the autofocused password field, so the session must hold in
					// both languages.
					assertFalse(p, b.contains("FLD_PASSWORD\" autofocus"));
				}
				// b still holds the last page in the list, manteinance, which must carry the
				// exit-only field and a multipart form.
				assertTrue(b.contains("name=\"FLD_EXITONLY\""));
				assertTrue(b.contains("enctype=\"multipart/form-data\""));
			}
		} finally {
			// Sets English again even after a failed assertion, because the other tests match
			// English texts.
			gw.post("/index.html?page=status", cookie, "LANG", "en");
		}
	}

	@Test
	public void installValidatesAndReportsRegistrationFailure() throws Exception {
		// The test expects nothing to answer on this local port, so the registration call fails.
		String url = "http://127.0.0.1:" + Gateway.freePort() + "/serverCgi.php";
		String[] f = { "FLD_REMOTEURL", url, "FLD_DESCRIPTION", "Serra 2", "FLD_ADDRESS", "", "FLD_NOTES", "n",
				"FLD_USERNAME", "ab", "FLD_PASSWORD", "pass1", "FLD_EMAIL", "a@b.it", "FLD_TIMEZONE", "Europe/Rome",
				"FLD_INSTALLERCODE", "", "BTSAVEINSTALL", "1" };
		String b = gw.post("/index.html?page=install", cookie, f).body;
		assertTrue(b, b.contains("Bad user name"));
		assertTrue(b.contains("name=\"FLD_USERNAME\" value=\"ab\""));
		// f[9] is the FLD_USERNAME value; "user1" passes validation, so the request gets as far as
		// registration.
		f[9] = "user1";
		b = gw.post("/index.html?page=install", cookie, f).body;
		assertTrue(b, b.contains("Registration on the server failed"));
		assertTrue(b.contains("Registered: <b>No</b>"));
		// The install fields are saved even though registration failed.
		assertTrue(gw.read("config/prilera_web.dat").contains("install.DESCRIPTION=Serra 2"));
	}
}
