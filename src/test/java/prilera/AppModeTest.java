/*
 * Runs the gateway embedded through a signal callback instead of as a web server, as a child
 * process started by the JUnit test, which checks from its output that the port scan, the online
 * and info signals and a two-day history reach the callback while no TCP listener starts.
 */
package prilera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.Socket;

import org.junit.Test;

public class AppModeTest {

	/** An embedding app: prints every signal it gets, one per line. */
	public static void main(String[] args) throws Exception {
		TMaster.app_mode = true;
		TMaster m = new TMaster();
		// Carriage returns are dropped and newlines become '|', so each signal stays on one output
		// line for the test's ^-anchored regexes; the callback returns null.
		m.app = (tag, sender, params) -> {
			System.out.println("SIG " + tag + " " + String.valueOf(params).replace("\r", "").replace('\n', '|'));
			return null;
		};
		m.boot();
		System.out.println("BOOT RETURNED");
		// Waits up to 300 × 100 ms = 30 s for the device; the history is read even if it never
		// came online.
		for (int t = 0; t < 300 && !m.dev_ig.isOnline(); t++)
			Thread.sleep(100);
		// two days, a negative daystop, of the device's sample log
		String h = m.dev_ig.simpleHistory(20241216, -2, false);
		System.out.println("HISTORY " + String.valueOf(h).replace("\r", "").replace('\n', '|'));
		// Keeps the process alive so the test can read its output; Gateway.close kills it sooner.
		Thread.sleep(120000);
		System.exit(0);
	}

	@Test
	public void listenerGetsScanOnlineAndInfoWithoutWebServer() throws Exception {
		try (Gateway gw = new Gateway("ig_poll=2")) {
			// The core settings move to intellygate_app.dat and prilera_core.dat is deleted.
			gw.write("config/intellygate_app.dat", gw.read("config/prilera_core.dat"));
			gw.file("config/prilera_core.dat").delete();
			gw.stub("device.py", "--link", gw.tty(2), "--serial", "00AA11BB22CC");
			gw.startMain(AppModeTest.class.getName(), System.getProperty("java.class.path"));
			assertTrue(gw.output(), gw.waitFor("^BOOT RETURNED", 30));
			assertTrue(gw.waitFor("^SIG comscan .*tty0", 30));
			assertTrue(gw.output(), gw.waitFor("^SIG online ", 30));
			assertTrue(gw.waitFor("^SIG info .*Gateway MAC;0x00AA11BB22CC", 30));
			// The '|' is escaped because it stands for the newlines the history held; rows of both
			// days must be present.
			assertTrue(gw.output(), gw.waitFor("^HISTORY .*;16/12/2024 10:00;20.1;61;310;;\\|.*;17/12/2024 ", 30));
			assertFalse(gw.output().contains("Starting TCP Listener"));
			// Only a refused connection on the free web port passes; any successful connect fails
			// the test.
			try (Socket s = new Socket("127.0.0.1", gw.port)) {
				assertTrue("web port answered in app mode", false);
			} catch (java.net.ConnectException e) {
			}
		}
	}
}
