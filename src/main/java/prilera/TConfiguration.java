package prilera;

import java.util.Hashtable;

/* Data structure to hold a list configuration parameters.
 * The parameters are hold into a dictionary with support
 * for custom types (URL, IP etc.)
 * Each tag/value is inserted as property.
 */
public class TConfiguration extends Propex {
  public String context="";
  private String ctag="";
  protected Hashtable plist = new Hashtable();
      
  public TConfigParam addParam(int ptype, String name,Object defvalue) {
    // Keys carry the current context prefix, so "port" in context "comm" becomes "comm.port".
    String key=ctag+name;
    TConfigParam p=new TConfigParam(ptype,key,defvalue);
    // Adding the same key again replaces the earlier parameter.
    plist.put(key, p);
    setProperty(key, p.asString());
    return p;
  }

  
  public void setContext(String cx) {
    // null or empty gives no prefix at all rather than a bare ".".
    context = (cx != null && cx.length()!=0)?cx:"";
    ctag=context.length()>0?context+".":"";
  }
  
  public String getConf(String sec, String par) {
    return getString(sec+"."+par,"");
  }
  
  
}
