/*
 * Serves the device's administration web pages. Each request for index.html first handles
 * language, login and logout, then picks a page name through remapPage and runs the matching proc
 * handler. Each handler reads and changes the shared device object dev_ig and its igconfig, and
 * fills template variables in wreq._VARS. remapPage is also used by remapIncludeFile, so the same
 * access rules (login, offline, firmware upload, old firmware) decide both the page handler and
 * the included HTML file. commonStuff must run before remapPage because it performs the login that
 * remapPage checks, and finalStuff runs after the handlers even if one throws.
 */
package prilera;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

public class WebServerIntellygreen extends TWebServer 
{
  /**
   * Device object taken from the master at construction; every handler reads device state and
   * configuration through it.
   */
  private Intellygreen dev_ig;

  public WebServerIntellygreen(TMaster master)
		{ super(master); 
		  dev_ig=master.dev_ig;
		}
  
  @Override
  public void procRequest(TWebRequest wreq)
	 { String htmlpage=wreq.res_file;
     // With no language saved in the configuration, the language code sent with the request
     // selects the translation file lang_<code>.dat, but only if isLangCode accepts it.
     if (dev_ig.igconfig.getString("configuration.LANG","").equals("") && isLangCode(wreq.lang))
       Lang.loadFromFile(master.getFilename(Glob.CFG_CONFIG_DIR,"lang_"+wreq.lang+".dat"));
     // Only index.html gets page processing; every other file goes straight to the base class at
     // the end of this method.
     if (htmlpage!=null && htmlpage.equals("index.html"))
      { try 
         {commonStuff(wreq);
          String page=remapPage(null,wreq);
          // Login-protected handlers run only when login is disabled or the session is logged in;
          // remapPage has already turned unauthorised requests into "login".
          if (wreq!=null && (dev_ig.cfg_ig_nologin || wreq.isLogged()))
           { if (page.equalsIgnoreCase("network")) procNetwork(wreq);
             if (page.equalsIgnoreCase("install")) procInstall(wreq);
             if (page.equalsIgnoreCase("configuration")) procConfiguration(wreq);
             if (page.equalsIgnoreCase("history")) procHistory(wreq);
             if (page.equalsIgnoreCase("manteinance")) procManteinance(wreq);
           }  
             // Status is handled outside the login check, so the status variables are filled even
             // with no login.
             if (page.equalsIgnoreCase("status")) procStatus(wreq);
         } 
         catch(Exception e) { wreq.addError(Glob.ERR_PROC,"Error processing command: "+e.toString()); }
         finalStuff(wreq);
         
          wreq.errorSum(); 
       }  
     super.procRequest(wreq);
   }   

  
  /**
   * Resolves the page to show, defaulting to "status". Later rules override earlier ones: unknown
   * page, then firmware upload, then login, then no device, then old firmware.
   */
  public String remapPage(String page,TWebRequest wreq)
  {if (page==null) page=wreq.GET_Param("page","status");
   String s="|default|status|login|install|configuration|history|network|manteinance|nodevice";
   // Whitelist check with delimiters on both sides: "history" matches "|history|", but a partial
   // name such as "hist" does not match and falls back to "status".
   if ((s+"|").indexOf("|"+page+"|")<0) page="status";
   boolean f=dev_ig.isOnline();
   // While the device is offline and a firmware upload reports a percentage (any value of 0 or
   // more), every page is forced to status.
   if (!f && dev_ig.getFirmwarePerc()>=0) page="status";
   // The login requirement is checked after the firmware rule, so an unauthenticated user sees
   // login even during an upload.
   if (!dev_ig.cfg_ig_nologin && !wreq.isLogged()) page="login";
   // Install and history need the device online; otherwise the "nodevice" page is shown.
   if (!f && (page.equalsIgnoreCase("install") || 
              page.equalsIgnoreCase("history"))
      )  page="nodevice";
   // If the device firmware is not recent, install, history and configuration fall back to status.
   if (!dev_ig.recentVersion())
    {s="|install|history|configuration|";
     if (s.indexOf(page)>=0)  page="status";
    }
   return page;
  }

    
  @Override
  public String remapIncludeFile(String file,TWebRequest wreq)
   { if (file.equalsIgnoreCase("default")) file="status";
     file=remapPage(file,wreq); // remap main page
     return file+".html";
   }

  
  /**
   * Fills the variables shared by all pages (online flag and description, serial id, logout link)
   * and processes logout and login buttons.
   */
  public void commonStuff(TWebRequest wreq)
   {if (wreq!=null) procLang(wreq);
    boolean f=dev_ig.isOnline();
    wreq._VARS.setBool("ONLINE",f);
    String desc=f ? "ONLINE" : "OFFLINE";
    // Offline with a firmware upload in progress: the description shows the percentage, and
    // AUTORELOAD asks the page to reload itself (value 8) so progress can be followed.
    if (!f) // we are offline: prepare autoreload page
     { int p=dev_ig.getFirmwarePerc();
       if (p>=0)
        { desc+=" (UPLOADING FIRMWARE "+p+"%)";
          wreq._VARS.setString("INTRO",Lang.trad("MSG_NOTURNOFF"));
          wreq._VARS.setString("AUTORELOAD","8");
        }
     }
    wreq._VARS.setString("ONLINEDESC",desc);
    // The serial id is shown only while online; otherwise the placeholder "[OFFLINE]" is shown.
    wreq._VARS.setString("SERIALID",f && dev_ig.serialid!=null ? dev_ig.serialid : "[OFFLINE]");
   // Logout takes priority over a password sent in the same request; setting ulevel to 0 ends the
   // logged-in state.
   if (wreq.VARS_Param("BTLOGOUT",null)!=null) 
     wreq.sess.ulevel=0;
   else if (!wreq.isLogged() && wreq.VARS_Param("FLD_PASSWORD",null)!=null)
    {String uname="admin";
     String passwd=wreq.VARS_Param("FLD_PASSWORD","");
     if (!doLogin(uname,passwd,wreq)) wreq.addError(Glob.ERR_BADLOGIN,Lang.trad("ERR_WRONG_PASSWORD"));
    }
   // The value closes the current menu item and opens a new one, so the template gets an extra
   // LOGOUT entry.
   if (wreq.isLogged()) wreq._VARS.setString("LILOGOUT","</a></li><li><a href=\"#\" onClick=\"return doLogout()\">LOGOUT");
   
  }
  

  /**
   * Sets ISREGISTERED to "1" or "0" and picks the translation key REGISTEREDY or REGISTEREDN from
   * the install registration state.
   */
  public void finalStuff(TWebRequest wreq)
   {boolean f=dev_ig.igconfig.isRegistered();
    wreq._VARS.setString("ISREGISTERED",f?"1":"0");
    wreq._VARS.setString("ISREGISTEREDYN",Lang.trad("REGISTERED"+(f?"Y":"N")));
   }
  
  
  
  /**
   * Checks the password against configuration.SYSPASSWORD. On a match, registers an admin session
   * and stores it through setSession; otherwise the session is left unchanged.
   */
  public boolean doLogin(String uname,String password,TWebRequest wreq)
  {String pwd=dev_ig.igconfig.getString("configuration.SYSPASSWORD");
   if (uname.equalsIgnoreCase("admin") && password.equals(pwd))
    { wreq.sess.registerUser(uname,TSession.ULEV_ADMIN,TSession.UID_SYS);
      setSession(wreq.sess);
      return true;
    }
   return false;
  }
  
  /**
   * Accepts null or any code without '/', '\\', ".." or NUL, because the code is put into the file
   * name lang_<code>.dat inside the config directory.
   */
  private static boolean isLangCode(String lang)
  {return lang==null || (lang.indexOf('/')<0 && lang.indexOf('\\')<0 &&
                         lang.indexOf("..")<0 && lang.indexOf('\0')<0);
  }

  /**
   * A language posted as LANG is saved to the configuration and loaded at once, then the runtime
   * config is written. An empty or rejected value changes nothing.
   */
  public void procLang(TWebRequest wreq)
  {String lang=wreq.POST_Param("LANG","");
   if (lang.equals("")==false && isLangCode(lang))
    { dev_ig.igconfig.setString("configuration.LANG",lang);
      dev_ig.igconfig.saveConfig();
      Lang.loadFromFile(master.getFilename(Glob.CFG_CONFIG_DIR,"lang_"+dev_ig.igconfig.getString("configuration.LANG","")+".dat"));
      master.writeRtConfig();
    }
  }           
  
  /**
   * Builds the status page: a table of device data, evidence entries, the signal-strength row,
   * checkpoint and install description.
   */
  public void procStatus(TWebRequest wreq) // process status page
     { boolean frecent=dev_ig.recentVersion();
       Vector v=dev_ig.getDATInfo();
      String evidence="";
      StringBuffer sbuf=new StringBuffer(Lang.trad("HTML.DATHEAD"));
      StringBuffer evbuf=new StringBuffer();
      int n;
      // Each entry of getDATInfo is a '|' separated record: label, value, unit (may be empty),
      // flags as an integer. The BIT_EVIDENCE flag chooses between the table pass and the evidence
      // pass.
      if (v!=null && (n=v.size())>0)
        { for(int i=0; i<n; i++)
           { String r=(String)v.get(i);
             String arr[]=r.split("\\|");
             int flags=Integer.parseInt(arr[3]);
             if ((flags&Intellygreen.BIT_EVIDENCE)==0) // not a Evidence unit
              { sbuf.append("<tr><td class=\"label\">"+arr[0]+"</td>\n");  
                // The unit is appended in brackets only when present, e.g. value 12 with unit V
                // gives "12 [V]".
                String um=arr.length>2 && arr[2].length()>0 ? " ["+arr[2]+"]" : "";
                sbuf.append("<td class=\"val\">"+arr[1]+um+"</td>\n");
                sbuf.append("</tr>");
              }
           }
         // estraggo Evidence
         for(int i=0; i<n; i++)
           { String r=(String)v.get(i);
             String arr[]=r.split("\\|");
             int flags=Integer.parseInt(arr[3]);
             if ((flags&Intellygreen.BIT_EVIDENCE)!=0) // e' una Evidence
               evbuf.append(String.format(Lang.trad("HTML_EVIDENCE")+"\n",arr[0],arr[1],arr.length>2 && arr[2].length()>0 ? " "+arr[2] : ""));
           }
         }
      // The table start tag is inserted at position 0, before the DATHEAD heading that the buffer
      // was created with.
      sbuf.insert(0,"<table class=\"tabledat\">"); 
      sbuf.append("</table>\n");
      String r="";
      if (!frecent) r=Lang.trad("FIRMWARE_UPGRADE_REQUIRED")+" "+dev_ig.getFirmwareDesc();
      int csq=dev_ig.getIkeyCsq();
      String net=dev_ig.getIkeyNet();
      String html_csq="";
      // In ADSL mode CSQ stays empty, so no signal row appears; two special CSQ values show a
      // message instead of bars.
      if (csq!=IKey.CSQ_ADSL_MODE)
      	{  
      	  String divs="";
          if (csq==IKey.CSQ_IKEY_NOT_FOUND) divs=Lang.trad("CSQ_IKEY_NOT_FOUND");
      	  else if (csq==IKey.CSQ_UNKNOWN) divs=Lang.trad("CSQ_UNKNOWN");
      	  else
      	   {  
             int bars=10;
      	     // Scales the signal to ten bars and fills every bar with index up to lev. With csq 15
      	     // and a maximum of 31, lev is round(150/31)=5, giving six filled bars and four empty
      	     // ones; csq 0 still fills one bar.
      	     int lev=(int)Math.round(1.0*csq*bars/dev_ig.cfg_ikeycsq_max);
      	     for(int i=0; i<bars; i++)
      	       {if (i<=lev)
      	          {if (net.equals("2G")) divs+="<div class=\"csq_ok\">&nbsp;</div>";
      	           else divs+="<div class=\"csq_ok_3g\">&nbsp;</div>";
      	          }
      	        else divs+="<div class=\"csq_ko\">&nbsp;</div>";
      	       }
      	   }  
          html_csq="<tr class=\"csq\"><td align=\"right\">"+Lang.trad("CSQ_LABEL")+"</td>"+
                      "<td>"+
                          divs+
                      "</td>"+
                   "</tr>\n";
      	}
      wreq._VARS.setString("CSQ",html_csq);
   	  // With old firmware, both the evidence and the data table are replaced by the upgrade
   	  // message plus the firmware description.
   	  wreq._VARS.setString("EVIDENCE",frecent ? evbuf.toString() : r);
   	  wreq._VARS.setString("TABLEDAT",frecent ? sbuf.toString() : r);
   	  wreq._VARS.setString("CHECKPOINT",dev_ig.checkpointString());
   	  wreq._VARS.setString("DESCRIPTION",dev_ig.igconfig.getString("install.DESCRIPTION",""));
      
     }

  /**
   * Shows and saves installation data. On save, posted FLD_ fields are validated, compared with
   * the stored values, applied, saved and then registered remotely.
   */
  public void procInstall(TWebRequest wreq) // process installation page
     { IntellygreenConfig igconfig=dev_ig.igconfig;
       boolean freg=igconfig.isRegistered();
       boolean b;
       b=igconfig.getBool("configuration.SENDHISTORY"); 
       wreq._VARS.setString("INSTALL_SENDHISTORY",b ? "YES": "NO");
       // Stored install.* values are loaded first, so posted FLD_ fields copied on save take their
       // place in the page variables.
       igconfig.copyVars(wreq._VARS,"install.","",1,true); // copy all "install.XXX" variables as "XXX"
       if (wreq.POST_Param("BTSAVEINSTALL",null)!=null) // save install 
        { wreq._VARS.copyVars(wreq._VARS,"FLD_","",1,true); // copy all FLD_xxx variables as xxx
          String s=igconfig.validateInstall(wreq._VARS); // validate install fields
          if (s!=null) wreq.addError(Glob.ERR_BADCONFIGPARAM,s);
          else
           {if (!wreq._VARS.getString("REMOTEURL","").equals(igconfig.getString("install.REMOTEURL","")) ||
                !wreq._VARS.getString("TIMEZONE","").equals(igconfig.getString("install.TIMEZONE","")))
             { String afile=dev_ig.master.getSubdir(Glob.CFG_DATA_DIR)+"checkpoint."+dev_ig.getSerialid()+".dat";
               if (TUtil.deleteFile(afile))
                 log.inf(MOD,"Remote URL and/or Time zone changed, checkpoint file removed"); 
               else log.inf(MOD,"Error occured during checkpoit file deletion"); 
               dev_ig.loadCheckpoint();
                 if (!wreq._VARS.getString("TIMEZONE","").equals(igconfig.getString("install.TIMEZONE","")))
                    {try
                      { TimeZone.setDefault(TimeZone.getTimeZone(wreq._VARS.getString("TIMEZONE","")));
                        dev_ig.setIGClock();
                        }
                       catch(Exception e) {}
           
                    }
             }
               
            igconfig.applyInstall(wreq._VARS); // apply install fields 
            igconfig.saveConfig();
            int mode=igconfig.getInt("configuration.CONNTYPE",IntellygreenConfig.CFG_CONNTYPE_ADSL);
            boolean fconnected=true;
            // In GPRS mode registration needs a link; ikeyConnect returning 0 counts as connected,
            // and the link is dropped after registration.
            if (mode==IntellygreenConfig.CFG_CONNTYPE_GPRS) fconnected=dev_ig.ikeyConnect()==0;
            if (fconnected)
             { int err=igconfig.registerInstall(); // register install on higeco server
               // A non-zero code is shown with the escaped last error text. A zero code is passed
               // to addError with the success message.
               if (err!=0) // error
                wreq.addError(err,Lang.trad("ERR_REGISTERINSTALL")+" ["+htmlentities(dev_ig.higeco.last_err)+"]");
               else 
                wreq.addError(err,Lang.trad("OK_REGISTERINSTALL")); 
               if (mode==IntellygreenConfig.CFG_CONNTYPE_GPRS) dev_ig.ikeyDisconnect();
              }  
            else wreq.addError(Glob.ERR_IKEYCONNECT,Lang.trad("CSQ_IKEY_NOT_FOUND")); 
           }  
         }
       // The button label key becomes BTREGISTERMOD once the install is registered, otherwise
       // BTREGISTER.
       wreq._VARS.setString("LABREGISTER",Lang.trad("BTREGISTER"+(freg?"MOD":"")));
     }

    /**
     * Splits a dotted address "a.b.c.d" into variables name1..name4. Any string that does not
     * split into exactly four parts gives four empty fields.
     */
    public void pushIp(String varname,String ip,TWebRequest wreq) // push IP (x.x.x.x) splitting it to x1..x4
     { String def[]={"","","",""};
       String arr[]=ip.split("\\.");        
       if (arr.length!=4) arr=def;
       for(int i=0; i<4; i++) wreq._VARS.setString(varname+(i+1),arr[i]);  
     }

  /**
   * Handles the network page: connectivity test, saving network settings, reboot, then filling the
   * form from the stored configuration.
   */
  public void procNetwork(TWebRequest wreq) // process network 
    { 
      String res="";
      String host=wreq.POST_Param("FLD_TESTHOST","www.google.com");
      IntellygreenConfig igconfig=dev_ig.igconfig;
      if (wreq.POST_Param("BTTESTNET",null)!=null) // test network
       { int mode=igconfig.getInt("configuration.CONNTYPE",IntellygreenConfig.CFG_CONNTYPE_ADSL);
         boolean fconnected=true;
         if (mode==IntellygreenConfig.CFG_CONNTYPE_GPRS) fconnected=dev_ig.ikeyConnect()==0;
         if (fconnected)
           {String command=dev_ig.cfg_ig_ping+" "+host;
             String strm[]={"",""}; 
             // The host must start with a letter, digit, '.' or ':', and after that may also
             // contain '-'. Anything else is reported as "Invalid test host" without running the
             // command.
             if (host!=null && host.matches("[A-Za-z0-9.:][A-Za-z0-9.:\\-]*")) // only plain host names/addresses reach the shell
              { int exitValue=TUtil.shellExec(command,strm);
                res="Exit value: "+exitValue+"\n\nOut:"+strm[0]; 
                if (strm[1]!=null && strm[1].length()>0) res+="\n\nErrors:"+strm[1];
              }
             else res="Invalid test host";
             // The output is HTML-escaped before going into TESTNET, and the posted fields are
             // copied back so the form keeps what was typed.
             wreq._VARS.setString("TESTNET",TWebRequest.htmlentities(res));
             wreq._VARS.copyVars(wreq._VARS,"FLD_","",1,true); // copy all FLD_xxx variables as xxx
             if (mode==IntellygreenConfig.CFG_CONNTYPE_GPRS) dev_ig.ikeyDisconnect();
           }
         else
           { wreq._VARS.setString("TESTNET",TWebRequest.htmlentities(Lang.trad("CSQ_IKEY_NOT_FOUND")));
             wreq._VARS.copyVars(wreq._VARS,"FLD_","",1,true); // copy all FLD_xxx variables as xxx
           }
       }
      if (wreq.POST_Param("BTSAVENETWORK",null)!=null) // save network 
       { wreq._VARS.copyVars(wreq._VARS,"FLD_","",1,true); // copy all FLD_xxx variables as xxx
         // Success and failure both use addError; code 0 carries the confirmation message.
         if (igconfig.validateNetwork(wreq._VARS)) 
          { igconfig.saveConfig();
            wreq.addError(0,Lang.trad("MSG_OKNETWORK"));
          }  
         else 
          wreq.addError(Glob.ERR_PROC,Lang.trad("ERR_BADNETWORK"));
       }
      if (wreq.POST_Param("BTREBOOT",null)!=null) // reboot
        if (TUtil.os_id==TUtil.OS_WIN)
          { wreq.addError(Glob.ERR_PROC,Lang.trad("ERR_WINREBOOT"));
            dev_ig.exitApp(5,true);
          }  
         else 
          { dev_ig.exitApp(5,true);
            wreq.addError(0,Lang.trad("MSG_OKREBOOT"));
          } 
      // The form is filled from igconfig after any save above, so it shows the values now stored.
      String fld_ip=igconfig.getString("network.IP");
      String fld_gw=igconfig.getString("network.GW");
      String fld_mask=igconfig.getString("network.MASK");
      String fld_dnsa=igconfig.getString("network.DNSA");
      String fld_dnsb=igconfig.getString("network.DNSB");
      int fld_ipmode=igconfig.getInt("network.IPMODE");
      pushIp("IP",fld_ip,wreq); // push IP into "IP1".."IP4" variables
      pushIp("GW",fld_gw,wreq);
      pushIp("MASK",fld_mask,wreq);
      pushIp("DNSA",fld_dnsa,wreq);
      pushIp("DNSB",fld_dnsb,wreq);
      wreq._VARS.setInt("NETCHANGED",igconfig.netchanged);
      wreq._VARS.setString("IPMODE",""+fld_ipmode);
      // Sets IPMODE0 and IPMODE1 so that only the radio button equal to the stored mode gets
      // "checked".
      for(int i=0; i<2; i++) wreq._VARS.setString("IPMODE"+i,(fld_ipmode==i) ? "checked" : "");
      wreq._VARS.setBool("USEPROXY",igconfig.getBool("network.USEPROXY")); 
      wreq._VARS.setString("USEPROXY0",igconfig.getBool("network.USEPROXY") ? "checked" : ""); 
      wreq._VARS.setString("PROXYADDR",igconfig.getString("network.PROXYADDR"));  
      wreq._VARS.setInt("PROXYPORT",igconfig.getInt("network.PROXYPORT"));  
      wreq._VARS.setString("TESTHOST",host); 
    }



    /**
     * Builds a select of integers first..last inclusive, with the option equal to def selected.
     * For example ("FLD_MM1",1,12,3) gives twelve options with 3 selected; a def outside the range
     * selects none.
     */
    public String mkIntCombo(String name,int first,int last,int def)
     {String s="<select name=\""+name+"\" id=\"id"+name+"\">";
       for(int i=first; i<=last; i++)
         {String sel= i==def ?  "SELECTED=\"SELECTED\"" : "";
          s+=String.format("<option value=\"%d\" %s>%d</option>\n",i,sel,i);  
         }
        s+="</select>";
       return s;
     }
    

    public void procHistory(TWebRequest wreq) // process history page
       { Calendar cc=Calendar.getInstance();
         cc.setTime(wreq.req_date);
         int yy1,yy2,dd1,dd2,mm1,mm2;
         yy1=cc.get(Calendar.YEAR);
         yy2=yy1;
         dd1=cc.get(Calendar.DAY_OF_MONTH);
         dd2=dd1; // today
         mm1=cc.get(Calendar.MONTH)+1;
         mm2=mm1;
         int firstrec[]={0,0};
         // getFirstRec fills firstrec[0] with a date packed as yyyymmdd, which is shown as
         // dd/mm/yyyy; if it returns false, placeholder text is shown.
         String firstdd=dev_ig.getFirstRec(firstrec) ? String.format("%02d/%02d/%d",firstrec[0]%100,(firstrec[0]/100)%100,firstrec[0]/10000) : "<sconosciuto>";
         wreq._VARS.setString("FIRSTRECDAY",firstdd);
             
         if (wreq.POST_Param("BTGETHISTORY",null)!=null) // fetch historical data
          { boolean f=false; // assume error
            wreq._VARS.copyVars(wreq._VARS,"FLD_","",1,true); // copy all FLD_xxx variables as xxx
            // f becomes true only if all six fields parse as integers. Fields parsed before a
            // failure keep their new values for the combos below.
            try
             {yy1=Integer.parseInt(wreq.POST_Param("FLD_YY1",yy1+"")); yy2=Integer.parseInt(wreq.POST_Param("FLD_YY2",yy2+""));
              mm1=Integer.parseInt(wreq.POST_Param("FLD_MM1",mm1+"")); mm2=Integer.parseInt(wreq.POST_Param("FLD_MM2",mm2+""));
              dd1=Integer.parseInt(wreq.POST_Param("FLD_DD1",dd1+"")); dd2=Integer.parseInt(wreq.POST_Param("FLD_DD2",dd2+""));
              Calendar cc1=Calendar.getInstance();
              Calendar cc2=Calendar.getInstance();
              cc1.set(yy1,mm1-1,dd1);
              cc2.set(yy2,mm2-1,dd2); // this is the biggest date that will be fetched
              f=true; // ok      
             }
            catch(Exception e){}  
            if (!f) wreq.addError(Glob.ERR_BADPARAM,Lang.traderr("ERR_BADDATE"));
            else // date ok
             { int t1=dd1+100*mm1+10000*yy1;
               int t2=dd2+100*mm2+10000*yy2;
               if (t2<t1) wreq.addError(Glob.ERR_BADPARAM,Lang.traderr("ERR_BADDATE"));
               else // ready to fetch
                { LogTable lt=new LogTable(dev_ig); // new fetch 
                  lt.activateCsvBuffer(true);
                  int err=lt.fetchLog(t1,t2);
                  
                  if (err==0) // fetch OK
                    { if (lt.size()>0) // there is some data
                       { wreq.setVirtual(true); 
                         wreq.setResponseString(lt.getCSvBuffer());
                         wreq.setContentType(TWebRequest.MIME_TEXT_CSV);
                         wreq.addResponseHeader("Content-Disposition: attachment;filename=\"ig"+t1+"-"+t2+".csv\"");
                         wreq.setError(HTTP_OK);
                       }
                       else
                       wreq.addError(Glob.ERR_PROC,Lang.traderr("ERR_NODATA"));
                    }
                  else wreq.addError(Glob.ERR_PROC,Lang.traderr("ERR_FETCHDATA"));
                }  
             }
          }
          
       // The combos always show the last chosen or default dates, whether or not a fetch ran.
       wreq._VARS.setString("CMBDD1",mkIntCombo("FLD_DD1",1,31,dd1));
       wreq._VARS.setString("CMBMM1",mkIntCombo("FLD_MM1",1,12,mm1));
       wreq._VARS.setString("CMBDD2",mkIntCombo("FLD_DD2",1,31,dd2));
       wreq._VARS.setString("CMBMM2",mkIntCombo("FLD_MM2",1,12,mm2));
       wreq._VARS.setInt("YY1",yy1);
       wreq._VARS.setInt("YY2",yy2);
                  
     }


  /**
   * Saves configuration on request, then loads all configuration.* values into unprefixed page
   * variables so the form shows what is stored.
   */
  public void procConfiguration(TWebRequest wreq) // process configuration page
     { IntellygreenConfig igconfig=dev_ig.igconfig;
       if (wreq.POST_Param("BTSAVECONFIGURATION",null)!=null) // save configuration button 
         {wreq._VARS.copyVars(wreq._VARS,"FLD_","",1,true); // copy all FLD_xxx variables as xxx
          if (igconfig.validateConfiguration(wreq._VARS)) 
           {igconfig.saveConfig();
            wreq.addError(0,Lang.trad("MSG_OKCONFIGURATION"));
           }  
          else 
           wreq.addError(Glob.ERR_PROC,Lang.trad("ERR_BADCONFIGURATION"));
         }
       igconfig.copyVars(wreq._VARS,"configuration.","",1,true); // copy all "configuration.".xxx  variables as "xxx"
       int n=igconfig.getInt("configuration.CONNTYPE",IntellygreenConfig.CFG_CONNTYPE_ADSL);
       // Marks the option CONNTYPE<n> matching the stored connection type as selected.
       wreq._VARS.setString("CONNTYPE"+n,"SELECTED=\"SELECTED\"");
       String peer=igconfig.getString("configuration.GPRSPEER","tim1");
       // Three known peer strings select PEER0, PEER1 or PEER2; any other stored peer leaves no
       // option selected.
       if (peer.equals("tim1")) wreq._VARS.setString("PEER0","SELECTED=\"SELECTED\"");
       else if (peer.equals("vodafone1")) wreq._VARS.setString("PEER1","SELECTED=\"SELECTED\"");
       else if (peer.equals("wind1")) wreq._VARS.setString("PEER2","SELECTED=\"SELECTED\"");
       boolean b=igconfig.getBool("configuration.SENDHISTORY");
       wreq._VARS.setString("FSENDHISTORY",b ? "CHECKED=\"CHECKED\"" : ""); 
       wreq._VARS.setInt("MINPUSHTIME",dev_ig.cfg_ig_minpushtime);  
       wreq._VARS.setInt("MINGPRSPUSHTIME",dev_ig.cfg_ig_mingprspushtime);  
       } 
  

  
  /**
   * Handles uploads, password change and reboot. The exit-only checkbox is offered only when
   * cfg_cbxexitonly is set.
   */
  public void procManteinance(TWebRequest wreq) // process manteinance page
   {boolean cbx=dev_ig.cfg_cbxexitonly;    // show the exit-only option
    if (wreq.POST_Param("BTFIRMWARE",null)!=null) 
       {// buttons dispatching comes here
        TMultipartPart part=wreq.multiform.getPart("FLD_FIRMWARE");
        String file=part!=null ? part.getFilename().toLowerCase() : null;  
        // The file type comes from the lower-cased upload name: .bin is device firmware, .igf is
        // saved as upgrade.zip, and any other name is rejected.
        if (file!=null && (file.endsWith(".igf") || file.endsWith(".bin")))
         { if (file.endsWith(".bin"))
            { String destfile=dev_ig.master.getFilename(Glob.CFG_TEMP_DIR,Glob.CFG_FIRMWAREFILE);
              // The device firmware is accepted only if it is saved to the temp firmware file and
              // TUtil.fileSize reports less than 200000.
              boolean f=wreq.multiform.partToFile("FLD_FIRMWARE",destfile) && TUtil.fileSize(destfile)<200000;
              if (f) // file saved, try to prepare firmware
                { log.inf(MOD,"Upgrading Intellygreen firmware ...");
                  f=dev_ig.uploadFirmware(destfile);
                }
             if (f) // success
               {commonStuff(wreq);
                wreq.addError(Glob.ERR_PROC,Lang.trad("MSG_INSTALLIGFIRMWARE")); // finish, prepare status page
               }  
             else // error
               wreq.addError(Glob.ERR_PROC,Lang.trad("ERR_INSTALLFIRMWARE")); 
           }
          else // upgrade admin.
           {String destfile=dev_ig.master.getFilename(Glob.CFG_TEMP_DIR,"upgrade.zip");
            if (wreq.multiform.partToFile("FLD_FIRMWARE",destfile))
             {wreq.addError(0,Lang.trad("MSG_INSTALLFIRMWARE"));
             }
           else wreq.addError(Glob.ERR_PROC,Lang.trad("ERR_INSTALLFIRMWARE")); // error saving the file
          }
         }  
       else // not a .igf or .bin file
        wreq.addError(Glob.ERR_PROC,Lang.trad("ERR_BADFIRMWARE"));
      }  
     if (wreq.POST_Param("BTCHANGEPWD",null)!=null) // change password 
       { String pwd=wreq._POST.getString("FLD_PASSWORD",null); 
         String pwd2=wreq._POST.getString("FLD_PASSWORD2",null); 
         int err;
         String msg[]={""};
         // validateSysPassword checks both entries and returns an error code, writing the text for
         // the user into msg[0]; both are passed on to the page.
         err=dev_ig.igconfig.validateSysPassword(pwd,pwd2,msg);
         wreq.addError(err,msg[0]); 
       }
     if (wreq.POST_Param("BTREBOOT",null)!=null) // reboot
        {boolean fexitonly=wreq.POST_Param("FLD_EXITONLY","").length()>0;
        if (TUtil.os_id==TUtil.OS_WIN)
          { wreq.addError(Glob.ERR_PROC,Lang.trad("ERR_WINREBOOT"));
            dev_ig.exitApp(5,!fexitonly); 
          }  
         else 
          { dev_ig.exitApp(5,!fexitonly);
            wreq.addError(0,Lang.trad("MSG_OKREBOOT"));
          } 
        }  
      wreq._VARS.setString("EXITONLY",cbx ? Lang.trad("HTML_EXITONLY") : "");
     }    

  

}
