/*
 * Starts one gateway without a device for the class, logs in once as admin, and drives the web
 * pages through the Gateway get and post helpers. It checks both the page bodies and the saved
 * config/prilera_web.dat. All tests share the gateway, its config file and the admin cookie, so
 * tests that change the language or the password set them back before they end. line() sends raw
 * lines outside normal HTTP. noPlaceholder fails when a {KEY} token reaches a page, and
 * WebDeviceTest reuses it together with login.
 */
package prilera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web interface without a device: login, configuration, network, maintenance, language, files. */
public class WebPagesTest {
	static Gateway gw;
	static String cookie;
	/**
	 * Matches a brace-wrapped token that begins with an uppercase letter and continues with
	 * uppercase letters, digits, underscores or dots, e.g. {A.B_1}.
	 */
	static final Pattern PLACEHOLDER = Pattern.compile("\\{[A-Z][A-Z0-9_.]*\\}");

	@BeforeClass
	public static void up() throws Exception {
		// With this ping setting, the network test expects the output Out:PING followed by the
		// host.
		gw = new Gateway("ig_language=en", "ig_ping_linux=_echo PING", "reboot_linux=_echo");
		gw.start("--noconsole");
		assertTrue(gw.output(), gw.waitFor("Starting TCP Listener", 30));
		cookie = login(gw, "admin");
		assertNotNull(cookie);
	}

	@AfterClass
	public static void down() throws Exception {
		gw.close();
	}

	/** Logs in with the password; the session cookie, or null when refused. */
	static String login(Gateway g, String pwd) throws Exception {
		// A null cookie starts a fresh session; the reply's cookie is null when the password is
		// refused.
		return g.post("/index.html?page=status", null, "FLD_PASSWORD", pwd).cookie;
	}

	static String page(String name) throws Exception {
		Gateway.Reply r = gw.get("/index.html?page=" + name, cookie);
		// page and post assert 200 first, so a failed request stops the test here rather than at a
		// later text check.
		assertEquals(200, r.code);
		return r.body;
	}

	static String post(String name, String... fields) throws Exception {
		Gateway.Reply r = gw.post("/index.html?page=" + name, cookie, fields);
		assertEquals(200, r.code);
		return r.body;
	}

	/** One line sent on the web port and the first line of the answer. */
	static String line(Gateway g, String text) throws Exception {
		try (Socket s = new Socket("127.0.0.1", g.port)) {
			s.setSoTimeout(10000);
			// CRLF is appended; callers whose text already ends in \r\n therefore also send an
			// empty line, which ends an HTTP request header.
			s.getOutputStream().write((text + "\r\n").getBytes());
			InputStream in = s.getInputStream();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			// Reads byte by byte up to the first LF or end of stream; trim then drops the CR. The
			// bytes are decoded with the default charset.
			for (int c; (c = in.read()) >= 0 && c != '\n';)
				b.write(c);
			return b.toString().trim();
		}
	}

	static void noPlaceholder(String what, String body) {
		Matcher m = PLACEHOLDER.matcher(body);
		// Only the first token found is reported.
		if (m.find())
			fail(what + " shows " + m.group());
	}

	@Test
	public void loginSessionAndLogout() throws Exception {
		Gateway.Reply r = gw.post("/index.html?page=configuration", null, "FLD_PASSWORD", "wrong");
		assertTrue(r.body, r.body.contains("Wrong password"));
		assertTrue(r.body.contains("name=\"FLD_PASSWORD\""));
		assertNull(r.cookie);
		// Without a cookie the configuration fields stay hidden.
		assertFalse(gw.get("/index.html?page=configuration", null).body.contains("FLD_PUSHTIME"));

		// Case-sensitive: "ADMIN" is refused while "admin" works.
		assertNull(login(gw, "ADMIN")); // the password's case counts
		String c = login(gw, "admin");
		assertNotNull(c);
		r = gw.get("/index.html?page=configuration", c);
		assertTrue(r.body.contains("name=\"FLD_PUSHTIME\""));
		assertTrue(r.body.contains("onClick=\"return doLogout()\""));
		assertFalse(r.body.contains("name=\"FLD_PASSWORD\""));

		r = gw.post("/index.html?page=status", c, "BTLOGOUT", "1");
		assertTrue(r.body.contains("name=\"FLD_PASSWORD\""));
		r = gw.get("/index.html?page=configuration", c);
		assertTrue(r.body.contains("name=\"FLD_PASSWORD\""));
		assertFalse(r.body.contains("FLD_PUSHTIME"));
		// Logout ended only session c; the class cookie still reaches the configuration fields.
		assertTrue(page("configuration").contains("FLD_PUSHTIME")); // another session stays
	}

	@Test
	public void configurationSavesAndClampsPushTime() throws Exception {
		// With connection type 0, a push time of 1 is saved and shown as 5.
		String b = post("configuration", "FLD_CONNTYPE", "0", "FLD_PUSHTIME", "1", "FLD_SENDHISTORY", "1",
				"FLD_GPRSPIN", "", "FLD_GPRSNUM", "", "FLD_GPRSPEER", "wind1", "FLD_AUXPARAM", "a=1",
				"FLD_WATCHDOG", "0", "BTSAVECONFIGURATION", "1");
		assertTrue(b, b.contains("Configuration saved"));
		assertTrue(b.contains("name=\"FLD_PUSHTIME\" value=\"5\""));
		assertTrue(b.contains("value=\"wind1\" SELECTED"));
		assertTrue(b.contains("name=\"FLD_SENDHISTORY\" value=\"1\" CHECKED"));
		String cfg = gw.read("config/prilera_web.dat");
		assertTrue(cfg, cfg.contains("configuration.PUSHTIME=5"));
		assertTrue(cfg.contains("configuration.SENDHISTORY=1"));

		// With connection type 1, 10 is raised to 60.
		b = post("configuration", "FLD_CONNTYPE", "1", "FLD_PUSHTIME", "10", "FLD_WATCHDOG", "0",
				"BTSAVECONFIGURATION", "1");
		assertTrue(b.contains("name=\"FLD_PUSHTIME\" value=\"60\""));
		assertTrue(b.contains("value=\"1\" SELECTED"));
		assertTrue(gw.read("config/prilera_web.dat").contains("configuration.PUSHTIME=60"));

		// Under type 0, 30 is kept unchanged.
		b = post("configuration", "FLD_CONNTYPE", "0", "FLD_PUSHTIME", "30", "FLD_WATCHDOG", "0",
				"BTSAVECONFIGURATION", "1");
		assertTrue(b.contains("name=\"FLD_PUSHTIME\" value=\"30\""));
		assertTrue(gw.read("config/prilera_web.dat").contains("configuration.CONNTYPE=0"));
	}

	static String[] net(String ip) {
		String[] a = ip.split("\\.");
		return new String[] { "FLD_IP1", a[0], "FLD_IP2", a[1], "FLD_IP3", a[2], "FLD_IP4", a[3] };
	}

	@Test
	public void networkRefusesBadAddressSavesGoodOneAndTestsHost() throws Exception {
		String[] rest = { "FLD_IPMODE", "1", "FLD_MASK1", "255", "FLD_MASK2", "255", "FLD_MASK3", "255", "FLD_MASK4",
				"0", "FLD_GW1", "10", "FLD_GW2", "0", "FLD_GW3", "0", "FLD_GW4", "1", "FLD_DNSA1", "10", "FLD_DNSA2", "0",
				"FLD_DNSA3", "0", "FLD_DNSA4", "2", "FLD_DNSB1", "0", "FLD_DNSB2", "0", "FLD_DNSB3", "0", "FLD_DNSB4",
				"0", "FLD_USEPROXY", "1", "FLD_PROXYADDR", "proxy.lan", "FLD_PROXYPORT", "3128", "BTSAVENETWORK", "1" };
		String b = post("network", concat(net("300.0.0.5"), rest));
		assertTrue(b, b.contains("Bad network address"));
		// Nothing valid has been saved yet, so the config file may not exist, and that also
		// passes.
		assertFalse(gw.file("config/prilera_web.dat").exists() && gw.read("config/prilera_web.dat").contains("300"));
		rest[7] = "28"; // the tail of 128, no mask octet
		b = post("network", concat(net("10.0.0.5"), rest));
		assertTrue(b, b.contains("Bad network address"));
		rest[7] = "0";

		b = post("network", concat(net("10.0.0.5"), rest));
		assertTrue(b, b.contains("Network settings saved"));
		assertTrue(b.contains("name=\"FLD_IP4\" value=\"5\""));
		assertTrue(b.contains("name=\"FLD_PROXYADDR\" value=\"proxy.lan\""));
		assertTrue(b.contains("class=\"netchanged1\""));
		String cfg = gw.read("config/prilera_web.dat");
		assertTrue(cfg, cfg.contains("network.IP=10.0.0.5"));
		// The four GW fields are saved joined as 10.0.0.1.
		assertTrue(cfg.contains("network.GW=10.0.0.1"));
		assertTrue(cfg.contains("network.PROXYPORT=3128"));

		b = post("network", "FLD_TESTHOST", "host.example", "BTTESTNET", "1");
		assertTrue(b, b.contains("Out:PING host.example"));
		// A test host containing a semicolon is refused with Invalid test host.
		b = post("network", "FLD_TESTHOST", "x;reboot", "BTTESTNET", "1");
		assertTrue(b.contains("Invalid test host"));
	}

	@Test
	public void pageIncludingItselfIsServedOnce() throws Exception {
		// A separate gateway, so its own web root leaves the shared one untouched.
		try (Gateway g = new Gateway("ig_nologin=1")) {
			// The wwwroot line is appended before start, so the files written into www below are
			// the ones served.
			g.write("config/prilera_core.dat", g.read("config/prilera_core.dat") + "wwwroot=" + g.file("www") + "\n");
			g.write("www/index.html", "<p>@@incfile(_GET.page)</p>");
			// status.html includes the page named in the request, i.e. itself; the expected body
			// shows the inner include comes out empty, so index yields <p>S[]</p>.
			g.write("www/status.html", "S[@@incfile(_GET.page)]");
			g.start("--noconsole");
			assertTrue(g.output(), g.waitFor("Starting TCP Listener", 30));
			assertEquals("<p>S[]</p>", g.get("/index.html?page=status", null).body.replace("\n", ""));
		}
	}

	static String[] concat(String[] a, String[] b) {
		// Result is all of a followed by all of b.
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@Test
	public void maintenanceChangesPassword() throws Exception {
		// "ab" is too short, then mismatched passwords are refused, and only the matching pair is
		// saved.
		String b = post("manteinance", "FLD_PASSWORD", "ab", "FLD_PASSWORD2", "ab", "BTCHANGEPWD", "1");
		assertTrue(b, b.contains("Password too short"));
		b = post("manteinance", "FLD_PASSWORD", "secret9", "FLD_PASSWORD2", "secret8", "BTCHANGEPWD", "1");
		assertTrue(b.contains("The two passwords differ"));
		b = post("manteinance", "FLD_PASSWORD", "secret9", "FLD_PASSWORD2", "secret9", "BTCHANGEPWD", "1");
		assertTrue(b, b.contains("Password changed"));
		assertTrue(gw.read("config/prilera_web.dat").contains("configuration.SYSPASSWORD=secret9"));
		// After the change the old password no longer logs in.
		assertNull(login(gw, "admin"));
		String c = login(gw, "secret9");
		assertNotNull(c);
		// Sets admin again so that later logins with "admin" in this class still succeed.
		b = gw.post("/index.html?page=manteinance", c, "FLD_PASSWORD", "admin", "FLD_PASSWORD2", "admin",
				"BTCHANGEPWD", "1").body;
		assertTrue(b.contains("Password changed"));
	}

	@Test
	public void firmwareUploadWithMixedCaseBoundary() throws Exception {
		byte[] data = new byte[3000];
		// i*7 is cast to byte and wraps, so all 256 byte values occur and the file must come
		// through byte for byte.
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) (i * 7);
		// A long boundary with mixed upper and lower case letters.
		String bd = "----WebKitFormBoundaryQz7LmNoP4rStUvWx";
		Gateway.Reply r = gw.postFirmware(cookie, bd, "Upgrade.IGF", data);
		assertTrue(r.body, r.body.contains("Upgrade package saved"));
		assertArrayEquals(data, Files.readAllBytes(gw.file("temp/upgrade.zip").toPath()));
		// A short boundary, which also makes the last part short.
		r = gw.postFirmware(cookie, "AaB03x", "Upgrade.IGF", data); // short boundary, short last part
		assertTrue(r.body, r.body.contains("Upgrade package saved"));

		// Upgrade.IGF was accepted, so the extension check ignores case; .zip is refused.
		r = gw.postFirmware(cookie, bd, "notes.zip", data);
		assertTrue(r.body, r.body.contains("Choose a .bin or .igf file"));
	}

	@Test
	public void languageSwitchesTexts() throws Exception {
		try {
			String b = post("configuration", "LANG", "it");
			assertTrue(b, b.contains("Configurazione"));
			assertTrue(b.contains("Tipo di connessione"));
			assertTrue(gw.read("config/prilera_web.dat").contains("configuration.LANG=it"));
			for (String p : new String[] { "status", "configuration", "network", "install", "manteinance" })
				noPlaceholder(p + " (it)", page(p));
			noPlaceholder("login (it)", gw.get("/", null).body);
		} finally {
			// Sets English again even if an assertion fails, because the rest of the class matches
			// English texts.
			post("status", "LANG", "en");
		}
		String b = page("configuration");
		assertTrue(b.contains("Connection type"));
		assertTrue(gw.read("config/prilera_web.dat").contains("configuration.LANG=en"));
		// With no device connected, the history page says so instead of showing the form.
		assertTrue(page("history").contains("No controller is connected"));
		for (String p : new String[] { "status", "network", "manteinance" })
			noPlaceholder(p + " (en)", page(p));
	}

	@Test
	public void staticFilesConfinementAndLineCommands() throws Exception {
		Gateway.Reply r = gw.get("/style.css", null);
		assertEquals(200, r.code);
		assertEquals("text/css", r.headers.get("Content-Type").get(0));
		assertTrue(r.body.contains(".csq_ok"));
		assertEquals(404, gw.get("/missing.html", null).code);
		// Paths that climb above the web root with .. get 404, however far they go.
		assertEquals("HTTP/1.1 404 Not Found", line(gw, "GET /../pom.xml HTTP/1.0\r\n"));
		assertEquals("HTTP/1.1 404 Not Found", line(gw, "GET /../../../../../../../etc/passwd HTTP/1.0\r\n"));
		// Plain lines that are not HTTP each get an immediate one-line JSON answer on the same
		// connection.
		try (Socket s = new Socket("127.0.0.1", gw.port)) {
			// each reply must come at once, well before the gateway's 5 s read timeout
			s.setSoTimeout(2000);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			for (String cmd : new String[] { "hello gateway", "second line" }) {
				s.getOutputStream().write((cmd + "\r\n").getBytes());
				assertEquals("{\"err\":0}", in.readLine());
			}
		}
		// A line starting with @ and a 12-character id, followed by an HTTP request, gets error 82
		// instead of a page.
		assertEquals("{\"err\":82}", line(gw, "@000000000000 GET / HTTP/1.0"));
	}
}
