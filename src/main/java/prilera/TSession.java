/*
 * Holds one client's identity, access level, activity times and a private string map, plus a
 * random session id created in the constructor.
 */
package prilera;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

public class TSession {
	/**
	 * Levels grow with privilege; the values between the listed ones are not used.
	 */
	public static final int ULEV_GUEST = 0; /* guest */
	public static final int ULEV_USER = 1; /* user */
	public static final int ULEV_TECH = 5; /* Technician */
	public static final int ULEV_ADMIN = 10; /* Administrator */
	public static final int ULEV_ROOT = 14; /* Root */
	public static final int ULEV_SYS = 15; /* System level */
	
	public static final int UID_SYS = 1;
	public static final int UID_ROOT = 100;
	
	public static final String GUEST_NAME = "guest";
	public static final int DEF_UID = UID_SYS; 
	
	public String ip;
	public String username;
	public int uid;
	public int ulevel;
	/**
	 * Starts equal to tm_start; TTCPClientThread refreshes it on each line received.
	 */
	public long tm_last;
	public long tm_start;
	public String sessid;
	public TTCPClientThread tcpcli;
	// Local variable map
	private Hashtable localvar;
	/**
	 * A single SecureRandom is shared by all sessions for id generation.
	 */
	private static Random rr = new SecureRandom();
	
	public TSession(String ip, String user, int ulevel, int uid) {
		this.ip = ip;
		this.username = user;
		this.ulevel = ulevel;
		this.uid = uid;
		this.tm_start = this.tm_last = System.currentTimeMillis();
		// 12 hex chars: two random 24-bit values, each padded to 6. The "@" session prefix in
		// TTCPClientThread relies on this length.
		this.sessid = String.format("%06x%06x", rr.nextInt(0x1000000), rr.nextInt(0x1000000));
		this.localvar = new Hashtable();
	}
	
	public String getLocal(String key, String def) { 
		String s = (String)localvar.get(key);
		// Returns def when the key was never set.
		return (s == null) ? def : s; 
	}

	public void setLocal(String key, String value) { localvar.put(key, value); }
	
	public void registerUser(String uname, int ulevel, int uid) {
		this.username = uname;
		this.ulevel = ulevel;
		this.uid = uid;
	}
	
	/**
	 * Copies only connection fields (client thread, last activity, address), so this session keeps
	 * its username, level, uid and sessid.
	 */
	public void updateFromLive(TSession src) {
		this.tcpcli = src.tcpcli;
		this.tm_last = src.tm_last;
		this.ip = src.ip;
	}
}
