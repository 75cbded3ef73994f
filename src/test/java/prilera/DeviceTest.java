/*
 * Drives the gateway as a separate process against the serial device script and the USB key
 * script, checking discovery, polling onto the status page, old-firmware handling, XModem upload
 * and its resume after a restart, and the key's PIN unlock and signal bars. Each test builds a
 * fresh folder through gateway(), starts the scripts before the gateway so their links exist, then
 * waits on log lines, the status page or device.py.out, the commands the device script received.
 */
package prilera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Discovery, polling, firmware upload and resume, and the USB key, against stubs/device.py and stubs/ikey.py. */
public class DeviceTest {
	static final String SN = "0012AB34CD56";
	/**
	 * Rows the device script serves as its data table; the tests expect the #1 row shown, the #9
	 * row shown also as evidence, and the #0 row hidden.
	 */
	static final String DAT = ";Temperatura Ambiente;21.5;[C];#1;\n;Stato Serra;APERTA;[];#9;\n;Nascosto;77;[];#0;\n;PCC;5;[];#0;\n";

	/** Gateway polling every 2 s, without login, with a status template of its own under www/. */
	static Gateway gateway(String... settings) throws Exception {
		// Two-second polls, no login so page() and postFirmware need no cookie, debug console
		// logging, and the date, key power and eject commands set to _echo.
		List<String> s = new ArrayList<>(List.of("ig_poll=2", "ig_rebootwait=1", "ig_nologin=1", "loglevcon=DBG",
				"os_date_linux=_echo", "ig_ikeyup_linux=_echo", "ig_ikeydown_linux=_echo", "ikeyeject=_echo"));
		s.addAll(List.of(settings));
		Gateway gw = new Gateway(s.toArray(new String[0]));
		// This wwwroot line comes after the one the Gateway constructor wrote; the tests rely on
		// the later one serving www/index.html.
		gw.write("config/prilera_core.dat", gw.read("config/prilera_core.dat") + "wwwroot=" + gw.file("www") + "\n");
		// A template of the @@ markers the tests look for: the serial, the value table, the
		// evidence rows and the signal bars.
		gw.write("www/index.html", "SN=@@SERIALID\n@@!TABLEDAT\n@@!EVIDENCE\n@@!CSQ\n");
		// The third %s follows the value, so a contains check on 'EV:name=value' holds whatever it
		// expands to.
		gw.write("config/lang_zz.dat", "HTML_EVIDENCE=EV:%s=%s%s\nFIRMWARE_UPGRADE_REQUIRED=UPGRADE\n");
		gw.write("config/prilera_web.dat", "configuration.LANG=zz\n");
		gw.write("dat.txt", DAT);
		return gw;
	}

	/**
	 * The device sits on tty(2), the second port, with SN and the DAT rows; extra args add
	 * behaviours such as --split, --version, --nobegin, --bootwait and --unplug.
	 */
	static Process device(Gateway gw, String... args) throws Exception {
		List<String> a = new ArrayList<>(List.of("--link", gw.tty(2), "--serial", SN, "--dat", gw.file("dat.txt").getPath()));
		a.addAll(List.of(args));
		return gw.stub("device.py", a.toArray(new String[0]));
	}

	/**
	 * Polls every 500 ms; at the deadline it returns false instead of throwing, so callers assert
	 * on it, while an exception from c propagates.
	 */
	static boolean until(Callable<Boolean> c, int seconds) throws Exception {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (c.call())
				return true;
			Thread.sleep(500);
		}
		return false;
	}

	/** The status page once it matches regex (the last one fetched otherwise). */
	static String page(Gateway gw, String regex, int seconds) throws Exception {
		// A one-slot array, so the lambda can keep the last body it fetched for the caller.
		String[] body = { "" };
		until(() -> {
			try {
				body[0] = gw.get("/index.html?page=status", null).body;
			} catch (java.io.IOException e) { // web server not up yet
			}
			return Pattern.compile(regex).matcher(body[0]).find();
		}, seconds);
		return body[0];
	}

	/** Commands the device stand-in received. */
	static List<String> commands(Gateway gw) throws Exception {
		// Gateway.stub sends the script's stdout and stderr here, one command per line.
		return Files.readAllLines(gw.file("device.py.out").toPath());
	}

	/** A firmware image holding the version text, not ending in the XModem pad byte. */
	static byte[] image(String version) {
		// Seed 7 gives the same bytes each run; 5000 bytes make 39 full 128-byte packets plus one
		// holding 8 bytes and 120 of padding.
		byte[] b = new byte[5000];
		new Random(7).nextBytes(b);
		byte[] v = version.getBytes();
		System.arraycopy(v, 0, b, 2000, v.length);
		// Ending in 0x55 lets the reported length tell a full image from one cut at its padding.
		b[b.length - 1] = 0x55;
		return b;
	}

	static String uploaded(byte[] image) throws Exception {
		StringBuilder sb = new StringBuilder();
		// %02x on a byte prints it as unsigned, so each byte gives exactly two digits, e.g. -1
		// gives ff.
		for (byte x : MessageDigest.getInstance("MD5").digest(image))
			sb.append(String.format("%02x", x));
		return "Upload complete " + image.length + " bytes md5 " + sb;
	}

	@Test
	public void discoveryScansFromCommLastAndSavesTheFoundPort() throws Exception {
		// The scan starts from comm_last=3 while the device is on port 2; port 2 is then expected
		// saved as comm_last=2, with '?' as the first command the device sees.
		try (Gateway gw = gateway("comm_last=3")) {
			device(gw);
			gw.start();
			assertTrue(gw.output(), gw.waitFor("Found Intellygreen at port " + Pattern.quote(gw.tty(2)), 40));
			assertTrue(until(() -> gw.read("config/prilera_rt.dat").contains("comm_last=2"), 10));
			assertEquals("?", commands(gw).get(0));
		}
	}

	@Test
	public void pollingShowsSerialIdAndFlaggedValues() throws Exception {
		try (Gateway gw = gateway()) {
			device(gw);
			gw.start();
			// Waits for 21.5 to appear, then checks each of the three flags on the page.
			String page = page(gw, "21\\.5", 40);
			assertTrue(page, page.contains("SN=" + SN));
			assertTrue(page, page.contains("Temperatura Ambiente"));
			assertTrue(page, page.contains("EV:Stato Serra=APERTA"));
			assertFalse(page, page.contains("Nascosto"));
			// Rewriting the served rows must reach the page within 20 s, so the values are read
			// again on later polls.
			gw.write("dat.txt", DAT.replace("21.5", "23.8"));
			assertTrue(page(gw, "23\\.8", 20).contains("Temperatura Ambiente"));
			assertTrue(commands(gw).contains("@EC0"));
		}
	}

	@Test
	public void pollingReadsAReplyWhosePromptComesInTwoReads() throws Exception {
		try (Gateway gw = gateway()) {
			device(gw, "--split");
			gw.start();
			assertTrue(page(gw, "21\\.5", 40).contains("SN=" + SN));
		}
	}

	@Test
	public void oldFirmwareIsFlaggedAndOnlyAskedItsVersion() throws Exception {
		try (Gateway gw = gateway()) {
			device(gw, "--version", "1040.100");
			gw.start();
			// Version 1040.100 is expected flagged with UPGRADE and its serial shown as OLD
			// FIRMWARE.
			String page = page(gw, "UPGRADE Version 1040 build 100", 40);
			assertTrue(page, page.contains("SN=OLD FIRMWARE"));
			// Three '?' probes with no @DAT or @EC0 show an old device is only asked its version
			// on each poll.
			assertTrue(until(() -> commands(gw).stream().filter("?"::equals).count() >= 3, 30));
			assertFalse(commands(gw).contains("@DAT"));
			assertFalse(commands(gw).contains("@EC0"));
		}
	}

	@Test
	public void firmwareUploadedFromTheMaintenancePageReachesTheDevice() throws Exception {
		try (Gateway gw = gateway()) {
			device(gw, "--version", "1040.100");
			gw.start();
			assertTrue(page(gw, "UPGRADE", 40).contains("UPGRADE"));
			byte[] image = image("core ver 1060 build 300");
			gw.postFirmware(null, "gwtestboundary42", "new.bin", image);
			// The whole 40-packet image must arrive within 60 s.
			assertTrue(gw.output(), until(() -> commands(gw).contains(uploaded(image)), 60));
			// rediscovered with the version the image holds: no longer flagged, and polled for data
			String page = page(gw, "21\\.5", 60);
			assertTrue(page, page.contains("SN=" + SN));
			assertTrue(commands(gw).contains("BTL 3 core ver 1060 build 300"));
			assertFalse(gw.file("temp/recovery.dat").exists());
		}
	}

	@Test
	public void uploadIsNotStartedWhenTheBootloaderNeverBegins() throws Exception {
		try (Gateway gw = gateway()) {
			device(gw, "--nobegin");
			gw.start();
			assertTrue(page(gw, "21\\.5", 40).contains("SN=" + SN));
			gw.postFirmware(null, "gwtestboundary42", "new.bin", image("core ver 1060 build 300"));
			// With --nobegin the bootloader never answers, and the gateway is expected to log the
			// failed check.
			assertTrue(gw.output(), gw.waitFor("Bootloader check status: false", 30));
		}
	}

	@Test
	public void uploadEndsWhenTheDeviceGoesAwayAndItIsFoundAgain() throws Exception {
		try (Gateway gw = gateway("comm_scan_dly=1")) {
			// recovery.dat with temp/ig.bin present makes the gateway resume an upload at start;
			// --unplug makes the device vanish mid-transfer.
			gw.write("temp/recovery.dat", "1");
			Files.write(gw.file("temp/ig.bin").toPath(), image("core ver 1061 build 301"));
			device(gw, "--bootwait", "--unplug");
			gw.start();
			assertTrue(gw.output(), gw.waitFor("Error writing X-modem packet", 40));
			// A second device script is started on the same link, and comm_scan_dly=1 shortens the
			// rescan that must find it within 60 s.
			device(gw);
			assertTrue(page(gw, "21\\.5", 60).contains("SN=" + SN));
		}
	}

	@Test
	public void interruptedUploadIsResumedAtStart() throws Exception {
		try (Gateway gw = gateway()) {
			byte[] image = image("core ver 1061 build 301");
			gw.write("temp/recovery.dat", "1");
			Files.write(gw.file("temp/ig.bin").toPath(), image);
			device(gw, "--version", "1040.100", "--bootwait");
			gw.start();
			// Even with an old version, the pending upload runs first, and recovery.dat is removed
			// once the image arrived.
			assertTrue(gw.waitFor("Resuming firmware upload", 30));
			assertTrue(gw.output(), until(() -> commands(gw).contains(uploaded(image)), 60));
			assertTrue(until(() -> !gw.file("temp/recovery.dat").exists(), 20));
			assertTrue(page(gw, "21\\.5", 60).contains("SN=" + SN));
		}
	}

	@Test
	public void usbKeyIsFoundUnlockedAndRead() throws Exception {
		try (Gateway gw = gateway()) {
			// CONNTYPE=1 makes the gateway look for the USB key, which ikey.py answers on tty(3)
			// unlocking only with PIN 4321.
			gw.write("config/prilera_web.dat", "configuration.LANG=zz\nconfiguration.CONNTYPE=1\nconfiguration.GPRSPIN=4321\n");
			device(gw);
			gw.stub("ikey.py", "--link", gw.tty(3), "--pin", "4321", "--csq", "20", "--net", "2G", "--iccid",
					"89390100001234567890");
			gw.start();
			assertTrue(gw.waitFor("Found Intellygreen", 40));
			String page = page(gw, "csq_ok", 60);
			assertTrue(gw.output(), gw.waitFor("USB key found at " + Pattern.quote(gw.tty(3)), 10));
			assertTrue(gw.output(), gw.waitFor("SIM PIN disabled", 10));
			List<String> key = Files.readAllLines(gw.file("ikey.py.out").toPath());
			// The key must receive the PIN and then the command that disables the SIM lock with
			// it.
			assertTrue(key.toString(), key.contains("AT+CPIN=\"4321\"") && key.contains("AT+CLCK=\"SC\",0,\"4321\""));
			// signal 20 of 31 lights 7 of 10 bars, drawn as 2G
			assertEquals(page, 7, page.split("class=\"csq_ok\"", -1).length - 1);
			Matcher m = Pattern.compile("Ikey ICCID: (\\d+)").matcher(gw.output());
			assertTrue(gw.output(), m.find());
			// Only the first 7 and last 12 of the 20 digits are checked.
			assertTrue(m.group(1), m.group(1).startsWith("8939010") && m.group(1).endsWith("001234567890"));
		}
	}

	@Test
	public void usbKeyWithoutPinIsFoundWhenItsNetworkModeIsLeftEmpty() throws Exception {
		try (Gateway gw = gateway()) {
			// The network-mode field of ikeynetwork is left empty; the bars are expected drawn in
			// the 3G class and the key still found.
			gw.write("config/prilera_web.dat", "configuration.LANG=zz\nconfiguration.CONNTYPE=1\n"
					+ "configuration.AUXPARAM=ikeynetwork=115200,N,8,2|10/0/200/./.||\n");
			device(gw);
			gw.stub("ikey.py", "--link", gw.tty(3));
			gw.start();
			assertTrue(page(gw, "csq_ok", 60).contains("csq_ok_3g"));
			assertFalse(gw.output(), gw.output().contains("USB key not found"));
		}
	}
}
