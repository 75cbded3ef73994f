/*
 * Starts and stops the application. boot() builds the log, resolves the root directory and creates
 * its subfolders, sets the locale, reads arguments and registers a CleanShutdown hook. It then
 * creates the device object and comm thread, and loadConfig() feeds both the loaded configuration.
 * After time zone and language setup, boot() starts the web server and comm thread and, outside
 * app mode, blocks in the console loop. shutdown() stops the comm thread, saves runtime settings
 * and may run a reboot command; f_shutdown_started lets it run at most once, whether reached from
 * the console or from kill_shutdown().
 */
package prilera;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TMaster {
	public static final String MOD  = "SYS";
	public String[] main_args;
	public String app_dir;
	public String app_cfg_dir;
	public TLog log;
	public Thread main_thread;
	public Propex coreconfig;
	public Propex rtconfig;
	
	/**
	 * Points to rtconfig once loadConfig has run; this is the set the rest of startup reads from.
	 */
	public Propex config;
	public TCommThread thread_comm;
	public Intellygreen dev_ig; /* code for device type Intelligreen */
	private boolean opt_noconsole;
	/**
	 * Set by kill_shutdown so that runConsole does not call shutdown a second time.
	 */
	private boolean f_shutdown_hook;
	private boolean f_shutdown;
	private boolean f_shutdown_started;
	private CleanShutdown cshut;
	private BufferedReader conin;
	private boolean freboot;
	private String cfg_reboot;
	/**
	 * Static switch between app and standalone behaviour: the config file, locale, time zone, web
	 * server and console all depend on it.
	 */
	public static boolean app_mode = false;
	public SigListener app;
	public long boot_time;

	public String getSubdir(String s) { return app_dir + s; }
	
	public TLog getLog() { return log; }

	/**
	 * Sets f_shutdown to end the console loop and interrupts the main thread, which may be
	 * sleeping in noconsole mode, then runs shutdown directly.
	 */
	public synchronized void kill_shutdown()
	{
		if (this.f_shutdown_started)
			return;
		log.inf(MOD, "Kill signal received");
		this.f_shutdown_hook = true;
		try {
			this.f_shutdown = true;
			if (this.main_thread != null)
				this.main_thread.interrupt();
		} catch (Exception e) { }
		shutdown();
	}
		
	/**
	 * The reboot flag is stored here for shutdown to read later; CleanShutdown receives this
	 * object and the delay in seconds.
	 */
	public void delayedShutdown(int sec, boolean freboot)
	{
		CleanShutdown dshut = new CleanShutdown(this, sec);
		this.freboot = freboot;
		dshut.start();
	}
	
	public void shutdown()
	{
		if (this.f_shutdown_started)
			return;
		this.f_shutdown_started = true;
		// The comm thread is stopped before writeRtConfig, which reads its comm_last.
		if (this.thread_comm != null)
			this.thread_comm.shutdown();
		writeRtConfig();
		log.inf(MOD, "Exiting application " + Glob.APP_NAME);
		if (this.freboot) {
			log.inf(MOD, "Rebooting host");
			// The flag is cleared before the command runs; the command comes from the config key
			// "reboot_" plus the OS short name.
			this.freboot = false;
			String[] strm = new String[] { null, null };
			TUtil.shellExec(this.cfg_reboot, strm);
		}
	}

	public void runConsole()
	{
		String k;
		f_shutdown = false;
		try {
		    this.conin = new BufferedReader(new InputStreamReader(System.in));
		    int noline = 0;
		    while (!f_shutdown) {
		    	// In noconsole mode the loop only polls the flag once a second, ending when
		    	// kill_shutdown sets f_shutdown.
		    	if (opt_noconsole) {
		    		TUtil.sleep(1000);
		    		continue;
		    	}
				try {
			        System.out.print("CMD> ");
					String s = conin.readLine();
					// End of input switches to noconsole mode immediately.
					if (s == null) {
						log.dbg(MOD, "Switching to noconsole mode");
						opt_noconsole = true;
						continue;
					}
					k = s.trim();
					if (k.length() == 0) {
						// Counts consecutive blank lines: the fourth in a row (noline 4 > 3)
						// switches to noconsole mode, and a non-blank line resets the count. The
						// first three blank lines fall through to "Invalid command".
						if (++noline > 3) {
							log.dbg(MOD, "Switching to noconsole mode");
							opt_noconsole = true;
							continue;
						}
					} else {
						noline = 0;
					}
					if (k.equalsIgnoreCase("exit") || k.equalsIgnoreCase("x") || k.equalsIgnoreCase("q") || k.equalsIgnoreCase("quit") || k.equalsIgnoreCase("shutdown") || k.equalsIgnoreCase(".")) {
						break;
					}					
					System.out.println("Invalid command");
				} catch (Exception e) {
				}
			}
			// Skipped when the stop came from kill_shutdown, which has already run shutdown.
			if (!f_shutdown_hook)
				shutdown();
		} catch (Exception e) { }
	}
	
	public String getFilename(String adir, String afile)
	{
		return getSubdir(adir) + afile;
	}
	
	public void loadConfig() 
	{
        try { 
        	String cfgfile;
        	
        	if (this.app_mode)
        		cfgfile = getFilename(Glob.CFG_CONFIG_DIR, Glob.CFG_APPCONFIG_FILE);
        	else 
        		cfgfile = getFilename(Glob.CFG_CONFIG_DIR, Glob.CFG_CORECONFIG_FILE);
        	coreconfig = new Propex();
        	coreconfig.loadFromFile(cfgfile);
        } catch (Exception e) {
        	log.err(MOD, "Configuration file not found");
        }
        // Runs even when loading failed, so the log thresholds fall back to init's defaults.
        log.init(coreconfig);
        try { 
        	String cfgfile;
       		cfgfile = getFilename(Glob.CFG_CONFIG_DIR, Glob.CFG_RTCONFIG_FILE);
        	// The runtime set is built from coreconfig and overlaid with its own file only when
        	// that file exists.
        	rtconfig = new Propex(coreconfig);
        	if (TUtil.fileExists(cfgfile))
        		rtconfig.loadFromFile(cfgfile);
        } catch (Exception e) {
        	log.err(MOD, "Runtime configuration file not found");
        }
        
        config = rtconfig;
        this.cfg_reboot = config.getString("reboot_"+TUtil.getOSShortDesc(), "");
        // dev_ig and thread_comm must already exist at this point; boot creates them just before
        // calling loadConfig.
        dev_ig.init(config);
        this.thread_comm.init(config);
	}

	// saves runtime configuration
	public void writeRtConfig() 
	{
        try { 
        	String cfgfile = getSubdir(Glob.CFG_CONFIG_DIR) + Glob.CFG_RTCONFIG_FILE;
        	Propex p = new Propex();
        	// Loads the existing file and sets only comm_last and ig_language before writing it
        	// back.
        	p.loadFromFile(cfgfile);
        	p.setInt("comm_last", thread_comm.comm_last);
        	p.setString("ig_language", dev_ig.igconfig.getString("configuration.LANG", ""));
        	p.updateFile(cfgfile);
        } catch (Exception e) {
        	log.err(MOD, "Error writing runtime configuration.");
        }
	}

	public void boot()
	{		
		this.boot_time = System.currentTimeMillis();
		// The log is created first because every later step logs through it; file output stays off
		// (LEV_NULL) until init, so app_dir is not yet needed.
		this.log = new TLog(this);
		this.log.setDefLevels(TLog.LEV_INFO, TLog.LEV_NULL);
		this.main_thread = Thread.currentThread();

        try { 
        	File dir1 = new File (".");
        	this.app_dir = dir1.getCanonicalPath() + File.separator;
        	// When started from inside an prilera folder, the root is two levels up, e.g.
        	// ".../prilera/bin/" becomes ".../prilera/bin/../../".
        	if (app_dir.indexOf("prilera") >= 0)
        		this.app_dir += ".." + File.separator + ".." + File.separator;
        	System.out.println("App dir: "+this.app_dir);
        	TUtil.createDir(this.app_dir + Glob.CFG_LOGS_DIR, true);
        	TUtil.createDir(this.app_dir + Glob.CFG_CONFIG_DIR, true);
        	TUtil.createDir(this.app_dir + Glob.CFG_DATA_DIR, true);
        	TUtil.createDir(this.app_dir + Glob.CFG_TEMP_DIR, true);
        } catch (Exception e) {
        	System.out.println("Error setting up paths: "+e.toString());
        }
        this.app_cfg_dir = this.app_dir + Glob.CFG_CONFIG_DIR;
		log.inf(MOD, "Booting " + Glob.APP_NAME + " version " + Glob.APP_VERSION + " ...");
		log.inf(MOD, "Root dir: " + this.app_dir);

		// Default locale
		if (!app_mode) {
			// Standalone mode forces an Italian locale; app mode keeps the JVM default, which
			// later seeds the language choice.
			Locale loc = new Locale("it", "IT");
			Locale.setDefault(loc);
		}
		log.inf(MOD, "Locale: "+Locale.getDefault().getDisplayName());

		// Command line arguments interpretation
		if ((this.main_args != null) && (this.main_args.length > 0)) {
			String k;
			String s = "";
			for (int i=0;i<main_args.length;i++) {
				k = main_args[i];
				// Only "--noconsole" changes behaviour; all arguments are echoed to the log.
				if (k.equalsIgnoreCase("--noconsole")) {
					this.opt_noconsole = true;
				}
				s += k + " ";
			}
			log.inf(MOD, "Arguments: " + s);
		}
		
		// Registered as a JVM shutdown hook, so it runs when System.exit is called or the process
		// is terminated.
		this.cshut = new CleanShutdown(this);
        Runtime.getRuntime().addShutdownHook(this.cshut);

        this.dev_ig = new Intellygreen(this);
        this.thread_comm = new TCommThread(this);
        this.dev_ig.setCommThread(this.thread_comm);
        
        loadConfig();
		
	    String hh;
		if (!app_mode) {
	        try {
		        // Read after loadConfig has initialised dev_ig. TimeZone.getTimeZone returns GMT
		        // for an unknown ID, and any exception leaves the previous default.
		        hh = dev_ig.igconfig.getString("install.TIMEZONE", "Europe/Rome");
		        TimeZone.setDefault(TimeZone.getTimeZone(hh));
	        } catch (Exception e) {
	        }
		}
        Calendar cal = Calendar.getInstance();
	    hh = (new Date()).toString();
        // Needed after the default zone changes, so that log timestamps and daily file names
        // follow it.
        this.log.updateTimeZone();
		log.inf(MOD, "Time: " + hh + " (time zone: " + cal.getTimeZone().getDisplayName(cal.getTimeZone().inDaylightTime(cal.getTime()), TimeZone.SHORT) + ")");

	    String lang = dev_ig.igconfig.getString("configuration.LANG", "").toLowerCase(); // request language from Intelligreen
		
		if (this.app_mode) {
			// load supported languages from configuration file			
			Lang.setLangList(this.config.getString("language_list", "it|Italiano,en|English"));
			// set current language
			String deflang = Locale.getDefault().getLanguage();

	    	// App mode uses the stored language, else the locale's language, and falls back to
	    	// "en" if that is unsupported; e.g. an empty setting with locale language "de" gives
	    	// "en" when "de" is not in the list.
	    	if (lang.length() <= 0) 
	    		lang = deflang;
	    	if (!Lang.isSupported(lang))
	    		lang = "en";
			Lang.setCurrLang(lang);
			// load bundled language data for current language
			Lang.loadFromFile(getFilename(Glob.CFG_CONFIG_DIR, "lang_" + lang + ".dat"));
		} else {
			// load language data for selected language
			Lang.loadFromFile(getFilename(Glob.CFG_CONFIG_DIR, "lang_"+lang+".dat"));
			// startup WWW server interface
			WebServerIntellygreen www = new WebServerIntellygreen(this);
			www.init(this.config);
			www.startWeb();
		}
		
        this.thread_comm.start();
		log.inf(MOD, "Application running (OS: " + TUtil.getOSDesc() + ")");
		
		// In app mode boot returns here, leaving the comm thread running; standalone mode blocks
		// in the console until shutdown.
		if (!this.app_mode)
			runConsole();
	}
	
	public static void main(String[] args)
	{
		TMaster m = new TMaster();
		m.main_args = args;
		m.boot();
		// Reached when boot returns; exit then runs the registered shutdown hook.
		System.exit(0);
	}

	public Object sigApp(String tag, Object src, Object obj)
	{
		// Returns null when no listener is attached; otherwise it forwards the signal and returns
		// the reply.
		if (this.app == null)
			return null;
		return this.app.sendSig(tag, src, obj);
	}

}
