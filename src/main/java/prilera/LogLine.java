/*
 * Represents one CSV log row. setValues needs a first cell in "dd/MM/yyyy HH:mm" form, derives
 * numeric day and time and epoch seconds in the default time zone, and copies every cell.
 * getJsonLog then builds an array that starts with utc and 0, followed by the sendToRemote columns
 * formatted by getSendValue.
 */
package prilera;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogLine {
  
  private LogHead[] heads;

  public int day;
  public int time;
  public int utc;

  public String[] values;
  
  public boolean is_new;
  
  private static SimpleDateFormat sf;
  
  
  private static Pattern rexp_date=Pattern.compile("(\\d+)/(\\d+)/(\\d+) (\\d+):(\\d+)");
  
  public LogLine(LogHead[] heads){
	if(sf==null) sf=new SimpleDateFormat("dd/MM/yyyy HH:mm");
    this.heads=heads;
  }
  
  public boolean setValues(String[] arr){ //0: date and time, then values
	Matcher m=rexp_date.matcher(arr[0]);
	if(m.find()){
      // The groups are reordered as year, month, day, so day reads as yyyyMMdd digits, and time
      // joins hour and minute as HHmm.
      day=Integer.parseInt(m.group(3)+m.group(2)+m.group(1));
      time=Integer.parseInt(m.group(4)+m.group(5));
      String w=arr[0];
      ParsePosition pp=new ParsePosition(0);
      sf.setTimeZone(TimeZone.getDefault());
      Date dd=sf.parse(w,pp);
      // Milliseconds become whole seconds, cast to int.
      utc=(int)(dd.getTime()/1000L);
      values=new String[arr.length];
      for(int i=0;i<arr.length;i++) values[i]=arr[i];
	  return true;
	}
	return false;
  }
 
  /**
   * Column 1 reports the row's utc; a digital value is "1" when non-empty; an empty analog value
   * becomes "0", and a decimal comma becomes a dot, so "12,5" becomes "12.5".
   */
  public String getSendValue(int i){
	LogHead lh=heads[i];
	if(lh.colid==1) return ""+utc;
	String v=values[i];
	if(lh.isDigital()){
      return (v.length()>0)?"1":"0";
	}else{
      if(v.length()==0) return "0";
      return v.replace(",",".");
	}
  }
  
  public String getJsonLog(){
	String s="["+utc+","+0;
	for(int i=0;i<values.length;i++){
	  if(heads[i].sendToRemote()){
        if(i>0) s+=",";
        s+="\""+HigecoFace.jsonStr(getSendValue(i))+"\"";
	  }
	}
	return s+"]";
  }
  
  
}
