/*
 * Tracks one alarm column over successive log lines, where a value starting with '*' means the
 * alarm is on. Each off-to-on change records a start time, and each on-to-off change moves the
 * start/stop pair into the ended list. The open start time is kept in a per-column file, which the
 * constructor reads back, so an active alarm survives a restart. getJson reports the ended alarms
 * plus any active one, and commit writes or deletes the file only when fchanged is set.
 */
package prilera;

import java.util.Vector;

public class LogAlarm{
    
  public int utc_start;
  public int utc_stop;

  private LogHead head;

  private Intellygreen dev_ig;	 

  public boolean active;
  public boolean fchanged;
  private Vector ended;
  
  public LogAlarm(Intellygreen ig,LogHead head){
	this.head=head;
	dev_ig=ig;
	String afile=getAlarmFilename();

    utc_stop=0;
	utc_start=0;
	try{  
	  // A missing or unparsable file leaves the alarm inactive with start 0.
	  String s=TUtil.readFile(afile).trim();
	  utc_start=Integer.parseInt(s);
	  active=true;
	}catch(Exception e){
	}
  }
    
  public String getAlarmFilename(){
	return dev_ig.master.getFilename(Glob.CFG_DATA_DIR,String.format("alm%03d",head.colid));
  }
  
  
  public boolean updateValue(LogLine le){
	String s=le.values[head.csvpos];
	boolean ison=(s!=null&&s.length()>0&&s.charAt(0)=='*');
	if(ison){
	  if(!active){
		// Times are the line's utc plus the column id, so utc 1000 on column 7 gives 1007.
		utc_start=le.utc+head.colid;
		active=true;
		fchanged=true;
      }
	}else{
	  if(active){
        utc_stop=le.utc+head.colid;
	    if(ended==null) ended=new Vector();
        int a[]={0,0};
        a[0]=utc_start;
        a[1]=utc_stop;
        ended.add(a);
        utc_stop=0;
        utc_start=0;
        active=false;
	    fchanged=true;
	  }
	}
    return fchanged;
  }

  /**
   * A stop of 0 marks the alarm as still active; getJson passes utc_stop for the active entry, and
   * updateValue keeps it at 0.
   */
  public String fmtJsonAlarm(String name,int start,int stop){
	return String.format("[\"%s\",%d,%d,\"%s\",\"%s\"]",
			HigecoFace.jsonStr(name),
			start,
			stop,
			(stop>0)?"ENDED_ALARM":"ALARM_ATTIVO",
		    "Default");	
  }
  
  public String getJson(){
	String s="";
	if(ended!=null){
      for(int i=0;i<ended.size();i++){
        int a[]=(int[])ended.get(i);
        if(s.length()>0) s+=",";
        s+=fmtJsonAlarm(head.label,a[0],a[1]);
      }
	}
	if(active){
      if(s.length()>0) s+=",";
      s+=fmtJsonAlarm(head.label,utc_start,utc_stop);	  
	}
	return s;
  }

  public void commit(){
    if(!fchanged) return;
	String afile=getAlarmFilename();
	if(active){
      try{
        TUtil.writeFile(afile,""+utc_start);
      }catch(Exception e){}
	}else{
	  TUtil.deleteFile(afile);
	}
	fchanged=false;
  }
  
}
