package prilera;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Test helper: the gateway started as a process in a temporary app folder, the stand-ins of
 * stubs/ as processes, and plain HTTP requests to the web port.
 */
public class Gateway implements AutoCloseable {
	public static final File REPO = new File(System.getProperty("user.dir"));
	public final File dir;
	public final int port;
	private Process proc;
	private final StringBuffer out = new StringBuffer();
	private final List<Process> stubs = new ArrayList<>();

	/** Temporary app folder with config/prilera_core.dat holding a free www_port, the ports under
	 * the folder, the repository's wwwroot, and the given "key=value" settings. */
	public Gateway(String... settings) throws Exception {
		dir = Files.createTempDirectory("gw").toFile();
		port = freePort();
		File cfg = new File(dir, "config");
		cfg.mkdirs();
		File[] langs = new File(REPO, "config").listFiles((d, n) -> n.startsWith("lang_"));
		for (File f : langs == null ? new File[0] : langs)
			Files.copy(f.toPath(), new File(cfg, f.getName()).toPath());
		StringBuilder sb = new StringBuilder();
		sb.append("www_port=" + port + "\ncomm_linux_port=" + dir + "/tty\ncomm_maxcom=4\n");
		sb.append("wwwroot=" + new File(REPO, "wwwroot") + "\n");
		for (String s : settings)
			sb.append(s).append('\n');
		write("config/prilera_core.dat", sb.toString());
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Path of serial port n (1-based), as comm_linux_port names it. */
	public String tty(int n) {
		return dir + "/tty" + (n - 1);
	}

	public File file(String name) {
		return new File(dir, name);
	}

	public void write(String name, String text) throws Exception {
		File f = file(name);
		f.getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
	}

	public String read(String name) throws Exception {
		return new String(Files.readAllBytes(file(name).toPath()));
	}

	/** Starts python3 stubs/SCRIPT with its arguments; waits for the path after --link. */
	public Process stub(String script, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("python3", new File(REPO, "stubs/" + script).getPath()));
		cmd.addAll(List.of(args));
		File log = new File(dir, script + ".out");
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start();
		stubs.add(p);
		int i = cmd.indexOf("--link");
		File link = i > 0 ? new File(cmd.get(i + 1)) : null;
		for (int t = 0; link != null && t < 100 && !link.exists(); t++)
			Thread.sleep(100);
		return p;
	}

	public Gateway start(String... args) throws Exception {
		return startMain("prilera.TMaster", System.getProperty("gw.classes"), args);
	}

	/** Starts mainClass from classpath in the app folder. */
	public Gateway startMain(String mainClass, String classpath, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
				"-Djava.library.path=" + System.getProperty("java.library.path"), "-cp", classpath, mainClass));
		cmd.addAll(List.of(args));
		proc = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		InputStream in = proc.getInputStream();
		Thread t = new Thread(() -> {
			try {
				int c;
				while ((c = in.read()) >= 0)
					out.append((char) c);
			} catch (Exception e) {
			}
		});
		t.setDaemon(true);
		t.start();
		return this;
	}

	public String output() {
		return out.toString();
	}

	/** Waits until the output holds a match of regex; true when it came in time. */
	public boolean waitFor(String regex, int seconds) throws Exception {
		Pattern p = Pattern.compile(regex, Pattern.MULTILINE);
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			if (p.matcher(out).find())
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	/** Types a line at the console. */
	public void type(String line) throws Exception {
		OutputStream o = proc.getOutputStream();
		o.write((line + "\n").getBytes());
		o.flush();
	}

	/** Exits from the console; the exit code, or -1 if the process had to be killed. */
	public int stop() throws Exception {
		if (proc == null)
			return -1;
		if (proc.isAlive()) {
			try {
				type("exit");
			} catch (Exception e) {
			}
		}
		proc.waitFor(20, java.util.concurrent.TimeUnit.SECONDS);
		if (proc.isAlive()) {
			proc.destroyForcibly().waitFor();
			return -1;
		}
		return proc.exitValue();
	}

	@Override
	public void close() throws Exception {
		if (proc != null && proc.isAlive())
			proc.destroyForcibly().waitFor();
		for (Process p : stubs)
			p.destroyForcibly().waitFor();
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
	}

	/** An HTTP reply: status, body, headers and the session cookie it set (or null). */
	public static class Reply {
		public int code;
		public String body;
		public Map<String, List<String>> headers;
		public String cookie;
	}

	public Reply get(String path, String cookie) throws Exception {
		return http(path, cookie, null, null);
	}

	/** POST of form fields given as name, value, name, value... */
	public Reply post(String path, String cookie, String... fields) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			sb.append(i > 0 ? "&" : "").append(URLEncoder.encode(fields[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		return http(path, cookie, "application/x-www-form-urlencoded", sb.toString().getBytes("UTF-8"));
	}

	/** The maintenance page's firmware form: file FLD_FIRMWARE and button BTFIRMWARE, multipart. */
	public Reply postFirmware(String cookie, String boundary, String filename, byte[] data) throws Exception {
		java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		o.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"FLD_FIRMWARE\"; filename=\"" + filename
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes());
		o.write(data);
		o.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"BTFIRMWARE\"\r\n\r\n1\r\n--"
				+ boundary + "--\r\n").getBytes());
		return http("/index.html?page=manteinance", cookie, "multipart/form-data; boundary=" + boundary, o.toByteArray());
	}

	public Reply http(String path, String cookie, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(30000);
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", type);
			c.getOutputStream().write(body);
		}
		Reply r = new Reply();
		r.code = c.getResponseCode();
		InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
		r.body = in == null ? "" : new String(in.readAllBytes(), "ISO-8859-1");
		r.headers = c.getHeaderFields();
		String sc = c.getHeaderField("Set-Cookie");
		r.cookie = sc == null ? null : sc.split(";")[0];
		return r;
	}
}
