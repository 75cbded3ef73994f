/*
 * Serves HTTP on top of TTCPListener. handleRequest parses the request line and headers into a
 * TWebRequest, procRequest turns it into a status and body, and sendReply writes the status line,
 * headers and body. Directory and file lookups go through canonical paths and must stay under
 * wwwroot. Files with an "htm…" extension run through a template engine. In that engine, "@@NAME"
 * becomes a request variable, and "@@func(args)" calls incfile, which includes another file, or
 * trans, which translates text. Includes are tracked in the request's incfiles list.
 */
package prilera;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Date;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TWebServer  extends TTCPListener{
    public static final int HTTP_OK = 200;
    public static final int HTTP_BAD_REQUEST = 400;
    public static final int HTTP_NOT_FOUND = 404;
    public static final int HTTP_SERVER_ERROR = 500;
    public String           wwwroot;
    /**
     * Sent as the Server header of every reply.
     */
    public String           serverdesc = "Apache/2.2.13";
    public boolean          scriptizehtml;
    private boolean          debugwwwvars;
    private Pattern          preq;
    private Intellygreen    dev_ig;
    
    

   public  TWebServer(TMaster master){
      super(master);
      MOD = "WEB";
      // matches() requires the whole line to be method, target and protocol separated by single
      // spaces, as in "GET /index.html HTTP/1.1".
      preq = Pattern.compile("(\\w+?) (\\S+?) (\\S+?)");
      dev_ig = master.dev_ig;
   }
  
   @Override
   public void init(Propex p, String prefix){
      // Listener settings are read under prefix+"www_", wwwroot and scriptizehtml under prefix,
      // and debugwwwvars without any prefix.
      super.init(p, prefix+"www_");
      wwwroot = p.getString(prefix+"wwwroot", master.getSubdir("wwwroot"));
      debugwwwvars = p.getBool("debugwwwvars", false);
      scriptizehtml = p.getBool(prefix+"scriptizehtml",true);
      // The root is made canonical so the containment checks compare like with like. If that
      // fails, "???" matches no canonical path, so every directory lookup returns null.
      try{
    	  File f = new File(wwwroot);
          wwwroot = f.getCanonicalPath();
      }
      catch(Exception e){
         wwwroot = "???";
      }
   }
  
   @Override
   public void init(Propex p){
      init(p, ""); 
   }
   
   public void startWeb(){
      start();
   }
   
   public void stopWeb(){
   }
   
   public static String htmlentities(String s){
	   return TWebRequest.htmlentities(s);
   }
   
   @Override
   public void handleRequest(String s, BufferedOutputStream wr, BufferedInputStream rd, TSession sess) {
       log.dbg(MOD, "Handling request: "+s+" ["+sess.ip+"]");
       TWebRequest wreq = parseHttpRequest(s, wr, rd, sess);
       if (wreq != null) {
          procRequest(wreq);
          sendReply(wreq, wr, rd);
          return;
       }
       TUtil.bufPrint(wr, "REQUEST ERROR\r\n");
   }
   
  
   /**
    * Gives the same page for every directory.
    */
   public String getDefaultPage(String adir){
      return "index.html";
   }
   
   /**
    * ".." is collapsed before joining. For example, "/../etc" becomes "/./etc" and resolves to
    * wwwroot/etc. Returns null when the canonical result is outside wwwroot, is not an existing
    * directory, or cannot be resolved.
    */
   public String getRealDir(String adir){
      adir = adir.replace("..", ".");
      String res = wwwroot;
      if (adir.length()>0)
         res = res+"/"+adir;
      File f = new File(res);
      try {
         res = f.getCanonicalPath();
         // the resolved directory must stay inside wwwroot
         if (!res.equals(wwwroot) && !res.startsWith(wwwroot+File.separator))
            return null;
         if (!TUtil.dirExists(res))
            return null;
         return res;
      }
      catch(Exception e){
         return null;
      }
   }
   
   /**
    * Returns the joined path rather than the canonical one. The canonical form must lie strictly
    * below wwwroot, and a null directory gives null.
    */
   public String getRealFile(String afile, String adir){
      if (adir==null)
         return null;
      String res = adir+java.io.File.separator+afile;
      if (!TUtil.fileExists(res))
         return null;
      try {
         // the resolved file must stay inside wwwroot
         String canon = new File(res).getCanonicalPath();
         if (!canon.startsWith(wwwroot+File.separator))
            return null;
      }
      catch(Exception e){
         return null;
      }
      return res;
   }
   
   /**
    * Header lines are read until a blank line or end of stream. Then the headers, query and any
    * POST body are processed in that order.
    */
   public TWebRequest  parseHttpRequest(String s, BufferedOutputStream wr, BufferedInputStream rd, TSession sess){
      TWebRequest  wreq = null;
      try {
         Matcher m = preq.matcher(s);
         if (!m.matches())
            throw new Exception("Invalid request");
         String method = m.group(1);
         String surl = m.group(2);
         wreq = new TWebRequest(this, sess, method, surl);
         String r;
         while ((r=TUtil.bufReadLine(rd))!=null){
            if (r.trim().length()==0)
               break;
            wreq.addRequestHeader(r);
         }
         wreq.procRequestHeaders();
         sess = wreq.sess;
         wreq.procGet();
         if (wreq.method.equalsIgnoreCase("POST") && wreq.reqlen>0){
            // grows with the bytes that arrive, not with the declared length
            ByteArrayOutputStream bb = new ByteArrayOutputStream();
            // Reads byte by byte until the declared length or end of stream, and a shorter body is
            // parsed as received.
            while (bb.size()<wreq.reqlen){
               int c = rd.read();
               if (c<0)
                  break;
               bb.write(c);
            }
            wreq.procPost(bb.toByteArray());
            return wreq;
         }
      }
      catch (Exception e) {
         // Any exception, such as an invalid request line or a bad number, makes the caller send
         // "REQUEST ERROR".
         return null;
      }
      
      return wreq;
   }
   
   
   public String  scriptEngine(String s, TWebRequest wreq){
      Pattern p = Pattern.compile("@@(\\!?[A-Za-z_0-9]+)(?:\\((.*?)\\))?");
      Matcher m = p.matcher(s);
      int len = s.length();
      int pos = 0;
      String scripted = "";
      while (m.find()){
         String r;
         // "@@name()" yields an empty, non-null argument, so it is treated as a function call.
         if (m.group(2)!=null)
            r = scriptFunction(m.group(1), m.group(2).trim(), wreq);
         else
            r = scriptVariable(m.group(1), wreq);
         MatchResult mres = m.toMatchResult();
         int start = mres.start();
         int end = mres.end();
         if (start>pos)
            scripted+=s.substring(pos, start);
         scripted+=r;
         pos = end;
      }
      if (pos<len)
         scripted+=s.substring(pos, len);
      return scripted;
   }
   
   public String remapIncludeFile(String afile, TWebRequest wreq) {
	   return afile;
   }
   
   public String   scriptFunction(String fun, String args, TWebRequest wreq){
      if (fun.equalsIgnoreCase("incfile")){
    	  if (args==null)
    		  args = "_GET.page";
    	  args = args.trim().replace("\"", "");
    	  String file;
          if (args.indexOf("_GET.")==0){
        	  args = args.substring(5);
        	  file = wreq.GET_Param(args, "default");
          }
          else
        	  file = args;
          file = remapIncludeFile(file, wreq);    
          return includeFile(file, wreq);
      }
      else if (fun.equalsIgnoreCase("trans")){
    	  if (args==null)
    		  args = "";
    	  args = args.trim().replace("\"", "");
          return Lang.trad(args);
      }
      else
        return "";
   }
   
   
   /**
    * The file is resolved in the requested page's directory, and read failures give "". Because
    * the finally block removes the entry, a file may be included several times in sequence, just
    * not nested inside itself.
    */
   public String  includeFile(String page, TWebRequest wreq){

      String afile = getRealFile(page, wreq.phys_dir);
      // a file is not included inside itself, which would recurse without end
      if (afile != null && !wreq.incfiles.contains(afile)){
         try {
            wreq.incfiles.add(afile);
            String r = TUtil.readFile(afile);
            page = scriptEngine(r, wreq);
            return page;
         }
         catch(Exception e){
            return "";
         }
         finally {
            wreq.incfiles.remove(afile);
         }
      }
      else
         return "";
   }
   
   /**
    * Fixed names are checked first. Otherwise a leading '!' turns off HTML escaping, and the value
    * comes from _VARS with "" as default.
    */
   public String  scriptVariable(String var, TWebRequest wreq){
      if (var.equals("APP_NAME")) 
         return Glob.APP_NAME;

      if (var.equals("APP_VERSION")) 
         return Glob.APP_VERSION;
      
      if (var.equals("DATETIME"))
         return wreq.req_date.toString();

      
      if (var.equals("DEBUGWWWVARS")){
         // Gives an empty string unless debugwwwvars was enabled in the configuration.
         if (!debugwwwvars)
            return "";
         String  r = "GET:\n"+wreq.dumpVars("GET");
         r+="\nPOST:\n"+wreq.dumpVars("POST");
         r+="\nVARS:\n"+wreq.dumpVars("VARS");
         return "<pre>"+TWebRequest.htmlentities(r)+"</pre>";
         
      }
      
      boolean fconv = true;
      if (var.charAt(0) == '!'){
         var = var.substring(1);
         fconv = false;
      }
      String s = wreq.VARS_Param(var, "");
      if (var.equals("NOTES"))
         s = s.replace("\n", "\\n");
      if (s.length() == 0)
         return s;
      return fconv ? TWebRequest.htmlentities(s) : s;
   }
   
   /**
    * Returns 404 when there is no file and the request is not virtual. A virtual request that is
    * not scripted sets nothing here, so res_err keeps its earlier value.
    */
   public void procRequest(TWebRequest wreq){
      if ((wreq.phys_file == null) && !wreq.isVirtual()) {
         wreq.setError(HTTP_NOT_FOUND);
         return;
      }
      if (scriptEnabled(wreq)){
         try {
            // The main page is registered so that templates cannot include it inside itself.
            wreq.incfiles.add(wreq.phys_file);
            String s = TUtil.readFile(wreq.phys_file);
            s = scriptEngine(s, wreq);
            if (s != null){
               wreq.setResponseString(s);
               wreq.calcContentType(wreq.file_ext);
               wreq.setError(HTTP_OK);
               return;
            }
         }
         catch(Exception e){
         }
         wreq.setError(HTTP_SERVER_ERROR);
      }
      else if (!wreq.isVirtual()){
         if (wreq.loadFile(wreq.phys_file)){
            wreq.calcContentType(wreq.file_ext);
            wreq.setError(HTTP_OK);
         }
         else 
            wreq.setError(HTTP_SERVER_ERROR);
      }
   }
   
     
   public boolean scriptEnabled(TWebRequest wreq){
      // Requires scriptizehtml and an extension beginning with "htm", such as "html" or "htm".
      if (!wreq.isVirtual())
         return (scriptizehtml && wreq.file_ext.startsWith("htm"));
      return false;
   }

   public String getErrDesc(int err){
      switch (err){
         case HTTP_OK:
            return "OK";
         case HTTP_BAD_REQUEST:
            return "Bad Request";
         case HTTP_NOT_FOUND:
        	return "Not Found";
         case HTTP_SERVER_ERROR:
        	return "Internal Server Error";
        default:
        	return "Unknown Error";
      }
   }
   
   public String getErrHtml(int err){
      // The same text is used for the title and the heading, for example "404 Not Found".
      String s = ""+err+" "+getErrDesc(err);
      return String.format("<html>\n"+
                           "<head>\n"+
                           "<title>%s</title>\n"+
                           "</head>\n"+
                           "<body>\n"+ 
                           "<h1>%s</h1>\n"+
                           "</body></html>",
                           s, 
                           s);
   }
   
   public void sendReply(TWebRequest wreq, BufferedOutputStream wr, BufferedInputStream rd){
      // Any status other than 200 replaces the body with the error page.
      if (wreq.res_err != HTTP_OK) {
         wreq.setResponseString(getErrHtml(wreq.res_err));
         wreq.setContentType(TWebRequest.MIME_TEXT_HTML);
      }
      int len = wreq.getContentLength();
      TUtil.bufPrint(wr, wreq.res_protocol+" "+wreq.res_err+" "+getErrDesc(wreq.res_err)+"\r\n");
      TUtil.bufPrint(wr, "Date: "+new Date().toString()+"\r\n");
      TUtil.bufPrint(wr, "Server: "+serverdesc+"\r\n");
      // Content-Length is omitted when the body is empty.
      if (len > 0)
         TUtil.bufPrint(wr, "Content-Length: "+len+"\r\n");
      if (wreq.isLogged()){
         // Sent only for logged-in sessions, carrying the session id under the configured cookie
         // name.
         String cs = session_cookie+"="+wreq.sess.sessid;
         TUtil.bufPrint(wr, "Set-Cookie: "+cs+"\r\n");
      }
      if (wreq.res_headers.length()>0)
         TUtil.bufPrint(wr, wreq.res_headers);
      TUtil.bufPrint(wr, "Connection: close\r\n");
      if (wreq.res_mime != null){
         TUtil.bufPrint(wr, "Content-Type: "+wreq.res_mime+"\r\n");
      }
      TUtil.bufPrint(wr, "\r\n");
      if (len > 0)
         try {
            // wr is flushed first so the headers reach the socket before the body, which goes
            // through a new stream on the client's connection. Write errors are ignored.
            wr.flush();
            BufferedOutputStream bo = new BufferedOutputStream(wreq.sess.tcpcli.getOutputStream());
            bo.write(wreq.res_data, 0, len);
            bo.flush();
         }
         catch(Exception e){
         }
   }
   
    

}
