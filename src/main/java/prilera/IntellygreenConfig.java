/*
 * Keeps the device settings in three contexts: install, configuration and network. initConfig
 * declares them with their defaults, and loadConfig and saveConfig read and write them in the web
 * config file. Form values arrive as Propex objects. The validate methods check or clamp those
 * values and write the accepted ones with the typed setters, while applyInstall copies install
 * fields once validateInstall has returned null. Registration counts only when
 * install.ISREGISTERED is true and a per-serial reg file exists in the data directory, and
 * registerInstall sets both after the remote call returns 0.
 */
package prilera;

public  class IntellygreenConfig extends TConfiguration {

  public static final int CFG_IPMODE_DHCP          = 0;
  public static final int CFG_IPMODE_STATIC        = 1;

  public static final int CFG_CONNTYPE_ADSL        = 0;
  public static final int CFG_CONNTYPE_GPRS        = 1;
  
  /**
   * CFG_DEF_WATCHDOG is 240, and validateConfiguration also uses it as the floor when it raises a
   * watchdog that is below the push time.
   */
  public static final int CFG_DEF_PUSHTIME         = 20;
  public static final int CFG_DEF_WATCHDOG         = 4*60;    
  
  private String RE_EMAIL="^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}$";
  /**
   * Usernames and installer codes need a leading letter or digit followed by 3 to 16 more
   * characters, so 4 to 17 in all; passwords are 4 to 16 letters or digits only.
   */
  private String RE_USERNAME="^[A-Za-z0-9][\\-\\._A-Za-z0-9]{3,16}$";
  private String RE_INSTALLERCODE="^[A-Za-z0-9][\\-\\._A-Za-z0-9]{3,16}$";
  private String RE_PASSWORD="^[A-Za-z0-9]{4,16}$";
	
  @SuppressWarnings("unused")
private boolean is_registered;
  private Intellygreen dev_ig; //main creator
  
  /**
   * validateNetwork sets this to 1 once it has written the network settings; nothing in this class
   * resets it.
   */
  public int netchanged=0;

  public IntellygreenConfig(Intellygreen dev_ig){
    this.dev_ig=dev_ig;
  }


  
  /**
   * Each addParam after setContext falls under that context, so values are read back as
   * context.NAME, for example install.ISREGISTERED; the REMOTEURL and LANG defaults come from
   * dev_ig, so those fields must be set before this runs.
   */
  public void initConfig(){
    setContext("install");
      addParam(TConfigParam.P_URL,"REMOTEURL",dev_ig.cfg_remoteurl);
      addParam(TConfigParam.P_STRING,"DESCRIPTION","");
      addParam(TConfigParam.P_STRING,"ADDRESS","");
      addParam(TConfigParam.P_STRING,"NOTES","");
      addParam(TConfigParam.P_STRING,"USERNAME","");
      addParam(TConfigParam.P_STRING,"PASSWORD","");
      addParam(TConfigParam.P_EMAIL,"EMAIL","");
      addParam(TConfigParam.P_STRING,"TIMEZONE","Europe/Rome");
      addParam(TConfigParam.P_STRING,"INSTALLERCODE","");
      addParam(TConfigParam.P_BOOL,"ISREGISTERED","0");

    setContext("configuration");
      addParam(TConfigParam.P_INT,"CONNTYPE",CFG_CONNTYPE_ADSL);
      addParam(TConfigParam.P_INT,"PUSHTIME",CFG_DEF_PUSHTIME);
      addParam(TConfigParam.P_STRING,"GPRSPIN","");
      addParam(TConfigParam.P_STRING,"GPRSNUM","");
      addParam(TConfigParam.P_STRING,"GPRSPEER","tim1");
  	  addParam(TConfigParam.P_STRING,"AUXPARAM","");
  	  
      addParam(TConfigParam.P_BOOL,"SENDHISTORY","0");
      addParam(TConfigParam.P_STRING,"SYSPASSWORD","admin");
      addParam(TConfigParam.P_INT,"WATCHDOG",CFG_DEF_WATCHDOG);
      addParam(TConfigParam.P_STRING,"LANG",dev_ig.cfg_language);
      
    setContext("network");
      addParam(TConfigParam.P_INT,"IPMODE",CFG_IPMODE_STATIC);
      addParam(TConfigParam.P_IP,"IP","192.168.1.133");
      addParam(TConfigParam.P_NETMASK,"MASK","255.255.255.0");
      addParam(TConfigParam.P_IP,"GW","192.168.1.1");
      addParam(TConfigParam.P_IP,"DNSA","151.99.125.2");
      addParam(TConfigParam.P_IP,"DNSB","151.99.125.3");
      addParam(TConfigParam.P_BOOL,"USEPROXY","0");
      addParam(TConfigParam.P_STRING,"PROXYADDR","");
      addParam(TConfigParam.P_INT,"PROXYPORT","0");
    
  }

  public void loadConfig(){
	String afile=dev_ig.master.getFilename(Glob.CFG_CONFIG_DIR,Glob.CFG_WEBCONFIG_FILE);
    // When the file is missing, the defaults from initConfig stay in place.
    if(TUtil.fileExists(afile)){
      loadFromFile(afile);
    }
  }
  
  public void saveConfig(){
	String afile=dev_ig.master.getFilename(Glob.CFG_CONFIG_DIR,Glob.CFG_WEBCONFIG_FILE);
    TUtil.updateProperties(this,afile);
  }
  
  public boolean isRegistered(){
	// When the device is offline this returns false even if the flag and file exist, so
	// validateInstall then demands a password.
	if(!dev_ig.isOnline()) return false; //no internet, no registration
	String afile=regFile();
	return getBool("install.ISREGISTERED",false)&&TUtil.fileExists(afile);
  }

  public String regFile(){
	return dev_ig.master.getFilename(Glob.CFG_DATA_DIR,"reg."+dev_ig.getSerialid()+".dat");
  }

  /**
   * Returns 0 on success and ERR_PROC on any error. msg needs at least one slot and always gets a
   * translated message. The password is saved straight away.
   */
  public int validateSysPassword(String pwd,String pwd2,String[] msg){
	// The length check runs before the regex only to give its own message; checks run in order
	// short, mismatch, bad characters, so "ab_12" twice fails with ERR_BADCHARPASS.
	if(pwd==null||pwd2==null||pwd.length()<4){
      msg[0]=Lang.trad("ERR_SHORTPASS");
      return Glob.ERR_PROC;      
	}
	if(!pwd.equals(pwd2)){
      msg[0]=Lang.trad("ERR_PASSNOTMATCH");
      return Glob.ERR_PROC;
	}
	if(!pwd.matches(RE_PASSWORD)){
      msg[0]=Lang.trad("ERR_BADCHARPASS");
      return Glob.ERR_PROC;
	}
	setString("configuration.SYSPASSWORD",pwd);
    saveConfig();
	msg[0]=Lang.trad("MSG_OKPASS");
    return 0;
  }

  public String validateInstall(Propex p){
	// A missing USERNAME or EMAIL defaults to "?", which fails its regex, so both are required; a
	// missing INSTALLERCODE also gives "?" and fails, while an empty one is accepted. Returns null
	// when all fields pass, else the first translated error.
	String r=p.getString("USERNAME","?");
	if(!r.matches(RE_USERNAME)) return Lang.traderr("ERR_BADUSERNAME");
	r=p.getString("INSTALLERCODE","?");
	if(r.length()>0&&!r.matches(RE_INSTALLERCODE)) return Lang.traderr("ERR_INSTALLERCODE");
	r=p.getString("PASSWORD","");
	// An empty password passes only while isRegistered is true; otherwise it must match
	// RE_PASSWORD.
	if(!(r.length()==0&&isRegistered())&&!r.matches(RE_PASSWORD)) return Lang.traderr("ERR_BADPWD");
	r=p.getString("EMAIL","?");
	if(!r.matches(RE_EMAIL)) return Lang.traderr("ERR_BADEMAIL");
	return null;
  }

  public void applyInstall(Propex p){
	// ISREGISTERED is not in this list, so form input cannot change the registration flag.
	String[] cp={"REMOTEURL","DESCRIPTION","ADDRESS","NOTES","USERNAME","PASSWORD","EMAIL","TIMEZONE","INSTALLERCODE"};
	for(int i=0;i<cp.length;i++){
	  // An empty password, which validateInstall lets pass once registered, keeps the stored one.
	  if(!cp[i].equals("PASSWORD")||p.getString(cp[i],"").length()>0)
	    setString("install."+cp[i],p.getString(cp[i],""));
	}
  }

  /**
   * Reads fld+"1" to fld+"4" as the octets and returns them joined with dots, or null when invalid
   * or when any exception occurs; an unknown kind also gives null.
   */
  public String validateIp(Propex p,String fld,String kind){
	try{
	  int a=p.getInt(fld+"1");
	  int b=p.getInt(fld+"2");
	  int c=p.getInt(fld+"3");
	  int d=p.getInt(fld+"4");
	  if(kind.equals("dns")){
        // A DNS entry of all zeros means no server and yields an empty string rather than null;
        // any other value is checked as an ip.
        if(a==0&&b==0&&c==0&&d==0) return "";
        kind="ip";
	  }
	  if(kind.equals("ip")){
        // First and last octets must be 1 to 254 and middle ones 0 to 255, so 192,168,1,0 is
        // rejected.
        if(a<=0||a>=255) return null;
        if(b<0||b>255) return null;
        if(c<0||c>255) return null;
        if(d<=0||d>=255) return null;
      }else if(kind.equals("mask")){
    	String valid="|255|254|252|248|240|224|192|128|0|";
    	if(a<=0||a<b||b<c||c<d) return null;
        if(valid.indexOf("|"+a+"|")<0) return null;
        if(valid.indexOf("|"+b+"|")<0) return null;
        if(valid.indexOf("|"+c+"|")<0) return null;
        if(valid.indexOf("|"+d+"|")<0) return null;    	  
      }else{
        return null;
      }
	  return ""+a+"."+b+"."+c+"."+d;
	}catch(Exception e){
      return null;
    }
  }

  public boolean validateNetwork(Propex p){
	String ip,mask,gw,dnsa,dnsb;
    try{
      int ipmode=p.getInt("IPMODE");
      // An IPMODE outside 0 and 1 falls back to DHCP, and in DHCP mode the stored addresses are
      // left untouched.
      if(ipmode<0||ipmode>1) ipmode=CFG_IPMODE_DHCP;
      if(ipmode!=CFG_IPMODE_DHCP){
        ip=validateIp(p,"IP","ip");
        mask=validateIp(p,"MASK","mask");
        gw=validateIp(p,"GW","ip");      
        dnsa=validateIp(p,"DNSA","dns");
        dnsb=validateIp(p,"DNSB","dns");
        // All five addresses are checked before any is written, so one bad field leaves every
        // stored address and IPMODE unchanged.
        boolean f=ip!=null&&mask!=null&&gw!=null&&dnsa!=null&&dnsb!=null;
        if(!f) return false;
        setString("network.IP",ip);
        setString("network.MASK",mask);
        setString("network.GW",gw);
        setString("network.DNSA",dnsa);
        setString("network.DNSB",dnsb);
      }    
      setInt("network.IPMODE",ipmode);
      // Any non-empty USEPROXY value counts as on; when it is off, the address and port are
      // cleared so stale proxy data is not kept.
      boolean usep=p.getString("USEPROXY").length()>0;
      if(usep){
        setString("network.PROXYADDR",p.getString("PROXYADDR"));
        setInt("network.PROXYPORT",p.getInt("PROXYPORT"));
      }else{
    	setString("network.PROXYADDR","");
    	setInt("network.PROXYPORT",0);
      }
      setBool("network.USEPROXY",usep);
      netchanged=1;
    }catch(Exception e){
      return false;
    }
	return true;	  
  }
  
  /**
   * AUXPARAM holds key=value pairs separated by ";", so with "a=1; b=2" key "b" gives "2" and key
   * "a" gives "1"; a missing key or any exception returns def.
   */
  public String getAuxParam(String key,String def){
	try{  
  	  String aux=getString("configuration.AUXPARAM");
  	  key+="=";
  	  int p=aux.indexOf(key);
  	  if(p<0) return def;
  	  aux=aux.substring(p+key.length());
  	  p=aux.indexOf(";");
  	  if(p>=0) aux=aux.substring(0,p);
  	  aux=aux.trim();
  	  return aux;
	}catch(Exception e){
	    return def; 
	}
  }
  
  /**
   * Clamps rather than rejects values, writes them only in memory without calling saveConfig, and
   * returns false only when an exception occurs.
   */
  public boolean validateConfiguration(Propex p){
    try{
      boolean f=false;
      int conntype=p.getInt("CONNTYPE");
      if(conntype<0||conntype>1) conntype=CFG_CONNTYPE_ADSL;
      int pushtime=p.getInt("PUSHTIME");
      if(conntype==CFG_CONNTYPE_GPRS){
    	if(pushtime<dev_ig.cfg_ig_mingprspushtime) pushtime=dev_ig.cfg_ig_mingprspushtime;
      }else{
        if(pushtime<dev_ig.cfg_ig_minpushtime) pushtime=dev_ig.cfg_ig_minpushtime;
      }
      // A push time above 1440 is capped at 1440.
      if(pushtime>24*60) pushtime=24*60;
      
      boolean sendhistory=p.getString("SENDHISTORY").length()>0;

      int watchdog=p.getInt("WATCHDOG");
      if(watchdog<0) watchdog=0;
      // A positive watchdog below the push time is raised to max(3*pushtime, 240): push time 100
      // with watchdog 50 gives 300, and push time 20 with watchdog 10 gives 240; a watchdog of 0
      // stays 0.
      if(watchdog>0&&watchdog<pushtime) watchdog=Math.max(3*pushtime,CFG_DEF_WATCHDOG);	  
      
      String gprspin=p.getString("GPRSPIN").trim();
      String gprsnum=p.getString("GPRSNUM").trim();
      String gprspeer=p.getString("GPRSPEER").trim();
      String auxparam=p.getString("AUXPARAM").trim();

      setInt("configuration.CONNTYPE",conntype);
      setInt("configuration.PUSHTIME",pushtime);
      setBool("configuration.SENDHISTORY",sendhistory);      
      setString("configuration.GPRSPIN",gprspin);
      setString("configuration.GPRSNUM",gprsnum);
      setString("configuration.GPRSPEER",gprspeer);
      setString("configuration.AUXPARAM",auxparam);
      setInt("configuration.WATCHDOG",watchdog);
    }catch(Exception e){
      return false;
    }
	return true;
  }
  
  
  /**
   * Returns the remote error code; only a 0 result sets the flag, writes the reg file and saves
   * the config, in that order so the saved file holds the flag.
   */
  public int registerInstall(){
	String sid=dev_ig.serialid,sec;
	sec="install";		
	int err=dev_ig.higeco.registerInstall(
                    sid,
                    getConf(sec,"DESCRIPTION"),
                    getConf(sec,"ADDRESS"),
                    getConf(sec,"NOTES"),
                    getConf(sec,"USERNAME"),
                    getConf(sec,"PASSWORD"),
                    getConf(sec,"EMAIL"),
                    getConf(sec,"INSTALLERCODE"));
	if(err==0){
	  setBool("install.ISREGISTERED",true);
	  try{
	    TUtil.writeFile(regFile(),"1");   //signal registered
        saveConfig();  
	  }catch(Exception e){
	  }
	}
    return err;
  }
  
}
