/*
 * Serves one TCP connection line by line, starting with its own guest session. A line may carry an
 * "@" session prefix, which the listener must accept. HTTP request lines are handed to the
 * listener and end the connection, and exit words also end it. Any other line goes to tcpCommand,
 * and its reply is written back.
 */
package prilera;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TTCPClientThread extends Thread {
	public static final String MOD  = "TCPCLI";
	private InputStream xin;
	private OutputStream xout;

	private Socket socket=null;
	private TLog log;
	TTCPListener listener;
	TSession sess_tcp;
		
	public TTCPClientThread(TMaster master, TTCPListener listener, Socket sock)
	{
		this.socket = sock;
		this.log = master.getLog();
		this.listener = listener;
		sess_tcp = new TSession(sock.getInetAddress().getHostAddress(), TSession.GUEST_NAME, TSession.ULEV_GUEST, TSession.DEF_UID);
		sess_tcp.tcpcli = this;
	}

	public String fmtTcpErr(int err)
	{
		return "{\"err\":"+err+"}";
	}
	
	/**
	 * Returns {"err":0} for any line; a subclass can override it.
	 */
	public String tcpCommand(String s, TSession sess)
	{
		// Default action
		return fmtTcpErr(0);
	}
	
	public void OnShutdown()
	{
		return;
	}

	public InputStream getInputStream() { return xin; }

	public OutputStream getOutputStream() { return xout; }
	
	public TTCPListener getListener() { return this.listener; }
	
	public void run() {
		try {
		    // A read that waits 5 s with no data throws, and the catch below then closes the
		    // connection.
		    socket.setSoTimeout(5000);
			String s;
			this.xout = socket.getOutputStream();
			this.xin    = socket.getInputStream();
			BufferedOutputStream out = new BufferedOutputStream(this.xout);
			BufferedInputStream in = new BufferedInputStream(this.xin);
			boolean fshut = false;
			try {
			    char c;
				while ((s = TUtil.bufReadLine(in)) != null) {
					// An empty line makes charAt throw, which also ends the connection through the
					// catch.
					c = s.charAt(0);
					// Session command management
					if (c == '@') {
						// The prefix layout is "@", a 12-character id, one separator, then the
						// command: "@0a1b2c3d4e5f cmd" gives sid "0a1b2c3d4e5f" and s "cmd". A
						// rejected id sends ERR_BADSID and closes the connection.
						String sid = s.substring(1, 13);
						s = s.substring(14);
						if (!this.listener.hookSession(sid, this)) {
							TUtil.bufPrintln(out, fmtTcpErr(Glob.ERR_BADSID));
							break;
						}
						c = s.charAt(0); 
					}
					this.sess_tcp.tm_last = System.currentTimeMillis();
					// The first-letter test is a cheap filter before the prefix checks; the
					// listener handles the whole HTTP exchange, so the loop ends after it.
					if (((c == 'G') || (c == 'P') || (c == 'H')) && ((s.indexOf("GET") == 0) || (s.indexOf("POST") == 0) || (s.indexOf("HEAD") == 0))) {
						this.listener.handleRequest(s, out, in, this.sess_tcp); 
						break;
					}
					if (s.equalsIgnoreCase("quit") || (s.equalsIgnoreCase("q")) || (s.equalsIgnoreCase("x")) ||  (s.equalsIgnoreCase("exit")) || (s.equalsIgnoreCase("."))) {
						break;
					} else {
						String r = this.tcpCommand(s, this.sess_tcp);
						TUtil.bufPrintln(out, r);
						out.flush();
					}
				}
			} catch (Exception e) {
			} 
			// Runs after any exit from the loop, including one caused by a swallowed exception.
			out.flush();
			out.close();
			in.close();
			socket.close();
			if (fshut) {
				OnShutdown();
			}
		} catch (IOException e) {
			// e.g. flush failing on a reset connection: the socket is still closed
			try { socket.close(); } catch (IOException e2) { }
		}
		return;
	}

}
