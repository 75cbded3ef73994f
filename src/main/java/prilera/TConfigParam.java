/*
 * Holds one named configuration parameter: a type code, a default, and a current value that starts
 * equal to that default and is rendered as text by asString.
 */
package prilera;

/* A configuration parameter.
*/
public class TConfigParam {
  public static final int P_INT   =1; 
  public static final int P_BOOL  =2;
  public static final int P_STRING=3;
  public static final int P_DOUBLE=4;
  public static final int P_URL   =0x101;
  public static final int P_EMAIL =0x102;
  public static final int P_IP    =0x103;
  public static final int P_NETMASK=0x104;
  
  public int ptype;        // One of the above
  public String name; 
  public Object value;
  public Object defvalue;
  public String regexp;
  
  public TConfigParam(int ptype,String name,Object def) {
    this.name=name;
    this.defvalue=def;
    this.value=def;
    this.ptype=ptype;
  }
  
  public String asString() {
    // Throws NullPointerException when value is null, for example on a parameter built with a null
    // default.
    return value.toString();
  }
}
