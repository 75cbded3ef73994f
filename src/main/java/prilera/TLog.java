/*
 * Writes timestamped log lines to the console and, optionally, to a daily file, filtering each
 * line by a severity threshold. TMaster builds the single instance, which publishes itself in the
 * static log field. init then reads global and per-module thresholds from a Propex. log() checks
 * the console threshold first and prints the line; only then does it check the file threshold,
 * rolling to a new file when the date stamp changes. Per-module console and file overrides share
 * one table, with file entries keyed by an "f*" prefix.
 */
package prilera;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class TLog {
	public static final String MOD  = "LOG";
	/**
	 * Levels rise with their value, and a message is emitted when its level is at least the
	 * threshold, so a LEV_NULL threshold passes none of the levels used by dev() through cri().
	 */
	public static final int LEV_DEVEL = 0;
	public static final int LEV_DEBUG = 1;
	public static final int LEV_INFO  = 2;
	public static final int LEV_WARN  = 3;
	public static final int LEV_ERR   = 4;
	public static final int LEV_CRIT  = 5;
	public static final int LEV_NULL = 6;
	/**
	 * These are the thresholds used when a module has no entry in modlevcon; being static, they
	 * are shared by every instance.
	 */
	public static int log_lev_con = LEV_INFO;
	public static int log_lev_file = LEV_NULL;

	private static SimpleDateFormat timestampfmt;
	private static SimpleDateFormat datestampfmt;
	public static TLog log;
	/**
	 * Maps an upper-case module name to level text for the console, and "f*" plus the module name
	 * to level text for the file; log() converts the text with strToLev on each call.
	 */
	public Hashtable modlevcon;
	private PrintWriter wr;
	private String datestamp = null;
	private TMaster master; 
	/**
	 * Indexed by level value, so its order must match LEV_DEVEL through LEV_NULL.
	 */
	public static String[] LEVMAP = {"DEV", "DBG", "INF", "*WRN", "**ERR", "***CRI", "NULL"};

	public void setDefLevels(int con, int file)
	{
		log_lev_con = con;
		log_lev_file = file;
	}

	public void init(Propex p)
	{
		log_lev_con = strToLev(p.getString("loglevcon", "INF"));
		log_lev_file = strToLev(p.getString("loglevfile", "NULL"));
		String logcfg = p.getString("modlevcon", "");
        // Splits on ';' or ':' with the blanks around them, giving alternating module and level,
        // e.g. "comm:dbg; web:wrn" stores COMM→DBG and WEB→WRN.
        String[] arr = Pattern.compile("\\s*?[;:]\\s*").split(logcfg);
        try {
	        // If a module has no level after it, arr[i+1] throws and the empty catch ends the
	        // loop, keeping the pairs already stored; an empty setting throws at once and stores
	        // nothing.
	        for (int i=0;i<arr.length;i+=2) {
	        	String mod = arr[i].toUpperCase(); 
	        	String lev = arr[i+1].toUpperCase();
	        	if (mod.length() > 0)
	        		this.modlevcon.put(mod, lev);
	        }
        } catch (Exception e) {
        }
        logcfg = p.getString("modlevfile", "");
        arr = Pattern.compile("\\s*?[;:]\\s*").split(logcfg);
        try {
	        for (int i=0;i<arr.length;i+=2) {
	        	String mod = arr[i].toUpperCase(); 
	        	String lev = arr[i+1].toUpperCase();
	        	if (mod.length() > 0)
	        		this.modlevcon.put("f*"+mod, lev);
	        }
        } catch (Exception e) {
        }

	}
	
	private void openLogFile()
	{
		try { 
			if (wr != null)
				wr.close();
			wr = null;
			// datestamp is assigned before this call, so the err() below re-enters log() without
			// reopening the file; with wr null, that line reaches only the console.
			String afile = getLogFile();
			FileWriter fw = new FileWriter(afile, true);
	        wr = new PrintWriter(fw);
		} catch (Exception e) {
			err(MOD, "Cannot open log file");
		}	
	}
	
	private String getLogFile()
	{
		String subdir = master.getSubdir(Glob.CFG_LOGS_DIR);
		// The path is the logs dir, then a year folder taken from the first four characters of the
		// yyyyMMdd stamp, then the stamp plus ".log".
		subdir += datestamp.substring(0, 4) + File.separator;
		TUtil.createDir(subdir, true);
		subdir += datestamp + ".log";
		return subdir;
	}
	
	private void refreshLogFile(Date d) 
	{
		String s = datestampfmt.format(d);
		// The file is reopened only when the formatted day differs, which rolls output to a new
		// file at midnight in the formatter's time zone.
		if ((datestamp != null) && s.equals(datestamp))
			return;
		this.datestamp = s;
		openLogFile();
	}

	public int strToLev(String s)
	{
		// Only upper-case letters match. The first letter decides W/N/I/C/E; otherwise the second
		// letter tells DEV ('E') from DBG ('B'), e.g. "DBG" gives LEV_DEBUG. Null, one-character
		// or unmatched text gives LEV_INFO.
		if ((s == null) || (s.length() < 2))
			return LEV_INFO;
		char c = s.charAt(0);
		if (c == 'W') return LEV_WARN;
		if (c == 'N') return LEV_NULL;
		if (c == 'I') return LEV_INFO;
		if (c == 'C') return LEV_CRIT;
		if (c == 'E') return LEV_ERR;
		c = s.charAt(1);
		if (c == 'E') return LEV_DEVEL;
		if (c == 'B') return LEV_DEBUG;
		return LEV_INFO;
	}

	public TLog(TMaster master)
	{
		this.master = master; 
		timestampfmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		timestampfmt.setTimeZone(TimeZone.getDefault());
		datestampfmt = new SimpleDateFormat("yyyyMMdd");
		this.log = this;
		this.modlevcon = new Hashtable();
	}

	/**
	 * Each formatter keeps the zone it had when created, so this must run after
	 * TimeZone.setDefault changes the default.
	 */
	public void updateTimeZone()
	{
		timestampfmt.setTimeZone(TimeZone.getDefault());
		datestampfmt.setTimeZone(TimeZone.getDefault());
	}

	/**
	 * Synchronized so that lines from different threads, and the file rollover, do not interleave.
	 */
	public synchronized void log(int lev, String mod, String msg)
	{
		int refl = log_lev_con;
		String s = (String)this.modlevcon.get(mod);
		if (s != null)
			refl = strToLev(s);
		if (lev >= refl) {
			Date d = new Date();
			String logline = timestampfmt.format(d) + " " + LEVMAP[lev] + " [" + mod + "] " + msg;
			System.out.println(logline);
			refl = log_lev_file;
			s = (String)this.modlevcon.get("f*"+mod);
			if (s != null)
				refl = strToLev(s);
			// This check is nested, so a line reaches the file only if it also passed the console
			// threshold.
			if (lev >= refl) {
				refreshLogFile(d);
				if (wr != null) {
					wr.println(logline);
					wr.flush();
				}
			}			
		}		
	}
	
	public void dev(String mod, String msg) { log(LEV_DEVEL, mod, msg); } 
	
	public void dbg(String mod, String msg) { log(LEV_DEBUG, mod, msg); } 
	
	public void inf(String mod, String msg) { log(LEV_INFO, mod, msg); } 
	
	public void wrn(String mod, String msg) { log(LEV_WARN, mod, msg); } 
	
	public void err(String mod, String msg) { log(LEV_ERR, mod, msg); } 
	
	public void cri(String mod, String msg) { log(LEV_CRIT, mod, msg); } 

}
