/*
 * Finds a USB modem key on serial ports and queries it with commands read from configuration
 * strings. Each command string is split on | into at least four fields. The first two go to
 * TestSerial.testSerial with the port, and the third, after crlfMap, is the command text. The
 * fourth is either a substring expected in the reply or a regular expression whose group 1 is
 * read. scanKey must succeed first, because it sets port_found and ikey_found, which getSignal,
 * getPhoneNumber and setNetworkMode rely on. The peer methods count connection failures and track
 * days to trigger a hard reset of the key.
 */
package prilera;

import java.util.Date;
import java.util.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syviza.TestSerial;

public class IKey {

    private static final String MOD = "IKEY";
    /**
     * Negative signal values are status codes, not readings; a found key reports its CSQ number,
     * with 99 treated as unknown.
     */
    public static final int CSQ_ADSL_MODE = -3;
    public static final int CSQ_IKEY_NOT_FOUND = -2;
    public static final int CSQ_UNKNOWN = -1;

    public Intellygreen ig;
    private TMaster master;
    private TCommThread xcomm;
    private TLog log;
    /**
     * Set true only on a successful scanKey. Cleared by a failed scan or a peer failure. It gates
     * getSignal and getPhoneNumber.
     */
    public boolean ikey_found;
    private String port_found;
    private int port_found_idx;
    private boolean connected;
    /**
     * Starts as not found; getSignal overwrites it on every call.
     */
    public int ikey_signal = CSQ_IKEY_NOT_FOUND;
    public String ikey_net = "";
    public String ikey_ICCID = "";
    private Pattern csq_rexp;
    /**
     * Static, so every instance shares the alternating direction. It starts at 1 and is flipped
     * before each scan, so the first scan runs in reverse.
     */
    private static int scan_dir = 1;
    /**
     * Counts peer failures since the last hard reset that was sent; peerConnectionOk leaves it
     * unchanged.
     */
    private int peer_fail_count = 0;
    /**
     * Day stamp from IgUtil.dateToInt, taken at construction and compared in peerDisconnect to
     * detect a later day.
     */
    private int run_day;

    public IKey(Intellygreen ig) {
        this.ig = ig;
        this.xcomm = ig.getCommThread();
        this.master = ig.master;
        this.log = master.getLog();
        this.run_day = IgUtil.dateToInt(new Date());
    }

    public String getPort() {
        return port_found;
    }

    /* Try to obtain CSQ from modem, then read network type and ICCID. */
    public synchronized int getSignal() {

        // Without a found key, the cached signal is reset and no command is sent.
        if (!ikey_found) {
            ikey_signal = CSQ_IKEY_NOT_FOUND;
            return CSQ_IKEY_NOT_FOUND;
        }

        int csq = CSQ_UNKNOWN;

        try {

            // cfg_ikeycsq needs at least four fields; with fewer, the index exception is caught
            // below and CSQ_UNKNOWN is returned.
            String[] arr = ig.cfg_ikeycsq.split("\\|");
            StringBuffer sbuf = new StringBuffer();
            arr[2] = TestSerial.crlfMap(arr[2]);     

            int err = TestSerial.testSerial(port_found, arr[0], arr[1], arr[2], sbuf, 5000);
            if (err == 0) {
                String s = sbuf.toString();
                log.dev(MOD, "Ikey CSQ sent: [" + arr[2] + "] received: [" + s + "]");

                // The pattern is compiled from the first call's configuration and reused on later
                // calls of this instance.
                if (csq_rexp == null) {
                    csq_rexp = Pattern.compile(arr[3]);
                }
                Matcher m = csq_rexp.matcher(s);
                
                
                // Group 1 of the first match is the reading, and 99 leaves csq at CSQ_UNKNOWN.
                // With a pattern capturing the first number, a reply of +CSQ: 17,99 gives 17 and
                // +CSQ: 99,99 gives -1. Non-numeric text throws and ends with CSQ_UNKNOWN.
                if (m.find()) {
                	int q=Integer.parseInt(m.group(1));
                	 if (q!=99) //99 is undefined
                     csq = q; 
                }

            }
            
            ikey_signal = csq;
            
            
            
            //legge anche la network "2G/3G"
            arr = ig.cfg_ikeynet.split("\\|");
            arr[2] = TestSerial.crlfMap(arr[2]);
            sbuf.delete(0, sbuf.length());
            err = TestSerial.testSerial(port_found, arr[0], arr[1], arr[2], sbuf, 5000);
            if (err  == 0) {
                String s = sbuf.toString();
                log.inf(MOD, "Ikey net sent: [" + arr[2] + "] received: [" + s + "]");
                // 2G is checked before 3G, so a reply containing both gives 2G. A reply with
                // neither clears the value; a failed query keeps the previous one.
                if (s.indexOf("2G") >= 0)
                	ikey_net="2G";
                else
                if (s.indexOf("3G") >= 0)
                	ikey_net="3G";
                else
                    ikey_net="";
            }

            //legge l'ICCID dell'inserito
            if(ikey_ICCID.equals("")){
	            // This block runs only while no ICCID is stored, so later calls skip the query
	            // once one is set. The pattern here is compiled on every call.
	            Pattern num_rexp = null;
	            arr = ig.cfg_ikeynumber_cmd.split("\\|");
	            arr[2] = TestSerial.crlfMap(arr[2]);
	            
	            sbuf.delete(0, sbuf.length());
	            err = TestSerial.testSerial(port_found, arr[0], arr[1], arr[2], sbuf, 5000);
	            if (err  == 0) {
	                String s = sbuf.toString();
	                log.inf(MOD, "Ikey ICCID sent: [" + arr[2] + "] received: [" + s + "]");
	                if (num_rexp == null) {
	                    num_rexp = Pattern.compile(arr[3]);
	                }
	                
	                Matcher m = num_rexp.matcher(s);
	                if (m.find()) {
	                	// Group 1 goes through invertedByteOrder, the same conversion
	                	// getPhoneNumber applies.
	                	ikey_ICCID = m.group(1);
	                	ikey_ICCID=invertedByteOrder(ikey_ICCID);
	                }
	
	            }
            }
        } catch (Exception e) {
        }

        // Exceptions above are swallowed. The result is the last csq value reached, CSQ_UNKNOWN if
        // no reading was parsed.
        log.dbg(MOD, "Ikey signal: " + csq);
        ikey_signal = csq;
        return csq;
    }

    /*
     * Scans ports from minport to maxport (alternating direction on each call) for the USB key,
     * entering and disabling the SIM PIN if required.
     */
    public synchronized boolean scanKey(String ikeytest, String ikeypin_test, String ikeypin_cmd,
            String ikeypin_disable, int minport, int maxport) {

        // Flipping first alternates the direction between calls: -1 scans from maxport down to
        // minport, and 1 scans from minport up.
        scan_dir *= -1;
        log.inf(MOD, "Searching for USB key (" + (scan_dir == -1 ? "reverse" : "forward") + ") ...");

        try {
        	String io[]=new String[]{"",""};
        	String peer = Glob.PEER_PREFIX + ig.igconfig.getString("configuration.GPRSPEER", null);
        	
        	// The eject command runs only when its trimmed text is longer than one character, and
        	// it gets the peer name as its argument.
        	if(ig.cfg_ikeyeject.trim().length()>1) TUtil.shellExec(ig.cfg_ikeyeject + " " + peer, io, log);

            int p = scan_dir == -1 ? maxport : minport;

            while ((scan_dir == -1 && p >= minport) || (scan_dir == 1 && p <= maxport)) {
            	
	                // The port equal to the comm thread's comm_last is skipped, so the scan never
	                // probes it.
	                if(p==xcomm.comm_last) {
		                p += scan_dir;
		                continue;
	                }
                
	              String pname = ig.igconfig.getAuxParam("ikeyport",null);
	              // Maps the index and the optional ikeyport name to the device path that is
	              // probed and, on success, stored in port_found.
	              String s = xcomm.getPortPhysName(p,pname);
	                
	                String[] arr = ikeytest.split("\\|");
	                StringBuffer sbuf = new StringBuffer();
	                arr[2] = TestSerial.crlfMap(arr[2]);
	
	                // A port counts as the key when the test command succeeds and its reply
	                // contains the fourth field.
	                int err = TestSerial.testSerial(s, arr[0], arr[1], arr[2], sbuf, 5000);
	                if (err == 0) {
	                    String res = sbuf.toString(); // message returned by usb port
	                    if (res.indexOf(arr[3]) >= 0) {
	                        log.inf(MOD, "USB key found at " + s);
	
	                        arr = ikeypin_test.split("\\|");
	                        arr[2] = TestSerial.crlfMap(arr[2]);
	                        sbuf.delete(0, sbuf.length());
	                        err = TestSerial.testSerial(s, arr[0], arr[1], arr[2], sbuf, 5000);
	                        if (err == 0) {
	                            res = sbuf.toString();
	                            // When the expected text is missing, the SIM wants a PIN. With no
	                            // GPRSPIN configured, or if entering or disabling the PIN fails,
	                            // the scan moves on to the next port.
	                            if (res.indexOf(arr[3]) == -1) {
	                                log.dbg(MOD, "SIM is requiring PIN...");
	                                if (!ig.igconfig.getString("configuration.GPRSPIN").equals("")) {
	
	                                    // -- pin cmd
	                                    arr = ikeypin_cmd.split("\\|");
	                                    arr[2] = TestSerial.crlfMap(arr[2]);
	                                    // The #PIN# marker is replaced by the configured PIN after
	                                    // crlfMap has run.
	                                    arr[2] = arr[2].replace("#PIN#", ig.igconfig.getString("configuration.GPRSPIN"));
	                                    log.dbg(MOD, "try to enter it");
	                                    sbuf.delete(0, sbuf.length());
	                                    err = TestSerial.testSerial(s, arr[0], arr[1], arr[2], sbuf, 5000);
	                                    if (err == 0) {
	                                        res = sbuf.toString();
	                                        if (res.indexOf(arr[3]) >= 0) {
	                                            log.dbg(MOD, "Correct PIN");
	                                            // -- disable pin
	                                            arr = ikeypin_disable.split("\\|");
	                                            arr[2] = TestSerial.crlfMap(arr[2]);
	                                            arr[2] = arr[2].replace("#PIN#", ig.igconfig.getString("configuration.GPRSPIN"));
	                                            log.dbg(MOD, "try to disable it");
	                                            sbuf.delete(0, sbuf.length());
	                                            err = TestSerial.testSerial(s, arr[0], arr[1], arr[2], sbuf, 5000);
	                                            if (err == 0) {
	                                                res = sbuf.toString();
	                                                if (res.indexOf(arr[3]) >= 0) {
	                                                    log.dbg(MOD, "SIM PIN disabled forever!!!!! ");
	                                                    // The state is set before getSignal, getPhoneNumber
	                                                    // and setNetworkMode, because the first two return
	                                                    // early while ikey_found is false. The ICCID ends up
	                                                    // in cfg_ikeynumber.
	                                                    port_found = s;
	                                                    port_found_idx = p;
	                                                    ikey_found = true;
	                                                    getSignal();
	                                                    ig.cfg_ikeynumber = getPhoneNumber();
	                                                    setNetworkMode();
	                                                    return ikey_found;
	                                                } else {
	                                                    log.inf(MOD, "SIM PIN disabling failed!!!!! ");
	                                                } // --- fase 3
	                                            }
	                                        } else {
	                                            log.inf(MOD, "Wrong PIN");
	                                        }
	                                    }// --- fase 2
	                                }
	                            } else {
	                                // Same finish as the PIN path, with the state set before the
	                                // queries that depend on it.
	                                port_found = s;
	                                port_found_idx = p;
	                                ikey_found = true;
	
	                                getSignal();
	
	                                ig.cfg_ikeynumber = getPhoneNumber();
	
	                                // cambio la network mode...
	                                setNetworkMode();
	
	                                return ikey_found;
	                            }
	                        } // --- fase 1
	                    }
	                }// simple serial test..
	                p += scan_dir;
            } // loop.... through ports
        } catch (Exception e) {
            // Any exception, such as a command string with fewer than four fields, ends the whole
            // scan and reports the key as not found.
            log.err(MOD, "USB key scan error: " + e.toString());
        }

        // Reached when no port matched, so a key found by an earlier scan is also marked lost.
        ikey_found = false;
        log.err(MOD, "USB key not found");
        return ikey_found;
    }


	/**
	 * Sends the optional ikeynetwork command to the found key. The reply only decides whether
	 * success is logged; nothing else changes.
	 */
	public void setNetworkMode() {
        int err;
        String[] arr;
        StringBuffer sbuf = new StringBuffer();
        String cmd=ig.igconfig.getAuxParam("ikeynetwork",null);
        if (cmd==null)
        	return;
        
        // The -1 keeps trailing empty fields, so a value ending in | still has four elements.
        arr=cmd.split("\\|", -1);
        arr[2] = TestSerial.crlfMap(arr[2]);

        // Empty fields count as not configured: a|b|AT| leaves the fourth field empty and returns.
        if (arr[0].equals("") || arr[1].equals("") || arr[2].equals("") || arr[3].equals(""))
            return; // non faccio niente tanto non ho configurato

        log.inf(MOD, "Changing network mode...");
        
        err = TestSerial.testSerial(port_found, arr[0], arr[1], arr[2], sbuf, 5000);
        if (err  == 0) {
            String res = sbuf.toString();

            if (res.indexOf(arr[3]) >= 0) {
                log.inf(MOD, "Network correctly configured");
                return;
            }
        }
    }

    /*
     * Sends the configured reset command to the USB key.
     */
    public boolean hardReset(String port) {
        try {
            // Without an atrst parameter, no reset is sent and false is returned, so
            // peerConnectionFailed keeps counting.
            String atrst = ig.igconfig.getAuxParam("atrst", null);
            log.dev(MOD,"ATRST="+atrst);
            if (atrst == null){
                return false;
            }
            atrst += "\\r";
            atrst = TestSerial.crlfMap(atrst);


            String pname = ig.igconfig.getAuxParam("ikeyport",null);

            // Only the first two cfg_ikeytest fields are reused; the reset text takes the place of
            // the configured command.
            String[] arr = ig.cfg_ikeytest.split("\\|");
            StringBuffer sbuf = new StringBuffer();
            int err = -1;
            // Serial errors are swallowed and err stays -1. true is returned once the command was
            // attempted, whatever the reply.
            try {
                err = TestSerial.testSerial(port_found, arr[0], arr[1], atrst, sbuf, 5000);
            } catch (Exception e) {}

            log.inf(MOD, "USB key hard reset (" + port_found + " err:" + err + " res:" + sbuf.toString() + ")");

            return true;

        } catch (Exception e) {
            return false;
        }
    }


    public void peerConnectionOk() {
        setConnected(true);
    }

    /**
     * Each failure marks the key lost until scanKey finds it again. Once the count exceeds
     * cfg_max_peer_fail_count (with a limit of 3, on the fourth failure), a hard reset is tried.
     * The counter restarts only if the reset was sent; a limit of 0 or less disables resets.
     */
    public void peerConnectionFailed() {
        try {
            setConnected(false);
            ikey_found = false;

            peer_fail_count++;
            if (ig.cfg_max_peer_fail_count > 0 && peer_fail_count > ig.cfg_max_peer_fail_count) {
                if (hardReset(port_found)) {
                    peer_fail_count = 0;
                }
            }
        } catch (Exception e) {}
    }

    public void peerDisconnect() {
        // if we have activated daily reset...
        try {
            // A positive cfg_ikeydailyreset allows one reset, on the first disconnect where
            // dateToInt of today exceeds run_day. Since run_day is set at construction, no reset
            // happens on the construction day.
            if (ig.cfg_ikeydailyreset > 0) {
                int newday = IgUtil.dateToInt(new Date());
                if (newday > run_day) {
                    run_day = newday;
                    log.inf(MOD, "USB key daily reset");
                    hardReset(port_found);
                }
            }
        } catch (Exception e) {}
    }

    public int getPeerFailCount() {
        return peer_fail_count;
    }

    /**
     * Returns empty when no key is found, the command fails, or the pattern does not match.
     * Exceptions are swallowed the same way.
     */
    public String getPhoneNumber() {
        String number = "";
        if (!ikey_found) {
            return number;
        }
        try {
            Pattern num_rexp = null;

            String[] arr = ig.cfg_ikeynumber_cmd.split("\\|");
            StringBuffer sbuf = new StringBuffer();
            arr[2] = TestSerial.crlfMap(arr[2]);

            int err = TestSerial.testSerial(port_found, arr[0], arr[1], arr[2], sbuf, 5000);
            if (err  == 0) {
                String s = sbuf.toString();
                if (num_rexp == null) {
                    num_rexp = Pattern.compile(arr[3]);
                }
                Matcher m = num_rexp.matcher(s);
                if (m.find()) {
                	number = m.group(1);
                	number=invertedByteOrder(number);
                }
            }
        } catch (Exception e) {}

        log.inf(MOD, "Ikey ICCID: " + number);
        return number;
    }

    /**
     * Swaps each pair of characters, then drops index 7: "12345678" becomes "21436587", then
     * "2143658". With an odd length the last character stays in place.
     */
    private String invertedByteOrder(String number) {
		// Formatter serves as a string builder; %c appends each kept character.
		Formatter formatter = new Formatter();
		char[] array = new char[number.length()];

		for(int i=0;i < number.length();i++){
			if (i % 2 == 1){
				array[i-1] = number.charAt(i);
			}
			else{
				array[Math.min(i+1, number.length()-1)] = number.charAt(i);
			}
		}
		for(int i=0;i < number.length();i++){
			// Index 7 is dropped whatever the length, so strings of 7 or fewer characters lose
			// nothing, and an empty string gives an empty result.
			if (i != 7){
			
			formatter.format("%c",array[i]);
			}
		}

		return formatter.toString();
	}

	/**
	 * Uses the same instance lock as getSignal and scanKey, so a reader waits while a scan or
	 * query is running.
	 */
	public synchronized boolean isConnected() {
        return connected;
    }

    public synchronized void setConnected(boolean isConnected) {
        this.connected = isConnected;
    }
}
