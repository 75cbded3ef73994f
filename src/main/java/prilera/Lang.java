/*
 * Holds a shared translation table keyed by tag; a tag with no entry comes back as "{tag}" so the
 * gap shows on screen. Numeric errors use "err"+number keys. setLangList builds the list of
 * supported language codes and descriptions.
 */
package prilera;

public class Lang {

  public static Propex tblang=new Propex();
  public static String ylang="it";
  
  public static String[] lang_codes=new String[0];
  public static String[] lang_desc=new String[0];
	  
  public static String trad(String s){
     return tblang.getString(s,"{"+s+"}");
  }

  public static void settrad(String s,String desc){
	tblang.setString(s,desc);
  }

  public static String traderr(int errno){
    return trad("err"+errno);
  }
  
  public static String traderr(String errtag){
	return trad(errtag);
  }

  public static void seterr(int errno,String desc){
    tblang.setString("err"+errno,desc);
  }

  /**
   * Entries look like "it|Italiano, en|English" and give codes it and en; an entry without "|"
   * keeps its code but leaves its description null, because the exception is caught.
   */
  public static void setLangList(String s){
	if(s==null) return;
    String[] arr=s.split("\\s*,\\s*");
    int langcount=arr.length;
    if(langcount==0) return;
    lang_codes=new String[langcount];
    lang_desc=new String[langcount];
    for(int i=0;i<langcount;i++){
      try{
    	String[] arr2=arr[i].split("\\|");
    	lang_codes[i]=arr2[0];
    	lang_desc[i]=arr2[1];
      }catch(Exception e){
      }
    }
  }
  
  public static void setCurrLang(String s){ ylang=s; }
  public static String getCurrLang(){ return ylang; }
  
  public static boolean isSupported(String langcode){
	for(int i=0;i<lang_codes.length;i++)
      if(lang_codes[i].equals(langcode)) return true;
	return false;
  }
    
  public static void loadFromFile(String afile){
	tblang.loadFromFile(afile);
  }
  
  
}
