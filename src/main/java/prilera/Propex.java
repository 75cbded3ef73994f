/*
 * Extends Properties with typed getters that return a default when a key is missing or its text
 * does not parse, and setters that store everything as text. Every getter goes through getString,
 * which passes the raw value through deref, so a value of the form "$key" resolves to another
 * entry. Booleans are stored as "1" or "0". Loading from a URL or file silently keeps the current
 * entries when opening or reading fails.
 */
package prilera;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public class Propex extends Properties{
	public Propex(){}
	public Propex(Properties defaults){
		super(defaults);	
	}
	//"$chiave" rimanda al valore di un'altra chiave, "$$" produce un "$" letterale
	public String deref(String s){
		// Needs at least two characters, so a lone "$" stays as is. Example: with port=8080,
		// "$port" yields "8080"; if no key port exists it yields "port"; "$$port" yields "$port".
		// The lookup goes through getString, so a referenced value that itself starts with "$" is
		// resolved again.
		if(s!=null && (s.length()>1 && s.charAt(0)=='$')){
			if(s.charAt(1)!='$'){
				s=s.substring(1);
				s=getString(s,s);
			}else
				s=s.substring(1);
		}
		return s;
	}
	public int getInt(String tag,int def){
		String s=getString(tag,null);
		try{
			if(s==null) return def;
			return Integer.parseInt(s);
		}catch(Exception e){ 
			return def; 
		} 
	}

	public int getInt(String tag){ return getInt(tag,0); }
	
	public double getDouble(String tag,double def){
		String s=getString(tag,null);
		try{
			if(s==null) return def;
			return Double.parseDouble(s);
		}catch(Exception e){ return def; } 
	}
	
	public double getDouble(String tag){ return getDouble(tag,0); }
	public int getHex(String tag,int def){
		String s=getString(tag,null);
		try{
			if(s==null) return def;
			// Reads bare base-16 digits: "1F" gives 31, while "0x1F" fails to parse and returns
			// def.
			return Integer.parseInt(s,16);
		}catch(Exception e){ return def; } 
	}
	//get/set di elementi di configurazione	
	public boolean getBool(String tag,boolean def){
		String s=getString(tag,null);
		try{
			if(s==null) return def;
			int n=Integer.parseInt(s);
			return n!=0;
		}catch(Exception e){ return def; } 
	}
	public boolean getBool(String tag){ return getBool(tag,false); }
	public String getString(String tag,String def){
		String s=getProperty(tag);
		s=deref(s);
		try{
			if(s==null) return def;
			return s;
		}catch(Exception e){ return def; }
	}

	public String getString(String tag){ return getString(tag,""); }
	
	public String getVar(String tag,String def){
		String s=getString(tag,null);
		try{
			if(s==null) return def;
			return s.trim();
		}catch(Exception e){ return def; }
	}
	
	public void setString(String key,String v){ setProperty(key,v); }
	public void setInt(String key,int v){ setString(key,""+v); }
	public void setBool(String key,boolean v){ setString(key,v ? "1" : "0"); }
	
	//aggiorna le propex direttamente da URL
	public void loadFromURL(URL base,String afile){
		try{
			URL u=(afile==null) ? base : new URL(base,afile); //se afile NON specificato usa base
			InputStream in=u.openStream();
			load(in);
			in.close();
		}catch(Exception e){}
	}
	public void loadFromFile(String afile){
		FileInputStream fd;
		try{
			fd=new FileInputStream(afile);
			try{ load(fd); }finally{ fd.close(); }
		}catch(Exception e){}
	}
	//aggiorna file properties locale
	public void updateFile(String afile){
		TUtil.updateProperties(this,afile);
	}
	//trasferisce (con prefisso) in dest le proprietà la cui chiave inizia per beginswith (se not null)
	//caseconv: <0 chiave minuscola; >0 chiave maiuscola; 0 non modifica maiuscole
	public void copyVars(Propex dest,String beginswith,String prefix,int caseconv,boolean stripbegin){
		for(Enumeration en=propertyNames();en.hasMoreElements();){
			String key=(String)en.nextElement();
			String s=key;
			// The prefix test uses the original key, before any case change. Example: key
			// "Net.Port" with beginswith "Net.", caseconv 1, stripbegin true and prefix "x_"
			// becomes "NET.PORT", then "PORT", then "x_PORT"; the copied value is the raw text,
			// not dereferenced.
			if(beginswith!=null){ if(s.indexOf(beginswith)!=0) continue; }
			if(caseconv>0) s=s.toUpperCase();
			if(caseconv<0) s=s.toLowerCase();
			if(stripbegin && beginswith!=null) s=s.substring(beginswith.length());
			s=prefix+s;
			dest.setProperty(s,getProperty(key));
		}
	}
}
