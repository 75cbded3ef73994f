/*
 * Describes one log column: its id, label, unit and position in the CSV row. setFlags and setUM
 * derive whether the column is sent to the remote side, whether it is digital and whether it is an
 * alarm. Other classes read these to format values and JSON.
 */
package prilera;

public class LogHead{
    
  public String serialid;
  public int colid;
  public String label;
  public boolean f_alarm;
  public int flags;
  public String um;
  public int csvpos;     //file -> pos
  
  private boolean f_digital;
  private boolean f_send;
  
  public LogHead(String serialid,int id){
	this.colid=id;
	this.serialid=serialid;
  }

  public void setFlags(int flags){
	this.flags=flags;
	f_send=(colid!=1&&colid!=101)&&(flags!=1); //col 1,101,and "inhibited flags" are skipped
  }
  
  public void setUM(String um){
    this.um=um;
    f_digital=(um!=null&&um.equals("[*]"));
	// Because a digital unit is exactly "[*]", its second character is always '*', so every
	// digital column except column 5 is an alarm.
	f_alarm=f_digital&&um.charAt(1)=='*'&&colid!=5;
  }
  
  public String getFullId(){
    // Column 7 gives "1000000007"; this serves as both name and id in getJsonLabel.
    return "1000000"+String.format("%03d",colid);  
  }
  
  public boolean isDigital(){ return f_digital; }
  public boolean isAlarm(){ return f_alarm; }
  public boolean sendToRemote(){ return f_send; }

  public String getHigecoType(){//{"utc","ana","dig"};
    if(colid==1) return "utc";
	return isDigital()?"dig":"ana";
  }
  
  public String getJsonLabel(){
	String name=HigecoFace.jsonStr(label);
	return String.format("{\"name\":\"%s\",\"lbl\":\"%s\",\"type\":\"%s\",\"unit\":\"%s\",\"id\":\"%s\"}",
			getFullId(),name,getHigecoType(),HigecoFace.jsonStr(um),getFullId());
  }

  public static boolean alarmTrue(String s){  //"*" for digital
	return s!=null&&s.length()>0&&s.charAt(0)=='*';
  }
  
}
