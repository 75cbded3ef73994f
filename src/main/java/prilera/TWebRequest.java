/*
 * Holds one HTTP request and the response being built for it. The server creates it from the
 * request line, then feeds each header line to addRequestHeader. It then calls procRequestHeaders,
 * which resolves the host, path, file, session cookie, body length and language, followed by
 * procGet and, for a POST with a body, procPost. Parameters go into three Propex tables, each
 * built with the previous one: _GET, then _POST on _GET, then _VARS on _POST. The server fills
 * res_data, res_mime and res_err, and addError and errorSum publish accumulated messages into
 * _VARS as ERR and ERRDESC.
 */
package prilera;

import java.io.File;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TWebRequest {
   public static final String MIME_TEXT_PLAIN        = "text/plain";
   public static final String MIME_TEXT_HTML         = "text/html";
   public static final String MIME_TEXT_JAVASCRIPT   = "text/javascript";
   public static final String MIME_TEXT_CSS          = "text/css";
   public static final String MIME_TEXT_CSV          = "text/csv";
   public static final String MIME_IMAGE_JPEG        = "image/jpeg";
   public static final String MIME_IMAGE_PNG         = "image/png";
   public static final String MIME_IMAGE_GIF         = "image/gif";
   
   public Hashtable   headers;
   public Propex      _POST,
                      _GET,
                      _VARS;
   private Pattern    header_re;
   URL       requrl=null;
   String    reqobject, reqpath, reqqry, reqhost;
   public String method, lang,
                 file_ext;
   int       reqport;
   int       reqlen=0;
   public  Date   req_date;
   public String     res_file, res_dir, phys_dir, phys_file;
   /**
    * Starts at 400, so a request whose processing never sets a status is answered as Bad Request.
    */
   public int        res_err = TWebServer.HTTP_BAD_REQUEST;
   public byte       res_data[];
   public String     res_mime, res_protocol="HTTP/1.1", res_headers="";
   private TWebServer      srv;
   public TSession   sess;
   public Object     tag;
   public int        errcount;
   public String     errlist="";
   public boolean    is_virtual=false;
   public TMultipartForm   multiform;
   public Vector     incfiles = new Vector(); // the page and the files it is including, see TWebServer.includeFile
   
   
   
   
   public  TWebRequest(TWebServer srv, TSession sess, String method, String reqobject){
      this.srv = srv;
      headers = new Hashtable();
      _GET = new Propex();
      // The order matters: _POST needs the _GET instance and _VARS needs the _POST instance.
      _POST = new Propex(_GET);
      _VARS = new Propex(_POST);
      // The header name is letters, digits, spaces and hyphens before the first colon, and the
      // value is the rest. For example, "Content-Type: text/html" gives name "content-type" after
      // addRequestHeader lowercases it, and value "text/html".
      header_re = Pattern.compile("([a-zA-Z0-9 \\-]+):(.*)");
      this.method = method;
      this.reqobject = reqobject;
      this.sess = sess;
      req_date = new Date();
   }
   
      
      
    /**
     * Returns the first value after pname= made of word characters, dots, plus, underscore, hyphen
     * or asterisk, URL-decoded as UTF-8. For example, "sid=abc.1; x=2" with pname "sid" gives
     * "abc.1", because ';' ends the value. If there is no match or any exception occurs, def is
     * returned.
     */
    public static String getQueryParam(String qry, String pname, String def){
      try{
         Pattern ppar = Pattern.compile(pname+"=([\\w[\\.\\+\\_\\-\\*]]+)");
         Matcher m = ppar.matcher(qry);
         if (!m.find())
            return def;
         return URLDecoder.decode(m.group(1), "UTF-8");
      }
      catch(Exception e){
         return def;
      }
   }

	 /**
	  * Each key=value pair between '?' or '&' separators is decoded and stored under prefix+key,
	  * and the raw encoded value is stored under "URLENC_"+key. For example, "a=x%20y&b=" sets
	  * a="x y", URLENC_a="x%20y", b="" and URLENC_b="". Pieces without '=' are not matched, a pair
	  * that fails to decode is skipped, and null input adds nothing.
	  */
	 public void procQuery(String s, Propex tab, String prefix) {
		 if (s==null)
			 return;
		 Pattern p = Pattern.compile("([^\\?&]+?)=([^\\?&]*)");
		 Matcher m = p.matcher(s);
		 while (m.find()){
			 try {
				 String k = prefix+URLDecoder.decode(m.group(1),"UTF-8");
				 String v = URLDecoder.decode(m.group(2),"UTF-8");
				 tab.setProperty(k, v);
				 tab.setProperty("URLENC_"+k, m.group(2));
			 } catch (Exception ex) {}
		 }
	 }
   
   public void procGet(){
      procQuery(reqqry, _GET, "");
   }
   
   /**
    * A content type such as "multipart/form-data; boundary=--abc" gives boundary "----abc",
    * because delimiter lines in the body carry two extra hyphens. The boundary capture stops at
    * the first character other than a hyphen, letter or digit.
    */
   public void procPost(byte b[]){
   		boolean fmultipart=false;
   		String boundary = null;
   		String ct = (String)headers.get("content-type");
   		if (ct != null) {
   			Pattern p = Pattern.compile(".*multipart/form.*boundary=([\\-A-Za-z0-9]+)", Pattern.CASE_INSENSITIVE);
   			Matcher m = p.matcher(ct);
   			if (m.find()) {
   				boundary = "--"+m.group(1);
   				fmultipart = true;
   			}
   		}
   		if (fmultipart) {
   			multiform = new TMultipartForm();
   			multiform.parse(b, _POST, boundary);
   		} else {
   			// A body that is not multipart is turned into a string with the platform default
   			// charset and parsed as URL-encoded pairs.
   			procQuery(new String(b), _POST, "");
   		}
   } 
   
   /**
    * Lines that do not match are ignored. A repeated header replaces the earlier value, and names
    * are lowercased, so lookups use keys like "host".
    */
   public void addRequestHeader(String s){
      Matcher m = header_re.matcher(s);
      if (m.find()){
         String  name = m.group(1).toLowerCase().trim();
         String  value = m.group(2).trim();
         headers.put(name, value);
      }
   }
   
   /**
    * Must run after all headers are added and before procGet, because reqqry is set here. A
    * non-numeric port or Content-Length throws to the caller, since those parses sit outside the
    * try.
    */
   public void procRequestHeaders(){
      reqhost = (String)headers.get("host"); // get http 1.1 host, if available
      if (reqhost == null)
         reqhost = "localhost";
      reqport = -1;
      int  colon = reqhost.indexOf(":");
      if (colon >= 0){
         // For example, "example:8080" gives reqhost "example" and reqport 8080.
         reqport = Integer.parseInt(reqhost.substring(colon+1));
         reqhost = reqhost.substring(0,colon);
      }
      try {
         requrl = (colon>0) ? new URL("http", reqhost, reqport, reqobject)
                            : new URL("http", reqhost, reqobject);
         _VARS.setProperty("REQUEST_URI", reqobject);
         reqpath = requrl.getPath();
         int n = reqpath.length();
         // A path ending in '/' takes the server's default page: "/docs/" gives res_dir "/docs"
         // plus the default page, and "/docs/a.html" gives "/docs" and "a.html". The path "/"
         // gives res_dir "".
         int sl = reqpath.lastIndexOf("/");
         if (sl == n - 1){
            res_dir = reqpath.substring(0, sl);
            res_file = srv.getDefaultPage(res_dir);
         }
         else {
            res_dir = reqpath.substring(0, sl);
            res_file = reqpath.substring(sl + 1);
         }
         // phys_dir is null when the directory is outside the web root or does not exist, and then
         // phys_file is null too. In that case the extension comes from the requested name.
         phys_dir = srv.getRealDir(res_dir);
         phys_file = srv.getRealFile(res_file, phys_dir);
         if (phys_file != null)
            file_ext = TUtil.fileExtension(phys_file);
         else
            file_ext = TUtil.fileExtension(res_file);
        
         // Set last in the try, so an earlier exception leaves reqqry null and procGet adds
         // nothing.
         reqqry = requrl.getQuery();
      }
      catch(Exception e){
      }
      String r = (String)headers.get("cookie");
      if (r != null){
         // When the server accepts the session id from the cookie, sess is swapped for the TCP
         // client's session. Callers must reread sess afterwards.
         String  sid = getQueryParam(r, srv.session_cookie, null);
         if (sid != null)
            if (srv.hookSession(sid, sess.tcpcli))
               sess = sess.tcpcli.sess_tcp;
      }
      r = (String)headers.get("content-length");
      if (r != null)
         reqlen = Integer.parseInt(r);
      r = (String)headers.get("accept-language");
      if (r!=null){
         // Splitting on '-' and ',' keeps the first tag: "en-US,en;q=0.9" gives "en".
         String delims = "[-,]";
         String[]  tokens = r.split(delims);
         if (tokens[0]!=null)
            lang = tokens[0];
      }
   }
   
   public void setResponseString(String s){
      // Encoded with the platform default charset.
      res_data = s.getBytes();
   }
   
   public int getContentLength(){
      return (res_data==null) ? 0 : res_data.length;
   }
   
   public void setContentType(String s){
      res_mime = s;
   }
   
   /**
    * Matching ignores case. An extension not listed here leaves res_mime unchanged.
    */
   public void calcContentType(String ext){
      if (ext.equalsIgnoreCase("html"))
         setContentType(MIME_TEXT_HTML);
      if (ext.equalsIgnoreCase("htm"))
         setContentType(MIME_TEXT_HTML);
      if (ext.equalsIgnoreCase("txt"))
         setContentType(MIME_TEXT_PLAIN);
      if (ext.equalsIgnoreCase("css"))
         setContentType(MIME_TEXT_CSS);
      if (ext.equalsIgnoreCase("js"))
         setContentType(MIME_TEXT_JAVASCRIPT);
      if (ext.equalsIgnoreCase("jpg"))
          setContentType(MIME_IMAGE_JPEG);
      if (ext.equalsIgnoreCase("gif"))
          setContentType(MIME_IMAGE_GIF);
      if (ext.equalsIgnoreCase("png"))
          setContentType(MIME_IMAGE_PNG);
   }
   
   public void setError(int err ){
      res_err = err;
   }
   
   /**
    * On any read failure, returns false and leaves res_data as it was.
    */
   public boolean loadFile(String afile){
      try {
         res_data = TUtil.getBytesFromFile(new File(afile));
         return true;
      }
      catch(Exception e){          
         return false;
      }
   }

   public String GET_Param(String key,  String def){
      return _GET.getVar(key, def);
   }
   public String POST_Param(String key,  String def){
      return _POST.getVar(key, def);
   }
   public String VARS_Param(String key,  String def){
      return _VARS.getVar(key, def);
   }
      
   /**
    * sendReply uses this to decide whether to send the session cookie.
    */
   public boolean isLogged(){
      return (sess.ulevel>0);
   }
   
   /**
    * "GET" and "POST" select those tables, and any other value dumps _VARS. The result has one
    * "key = value" line per property name, with "???" when no string value is found.
    */
   public String dumpVars(String what){
      Propex p = _VARS;
      if (what.equals("GET"))
         p = _GET;
      if (what.equals("POST"))
         p = _POST;
      Enumeration en = p.propertyNames();
      String r = "";
      while (en.hasMoreElements()){
         String key = (String)en.nextElement();
         String value = p.getString(key, "???");
         r+=(key+" = " + value + "\n");
      }
      return r;
   }

   public boolean isVirtual(){
      return is_virtual;
   }
   
   public void setVirtual(boolean f){
      is_virtual = f;
   }   
   
   /**
    * Each header is passed without a line ending. CRLF is appended here, and sendReply writes the
    * text verbatim.
    */
   public void addResponseHeader(String s) {
      res_headers+=(s+"\r\n");
   }

   /**
    * Only a positive errno counts as an error, while any call adds its text to errlist on a new
    * line.
    */
   public void addError(int errno, String desc){
      if (errno > 0)
         errcount++;
      if (errlist!=null && errlist.length()>0)
         errlist+="\n";
      errlist+=desc;
   }
   
   /**
    * ERR is "hide" when nothing was added, "0" when only entries with errno <= 0 were added, and
    * "1" otherwise.
    */
   public void errorSum(){
      if (errlist == null || errlist.length() == 0){
         _VARS.setProperty("ERR", "hide");
         _VARS.setProperty("ERRDESC", "");
      }
      else {
         _VARS.setProperty("ERR", (errcount==0) ? "0" : "1");
         _VARS.setProperty("ERRDESC", errlist);
      }
   }
   
   /**
    * Escapes <, >, " and &, and writes the degree sign and code point 0xFFB0 as &deg;. For
    * example, "a<b & 5°" becomes "a&lt;b &amp; 5&deg;".
    */
   public static String  htmlentities(String s){
      StringBuffer sb = new StringBuffer();
      int len = s.length();
      for (int i=0; i<len; i++){
         char c = s.charAt(i);
         int cn = c;
         switch (cn){
            case 0xFFB0:
               sb.append("&deg;");
               break;
            default:
               switch(c){
                  case '<':
                     sb.append("&lt;");
                     break;
                  case '>':
                     sb.append("&gt;");
                     break;
                  case '"':
                     sb.append("&quot;");
                     break;
                  case '&':
                     sb.append("&amp;");
                     break;
                  case '\u00b0':
                     sb.append("&deg;");
                     break;
                  default:
                     sb.append( c);
                     break;
               }
         }
      }
      return sb.toString();
   }
   
}
