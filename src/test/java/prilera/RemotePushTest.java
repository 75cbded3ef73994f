/*
 * Runs the gateway with the device script and an HTTP server script on a free port, then reads
 * what the server stored under store/<SN>/ and the gateway's checkpoint files to check
 * registration from the install page, pushes of status, configuration, log rows, daily rows and
 * alarms, the device clock set, gzip bodies and the watchdog. Tests write the device's met and utf
 * tables as Latin-1 files, seed checkpoints and the registration marker as needed, and start the
 * server, then the device, then the gateway, waiting on files where they can.
 */
package prilera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Registration, pushes, clock and watchdog: the gateway with the device stand-in and the remote
 * server stand-in (stubs/server.py), whose store is read back.
 */
public class RemotePushTest {
	/**
	 * startDevice passes no --serial, so the device script is expected to report this serial;
	 * store paths and checkpoint names use it.
	 */
	static final String SN = "001EC0123456";
	/**
	 * Row times are local to this zone; utc() turns a row's day and time into epoch seconds.
	 */
	static final ZoneId ROME = ZoneId.of("Europe/Rome");
	/**
	 * Taken once, and expected to match the gateway's own today.
	 */
	static final LocalDate TODAY = LocalDate.now(ROME);
	/**
	 * Four header lines: column ids, formats, labels and units; column 7 is the alarm column,
	 * whose label names the alarm and whose '*' cells mark it on.
	 */
	static final String MET_HEAD = ";1;2;3;7;\n;F1;F3;F3;F3;\n;Data;Temperatura;Umidita;Allarme Alta Temp;\n;[];[C];[%];[*];\n";
	/**
	 * The daily table, with the same four header lines and no alarm column.
	 */
	static final String UTF_HEAD = ";1;2;3;\n;F1;F3;F3;\n;Data;Temperatura media;Radiazione totale;\n;[];[C];[Wh/m2];\n";

	final int srvPort;
	final String url;

	public RemotePushTest() throws Exception {
		// JUnit builds an instance per test, so each test gets its own free port and the URL
		// exists before any gateway.
		srvPort = Gateway.freePort();
		url = "http://127.0.0.1:" + srvPort + "/phpScript/serverCgi.php";
	}

	/** Gateway settings pointing at the server stand-in, plus the given ones. */
	Gateway gateway(String... more) throws Exception {
		// Polls every 3 s toward the server script, with the date and reboot commands set to _echo
		// and the watchdog command only echoing.
		List<String> s = new ArrayList<>(List.of("ig_poll=3", "remoteurl=" + url, "os_date_linux=_echo",
				"reboot_linux=_echo", "ig_watchdogcmd=_echo watchdog"));
		s.addAll(List.of(more));
		return new Gateway(s.toArray(new String[0]));
	}

	void startServer(Gateway gw) throws Exception {
		// stub waits on --link only, so readiness is checked by connecting, up to 50 × 100 ms = 5
		// s.
		gw.stub("server.py", "--port", "" + srvPort, "--store", gw.file("store").getPath());
		for (int t = 0; t < 50; t++) {
			try (Socket so = new Socket("127.0.0.1", srvPort)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new AssertionError("server stand-in did not start");
	}

	/** Posts an initConf for SN to the server as the gateway would; its answer. */
	String initConf(String user, String pass) throws Exception {
		// The JSON is built by hand, so user and pass must hold no quote or backslash.
		String q = "[{\"act\":\"initConf\",\"sn\":\"" + SN + "\",\"DATI\":{\"name\":\"pre\",\"username\":\"" + user
				+ "\",\"password\":\"" + pass + "\"}}]";
		HttpURLConnection c = (HttpURLConnection) new URL(url + "?rand=0000cafe").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("query=" + URLEncoder.encode(q, "UTF-8")).getBytes());
		return new String(c.getInputStream().readAllBytes());
	}

	/** The gateway registered locally: prilera_web.dat and the reg marker. */
	void registered(Gateway gw, String... conf) throws Exception {
		// Overwrites prilera_web.dat with what a finished install leaves, including a 5-minute
		// PUSHTIME, and creates the reg marker; conf lines are appended.
		StringBuilder sb = new StringBuilder("install.ISREGISTERED=1\ninstall.REMOTEURL=" + url
				+ "\ninstall.DESCRIPTION=Serra sud\nconfiguration.PUSHTIME=5\n");
		for (String c : conf)
			sb.append(c).append('\n');
		gw.write("config/prilera_web.dat", sb.toString());
		gw.write("data/reg." + SN + ".dat", "1");
	}

	static String day(LocalDate d) {
		return d.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
	}

	static int ymd(LocalDate d) {
		return Integer.parseInt(d.format(DateTimeFormatter.BASIC_ISO_DATE));
	}

	static long utc(LocalDate d, int h, int m) {
		return LocalDateTime.of(d, java.time.LocalTime.of(h, m)).atZone(ROME).toEpochSecond();
	}

	/** A device log row, and the row the server should store for it. */
	static String met(LocalDate d, int h, int m, String t, String hum, boolean alarm) {
		// For example ';<day> 10:15;20.5;61;*;' is a row with the alarm on; an empty last cell
		// means off.
		return String.format(";%s %02d:%02d;%s;%s;%s;\n", day(d), h, m, t, hum, alarm ? "*" : "");
	}

	/**
	 * The stored form, e.g. [<epoch of 10:15>,0,"20.5","61","1"]; the alarm cell is given as "1"
	 * or "0".
	 */
	static String sent(LocalDate d, int h, int m, String... values) {
		StringBuilder sb = new StringBuilder("[" + utc(d, h, m) + ",0");
		for (String v : values)
			sb.append(",\"").append(v).append('"');
		return sb.append(']').toString();
	}

	/**
	 * Latin-1 keeps characters such as ° to one byte; append adds rows for the device script to
	 * serve on its next read.
	 */
	static void writeLatin1(File f, String text, boolean append) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1), StandardOpenOption.CREATE,
				append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING);
	}

	static String text(File f) throws Exception {
		// A missing file reads as "", so waits can start before the server has written anything.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
	}

	static int count(String text, String regex) {
		// MULTILINE lets ^ match at each line start.
		Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(text);
		int n = 0;
		while (m.find())
			n++;
		return n;
	}

	/** Waits until the file holds at least n matches of regex. */
	static boolean waitFile(File f, String regex, int n, int seconds) throws Exception {
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200))
			if (count(text(f), regex) >= n)
				return true;
		return false;
	}

	File store(Gateway gw, String name) {
		return gw.file("store/" + SN + "/" + name);
	}

	/** The rows of each stored setDataLog of table id, one list per push. */
	List<List<String>> pushes(Gateway gw, String id) throws Exception {
		// Each line of datalog.jsonl is one push; lines of other table ids are skipped, and rows
		// are matched only after "dati" so nothing earlier is counted.
		List<List<String>> res = new ArrayList<>();
		for (String line : text(store(gw, "datalog.jsonl")).split("\n")) {
			if (!line.contains("\"id\":\"" + id + "\""))
				continue;
			List<String> rows = new ArrayList<>();
			// A cell holding a double quote would not match this pattern.
			Matcher m = Pattern.compile("\\[\\d+,0(,\"[^\"]*\")*\\]").matcher(line.substring(line.indexOf("\"dati\":")));
			while (m.find())
				rows.add(m.group());
			res.add(rows);
		}
		return res;
	}

	String checkpoint(Gateway gw) throws Exception {
		return text(gw.file("data/checkpoint." + SN + ".dat")).trim();
	}

	/** Waits until data/NAME.SN.dat holds expected. */
	void waitCheckpoint(Gateway gw, String name, String expected, int seconds) throws Exception {
		// On timeout the final assertEquals fails with the gateway output as its message.
		File f = gw.file("data/" + name + "." + SN + ".dat");
		for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(200))
			if (text(f).trim().equals(expected))
				return;
		assertEquals(gw.output(), expected, text(f).trim());
	}

	Gateway startDevice(Gateway gw, String... more) throws Exception {
		// The device sits on tty(1), the first port, serving the met and utf files.
		List<String> a = new ArrayList<>(List.of("--link", gw.tty(1), "--met", gw.file("met.txt").getPath(), "--utf",
				gw.file("utf.txt").getPath()));
		a.addAll(List.of(more));
		gw.stub("device.py", a.toArray(new String[0]));
		return gw;
	}

	@Test
	public void installPageRegistersOnServerOrShowsItsError() throws Exception {
		try (Gateway gw = gateway()) {
			LocalDate d1 = TODAY.minusDays(1);
			// A row yesterday and one today at midnight; only today's is expected pushed, since
			// with no checkpoint the log starts today.
			writeLatin1(gw.file("met.txt"), MET_HEAD + met(d1, 10, 0, "19.0", "60", false) + met(TODAY, 0, 0, "18.5", "62", false), false);
			startServer(gw);
			// The server learns these credentials first; the install form with others must be
			// refused.
			assertTrue(initConf("alice", "secret1").contains("\"ERR\":0"));
			startDevice(gw);
			gw.start("--noconsole");
			assertTrue(gw.output(), gw.waitFor("Found Intellygreen", 30));
			assertTrue(gw.waitFor("Starting TCP Listener", 10));
			// Up to 50 × 200 ms for the status to show the serial.
			for (int t = 0; t < 50 && !gw.get("/index.html", null).body.contains(SN); t++)
				Thread.sleep(200); // the device's serial id is read
			// The cookie is the name=value part of Set-Cookie from the login.
			String cookie = gw.post("/index.html", null, "FLD_PASSWORD", "admin").cookie;
			// form[7] is the username value and form[9] the password value, changed below.
			String[] form = { "BTSAVEINSTALL", "1", "FLD_REMOTEURL", url, "FLD_DESCRIPTION", "Serra nord",
					"FLD_USERNAME", "robert", "FLD_PASSWORD", "other12", "FLD_EMAIL", "alice@example.com",
					"FLD_TIMEZONE", "Europe/Rome", "FLD_ADDRESS", "Via Roma 1", "FLD_NOTES", "", "FLD_INSTALLERCODE", "" };
			String page = gw.post("/index.html?page=install", cookie, form).body;
			assertTrue(page, page.contains("[INSTALLATION REGISTERED BY ANOTHER USER]"));
			assertFalse(gw.file("data/reg." + SN + ".dat").exists());
			assertFalse(gw.read("config/prilera_web.dat").contains("install.ISREGISTERED=1"));
			Thread.sleep(4000); // a poll passes: nothing is pushed while unregistered
			// No setStatus reached the server while unregistered.
			assertEquals(0, count(text(gw.file("server.py.out")), "setStatus"));

			form[7] = "alice";
			form[9] = "secret1";
			page = gw.post("/index.html?page=install", cookie, form).body;
			assertFalse(page, page.contains("[INSTALLATION REGISTERED BY ANOTHER USER]"));
			assertTrue(gw.file("data/reg." + SN + ".dat").exists());
			assertTrue(gw.read("config/prilera_web.dat").contains("install.ISREGISTERED=1"));
			String inst = text(store(gw, "install.json"));
			assertTrue(inst, inst.contains("\"name\":\"Serra nord\"") && inst.contains("\"address\":\"Via Roma 1\"")
					&& inst.contains("\"eMail\":\"alice@example.com\"") && inst.contains("\"username\":\"alice\""));

			// registered: the next poll pushes; with no checkpoint the log starts today
			assertTrue(waitFile(store(gw, "datalog.jsonl"), "1000000", 1, 20));
			assertTrue(text(store(gw, "status.json")).contains("\"nomeInstall\":\"Serra nord\""));
			// One push of today's row; the empty alarm cell goes as "0".
			assertEquals(List.of(List.of(sent(TODAY, 0, 0, "18.5", "62", "0"))), pushes(gw, "1000000"));
			// This device runs no clock offset, so no @CLK is expected.
			assertFalse(text(gw.file("device.py.out")).contains("@CLK"));

			form[9] = ""; // registered: an empty password keeps the stored one
			page = gw.post("/index.html?page=install", cookie, form).body;
			assertTrue(page, page.contains("class=\"msg err0\""));
			assertTrue(gw.read("config/prilera_web.dat").contains("install.PASSWORD=secret1"));
		}
	}

	@Test
	public void pushesStatusConfLogAlarmsDailyDataOnceAndSetsClock() throws Exception {
		try (Gateway gw = gateway("ig_floodserver=1")) {
			LocalDate d1 = TODAY.minusDays(1);
			// The '21,0' cell is expected sent as '21.0'.
			writeLatin1(gw.file("met.txt"), MET_HEAD + met(d1, 10, 0, "20.0", "60", false)
					+ met(d1, 10, 15, "20.5", "61", true) + met(d1, 10, 30, "21,0", "62", true)
					+ met(d1, 10, 45, "21.5", "63", false), false);
			writeLatin1(gw.file("utf.txt"), UTF_HEAD + ";" + day(TODAY.minusDays(3)) + " 00:00;17.0;1900;\n;"
					+ day(TODAY.minusDays(2)) + " 00:00;18.2;2100;\n;" + day(d1) + " 00:00;19.0;2350;\n", false);
			registered(gw);
			// From the seeded and expected values: the first pair is the day and hhmm of the first
			// row sent (-1 for none), the second the day reached and the hhmm of its last row sent
			// (-1 for none); here rows after 10:00 of yesterday go out.
			gw.write("data/checkpoint." + SN + ".dat", "-1,-1," + ymd(d1) + ",1000");
			// The seeded day counts as sent, so the daily rows after it go out and the pair
			// becomes first day sent, last day reached.
			gw.write("data/utf_checkpoint." + SN + ".dat", "-1," + ymd(TODAY.minusDays(3)));
			startServer(gw);
			initConf("alice", "secret1");
			// The device clock runs an hour ahead.
			startDevice(gw, "--clock-offset", "3600");
			gw.start("--noconsole");

			waitCheckpoint(gw, "checkpoint", ymd(d1) + ",1015," + ymd(TODAY) + ",-1", 40);
			waitCheckpoint(gw, "utf_checkpoint", ymd(TODAY.minusDays(2)) + "," + ymd(d1), 20);
			assertTrue(text(store(gw, "status.json")).contains("\"statoOnOff\":1"));
			assertTrue(text(store(gw, "conf.json")).contains("{\"name\":\"Setpoint Riscaldamento\",\"lbl\":\"Setpoint Riscaldamento\",\"value\":\"18.0\""));
			assertEquals(List.of(List.of(sent(d1, 10, 15, "20.5", "61", "1"), sent(d1, 10, 30, "21.0", "62", "1"),
					sent(d1, 10, 45, "21.5", "63", "0"))), pushes(gw, "1000000"));
			assertEquals(List.of(List.of(sent(TODAY.minusDays(2), 0, 0, "18.2", "2100"), sent(d1, 0, 0, "19.0", "2350"))),
					pushes(gw, "1000001"));
			String alarms = text(store(gw, "alarms.jsonl"));
			// The alarm starts at the 10:15 row, its first '*', ends at 10:45, the first row
			// without it, and is ENDED, so no alm007 file is left.
			assertTrue(alarms, alarms.contains("[\"Allarme Alta Temp\"," + (utc(d1, 10, 15) + 7) + ","
					+ (utc(d1, 10, 45) + 7) + ",\"ENDED_ALARM\",\"Default\"]"));
			assertFalse(gw.file("data/alm007").exists());

			// the device clock, an hour ahead of the server's UTC, is set with @CLK
			assertTrue(waitFile(gw.file("device.py.out"), "^@CLK", 1, 10));
			Matcher m = Pattern.compile("^@CLK (\\d+) (\\d+) (\\d+) (\\d+) (\\d+) (\\d+)", Pattern.MULTILINE)
					.matcher(text(gw.file("device.py.out")));
			assertTrue(m.find());
			// @CLK gives day, month, year, hour, minute, second, read in the same zone; it must be
			// within 120 s of now.
			long set = LocalDateTime.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)),
					Integer.parseInt(m.group(1)), Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)),
					Integer.parseInt(m.group(6))).atZone(ROME).toEpochSecond();
			assertTrue(set + " vs now", Math.abs(set - System.currentTimeMillis() / 1000) < 120);

			// a new row (alarm on) goes alone; later pushes send nothing twice
			File out = gw.file("server.py.out");
			// A row with the alarm on, appended for the device to serve.
			writeLatin1(gw.file("met.txt"), met(TODAY, 0, 0, "22.0", "64", true), true);
			// Only the hhmm of today's last row changes, from -1 to 0.
			waitCheckpoint(gw, "checkpoint", ymd(d1) + ",1015," + ymd(TODAY) + ",0", 20);
			int statuses = count(text(out), "setStatus " + SN + " ok");
			// Two more successful status pushes let any repeated row or alarm show up.
			assertTrue(waitFile(out, "setStatus " + SN + " ok", statuses + 2, 20));
			assertEquals(List.of(sent(TODAY, 0, 0, "22.0", "64", "1")), pushes(gw, "1000000").get(1));
			assertEquals(2, pushes(gw, "1000000").size());
			assertEquals(1, pushes(gw, "1000001").size());
			alarms = text(store(gw, "alarms.jsonl"));
			// The second alarm record is open: end 0 and listed as ACTIVE, with its start kept in
			// alm007.
			assertEquals(alarms, 2, count(alarms, "^\\{"));
			long start = utc(TODAY, 0, 0) + 7;
			assertTrue(alarms, alarms.contains("[\"Allarme Alta Temp\"," + start + ",0,\"ALARM_ATTIVO\",\"Default\"]],\"ACTIVE\":[" + start + "]"));
			assertEquals("" + start, gw.read("data/alm007").trim());
		}
	}

	@Test
	public void sendHistoryStartsAtFirstRecordAndGzipBodyArrivesIntact() throws Exception {
		// ig_nozipdata=0 makes the gateway gzip its bodies, checked at the end.
		try (Gateway gw = gateway("ig_nozipdata=0")) {
			LocalDate d6 = TODAY.minusDays(6), d5 = TODAY.minusDays(5), d1 = TODAY.minusDays(1);
			// The label mixes &, +, ° and quotes to check encoding through gzip and JSON escaping.
			writeLatin1(gw.file("met.txt"), MET_HEAD.replace("Umidita", "Luce & sole +\u00b0 \"x\"")
					+ met(d6, 9, 0, "15.5", "40", false) + met(d5, 9, 30, "16.0", "41", false)
					+ met(d1, 23, 45, "17.5", "42", false), false);
			// With SENDHISTORY=1 and no checkpoint, sending starts at the first record instead of
			// today.
			registered(gw, "configuration.SENDHISTORY=1");
			// no daily data in the days fetched after the checkpoint, then a day of it
			writeLatin1(gw.file("utf.txt"), UTF_HEAD + ";" + day(d1) + " 00:00;19.0;2350;\n", false);
			gw.write("data/utf_checkpoint." + SN + ".dat", "-1," + ymd(d6));
			startServer(gw);
			initConf("alice", "secret1");
			startDevice(gw);
			gw.start("--noconsole");
			// The first pair records the oldest row, 9:00 six days ago.
			waitCheckpoint(gw, "checkpoint", ymd(d6) + ",900," + ymd(TODAY) + ",-1", 40);
			waitCheckpoint(gw, "utf_checkpoint", ymd(d1) + "," + ymd(d1), 20);
			assertEquals(List.of(List.of(sent(d1, 0, 0, "19.0", "2350"))), pushes(gw, "1000001"));
			List<String> rows = new ArrayList<>();
			// History may span several pushes, so their rows are joined before comparing.
			for (List<String> p : pushes(gw, "1000000"))
				rows.addAll(p);
			assertEquals(List.of(sent(d6, 9, 0, "15.5", "40", "0"), sent(d5, 9, 30, "16.0", "41", "0"),
					sent(d1, 23, 45, "17.5", "42", "0")), rows);
			assertTrue(text(store(gw, "datalog.jsonl")).contains("\"lbl\":\"Luce & sole +\u00b0 \\\"x\\\"\""));
			String out = text(gw.file("server.py.out"));
			assertTrue(out, count(out, "^POST .* gzip setDataLog " + SN + " ok") >= 1);
			// No POST may go as a plain form or body.
			assertEquals(out, 0, count(out, "^POST \\S+ (form set|body)"));
		}
	}

	@Test
	public void failedPushKeepsCheckpointAndWatchdogRunsItsCommandOnce() throws Exception {
		try (Gateway gw = gateway("ig_floodserver=1")) {
			File count = gw.file("wd.count");
			// Each run of wd.sh appends one 'ran' line to wd.count.
			gw.write("wd.sh", "echo ran >> " + count + "\n");
			// Appended after the command gateway() set; the later line is expected to win.
			gw.write("config/prilera_core.dat", gw.read("config/prilera_core.dat") + "ig_watchdogcmd=sh " + gw.file("wd.sh") + "\n");
			LocalDate d1 = TODAY.minusDays(1);
			writeLatin1(gw.file("met.txt"), MET_HEAD + met(d1, 10, 15, "20.5", "61", false), false);
			registered(gw, "configuration.WATCHDOG=1");
			String cp = "-1,-1," + ymd(d1) + ",1000";
			gw.write("data/checkpoint." + SN + ".dat", cp);
			startServer(gw); // the server does not know the installation: every act is refused
			startDevice(gw);
			long boot = System.currentTimeMillis();
			gw.start("--noconsole");
			File out = gw.file("server.py.out");
			// Two refused pushes leave the checkpoint as seeded and store nothing.
			assertTrue(waitFile(out, "setDataLog " + SN + " ERR 3", 2, 40));
			assertEquals(cp, checkpoint(gw));
			assertFalse(store(gw, "datalog.jsonl").exists());

			// nothing succeeded for WATCHDOG (1) minute: the marker and one run of the command
			String wd = "logs/watchdog." + ymd(LocalDate.now(ROME)) + ".dat";
			assertTrue(waitFile(count, "ran", 1, 100));
			// WATCHDOG=1 is one minute, so the command cannot run before about 55 s after boot.
			assertTrue(System.currentTimeMillis() - boot > 55000);
			assertTrue(gw.file(wd).exists());
			// Five more seconds show the command and the alert are not repeated.
			Thread.sleep(5000);
			assertEquals(1, count(text(count), "ran"));
			assertEquals(1, count(gw.output(), "Watchdog alert"));
			assertEquals(cp, checkpoint(gw));

			// once the server knows it, the rows held back go through
			initConf("alice", "secret1");
			// The row held back since boot is sent in one push and the checkpoint advances.
			waitCheckpoint(gw, "checkpoint", ymd(d1) + ",1015," + ymd(TODAY) + ",-1", 20);
			assertEquals(List.of(List.of(sent(d1, 10, 15, "20.5", "61", "0"))), pushes(gw, "1000000"));
		}
	}
}
