/*
 * Polls a device through a comm thread, keeps its latest DAT reply as a table of records, and
 * pushes status, configuration, log and UTF records to a remote server through HigecoFace.
 * OnDiscover and OnTimer drive the work: a poll parses the reply with procDAT, which sets
 * serialid, the device clock and the parameter-change counter, and then sendDataToRemote and
 * checkClock use those values. Checkpoint files named after serialid hold the last record sent, so
 * each push resumes where the previous one stopped. setCommThread must come before either entry
 * point, because both call xcomm at once. On GPRS setups the IKey methods bring a link up around
 * each push, and procWatchdog reboots or runs a command when pushes stall.
 */
package prilera;

import java.io.BufferedReader;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance holds one device's state. The timer path, discovery and the key methods all share
 * its fields, and only the four key methods are synchronized.
 */
public class Intellygreen {

	public static final String MOD="IG";
	public static final int BIT_EVIDENCE=(1<<3);
	
	/**
	 * Taken from the "gateway mac" value without its first two characters, or replaced by the
	 * forced id. It is cleared when going offline and set to a marker for old firmware. Checkpoint
	 * file names are built from it.
	 */
	public String serialid;
	public IntellygreenConfig igconfig; 
	public TMaster master;
	private TLog log;
	
	private TCommThread xcomm;

	/**
	 * Each record looks like ";name;value;[unit];#flags;". The lazy groups stop at the next ";",
	 * so ";Temp;21.5;[C];#3;" yields Temp, 21.5, C and 3. The name needs at least one character
	 * and the flags must be digits.
	 */
	private Pattern rexp_DAT;
	/**
	 * Maps each lower-cased record name to its four fields. It is never cleared, so a name missing
	 * from a newer reply keeps its older value. list_DAT only holds the names from the latest
	 * reply, in reply order.
	 */
	private Hashtable tab_DAT;
	private Vector list_DAT;
	private boolean f_online=false;
	private final String DAT_MAC="gateway mac";
	private final String DAT_TIME="time";
	
	public HigecoFace higeco;
	public IKey ikey;
	
	/**
	 * Poll interval in seconds; OnTimer multiplies it by 1000.
	 */
	private long cfg_ig_poll;
	public int cfg_ig_maxnumdays;
	private int cfg_ig_fetchdays;
	private String cfg_ig_forceserialid;
	private String cfg_ig_version;
	private int cfg_ig_offlinetimeout;
	private int cfg_ig_webport;
	public boolean cfg_ig_nologin;
	public boolean cfg_ig_nozipdata;
	public String cfg_ig_ping;
	public int cfg_ig_minpushtime;
	public int cfg_ig_mingprspushtime;
	public boolean cfg_cbxexitonly;
	/**
	 * Both this and the next value are read in minutes and stored in seconds by init.
	 */
	public long cfg_ig_deltaclock;
	public long cfg_ig_forceigtimeperiod;
	private String cfg_ig_wrparamcount;
	private String cfg_ig_wrparamcount_en;
	private String cfg_ig_wrparamcount_pcc;
	private String cfg_os_date;
	public int cfg_ig_minfirmware;
	public int cfg_ig_rebootwait;
	public int cfg_ig_sendretries;
	private String cfg_ig_ikeyup;
	private String cfg_ig_ikeydown;
	public String cfg_ikeytest;
	public String cfg_ikeypin_test;
	public String cfg_ikeypin_cmd;
	public String cfg_ikeypin_disable;
	public String cfg_ikeycsq;
	public String cfg_ikeynet;
	public String cfg_ikeynumber_cmd;
	public String cfg_ikeynumber="";
	public int cfg_ikeycsq_max;
	public String cfg_ikeyeject;
	
	private int cfg_ig_cnsmult;
	public String cfg_remoteurl;
	public String cfg_language;
	private boolean cfg_ig_floodserver;
	private String cfg_ig_watchdogcmd;
	
	public int cfg_max_peer_fail_count;
	public int cfg_ikeydailyreset;
	
	/**
	 * Millisecond time of the last successful DAT read. It is only updated when a poll succeeds,
	 * so a failed poll is retried on the next timer call.
	 */
	private long last_rd_intellygreen;
	/**
	 * Millisecond time from which the next push is due. adjustClock sets it to 0 to force a push,
	 * and a run of failed sends moves it to delay the next try.
	 */
	private long last_send_log;
	/**
	 * Only set on a successful status send; procWatchdog measures stalls from it.
	 */
	private long last_send_log_ok;
	private int num_send_retries,num_tot_send_retries;
	
	/**
	 * Days are yyyymmdd integers and times are hhmm. A time of -1 means nothing has been sent yet
	 * that day, and a first day of -1 means nothing has been sent at all.
	 */
	private int last_sent_day,last_sent_time;
	private int first_sent_day,first_sent_time;
	private int last_utf_sent_day,first_utf_sent_day;

	private LogTable logtab;
	private LogTable logUTFtab;
	private int first_rec_day,first_rec_time;
	/**
	 * Millisecond time of the last getFirstRec device query; its answer is reused for five
	 * minutes.
	 */
	private long first_rec_pick;
		
	private int first_utf_rec_day;
	private long first_utf_rec_pick;
		
	private SimpleDateFormat sf_time;
	private long curr_ig_time;
	/**
	 * The current and last counters start at different values, so the first push after start
	 * always sends the configuration.
	 */
	private int curr_ig_wrparamcount=-1;
	private int last_ig_wrparamcount=-2;
	private String date_midnight_config="";
	/**
	 * Counts polls. tick_sendstatus is reset to 0 on each poll and set to this count when a status
	 * send succeeds, so checkClock can tell whether the remote time is from the current poll.
	 */
	private int tick_igpoll=0;
	private long curr_remote_time;
	private int tick_sendstatus;
	
	/**
	 * The major version is in the high 16 bits and the build in the low 16 bits. 0 means not yet
	 * known.
	 */
	private int firmware_version;
	public String firmware_file;
	private String last_watchdog_reset;
	
	/**
	 * The log is taken from master first because the helper objects built here may use it.
	 * igconfig is only created here; init loads it.
	 */
	public Intellygreen(TMaster master){
		this.master=master;
		this.log=master.getLog();
		IgUtil.updateTimeZone();
		igconfig=new IntellygreenConfig(this);
		rexp_DAT=Pattern.compile(";(.+?);(.*?);\\[(.*?)\\];#(\\d+?);");
		tab_DAT=new Hashtable();
		list_DAT=new Vector();
		logtab=new LogTable(this);
		logUTFtab=new LogTable(this);
		higeco=new HigecoFace(master,this);
		sf_time=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	}
	
	/**
	 * Reads every setting with its default and then loads the device configuration. Settings given
	 * in minutes are turned into seconds. This must run before the timer path, which depends on
	 * these values.
	 */
	public void init(Propex p,String prefix){
		String os=TUtil.getOSShortDesc();
		cfg_ig_poll=p.getInt("ig_poll",180);
		cfg_remoteurl=p.getString("remoteurl","http://www.remote-server.example/phpScript/serverCgi.php");
		cfg_ig_maxnumdays=p.getInt("ig_maxnumdays",31);
		cfg_ig_fetchdays=p.getInt("ig_fetchdays",3);
		cfg_ig_forceserialid=p.getString("ig_forceserialid","");
		cfg_ig_version=p.getString("ig_version","100.100");
		cfg_ig_webport=p.getInt("ig_webport",80);
		cfg_ig_offlinetimeout=p.getInt("ig_offlinetimeout",20);
		cfg_ig_nologin=p.getBool("ig_nologin",false);
		cfg_ig_nozipdata=p.getBool("ig_nozipdata",true);
		// The key carries the OS short description, so each OS can have its own command.
		cfg_ig_ping=p.getString("ig_ping_"+os,"ping -c 1");
		cfg_ig_minpushtime=p.getInt("ig_minpushtime",5);
		cfg_ig_mingprspushtime=p.getInt("ig_mingprspushtime",60);
		cfg_cbxexitonly=p.getBool("cbxexitonly",false);
		cfg_ig_deltaclock=p.getInt("ig_deltaclock",5)*60;
		cfg_ig_forceigtimeperiod=p.getInt("ig_forceigtimeperiod",1440)*60;
		// These are lower-cased because procDAT lower-cases record names before storing them, and
		// the lookups must match.
		cfg_ig_wrparamcount=p.getString("ig_wrparamcount","Contatore cambiamento Parametri").toLowerCase();
		cfg_ig_wrparamcount_en=p.getString("ig_wrparamcount_en","Parameters Changes Counter").toLowerCase();
		cfg_ig_wrparamcount_pcc=p.getString("ig_wrparamcount_pcc","PCC").toLowerCase();
		cfg_ig_floodserver=p.getBool("ig_floodserver",false);
		cfg_os_date=p.getString("os_date_"+TUtil.getOSShortDesc(),"/root/intellygreen/mod_date.sh");
		// Packs version and build in the same layout as firmware_version. For example, minver 1052
		// and minbuild 3 give 1052*65536+3 = 68943875.
		cfg_ig_minfirmware=(p.getInt("ig_minver",Glob.DEF_MINVER)<<16)|p.getInt("ig_minbuild",Glob.DEF_MINBUILD);
		cfg_ig_rebootwait=p.getInt("ig_rebootwait",15);
		cfg_ig_sendretries=p.getInt("ig_sendretries",3);
		cfg_ig_ikeyup=p.getString("ig_ikeyup_"+os,"/root/intellygreen/bin/ikeyup.sh");
		cfg_ig_ikeydown=p.getString("ig_ikeydown_"+os,"/root/intellygreen/bin/ikeydown.sh");
		cfg_ikeytest=p.getString("ikeytest","115200,N,8,2|10/0/200/./.|ATZ\\r|OK");
		cfg_ikeypin_test=p.getString("ikeypin_test","115200,N,8,2|10/0/200/./.|AT+CPIN?\\r|+CPIN: READY");
		cfg_ikeypin_cmd=p.getString("ikeypin_cmd","115200,N,8,2|10/0/200/./.|AT+CPIN=\"#PIN#\"\\r|OK");
		cfg_ikeypin_disable=p.getString("ikeypin_disable","115200,N,8,2|10/0/200/./.|AT+CLCK=\"SC\",0,\"#PIN#\"\\r|OK");
		cfg_ikeynumber_cmd=p.getString("ikeynumber_cmd","115200,N,8,2|10/0/200/./.|AT+CRSM=176,12258,0,0,10\\r|[0-9]+,[0-9]+,\"([0-9]+)\"");
		cfg_ikeyeject=p.getString("ikeyeject","/root/intellygreen/bin/ikeyeject.sh");
		cfg_ig_cnsmult=p.getInt("ig_cnsmult",3);
		cfg_ig_watchdogcmd=p.getString("ig_watchdogcmd","reboot");
		cfg_ikeycsq=p.getString("ikeycsq","115200,N,8,2|10/0/200/./.|AT+CSQ\\r|([0-9]+),[0-9]+");
		cfg_ikeynet=p.getString("ikeynet","115200,N,8,2|10/0/200/./.|AT%NWSTATE\\r|OK");
		cfg_ikeycsq_max=p.getInt("ikeycsq_max",31);
		cfg_max_peer_fail_count=p.getInt("max_peer_fail_count",4);
		cfg_ikeydailyreset=p.getInt("ikeydailyreset",1);
		cfg_language=p.getString("ig_language","");
		igconfig.initConfig();
		igconfig.loadConfig();
	}
	
	public void init(Propex p){
		init(p,"");
	}

	public void setCommThread(TCommThread comm){
		xcomm=comm;
	}

	public TCommThread getCommThread(){
		return xcomm;
	}
	
	/**
	 * Returns early when nothing changes, so the online and offline signals fire only on
	 * transitions.
	 */
	public void setOnline(boolean f){
		if(f==f_online)
			return;
		f_online=f;
		if(!f)
			serialid=null;
		master.sigApp(f?"online":"offline",this,null);
	}
	
	/**
	 * Each derived value is read in its own try block, so a bad field only affects its own value.
	 */
	public void procDAT(String s){
		Vector order=new Vector();
		Matcher m=rexp_DAT.matcher(s);
		int n=0;
		while(m.find()){
			String r[]=new String[4];
			r[0]=m.group(1);
			r[1]=m.group(2);
			r[2]=m.group(3);
			r[3]=m.group(4);
			String key=r[0];
			key=key.toLowerCase();
			tab_DAT.put(key,r);
			order.add(key);
			n++;
		}
		// The list is replaced rather than changed in place, so getDATInfo, which holds its own
		// reference, loops over a stable list.
		list_DAT=order;
		try{
			String arr[]=(String[]) tab_DAT.get(DAT_MAC);
			if(arr!=null)
				serialid=arr[1].substring(2);
			// A forced id only counts when it is longer than two characters.
			if(cfg_ig_forceserialid!=null&&cfg_ig_forceserialid.length()>2)
				serialid=cfg_ig_forceserialid;
		} catch(Exception e){
		}
		try{
			// Reset first, so a missing or unparsable time leaves 0 instead of a stale value.
			curr_ig_time=0;
			String arr[]=(String[]) tab_DAT.get(DAT_TIME);
			if(arr!=null){
				sf_time.setTimeZone(TimeZone.getDefault());
				// Parsed in the default time zone and stored as epoch seconds.
				curr_ig_time=sf_time.parse(arr[1]).getTime()/1000;
			}
		} catch(Exception e){ }
		try{
			// The PCC record takes priority. Without it, the larger of the two language counters
			// wins: for example, 4 and 6 give 6. If none of them is present, the previous counter
			// is kept.
			String arr[]=(String[]) tab_DAT.get(cfg_ig_wrparamcount_pcc);
			if(arr!=null)
				curr_ig_wrparamcount=Integer.parseInt(arr[1]);
			else{
				arr=(String[]) tab_DAT.get(cfg_ig_wrparamcount);
				if(arr!=null)
					curr_ig_wrparamcount=Integer.parseInt(arr[1]);
				arr=(String[]) tab_DAT.get(cfg_ig_wrparamcount_en);
				if(arr!=null&&Integer.parseInt(arr[1])>curr_ig_wrparamcount)
					curr_ig_wrparamcount=Integer.parseInt(arr[1]);
			}
		} catch(Exception e){ }
	}
	
	public boolean isOnline(){ return f_online; }
	public boolean isRegistered(){ return igconfig.isRegistered(); }
	public String getSerialid(){ return serialid; }
	
	/**
	 * Returns null when offline. Otherwise it keeps only records whose flags have bit 0 set, so
	 * flags 3 pass and 2 do not; non-numeric flags count as 0. Each record is returned
	 * HTML-escaped as name|value|unit|flags.
	 */
	public Vector getDATInfo(){
		if(!isOnline())
			return null;
		Vector res=new Vector();
		Vector buf=list_DAT;
		for(int i=0;i<buf.size();i++){
			String key=(String) buf.get(i);
			String inf[]=(String[]) tab_DAT.get(key);
			int n=0;
			try{ n=Integer.parseInt(inf[3]); } catch(Exception e){ }
			if((n&1)!=0){
				String s=inf[0]+"|"+inf[1]+"|"+inf[2]+"|"+inf[3];
				s=TWebRequest.htmlentities(s);
				res.add(s);
			}
		}
		return res;
	}
	
	/**
	 * Writes the device's first stored record into res as day (yyyymmdd) and time (hhmm) and
	 * returns whether one was found. A cached answer is reused for 300000 ms, five minutes, as
	 * long as it holds a positive day.
	 */
	public boolean getFirstRec(int res[]){
		long tm=System.currentTimeMillis();
		if(tm-first_rec_pick<300000&&first_rec_day>0){
			res[0]=first_rec_day;
			res[1]=first_rec_time;
			return true;
		}
		String s;
		if(recentVersion())
			s=xcomm.doME0();
		else
			s=xcomm.simME0();
		if(s==null||s.length()<=0)
			return false;
		Pattern p=Pattern.compile("(\\d+)/(\\d+)/(\\d+) (\\d+):(\\d+)");
		Matcher m=p.matcher(s);
		if(!recentVersion())
			m.find(); // skip first match
		if(!m.find())
			return false;
		try{
			// The year, month and day groups are joined as text in that order, so the number only
			// keeps yyyymmdd order when day and month have two digits. Hour "7" and minute "09"
			// give a time of 709.
			first_rec_day=res[0]=Integer.parseInt(m.group(3)+m.group(2)+m.group(1));
			first_rec_time=res[1]=Integer.parseInt(m.group(4)+m.group(5));
			first_rec_pick=tm;
			return true;
		} catch(Exception e){
		}
		return false;
	}

	/**
	 * Asks for UTF records starting from the fixed day in t1 and writes the first record's day
	 * into res. It needs a ";date time;field;" line to succeed. The pick time is stored, but this
	 * method does not reuse a cached answer.
	 */
	public boolean getFirstUTFRec(int res[]){
		long tm=System.currentTimeMillis();
		int t1=20000101;
		String s=xcomm.doUTF(t1,1);
		if(s==null||s.length()<=0)
			return false;
		Pattern p=Pattern.compile(";(\\d+)/(\\d+)/(\\d+) (\\d+):(\\d+);(.*);");
		Matcher m=p.matcher(s);
		if(m.find()){
			try{
				first_utf_rec_day=res[0]=Integer.parseInt(m.group(3)+m.group(2)+m.group(1));
				first_utf_rec_pick=tm;
				return true;
			} catch(Exception e){
			}
		}
		return false;
	}

	/**
	 * Loads the log checkpoint from one of three sources, in order. First the file, if it parses.
	 * Otherwise, when SENDHISTORY is on, the device's first record day with time -1, so that whole
	 * day is sent. Otherwise today with time -1. The name comes from serialid, so procDAT must
	 * have run first.
	 */
	public void loadCheckpoint(){
		String res=null;
		String afile=master.getSubdir(Glob.CFG_DATA_DIR)+"checkpoint."+getSerialid()+".dat";
		boolean f=false;
		if(TUtil.fileExists(afile)){
			try{
				res=TUtil.readFile(afile).trim();
				String r[]=res.split(",");
				first_sent_day=Integer.parseInt(r[0]);
				first_sent_time=Integer.parseInt(r[1]);
				last_sent_day=Integer.parseInt(r[2]);
				last_sent_time=Integer.parseInt(r[3]);
				f=true;
			} catch(Exception e){
			}
		}
		// A parse failure can leave some fields half assigned. Because f stays false, both later
		// branches overwrite all four fields.
		if(!f&&igconfig.getBool("configuration.SENDHISTORY")){
			int t[]={0,0};
			f=getFirstRec(t);
			if(f){
				last_sent_day=t[0];
				last_sent_time=-1;
				first_sent_time=-1;
				first_sent_day=-1;
			}
		}
		if(!f){
			SimpleDateFormat sf=new SimpleDateFormat("yyyyMMdd");
			last_sent_day=Integer.parseInt(sf.format(new Date()));
			last_sent_time=-1;
			first_sent_time=-1;
			first_sent_day=-1;
		}
	}
	
	/**
	 * The UTF checkpoint only tracks days. last_utf_sent_day is set to the day before the first
	 * record, or before today, because sendUTFData fetches from the day after it.
	 */
	public void loadUTFCheckpoint(){
		String res=null;
		String afile=master.getSubdir(Glob.CFG_DATA_DIR)+"utf_checkpoint."+getSerialid()+".dat";
		boolean f=false;
		if(TUtil.fileExists(afile)){
			try{
				res=TUtil.readFile(afile).trim();
				String r[]=res.split(",");
				first_utf_sent_day=Integer.parseInt(r[0]);
				last_utf_sent_day=Integer.parseInt(r[1]);
				f=true;
			} catch(Exception e){
			}
		}
		if(!f&&igconfig.getBool("configuration.SENDHISTORY")){
			int t[]={0};
			f=getFirstUTFRec(t);
			if(f){
				last_utf_sent_day=IgUtil.prevDay(t[0]);
				first_utf_sent_day=-1;
			}
		}
		if(!f){
			SimpleDateFormat sf=new SimpleDateFormat("yyyyMMdd");
			last_utf_sent_day=IgUtil.prevDay(Integer.parseInt(sf.format(new Date())));
			first_utf_sent_day=-1;
		}
	}
	
	/**
	 * Writes the four values in the comma-separated order that loadCheckpoint reads back. Returns
	 * false if the write throws.
	 */
	public boolean saveCheckpoint(){
		String afile=master.getSubdir(Glob.CFG_DATA_DIR)+"checkpoint."+getSerialid()+".dat";
		try{
			String s=first_sent_day+","+first_sent_time+","+last_sent_day+","+last_sent_time;
			TUtil.writeFile(afile,s);
			return true;
		} catch(Exception e){
		}
		return false;
	}
	
	public boolean saveUTFCheckpoint(){
		String afile=master.getSubdir(Glob.CFG_DATA_DIR)+"utf_checkpoint."+getSerialid()+".dat";
		try{
			String s=first_utf_sent_day+","+last_utf_sent_day;
			TUtil.writeFile(afile,s);
			return true;
		} catch(Exception e){
		}
		return false;
	}
	
	/**
	 * Shows dashes when offline or on old firmware. Otherwise it shows day@time, with "----" in
	 * place of a time of -1.
	 */
	public String checkpointString(){
		if(!isOnline()||!recentVersion())
			return "-------------";
		return last_sent_day+"@"+(last_sent_time>=0?last_sent_time:"----");
	}

	/**
	 * A version of 0 counts as recent, so a device is treated as current until its version is
	 * known.
	 */
	public boolean recentVersion(){ return (firmware_version==0)||(firmware_version>=cfg_ig_minfirmware); }

	public String getFirmwareDesc(){
		// For example, (1052<<16)|3 prints "Version 1052 build 3".
		return "Version "+(firmware_version>>16)+" build "+(firmware_version&0xFFFF);
	}
	
	public boolean utifSupported(){
		// Only the major part is compared; the build is ignored.
		return ((firmware_version>>16)>=1052);
	}

	/**
	 * Order matters here. The device goes online first. Old firmware stops with the marker id.
	 * Otherwise the DAT reply is parsed so that serialid is set before loadCheckpoint builds the
	 * file name from it.
	 */
	public void OnDiscover(int version){
		firmware_version=version;
		num_send_retries=0;
		setOnline(true);
		if(!recentVersion()){
			serialid="OLD FIRMWARE"; // preserve old firmware condition
			return;
		}
		xcomm.doEC0();
		String dat=xcomm.doDAT();
		if(dat!=null){
			procDAT(dat);
			master.sigApp("info",this,dat);
		}
		loadCheckpoint();
	}
	
	public int getAlarmCount(){
		return 0;
	}
	
	public String getLastAlarm(){
		return "";
	}
	
	/**
	 * The refresh timeout is push minutes × 60 × cnsmult; for example, 15 × 60 × 3 = 2700. The
	 * JSON object replaces #DATA# in the setStatus action.
	 */
	private String buildSetStatus(){
		String r=igconfig.getString("install.DESCRIPTION","");
		String res="{";
		res+=HigecoFace.jsonKey("nomeInstall",r);
		res+=","+HigecoFace.jsonKey("version",cfg_ig_version);
		res+=","+HigecoFace.jsonKey("webPort",cfg_ig_webport);
		res+=","+HigecoFace.jsonKey("timeZone",igconfig.getString("install.TIMEZONE",""));
		res+=","+HigecoFace.jsonKey("statoOnOff",isOnline()?1:0);
		res+=","+HigecoFace.jsonKey("stato",getAlarmCount()>0?1:0);
		res+=","+HigecoFace.jsonKey("alrm",getLastAlarm());
		int n;
		n=igconfig.getInt("configuration.PUSHTIME",IntellygreenConfig.CFG_DEF_PUSHTIME)*60*cfg_ig_cnsmult;
		res+=","+HigecoFace.jsonKey("TimeOutRefreshCns",n);
		res+="}";
		return HigecoFace.buildAct("setStatus",serialid).replace("#DATA#",res);
	}
	
	/**
	 * On success it records the poll tick and the remote time from higeco, which checkClock relies
	 * on within the same poll.
	 */
	private int sendStatus(){
		String st="["+buildSetStatus()+"]";
		int err=higeco.sendData(st);
		if(err==0){
			tick_sendstatus=tick_igpoll;
			curr_remote_time=higeco.last_remote_time;
		}
		log.dbg(MOD,"sendStatus(): "+(err>0?"error":"ok"));
		return err;
	}
	
	/**
	 * Sends only records whose flags are exactly 3, 7, 11 or 15, which have bits 0 and 1 set
	 * within four bits; 19 is left out. Records with non-numeric flags are skipped. Fixed entries
	 * follow, and GPRS setups add the network, the signal as value/max (for example 18/31), the
	 * ICCID and the peer fail count.
	 */
	public int sendConfig(){
		String pack="{\"param\":[";
		int m=0;
		for(int i=0;i<list_DAT.size();i++){
			String key=(String) list_DAT.get(i);
			try{
				String arr[]=(String[]) tab_DAT.get(key);
				int n=Integer.parseInt(arr[3]);
				if(n==3||n==7||n==11||n==15){
					String s=
						"{"+HigecoFace.jsonKey("name",arr[0])+","+
						HigecoFace.jsonKey("lbl",arr[0])+","+
						HigecoFace.jsonKey("value",arr[1])+","+
						HigecoFace.jsonKey("unit",arr[2])+","+
						HigecoFace.jsonKey("vis",arr[3])+"}";
					if(m++>0)
						pack+=",";
					pack+=s;
				}
			} catch(Exception e){
			}
		}
		/* Add standard entries */
		int mode=igconfig.getInt("configuration.CONNTYPE",IntellygreenConfig.CFG_CONNTYPE_ADSL);
		String connType="ETHERNET";
		if(mode==IntellygreenConfig.CFG_CONNTYPE_GPRS)
			connType="GPRS";
		String addOn=
				","+"{"+HigecoFace.jsonKey("name","IntellyGate Version")+","+
				HigecoFace.jsonKey("lbl","IntellyGate Version")+","+
				HigecoFace.jsonKey("value",Glob.APP_VERSION)+","+
				HigecoFace.jsonKey("unit","")+","+
				HigecoFace.jsonKey("vis","3")+"}"+","+
				"{"+HigecoFace.jsonKey("name","Connection Type")+","+
				HigecoFace.jsonKey("lbl","Connection Type")+","+
				HigecoFace.jsonKey("value",connType)+","+
				HigecoFace.jsonKey("unit","")+","+
				HigecoFace.jsonKey("vis","3")+"}";
		if(connType.equals("GPRS")){
			// This may scan for the key before it reads the signal.
			int signal=getIkeyCsq();
			addOn+=","+"{"+HigecoFace.jsonKey("name","Network")+","+
					HigecoFace.jsonKey("lbl","Network")+","+
					HigecoFace.jsonKey("value",getIkeyNet())+","+
					HigecoFace.jsonKey("unit","")+","+
					HigecoFace.jsonKey("vis","3")+"}"+","+
					"{"+HigecoFace.jsonKey("name","Signal")+","+
					HigecoFace.jsonKey("lbl","Signal")+","+
					HigecoFace.jsonKey("value",signal+"/"+cfg_ikeycsq_max)+","+
					HigecoFace.jsonKey("unit","")+","+
					HigecoFace.jsonKey("vis","3")+"}"+","+
					"{"+HigecoFace.jsonKey("name","ICCID")+","+
					HigecoFace.jsonKey("lbl","ICCID")+","+
					HigecoFace.jsonKey("value",getIkeyICCID())+","+
					HigecoFace.jsonKey("unit","")+","+
					HigecoFace.jsonKey("vis","3")+"}"+","+
					"{"+HigecoFace.jsonKey("name","Peer fail")+","+
					HigecoFace.jsonKey("lbl","Peer fail")+","+
					HigecoFace.jsonKey("value",ikey!=null?ikey.getPeerFailCount():0)+","+
					HigecoFace.jsonKey("unit","")+","+
					HigecoFace.jsonKey("vis","3")+"}";
		}
		addOn+=","+"{"+HigecoFace.jsonKey("name","Send Retries")+","+
				HigecoFace.jsonKey("lbl","Send Retries")+","+
				HigecoFace.jsonKey("value",num_tot_send_retries)+","+
				HigecoFace.jsonKey("unit","")+","+
				HigecoFace.jsonKey("vis","3")+"}";
		pack+=addOn;
		pack+="]}";
		pack=HigecoFace.buildAct("setConf",serialid).replace("#DATA#",pack);
		pack="["+pack+"]";
		int err=higeco.sendData(pack);
		log.dbg(MOD,"sendConfig(): "+(err>0?"error":"ok"));
		return err;
	}

	/**
	 * Loads the checkpoint from file on every call and loops at least once while there is no error
	 * and the checkpoint day is before today. An empty past day moves on one day and is saved. An
	 * empty current day ends the loop. After a successful send, the checkpoint moves to the
	 * batch's last record. After a send error the loop ends without saving, so the same records
	 * are fetched again on the next push.
	 */
	public void sendLog(){
		int err=0;
		try{
			Date dd=new Date();
			int today=IgUtil.dateToInt(dd);
			boolean firstrun=true;
			loadCheckpoint();
			while(err==0&&(firstrun||last_sent_day<today)){
				firstrun=false;
				logtab.clear();
				logtab.setFilter(last_sent_day,last_sent_time);
				err=logtab.fetchLog(last_sent_day,-cfg_ig_fetchdays);
				if(err!=0)
					break;
				int n=logtab.size();
				String r=(n==0?"sendLog(): no new records found":String.format("sendLog(): sending %d records from %d %04d to %d %04d",n,logtab.min_day,logtab.min_time,logtab.max_day,logtab.max_time));
				log.dbg(MOD,r);
				if(n<=0){
					if(last_sent_day<today){
						last_sent_day=IgUtil.nextDay(last_sent_day);
						last_sent_time=-1;
						saveCheckpoint();
						continue;
					}
					break;
				}
				String almtable=logtab.buildSetAlarms();
				if(almtable!=null&&almtable.length()>0)
					almtable=","+almtable;
				String pack="["+logtab.buildSetDataLog("1000000","intellygreen")+almtable+"]";
				err=higeco.sendData(pack);
				if(err==0){
					last_sent_day=logtab.max_day;
					last_sent_time=logtab.max_time;
					// Widens the earliest-sent marker when none is set yet, when the batch starts
					// on an earlier day, or when it starts on the same day at an earlier time.
					if(first_sent_day==-1||logtab.min_day<first_sent_day||(first_sent_day==logtab.min_day&&logtab.min_time<first_sent_time)){
						first_sent_day=logtab.min_day;
						first_sent_time=logtab.min_time;
					}
					// Alarms are committed only after the server accepted the batch, and before
					// the checkpoint is saved.
					logtab.commitAlarms();
					saveCheckpoint();
				}
			}
		} catch(Exception e){
			log.err(MOD,"Error sendLog(): "+e.toString());
		}
	}

	/**
	 * Runs only while the checkpoint is before today, fetching from the day after the checkpoint.
	 * A successful send moves the checkpoint to the batch's latest day and saves it.
	 */
	public void sendUTFData(){
		int err=0;
		log.dbg(MOD,"sendUTFData");
		try{
			Date dd=new Date();
			int today=IgUtil.dateToInt(dd);
			loadUTFCheckpoint();
			// As in sendLog, an empty result from a past day moves the checkpoint one day on;
			// one reaching today stops the loop, so today is asked for again on the next push.
			while(err==0&&last_utf_sent_day<today){
				logUTFtab.clear();
				logUTFtab.setFilter(last_utf_sent_day,12);

				err=logUTFtab.fetchUTFLog(IgUtil.nextDay(last_utf_sent_day),-cfg_ig_fetchdays);
				log.dbg(MOD,"sendUTFData err "+err);
				if(err!=0)
					break;
				int n=logUTFtab.size();
				String r=(n==0?"sendUTFLog(): no new records found":String.format("sendUTFLog(): sendUTFLog %d records from %d to %d",n,logUTFtab.min_day,logUTFtab.max_day));
				log.dbg(MOD,r);
				if(n<=0){
					if(IgUtil.nextDay(last_utf_sent_day)<today){
						last_utf_sent_day=IgUtil.nextDay(last_utf_sent_day);
						saveUTFCheckpoint();
						continue;
					}
					break;
				}
				String almtable=logUTFtab.buildSetAlarms();
				if(almtable!=null&&almtable.length()>0)
					almtable=","+almtable;
				String pack="["+logUTFtab.buildSetDataLog("1000001","UTF")+almtable+"]";
				err=higeco.sendData(pack);
				if(err==0){
					last_utf_sent_day=logUTFtab.max_day;
					// first_utf_sent_day is taken from the batch when it is unset or when the
					// batch's first day is not later than it.
					if(first_utf_sent_day==-1||logUTFtab.min_day<first_utf_sent_day||(first_utf_sent_day==logUTFtab.min_day)){
						first_utf_sent_day=logUTFtab.min_day;
					}
					logUTFtab.commitAlarms();
					saveUTFCheckpoint();
				}
			}
		} catch(Exception e){
			log.err(MOD,"Error sendUTFLog(): "+e.toString());
		}
	}
	
	/**
	 * utc is in epoch seconds. The device clock is set in local time with unpadded fields, and the
	 * OS clock only on Linux, through cfg_os_date with padded UTC fields. Afterwards the device is
	 * polled again so curr_ig_time reflects the change. Setting last_send_log to 0 makes the next
	 * timer poll push at once. Exceptions are swallowed.
	 */
	public void adjustClock(long utc,boolean ig,boolean os){
		try{
			Date dd=new Date(utc*1000);
			if(ig){
				SimpleDateFormat sf=new SimpleDateFormat("d M yyyy H m s");
				sf.setTimeZone(TimeZone.getDefault());
				String param=sf.format(dd);
				log.inf(MOD,"Adjusting Intellygreen clock ["+param+"]");
				xcomm.doCLK(param);
				}
			if(os){
				if(TUtil.getOS()!=TUtil.OS_LINUX)
					log.inf(MOD,"Clock adjustment not supported on this operating system");
				else{
					SimpleDateFormat sf=new SimpleDateFormat("dd MM yyyy HH mm ss");
					sf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
					String param=sf.format(dd);
					log.inf(MOD,"Adjusting OS clock ["+param+"]");
					String res[]={"",""};
					TUtil.shellExec(cfg_os_date+" "+param,res);
				}
			}
			String s=xcomm.doDAT();
			if(s==null){
				log.wrn(MOD,"Error polling intellygreen");
				return;
			}
			procDAT(s);
			last_rd_intellygreen=System.currentTimeMillis();
			last_send_log=0;
		}
		catch(Exception e){}
	}

	/**
	 * Sets the device to this host's current local time and polls it again. Unlike adjustClock, it
	 * does not force a push.
	 */
	public void setIGClock(){
	    try{
		    Date dd=new Date();
		    SimpleDateFormat sf=new SimpleDateFormat("d M yyyy H m s");
		    sf.setTimeZone(TimeZone.getDefault());
		    String param=sf.format(dd);
		    log.inf(MOD,"Adjusting Intellygreen clock ["+param+"]");
		    xcomm.doCLK(param);
		    String s=xcomm.doDAT();
			if(s==null){
				log.wrn(MOD,"Error polling intellygreen");
				return;
			}
			procDAT(s);
			last_rd_intellygreen=System.currentTimeMillis();
	    }
	    catch(Exception e){}
	}
	
	public void scheduleUpgrade(String afile){
		
	}
	
	/**
	 * When the remote time came from this poll, a device clock off by more than cfg_ig_deltaclock
	 * (300 s by default) resets both clocks, and an OS clock off by that much resets only the OS.
	 * Without a fresh remote time, the OS is set to the device time, unless the last checkpoint is
	 * within cfg_ig_forceigtimeperiod of now (86400 s by default) or the two clocks already agree
	 * within the delta.
	 */
	public void checkClock(){
		if(cfg_ig_deltaclock<=0) return;
		try{
			log.dbg(MOD,"curr_remote_time "+curr_remote_time);
			if(curr_remote_time>0&&tick_igpoll==tick_sendstatus){ 
				// if we contacted remote server previusly (curr_remote_time>0) and we connected it on this igpoll (tick_sendstatus) then...
				if(Math.abs(curr_ig_time-curr_remote_time)>cfg_ig_deltaclock){
					// adjust time between ig and ig master
					adjustClock(curr_remote_time,true,true);
					return;
				}
				long tm=(new Date().getTime())/1000;
				if(Math.abs(tm-curr_remote_time)>cfg_ig_deltaclock){
					// adjust time between os and ig master
					adjustClock(curr_remote_time,false,true);
				}
				return;
			}
			if(cfg_ig_forceigtimeperiod>0){
				long tm=(new Date().getTime())/1000;
				long chkp=0;
				if(last_sent_day>0){
					// A time of -1 is treated as midnight.
					int hm=(last_sent_time>0?last_sent_time:0);
					Date dd=IgUtil.intToDateTime(last_sent_day,hm);
					if(dd!=null)
						chkp=dd.getTime()/1000;
				}
				if(chkp!=0&&Math.abs(chkp-tm)<=cfg_ig_forceigtimeperiod)
					return;
				if(Math.abs(curr_ig_time-tm)<=cfg_ig_deltaclock) 
					return;
				// adjust time between os and ig last data
				adjustClock(curr_ig_time,false,true);
				return;
			}
		} catch(Exception e){
		}
	}
	
	/**
	 * The push succeeds or fails on the status send alone; the configuration and logs do not
	 * change fsent. A GPRS link is brought up first and taken down at the end only if it
	 * connected.
	 */
	private void sendDataToRemote(){
		// connect if needed
		int mode=igconfig.getInt("configuration.CONNTYPE",IntellygreenConfig.CFG_CONNTYPE_ADSL);
		boolean fconnected=true;
		if(mode==IntellygreenConfig.CFG_CONNTYPE_GPRS)
			fconnected=(ikeyConnect()==0);
		boolean fsent=false;
		if(fconnected){
			fsent=(sendStatus()==0);
			SimpleDateFormat datef = new SimpleDateFormat("HH dd MM yyyy");
			String nowDate = datef.format(new Date());
			// "HH dd MM yyyy" is split into the hour and the day part, which starts at index 3.
			String day=nowDate.substring(3);
			String hh=nowDate.substring(0,2);
			// With an unchanged counter and no flooding, the configuration goes out once a day,
			// during hour 00. Otherwise it is sent, and the counter is recorded only if the send
			// succeeds.
			if(!cfg_ig_floodserver&&curr_ig_wrparamcount==last_ig_wrparamcount){
				if(!date_midnight_config.equals(day)&&hh.equals("00")){
					if(sendConfig()==0)
						date_midnight_config=day;
				}
			}
			else{
				if(sendConfig()==0)
					last_ig_wrparamcount=curr_ig_wrparamcount;
			}
			sendLog();
			sendUTFData();
			
		}
		if(!fsent)
			num_tot_send_retries++;
		// update timer
		if(fsent){
			last_send_log=System.currentTimeMillis();
			last_send_log_ok=last_send_log;
			num_send_retries=0;
		} 
		else{
			// With 3 retries, the first two failures only raise the counter. last_send_log stays
			// old, so the next poll tries again. The third failure resets the counter and sets
			// last_send_log so that the push interval runs out 300000 ms (five minutes) later.
			if(num_send_retries+1>=cfg_ig_sendretries){
				num_send_retries=0;
				long tt=igconfig.getInt("configuration.PUSHTIME",IntellygreenConfig.CFG_DEF_PUSHTIME);
				last_send_log=System.currentTimeMillis()-tt*60L*1000L+300000L;
			}
			else
				num_send_retries++;
		}
		// disconnect if needed
		if(mode==IntellygreenConfig.CFG_CONNTYPE_GPRS&&fconnected)
			ikeyDisconnect();
	}
	
	/**
	 * Does its work only once cfg_ig_poll seconds have passed since the last successful read. Old
	 * firmware only gets a version query. In app mode the work stops after the read. checkClock
	 * runs after any push, so it can see a remote time obtained in this poll.
	 */
	public void OnTimer(){
		long tm=System.currentTimeMillis();
		if(tm-last_rd_intellygreen>cfg_ig_poll*1000){
			tick_igpoll++;
			tick_sendstatus=0;
			log.dbg(MOD,"Poll intellygreen "+String.format("%08x",tm));

			// old firmware: don't poll the device data, just query its version and return
			if(!recentVersion()){
				xcomm.doVersion();
				last_rd_intellygreen=tm;
				return;
			}
			
			String s=xcomm.doDAT();
			if(s==null){
				log.wrn(MOD,"Error polling intellygreen");
				return;
			}
			procDAT(s);
			master.sigApp("info",this,s);
			last_rd_intellygreen=System.currentTimeMillis();
			if(TMaster.app_mode)
				return;
			// check and send logs
			if(isRegistered()){
				long tt=igconfig.getInt("configuration.PUSHTIME",IntellygreenConfig.CFG_DEF_PUSHTIME);
				if(cfg_ig_floodserver||((tm-last_send_log)>tt*60*1000)){
					sendDataToRemote();
				}
			}
			// check remote date
			checkClock();
		}
	}
	
	public void exitApp(int delay,boolean freboot){
		master.delayedShutdown(delay,freboot);
	}
	
	/**
	 * firmware_file is set only when the bootloader was entered; otherwise it is cleared.
	 */
	public boolean uploadFirmware(String afile){
		boolean f=xcomm.enterBootloader();
		firmware_file=(f?afile:null);
		return f;
	}
	
	public int getFirmwarePerc(){
		return xcomm.getFirmwarePerc();
	}
	
	/**
	 * A negative daystop is a count of days with no upper limit. Otherwise the count is inclusive:
	 * days three apart give 4 days, and daystop becomes the upper limit. Returns the reply
	 * filtered line by line and joined with CRLF, or null on error or on an empty reply.
	 */
	public String simpleHistory(int day,int daystop,boolean futif){
		try{
			int maxday=-1;
			int numdays;
			if(daystop<0)
				numdays=-daystop;
			else{
				long diff=TUtil.dateDiffInMillis(IgUtil.intToDate(day),IgUtil.intToDate(daystop));
				numdays=(int)(1+diff/(1000*60*60*24));
				maxday=daystop;
			}
			String s;
			if(!futif)
				s=xcomm.doMEM(day,numdays,recentVersion());
			else
				s=xcomm.doUTIF(day,numdays,true);
			if(s!=null){
				StringBuffer wr=new StringBuffer();
				BufferedReader br=new BufferedReader(new StringReader(s));
				String r;
				SimpleDateFormat sf_time2=new SimpleDateFormat("dd/MM/yyyy HH:mm");
				sf_time2.setTimeZone(TimeZone.getDefault());
				while((r=br.readLine())!=null){
					int len=r.length();
					char c=(len>0?r.charAt(0):' ');
					if(c=='!'||(len>1&&r.charAt(1)=='#')) // skip ! lines and lines with # as second char
						continue;
					if(len>18&&c==';'&&r.charAt(3)=='/'&&r.charAt(1)!='G'){ // exclude timestamp not in date range
						// Chars 1 to 16 hold exactly the "dd/MM/yyyy HH:mm" timestamp. A line
						// whose timestamp cannot be parsed is kept.
						String r2=r.substring(1,17);
						try{
							Date ddline=sf_time2.parse(r2);
							if(ddline!=null){
								int ddtm=IgUtil.dateToInt(ddline);
								if(ddtm<day||(maxday>=0&&ddtm>maxday)) continue;
							}
						} catch(Exception e){
						}
					}
					wr.append(r+"\r\n");
				}
				s=wr.toString();
			}
			return s;
		} catch(Exception e){
		}
		return null;
	}

	public int ikeyConnect(){
		// ERR_IKEYCONNECT is returned when no key is found. On systems other than Linux a successful
		// scan counts as connected.
		int err=Glob.ERR_IKEYCONNECT;
		boolean f=ikeyScan();
		if(!f)
			return err;
		String peer="unknown";
		try{
			if(TUtil.getOS()!=TUtil.OS_LINUX)
				return 0; // on generic system just scan and return 
			// Per-call buffer passed to shellExec.
			String s[]={"",""};
			String port=ikey.getPort();
			peer=Glob.PEER_PREFIX+igconfig.getString("configuration.GPRSPEER",null);
			if(peer!=null&&peer.length()>0){
				log.dbg(MOD,"Connecting to peer "+peer+" ...");
				// The key is marked ok before the up script runs. A failure afterwards also calls
				// peerConnectionFailed. An exception before the script leaves err at
				// ERR_IKEYCONNECT.
				ikey.peerConnectionOk();
				err=TUtil.shellExec(cfg_ig_ikeyup+" "+peer+" "+port,s,log);
			}
		} catch(Exception e){
		}
		if(err==0)
			log.inf(MOD,"Connected to peer "+peer);
		else{
			log.err(MOD,"Error connecting to peer "+peer);
			ikey.peerConnectionFailed();
		}
		return err;
	}
	
	public void ikeyDisconnect(){
		try{
			if(TUtil.getOS()!=TUtil.OS_LINUX)
				return; // on generic system just return 
			String peer=Glob.PEER_PREFIX+igconfig.getString("configuration.GPRSPEER",null);
			if(peer!=null&&peer.length()>0){
				String s[]={"",""};
				log.dbg(MOD,"Disconnecting from peer "+peer+" ...");
				int sherr=TUtil.shellExec(cfg_ig_ikeydown+" "+peer,s,log);
				log.inf(MOD,"Disconnected from peer "+peer+" (err: "+sherr+")");
				ikey.peerDisconnect();
			}
		} catch(Exception e){
		}
		// Reached on Linux even if the shell command throws, so the key is always marked
		// disconnected.
		ikey.setConnected(false);
	}

	/**
	 * Creates the key object on first use. A key that is already found only refreshes its signal
	 * while disconnected. Otherwise a full scan runs over the comm thread's port range with the
	 * test and PIN commands.
	 */
	public synchronized boolean ikeyScan(){

		if(TUtil.getOS()!=TUtil.OS_LINUX)
			return true; // on generic system do nothing, simulate ikey ok and return
		if(ikey==null)
			ikey=new IKey(this);
		if(ikey.ikey_found){
			if(!ikey.isConnected())
				ikey.getSignal();
			return true;
		}
		return ikey.scanKey(cfg_ikeytest,cfg_ikeypin_test,cfg_ikeypin_cmd,cfg_ikeypin_disable,xcomm.comm_mincom,xcomm.comm_maxcom);
	}

	public synchronized int getIkeyCsq(){
		try{
			// CSQ_IKEY_NOT_FOUND also means an unsupported system or an error.
			if(TUtil.getOS()!=TUtil.OS_LINUX)
				return IKey.CSQ_IKEY_NOT_FOUND;
			// igconfig.getInt has no default here; if it throws, the result is CSQ_IKEY_NOT_FOUND.
			// ADSL mode returns at once without touching the key.
			int n=igconfig.getInt("configuration.CONNTYPE");
			if(n==IntellygreenConfig.CFG_CONNTYPE_ADSL)
				return IKey.CSQ_ADSL_MODE;
			ikeyScan();
			return ikey.ikey_signal;
		} catch(Exception e){ }
		return IKey.CSQ_IKEY_NOT_FOUND;
	}

	/**
	 * Returns the last stored network value without scanning. If no key object exists yet, the
	 * access throws and "" is returned.
	 */
	public synchronized String getIkeyNet(){
		try{
			if(TUtil.getOS()!=TUtil.OS_LINUX)
				return "";
			int n=igconfig.getInt("configuration.CONNTYPE");
			if(n==IntellygreenConfig.CFG_CONNTYPE_ADSL)
				return "";
			return ikey.ikey_net;
		} catch(Exception e){ }
		return "";
	}

	/**
	 * Like getIkeyNet, this returns the stored value without scanning, or "" when no key object
	 * exists yet.
	 */
	public synchronized String getIkeyICCID(){
		try{
			if(TUtil.getOS()!=TUtil.OS_LINUX)
				return "";
			int n=igconfig.getInt("configuration.CONNTYPE");
			if(n==IntellygreenConfig.CFG_CONNTYPE_ADSL)
				return "";
			return ikey.ikey_ICCID;
		} catch(Exception e){ }
		return "";
	}

	/**
	 * WATCHDOG is in minutes; for example, 60 gives 3600000 ms. The stall is measured from the
	 * later of boot time and the last successful push (when registered) or the last poll. The
	 * alert fires at most once a day: the in-memory day stops repeats in this run, and the dated
	 * file in the logs dir stops them after a restart.
	 */
	public void procWatchdog(){
		try{
			if(TMaster.app_mode)
				return;
			long watchdog=igconfig.getInt("configuration.WATCHDOG");
			if(watchdog<=0)
				return;
			watchdog*=60*1000;
			long tm=System.currentTimeMillis();
			long lastok;
			if(isRegistered())
				lastok=Math.max(master.boot_time,last_send_log_ok);
			else
				lastok=Math.max(master.boot_time,last_rd_intellygreen);
			if((tm-lastok)<=watchdog)
				return;
			SimpleDateFormat sf_ymd=new SimpleDateFormat("yyyyMMdd");
			Date dd=new Date();
			String tod=sf_ymd.format(dd);
			if(last_watchdog_reset!=null&&tod.equals(last_watchdog_reset))
				return;
			String filename="watchdog."+tod+".dat";
			String watchfile=master.getFilename(Glob.CFG_LOGS_DIR,filename);
			// The day is recorded before the file check, so later calls that day return early
			// without touching the file.
			last_watchdog_reset=tod;
			if(TUtil.fileExists(watchfile))
				return; // file already exists (written at most once a day)
			log.cri(MOD,"Watchdog alert!");
			TUtil.writeFile(watchfile,dd.toString()+"\n");
			String strm[]={"",""};
			// "reboot" goes through the master's delayed shutdown with a 1 delay; any other value
			// runs as a shell command.
			if(cfg_ig_watchdogcmd.equals("reboot"))
				exitApp(1,true);
			else
				TUtil.shellExec(cfg_ig_watchdogcmd,strm);
		} catch(Exception e){	}
	}

}
