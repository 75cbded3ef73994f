package prilera;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syviza.RealSerial;

// This is the communication thread.
public class TCommThread extends Thread {
  public static final String MOD="COMM";
  public static char CHAR_CR   ='\r';
  public static char CHAR_LF   ='\n';
  
  private static final int ST_INIT      = 0;
  private static final int ST_DISCOVER  = 1;
  private static final int ST_OPENED    = 2;
  private static final int ST_RECOVERY  = 3;
  
  private static final int RECOVERY_NONE      = 0;
  private static final int RECOVERY_BOOTLOADER= 1;
    
  public int status;
  public int comm_last=1;
  public int comm_mincom;
  public int comm_maxcom;
  public String comm_config;     //"9600,N,8,1"
  public String comm_timeouts;   // "3/10/10000/1/1"
  public String comm_discoverytimeouts;
  public String comm_linux_port;  
  public int comm_max_err;
  private long comm_scan_dly;

  
  private int comm_hard_err_count = 0;  // incremented on errors, reset when a port is opened.
  private boolean comm_debug=false;
    
  protected TMaster master;
  protected TLog log;
  
  private boolean f_shutdown, f_discovering;
  private RealSerial realser;
  private int serialcid; // Serial connection id. 0 if not valid/open/connected.
  private String last_DAT;
  public int last_version;
  private boolean msg_discover;
  private boolean comm_locked;
  
  public int recovery_perc; // Percentage of completion of firmware upgrade
  public boolean boot_recover; // True if we are recovering firmware after a boot problem
  private boolean doing_comm;
  private boolean fescape; // Used to escape comms
  
  public TCommThread(TMaster master) {
    this.master=master;
    log=master.getLog();
  }

  public String getPortPhysName(int n) {
    return getPortPhysName(n, null);
  }

  public String getPortPhysName(int n, String portname) {
    int os_id = TUtil.getOS();
    // COM ports above 9 need the \\.\ device prefix.
    if (os_id == TUtil.OS_WIN) {
      // Windows: COMs > 9 must be escaped
      if (n > 9)
        return "\\\\.\\COM" + n;
      else
        return "COM" + n;
    } else {
      if (os_id==TUtil.OS_LINUX) {
        // Linux: port name prefix followed by the zero-based port index.
        if (portname != null)
          return portname + (n-1);
        else
          return comm_linux_port+(n-1);
      } else
        return "????";
    }
  }
  
  /* Returns a description of the port --> /dev/ttyUSBXX if Linux, "COMXX" if Windows */
  public String getPortDesc() {
    if (!realser.opened)
      return "closed";
    return getPortPhysName(comm_last);
  }
  
  /* Returns serial library version */
  public String getSerialLibVer() {
    int v=realser.xversion();
    // The library reports its version times 100: 123 prints as "1.23".
    return String.format("%d.%02d", v / 100, v % 100);
  }
  
  public void init(Propex p) {
    comm_config=p.getString("comm_config","38400,N,8,2");
    comm_timeouts=p.getString("comm_timeouts","10/0/5000/./.");
    comm_discoverytimeouts=p.getString("comm_discoverytimeouts","10/0/500/./.");
    comm_linux_port=p.getString("comm_linux_port","/dev/ttyUSB");
    comm_max_err=p.getInt("comm_max_err",2);
    comm_mincom=p.getInt("comm_mincom",1);
    comm_maxcom=p.getInt("comm_maxcom",14);
    // Configured in seconds, stored in milliseconds: 30 becomes 30000.
    comm_scan_dly=p.getInt("comm_scan_dly",30)*1000;
    comm_last=p.getInt("comm_last",1);
    comm_debug=p.getBool("comm_debug",false);
    // The serial library is created here, not in the constructor.
    try {
      // Kept across repeated init calls; a failing constructor leaves realser null.
      if (realser==null)
        realser=new RealSerial();
    }
    catch (Exception e) {}
  }

  public void shutdown() {
    f_shutdown=true;  
  }
  
  // writes a command, and returns the result.
  public synchronized String writeCom(byte[] b) {
    if (!realser.opened)
      return null;
    // Fails while enterBootloader holds the lock, so normal commands stay off the line during a
    // firmware upload.
    if (lockComm(false)!=0) {
       return null;
    }    
    doing_comm=true;
    realser.write(serialcid, b, b.length);
    if (comm_debug)
      log.dbg(MOD, "Serial comm sent: " + new String(b));
    TUtil.sleep(30);
    int rdcount=0;
    boolean f=false;
    StringBuffer sbuf=new StringBuffer();
    byte[] rd=new byte[512];
    int err=0;
    // Cleared here so an escape requested before this command does not apply to it.
    this.fescape=false;
    while (true) {
      int n=realser.readex(serialcid, rd, 0,512,10);
      if (n<=0) {
        err=n;
        break;
      }
      String currline="";
      for (int j=0;j<n;j++) {
        // Each byte is mapped to the char of the same value 0..255, with no charset decoding.
        int c=rd[j]&0xff;
        currline+=(char)c;
      }
      sbuf.append(currline);
      rdcount+=n;
      // Success requires the prompt in the reply read so far, even when it came in two reads.
      if (sbuf.indexOf("ready..." + CHAR_CR + CHAR_LF)>=0) {
        f=true;
        break;
      }
      // If we have been asked to escape, we "clear the buffer" by writing a
      // '\' character.
      if (fescape) {
        byte[] esc={'\\'};
        fescape=false;
        realser.write(serialcid, esc, esc.length);
      }
    }
    // Retries are left to the caller methods.
    if (!f) {
      if (status!=ST_DISCOVER)
        log.dbg(MOD,"Serial comm error ["+err+"] (received: "+
          sbuf.toString()+")");
      // Counted for run(), which drops the port and rediscovers once the count exceeds
      // comm_max_err.
      comm_hard_err_count++;
    }
    if (comm_debug) {
      log.dbg(MOD,"Serial comm received "+(f?"OK: ":"ERR: ")+sbuf.toString().replace("\n", "\n "));
    }
    TUtil.sleep(30);
    doing_comm=false;
    return f?sbuf.toString():null;
  }

  public String writeCom(String s) {
    String res=null;
    if (s != null) {
      byte[] wr=s.getBytes();
      res=writeCom(wr);
    }
    return res;    
  }

  // writes a command (the old
  // one), and returns the result.
  public String oldWriteCommand(String cmd,String args) {
    String s = cmd + (args!=null?" "+args:"")+CHAR_CR;
    String r = null;
    
    r = writeCom(s);
    if (r==null || (r.length()==0))
      return null;
    // Strips the echoed command only when the reply starts with it.
    if (r.indexOf(s)==0)
      r = r.substring(s.length());
    return r;
  }

  // writes a command, and returns the result.
  public String writeCommand(String cmd,String args) {
    String s=cmd+(args != null?" "+args:"");
    String r=null;
    long tm=System.currentTimeMillis();
    // Tries twice, giving up after 10 seconds
    for (int n=0;n<2;n++) {
      r=writeCom(s+CHAR_CR);
      if (r!=null) {
        // The device echoes the command with '!' in place of its first character, so "@DAT"
        // expects "!DAT:\r\n"; that echo is stripped.
        String cmdecho="!"+cmd.substring(1)+":"+CHAR_CR+CHAR_LF;
        if (r.length()==0 || r.indexOf(cmdecho)!=0)
          r=null;
        else {
          r=r.substring(cmdecho.length());
          return r;
        }
      }     
      // Stops retrying once 10 seconds have passed since the first attempt.
      if (System.currentTimeMillis()-tm>10000)
        break; // Failed
      TUtil.sleep(Glob.WRITE_RETRY_DELAY);
    }
    return r;
  }

  public String doDAT() {
    String s=writeCommand("@DAT",null);
    /* Value expected: 
    *  Gateway MAC: <mac address>
    */
    if (s != null && (s.indexOf("Gateway MAC") < 0))
        return null;
    // We return the whole response
    return s;
  }
  
  public int doVersion() {
    String s=writeCom("?"+CHAR_CR);
    if (s != null) {
      try {
        s=s.replace("\n", "");
        s=s.replace("\r", "");
        s=s.toLowerCase();
        if (s.indexOf("intellygreen")<0)
          return 0;
        Pattern p=Pattern.compile("core\\s+ver\\s+(\\d+)\\s+build\\s+(\\d+)");
        Matcher m = p.matcher(s);
        if (!m.find())
          return Glob.UNK_VERSION; // Found intellygreen but no version
        // Major version in the high 16 bits, build in the low 16: "core ver 2 build 15" gives
        // 131087.
        return (Integer.parseInt(m.group(1))<<16)|Integer.parseInt(m.group(2));
      }
      catch (Exception e) {
        // A number too large for parseInt also ends here as 0.
        return 0;
      }     
    }
    return 0;
  }
  
  // Sets the CLK.
  public String doCLK(String datetime) {
    return writeCommand("@CLK",datetime);
  }

  public String doME0() {
    return writeCommand("@ME0",null);
  }

  public String simME0() {
    return oldWriteCommand("@MEM","1 1 1999 1");
  }
  
  public String doMEM(int check_day, int num_days, boolean fnewfirm) {
    // check_day is read as yyyymmdd; day and month are sent without leading zeros.
    int dd = check_day%100;
    int mm = (check_day/100)%100;
    int yy = check_day / 10000;
    String args=String.format("%d %d %d %d", dd,mm,yy,num_days);
    String cmd = fnewfirm?"@MET":"@MEM";
    return oldWriteCommand(cmd, args);
  }

  public String doUTIF(int check_day, int num_days, boolean fnewfirm) {
    int dd = check_day%100;
    int mm = (check_day/100)%100;
    int yy = check_day / 10000;
    String args=String.format("%d %d %d %d", dd,mm,yy,num_days);
    String cmd = "@UTF";
    return oldWriteCommand(cmd, args);
  }
  
  public String doEC0() {
    return writeCommand("@EC0",null);
  }
  
  public String doMET(int check_day,int num_days) {
    int dd = check_day%100;
    int mm = (check_day/100)%100;
    int yy = check_day / 10000;
    String args=String.format("%d %d %d %d", dd,mm,yy,num_days);
    return writeCommand("@MET", args);
  }
  
  public String doUTF(int check_day,int num_days) {
    int dd = check_day%100;
    int mm = (check_day/100)%100;
    int yy = check_day / 10000;
    String args=String.format("%d %d %d %d", dd,mm,yy,num_days);
    return writeCommand("@UTF", args);
  }
  
  /* Updates global flag if a comm was opened
   */
  public boolean openPort(String portdesc) {
    // Any previous connection is closed first, so only one serialcid is open at a time.
    closePort();
    try {
      int n=realser.open(portdesc, comm_config, comm_timeouts);
      // The library returns a positive id on success.
      if (n<=0)
        return false;
      serialcid=n;
      // Set up the flags and buffers.
      comm_hard_err_count=0;
      // The pauses around clearerr give the port time to settle before errors are cleared.
      TUtil.sleep(500);
      realser.clearerr(serialcid);
      TUtil.sleep(500);
      return true;
    }
    catch (Exception e) {
      log.err(MOD, "Error opening port "+portdesc );      
    }
    return false;       
  }

  public void closePort() {
    if (serialcid>0 && realser!=null)
      realser.close(serialcid);
    serialcid=0;
  }
  
 /* Discovers a communication port between comm_mincom and comm_maxcom, 
  * starting from comm_last. Return the found port number, or 0.
  * Eventually sends a signal with discovered port name to the app.
  * The frecovery flag is true if we are searching for intellygreen in
  * boot recovery mode. In this case the bootloader is initiated.
  */
  public int discoverCom(int startport,int aminport, int amaxport, boolean frecovery) {
    if (!msg_discover) {
      log.inf(MOD,"Discovering communication port ....");
      msg_discover=true;
    }
    int numports=amaxport-aminport+1;
    int rescom=0, i, p;
    f_discovering=true;
    try {
      for (i=startport;i<startport+numports&&rescom==0&&!f_shutdown;i++) {
        // Wraps around the range: with ports 1..14 and startport 13 the order is 13, 14, 1, ...,
        // 12.
        p=(i-aminport)%numports+aminport;
        String id=getPortPhysName(p);
        master.sigApp("comscan", this, id);
        boolean found=false;
        if (id != null) {
          log.dev(MOD,"Scanning port "+id);
          if (openPort(id)) {
            TUtil.sleep(20);
            if (!frecovery) {
              // Short timeouts while probing; the normal ones are restored only on the port that
              // answers.
              realser.setTimeouts(serialcid, comm_discoverytimeouts);
              last_version=doVersion();
              boolean f=last_version > 0;
              if (f) {
                log.inf(MOD,"Found Intellygreen at port "+getPortPhysName(p)
                  + " (serial lib "+
                  getSerialLibVer()+")");
                realser.setTimeouts(serialcid, comm_timeouts);              
                found=true;
              }
              if (!found)
                closePort();
            }
            else {
              int recovery_stage=checkRecoveryStage();
              if (recovery_stage != RECOVERY_NONE)
                found=true;
              if (!found)
                closePort();                
            }
          }
          if (found) {
            // The runtime config is written only when the port changed.
            if (p!=comm_last) {
              comm_last=p;
              master.writeRtConfig();
            }
            rescom=p;
            break;
          }
        }
      }
    }
    catch (Exception e) {
      log.err(MOD,"Discover error "+e.toString());
    }
    f_discovering=false;
    // A null id tells the app that the scan found nothing.
    if (rescom==0)
      master.sigApp("comscan",this,null);
    return rescom;
  }

  // The main thread process.
  @Override
  public void run() {
    log.inf(MOD,"Starting communication process.");
    status=ST_DISCOVER;
    msg_discover=false;
    f_shutdown=false;
    
    // Both the marker and the image must exist to resume an interrupted upload at startup.
    if (TUtil.fileExists(master.getFilename(Glob.CFG_TEMP_DIR,Glob.CFG_SIGRECOVERY))) { 
      if (TUtil.fileExists(master.getFilename(Glob.CFG_TEMP_DIR,Glob.CFG_FIRMWAREFILE))) { 
        log.inf(MOD,"Resuming firmware upload");
        boot_recover=true;
        status=ST_RECOVERY;
      }
    }    
    
    while (!f_shutdown) {
      try {
        master.dev_ig.procWatchdog();
        switch (status) {
          case ST_DISCOVER: 
            unlockComm();
            int p=discoverCom(comm_last,comm_mincom, comm_maxcom, false);
            if (p==0) 
              TUtil.sleep(comm_scan_dly);
            else {
              master.dev_ig.OnDiscover(last_version);
              status=ST_OPENED;
            }
          break;

          case ST_OPENED:
            // Too many errors: release the port and discover again.
            if (comm_hard_err_count>comm_max_err) {
              master.dev_ig.setOnline(false);
              closePort();
              status=ST_DISCOVER;
              msg_discover=false;
            } else
              master.dev_ig.OnTimer();
          break;

          case ST_RECOVERY:
            boolean pickboot = false;
            if (serialcid==0) {
              p=discoverCom(comm_last,comm_mincom, comm_maxcom, true);
            }
            else {
              // Port already open: select the bootloader directly
              p=serialcid;
              pickboot = true;
            }
            boolean f=false;
            if (p!=0) {
              String firmfile = master.dev_ig.firmware_file;
              if (firmfile==null)
                firmfile = master.getFilename(Glob.CFG_TEMP_DIR,Glob.CFG_FIRMWAREFILE);              
              f=upgradeFirmware(firmfile, pickboot);
            }
            // In boot recovery the marker is removed even after a failed upload, so the next start
            // does not retry it.
            if (f || boot_recover)
              TUtil.deleteFile(master.getFilename(Glob.CFG_TEMP_DIR,Glob.CFG_SIGRECOVERY));
            boot_recover=false;
            status=ST_DISCOVER;
          break;
        }
        TUtil.sleep(250);
      }
      catch (Exception e) {
        log.err(MOD,"Comm error "+e.toString());
        TUtil.sleep(250);
      }
    }
    log.inf(MOD,"Exiting communication process.");    
  }

  // Sends a buffer with 50ms waiting
  public synchronized void rawWrite(byte b[]) {
    if (!realser.opened)
      return;
    realser.write(serialcid, b, b.length);
    TUtil.sleep(50);
  }
  
  public void rawWrite(String s) {
    // Sends the platform's default encoding of s, so s must not be null.
    rawWrite(s.getBytes());
  }

  /* Reads a line from comm, returns null if no stuff. It reads
   * one byte at a time, so it is not much efficient.
   */
  public synchronized String serialReadLine() {
    int rdcount=0;
    boolean f=false;
    String res=null;
    byte[] rd = new byte[4];
    
    while (true) {
      int n=realser.read(serialcid, rd, 0,1);
      if (n<=0)
        break;
      // CR and NUL bytes are dropped; LF ends the line, giving "" for an empty line.
      if (rd[0] != Glob._CR && rd[0]!=0) {
        if (rd[0] == Glob._LF)
          return res!=null?res:"";
        if (res==null)
          res="";
        res+=(char)(rd[0]&0xff);
        rdcount+=n;
      }
    }
    // null only when a read timed out before any data; otherwise the partial line.
    return res;
  }

  /* Selects bootloader in recovery mode.
   */
  public boolean selectBootloader() {
    // "\r"
    // expected: "Advanced mode"
    // answer with "1"
    boolean f=false;
    String s;
    log.dbg(MOD,"Selecting bootloader ...");
    rawWrite("\r");
    while ((s=serialReadLine())!=null) {
      s=s.toLowerCase();
      if (s.equals("advanced mode")) {
        f=true;
        break;
      }
    }
    if (!f)
      return false;
    rawWrite("1");
    f=false;
    while ((s=serialReadLine())!=null) {
      s=s.toLowerCase();
      if (s.equals("begin upload")) {
        f=true;
        break;
      }
    }
    log.dbg(MOD,"Bootloader check status: "+f);
    return f;
  }
  
  /* There is a semaphore to prevent other thread
   * to stumble on individual comms.
   * With dolock: returns 0 if already locked, 1 if locked now.
   * Without dolock: returns 1 if locked, 0 if free.
   */
  public synchronized int lockComm(boolean dolock) {
    // Checks and sets under the object monitor, so only one caller can win the lock.
    if (!dolock)
      return comm_locked?1:0;
    if (comm_locked)
      return 0;
    comm_locked=true;
    return 1;
  }
  
  /* Frees comm.
   */
  public void unlockComm() {
    comm_locked=false;
  }
  
  /* Enter bootloader mode for firmware recovery.
   * Returns: True if the bootloader mode was entered. In this case
   * the comm stays locked.
  */
  public boolean enterBootloader() {
    if (lockComm(true)==0) {
      return false;
    }
    // Waits for any writeCom in progress to finish before taking over the line.
    while (doing_comm)
      TUtil.sleep(100);
    try {
      String s="",r;
      // Firmware that is not recent gets a leading "\r"
      if (!master.dev_ig.recentVersion())
        rawWrite("\r");
      rawWrite("@BTL\r");
      TUtil.sleep(50);
      // We should receive "launch bootloader"
      boolean found=false;
      // Accumulates lowercased lines until the text appears or a read times out, so a marker split
      // across two lines is still found.
      while (!found && (r=serialReadLine())!=null) {
        s+=r.toLowerCase();
        found=s.indexOf("launch bootloader")>=0;
      }
      // On success the comm is left locked so writeCom calls fail while the firmware is uploaded;
      // recovery.dat lets a restart resume the upload.
      if (found) {
        String afile=master.getFilename(Glob.CFG_TEMP_DIR,Glob.CFG_SIGRECOVERY);
        try {
          TUtil.writeFile(afile, "1");
        }
        catch (Exception e) {}
        recovery_perc=0;
        status=ST_RECOVERY;
        master.dev_ig.setOnline(false);
        return true;
      }
    }
    catch (Exception e) {}
    // The lock is released only on failure.
    unlockComm();
    return false;
  }
  
  public void setRecoveryPerc(int n) {
    recovery_perc=n;
    master.sigApp("FIRMWARE",this,null);
  }
  
  /* Upgrades firmware.
   * The pick_boot is to allow switching to the bootloader, skipping the discovery.
  */
  public boolean upgradeFirmware(String file, boolean pick_boot) {
    byte[] rd={0,0,0,0};
    byte[] xm;
    int[] curs={0,0};
    byte[] rom=null;
    int n,j;
    
    try {
      rom=TUtil.getBytesFromFile(file);
      if (pick_boot) {
        if (!selectBootloader())
          return false;
      }
      TUtil.sleep(500);
      // We should receive CCCCCC: now we send blocks of data
      setRecoveryPerc(0);
      int count=0;
      // Each packet is resent at most 8 times; j reaching 8 means no ACK arrived and the upgrade
      // stops.
      do {
        xm=IgUtil.nextXModem(rom, curs);
        // Now we send the Xmodem and expect an ACK, for max 8 times.
        for (j=0;j<8;j++) {
          rawWrite(xm);
          n=0;
          do {
            // A read returning 0 or an error ends the wait for this attempt; leading 'C' bytes
            // from the receiver are skipped.
            n=realser.read(serialcid, rd, 0,1);
            if (n<=0)
              break;
            // Extra CCCCCC characters must be ignored!
          } while(rd[0]=='C');
          // 6 is ACK and 21 is NAK, as in XModem.
          if (n==1 && rd[0] == 6) // ACK
            break;
          else if (n==1 && rd[0]==21) // NAK
            TUtil.sleep(20); // resend
        }
        if (j==8) {
          log.err(MOD,"Error writing X-modem packet");
          return false;
        }
        count++;
        // curs[0] is the offset reached in rom, so 64000 bytes of 128000 gives 50; the app is
        // signalled every 10 packets only.
        recovery_perc=100*curs[0]/rom.length;
        if (count%10==0)
          master.sigApp("FIRMWARE", this, null);
      } while (xm.length != 1); // till the EOT
      setRecoveryPerc(100);
      TUtil.sleep(500);
      // Reads the reply line
      serialReadLine();
      TUtil.sleep(500);
      // Select exit, and wait rebooting
      rawWrite("3");
      TUtil.sleep(master.dev_ig.cfg_ig_rebootwait*1000);
      // -1 marks the end of the upgrade.
      setRecoveryPerc(-1);
    }
    catch (Exception e) {
      return false;
    }
    return true;
  }
  

  /* Returns the recovery stage
   * 0: Plugin might be need to plug in or other problems
   * 1: Waiting for CCCCC
   */
  public int checkRecoveryStage() {
    try {
      byte[] rd={0,0,0,0};
      int n=realser.read(serialcid, rd, 0, 1);
      // A 'C' means the bootloader is already waiting for an XModem transfer.
      if (n>=1 && rd[0]=='C') {
        log.dbg(MOD,"Received X-modem CCCs ...");
        return RECOVERY_BOOTLOADER;
      }
      // And try to select bootloader
      if (selectBootloader())
        return RECOVERY_BOOTLOADER;
    }
    catch (Exception e) {
    }
    log.dbg(MOD,"Check recovery stage aborted.");
    return RECOVERY_NONE;
  }
  
  /* Returns firmware percentage, (0..100) or -1 if not being
   * updated.
   */
  public int getFirmwarePerc() {
    if (status!=ST_RECOVERY)
      return -1;
    return recovery_perc;
  }
    
  /* Signals escape on next comm.
  */
  public void sendEscape() {
    // Only takes effect while a writeCom is reading a reply.
    if (doing_comm) {
      fescape=true;
      log.dev(MOD,"Escaping comm");
    }
  }

}
