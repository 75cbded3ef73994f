/*
 * Static helpers grouped by task: cached OS detection, parsing of numbers, tokens, clock times and
 * named date ranges, file reading and writing, process execution and byte-stream line I/O. The
 * file helpers that write, copy or rewrite a file call sync() afterwards, and sync() acts only on
 * Linux. Most helpers swallow exceptions and report failure through a return value such as false,
 * -1, 0, null or NaN instead of throwing. The exceptions are readFile, readFileWin, writeFile,
 * getBytesFromFile and bufReadLine, which throw IOException to the caller.
 */
package prilera;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syviza.RealSerial;

/**
 * Static class with utility functions
 *
 */
 
public class TUtil{

    /**
     * These ids index OS_DESC and OS_SHORTDESC, so the arrays must stay in the same order.
     */
    public static final int OS_UNKNOWN = 0;
    public static final int OS_WIN = 1;
    public static final int OS_LINUX = 2;
    
    public static final String[] OS_DESC = {"?","Windows","Linux"};
    public static final String[] OS_SHORTDESC = {"?","win","linux"};

    
    public static int os_id = OS_UNKNOWN;
    /**
     * Detects the OS once and caches it in os_id; any os.name not starting with "linux" is treated
     * as Windows, so OS_UNKNOWN is never returned.
     */
    public static int getOS(){
        if(os_id == OS_UNKNOWN){
            String osname = System.getProperty("os.name", "").toLowerCase();
            
            os_id = OS_WIN;
            
            if(osname!=null && osname.startsWith("linux"))
                os_id = OS_LINUX;
        }
        return os_id;
    }
    
    public static String getOSDesc(){
        return OS_DESC[getOS()];
    }
    
    public static String getOSShortDesc(){
        return OS_SHORTDESC[getOS()];
    }

    
    
    public static Date nowZ(){
        Calendar cc = Calendar.getInstance();
        return cc.getTime();
    }

    /**
     * Examples: "0x1F" gives 31 (any first character followed by 'x' counts), "h1f" gives 31,
     * "b101" gives 5, "d12" gives 12, "3.5" gives 3.5, "t" gives 1. Null gives 0, while an empty
     * or unparseable string gives NaN.
     */
    public static double stringToValue(String s){
        if(s==null)
            return 0;
        try{
            s = s.toLowerCase();
            if(s.equals("t") || s.equals("true"))
                return 1;
            if(s.equals("f") || s.equals("false"))
                return 0;
            int len = s.length();
            if(len>2 && s.charAt(1)=='x')
                return Integer.parseInt(s.substring(2),16);
            char c = s.charAt(0);
            if(c=='h')
                return Integer.parseInt(s.substring(1),16);
            if(c=='b')
                return Integer.parseInt(s.substring(1),2);
            if(c=='d')
                s = s.substring(1);
            // A leading dot has index 0 and so fails this test; ".5" then goes to parseInt and
            // yields NaN.
            if(s.indexOf(".")>0)
                return Double.parseDouble(s);
            return Integer.parseInt(s);
        }
        catch(Exception e){
            return Double.NaN;
        }
    }
    
    
    // ============================================================================
    
    
    public static String[] ctokenizer(String s){
        int n = 0;
        int status = 0;
        char lastc = ' ';
        int len = s.length();
        List<String> res = new ArrayList();
        
        String buf = "";
        int buflen = 0;
        
        for(int i=0; i<len; i++){
            char c = s.charAt(i);
            
            state:
            switch(status){
            case 0:
                switch(c){
                case ' ':
                    if(buflen>0){
                        res.add(buf);
                        buf="";
                        buflen = 0;
                    }
                    break state;
                // A quote in the middle of a word opens quoting without ending the word: ab"c d"
                // yields the single token abc d.
                case '"':
                    if(lastc!='\\'){
                        status = 1;
                        break state;
                    }
                }
                buf += c;
                buflen++;
                break;
            case 1:
                switch(c){
                case '"':
                    if(lastc!='\\'){
                        // Added even when empty, so "" in the input produces an empty token.
                        res.add(buf);
                        buf="";
                        buflen = 0;
                        status = 0;
                        break state;
                    }
                }
                buf += c;
                buflen++;
                break;
            }
            
            lastc = c;
        }
    
        // Text left at the end, including text after an unclosed quote, becomes the last token.
        if(buflen>0)
            res.add(buf);
            
        return res.toArray(new String[0]);
    }    

    
    
    /**
     * Same tokenizing rules, but fills the caller's array and returns how many slots were set.
     * Tokens beyond its capacity are dropped: a 2-slot array with "a b c" gets a and b, and the
     * method returns 2.
     */
    public static int ctokenizer(String s, String[] res){
        int n = 0;
        int status = 0;
        char lastc = ' ';
        int len = s.length();
        int maxn = res.length;
        
        String buf = "";
        int buflen = 0;
        
        for(int i=0; i<len && n<maxn; i++){
            char c = s.charAt(i);
            
            state:
            switch(status){
            case 0:
                switch(c){
                case ' ':
                    if(buflen>0){
                        res[n++] = buf;
                        buf="";
                        buflen = 0;
                    }
                    break state;
                case '"':
                    if(lastc!='\\'){
                        status = 1;
                        break state;
                    }
                }
                buf += c;
                buflen++;
                break;
            case 1:
                switch(c){
                case '"':
                    if(lastc!='\\'){
                        res[n++] = buf;
                        buf="";
                        buflen = 0;
                        status = 0;
                        break state;
                    }
                }
                buf += c;
                buflen++;
                break;
            }
            
            lastc = c;
        }
    
        if(n<maxn && buflen>0)
            res[n++] = buf;
            
        return n;
    }    
    
    
    // ============================================================================
    
    
    public static String readFile(String afile) throws IOException{
        BufferedReader in = new BufferedReader(new FileReader(afile));
        StringBuffer sb = new StringBuffer();
        String line = "";
        while((line=in.readLine()) != null) {
            sb.append(line+"\n");
        }
        in.close();
        return sb.toString();
    }
    

    /**
     * Like readFile, but on Windows each line ends in "\r\n".
     */
    public static String readFileWin(String afile) throws IOException{
        BufferedReader in = new BufferedReader(new FileReader(afile));
        StringBuffer sb = new StringBuffer();
        String line = "";
        boolean fwin = getOS()==OS_WIN;
        while((line=in.readLine()) != null) {
            sb.append(line+(fwin?"\r":"")+"\n");
        }
        in.close();
        return sb.toString();
    }
    

    public static boolean fileExists(String afile){
        File fd = new File(afile);
        return fd.exists();
    }
    
    /**
     * Only checks that the path exists, so an existing plain file also counts.
     */
    public static boolean dirExists(String adir){
        return fileExists(adir);
    }

    
    /**
     * Returns the text after the last dot, lower-cased ("a.TXT" gives "txt"), or "" when there is
     * no dot or the name is null.
     */
    public static String fileExtension(String afile){
        if(afile==null)
            return "";
        int p = afile.lastIndexOf(".");
        return p>=0?afile.substring(p+1).toLowerCase():"";
    }
    
    /**
     * fmulti=true also creates missing parent directories; returns true at once if the path
     * already exists.
     */
    public static boolean createDir(String adir, boolean fmulti){
        boolean res = false;
        if(dirExists(adir))
            return true;
        try{
            res = fmulti?new File(adir).mkdirs():new File(adir).mkdir();
        }
        catch(Exception e){}
        return res;
    }
    
    
    public static void writeFile(String afile, String data) throws IOException{
        BufferedWriter wr = new BufferedWriter(new FileWriter(afile));
        try{
            wr.write(data);
        }
        finally{
            wr.close();
        }
        sync();
    }
    
    
    public static void writeFile(String afile, byte[] data) throws IOException{
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(new File(afile)));
        try{
            out.write(data);
        }
        finally{
            out.close();
        }
        sync();
    }
    
    
    public static boolean renameFile(String oldname, String newname){
        try{
            File fd = new File(oldname);
            return fd.renameTo(new File(newname));
        }
        catch(Exception e){}
        return false;
    }
    
    
    /**
     * The target is deleted first so the rename can take its place; if the delete fails nothing is
     * renamed, and if the rename then fails the target is already gone.
     */
    public static boolean renameFileOver(String oldname, String newname){
        if(fileExists(newname)){
            if(!deleteFile(newname))
                return false;
        }
        return renameFile(oldname, newname); 
    }
    
    public static boolean deleteFile(String afile){
        try{
            File fd = new File(afile);
            return fd.delete();
        }
        catch(Exception e){}
        return false;
    }
    
    
    /**
     * File.length gives 0 for a missing file, so -1 comes only from an exception.
     */
    public static long fileSize(String afile){
        try{
            File fd = new File(afile);
            return fd.length();
        }
        catch(Exception e){}
        return -1;
    }
    
    
    /**
     * Overwrites dtFile in 1 KB chunks and returns false on any I/O error.
     */
    public static boolean copyFile(String srFile, String dtFile){
        try{
          File f1 = new File(srFile);
          File f2 = new File(dtFile);
          InputStream in = new FileInputStream(f1);
          OutputStream out = new FileOutputStream(f2);
          byte[] buf = new byte[1024];
          int len;
          while ((len = in.read(buf)) > 0){
            out.write(buf, 0, len);
          }
          in.close();
          out.close();
          sync();
          return true;
        }
        catch(FileNotFoundException ex){}
        catch(IOException e){}
        return false;
    }
    
    
    /**
     * File.lastModified gives 0 for a missing file, as does an exception.
     */
    public static long fileModified(String afile){
        long res = 0;
        try{
            File fd = new File(afile);
            res = fd.lastModified();
        }
        catch(Exception e){}
        return res;
    }
    
    
    
    // ============================================================================
    
    
    public static void sleep(long msec){
        try{
            Thread.currentThread().sleep(msec);
        }
        catch(Exception e){}
    }
    
    
    
    // ============================================================================
    
    
    private static double[] prec_scale = {1,10,100,1000,10000,100000};
    
    /**
     * Rounds half up: for v=1.25 and prec=1, floor(12.5+0.5)=13 and 13/10=1.3. Ties go toward
     * positive infinity, so -1.25 gives -1.2.
     */
    public static double roundDouble(double v, int prec){
        if(prec<0 || prec>=prec_scale.length)
            return v;
        double scale = prec_scale[prec];
        return Math.floor(v*scale+0.5)/scale;
    }
    
    
    // ============================================================================
    
    
    public static int[] parseTime(String s){
        try{
            int[] n = {0,0,0};
            Pattern p = Pattern.compile("^(\\d+)([ap]m?)?(?::(\\d\\d))(?::(\\d\\d))?$",Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(s);
            if(!m.matches())
                return null;
            n[0] = Integer.parseInt(m.group(1));
            // Without a suffix the concatenation yields "null", whose first character is not 'p',
            // so no 12 hours are added; "am" never changes the hour.
            String t = (""+m.group(2)).toLowerCase();
            if(t.charAt(0)=='p' && n[0]<12)
                n[0] += 12;
            if(n[0]<0 || n[0]>24)
                return null;
            t = m.group(3);
            if(t!=null){
                n[1] = Integer.parseInt(t);
                if(n[1]<0 || n[1]>=60)
                    return null;
                t = m.group(4);
                if(t!=null)
                    n[2] = Integer.parseInt(t);
                if(n[2]<0 || n[2]>=60)
                    return null;
            } 
            else{
                t = m.group(3);
                n[1] = Integer.parseInt(t);
                if(n[1]<0 || n[1]>=60)
                    return null;
                n[2] = 0;
            }
            // Hour 24 is accepted only as 24:00:00.
            if(n[0] == 24 && !(n[1]==0 && n[2]==0))
                return null;
            return n;
        }
        catch(Exception e){}
        return null;
    }
    

    /**
     * Result is dd2 minus dd1, positive when dd2 is later.
     */
    public static long dateDiffInMillis(Date dd1, Date dd2) {
        Calendar cc1 = Calendar.getInstance();
        cc1.setTime(dd1);
        Calendar cc2 = Calendar.getInstance();
        cc2.setTime(dd2);
        return cc2.getTimeInMillis() - cc1.getTimeInMillis();
    }
    
    
    
    public static int parseTimeSec(String s, int def){
        int[] a = parseTime(s);
        if(a==null)
            return def;
        // "1:30:15" gives 3600+1800+15 = 5415.
        return a[0]*3600 + a[1]*60 + a[2];
    }
    
    
    // ============================================================================
    
    public static boolean getTimeRange(String k, Date[] res){
        String[] keys = {"today","yesterday","7days","week","lastweek","month","lastmonth","dum"};
        try{
            Date dd1 = new Date();
            Date dd2 = new Date();
            dd2.setTime(dd1.getTime());

            int i=0;
            while(i<keys.length && !keys[i].equals(k))
                i++;
            if(i==keys.length)
                return false;

            Calendar cc1 = Calendar.getInstance();
            Calendar cc2 = Calendar.getInstance();
            cc1.setTime(dd1);
            cc2.setTime(dd2);

            switch(i){
    
                case 0: // Today
                    break;
        
                case 1: // Yesterday
                    cc1.add(cc1.DAY_OF_MONTH, -1);
                    // Both calendars become the same object, so start and end are both yesterday.
                    cc2 = cc1;
                    break;
    
                case 2: // Last 7 days
                    cc1.add(cc1.DAY_OF_MONTH, -6);
                    break;
                    
                case 3: // Current week (from Monday)
                    // DAY_OF_WEEK puts Sunday (1) before Monday (2); in a week that starts on
                    // Sunday, setting MONDAY on a Sunday would move forward a day, so Sundays step
                    // back 7 days first.
                    if(cc1.get(cc1.DAY_OF_WEEK)<Calendar.MONDAY)
                        cc1.add(cc1.DAY_OF_MONTH, -7);
                    cc1.set(cc1.DAY_OF_WEEK, Calendar.MONDAY);
                    break;
    
                case 4: // Last week (Monday to Sunday)
                    if(cc1.get(cc1.DAY_OF_WEEK)>=Calendar.MONDAY)
                        cc1.add(cc1.DAY_OF_MONTH, -7);
                    cc1.set(cc1.DAY_OF_WEEK, Calendar.MONDAY);
                    cc2.setTime(cc1.getTime());
                    // The end is six days after that Monday, the following Sunday.
                    cc2.add(cc1.DAY_OF_MONTH, 6);
                    break;
                    
                case 5: // Current month
                    cc1.set(cc1.DATE, 1);
                    break;
    
                case 6: // Last month
                    // Start is the first day of the previous month; the end is one month later
                    // minus a day, for example Feb 1 to Feb 28 in a non-leap March.
                    cc1.add(cc1.MONTH, -1);
                    cc1.set(cc1.DATE, 1);
                    cc2.setTime(cc1.getTime());
                    cc2.add(cc2.MONTH, 1);
                    cc2.add(cc2.DAY_OF_MONTH, -1);
                    break;
            }

            res[0] = cc1.getTime();
            res[1] = cc2.getTime();
            
            return true;
        }
        catch(Exception e){}
        return false;
    }
    
    
    // ============================================================================
    
    
    public static void updateKeyValue(String afile, String key, String value){
        try{
            String s2 = "";
            String s = readFileWin(afile);
            boolean fwin = getOS()==OS_WIN;
    
            // Replace existing key/value
            Pattern p = Pattern.compile("(^|\\r?\\n)"+key+"=(.+?)($|\\r?\\n)");
            Matcher m = p.matcher(s);
            if(m.find()){
                // quoteReplacement makes $ and \ in value literal, and groups 1 and 3 put back the
                // surrounding line breaks.
                s2 = m.replaceFirst(Matcher.quoteReplacement(m.group(1) + key+"="+value + m.group(3)));
            }
    
            // Add key/value
            else
                s2 = s + (fwin?"\r":"")+"\n"+key+"="+value;
    
            writeFile(afile, s2);
        }
        catch(Exception e){}
    }
    
    
    // ============================================================================
    
    
    public static int shellExec(String command, String[] strm){
        return shellExec(command, strm, null);
    }
    
    /**
     * Returns the exit code and stores stdout in strm[0] and stderr in strm[1] when the array has
     * room. An empty command returns 0 with "". A command starting with "_echo" returns its
     * trimmed remainder without running anything. On an exception the result stays 1 and strm[0]
     * holds the error text.
     */
    public static int shellExec(String command, String[] strm, TLog log){
        int res = 1;
        try{
            if(command==null || command.length()==0){
                strm[0] = "";
                return 0;
            }
            
            if(command.indexOf("_echo")==0){
                strm[0] = command.substring(5).trim();
                return 0;
            }
            
            if(log!=null)
                log.dbg("UTIL","Executing shell command: "+command);
            // Runtime.exec(String) splits the command on whitespace and runs no shell, so pipes,
            // redirection and quotes are not interpreted.
            Process p = Runtime.getRuntime().exec(command);
            // The stderr SyncPipe runs on a new thread while the stdout one runs on this thread,
            // so both streams are handled at the same time before waitFor.
            SyncPipe perr = new SyncPipe(p.getErrorStream());
            new Thread(perr).start();
            SyncPipe pout = new SyncPipe(p.getInputStream());
            pout.run();
            res = p.waitFor();
            if(strm!=null){
                strm[0] = pout.getString();
                if(strm.length>1)
                    strm[1] = perr.getString();
            }
        }
        catch(Exception e){
            if(strm!=null)
                strm[0] = e.toString();
        }
        
        if(log!=null)
            log.dbg("UTIL","Command result:"+res+" Out:\n"+strm[0]);
        
        return res;
    }
    
    
    // ============================================================================
    
    
    public static byte[] getBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);
    
        long length = file.length();
    
        byte[] bytes = new byte[(int)length];
        int offset = 0;
        int numRead = 0;
        while (offset < bytes.length && (numRead=is.read(bytes,offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
    
        if (offset < bytes.length) {
            throw new IOException("Could not completely read file "+file.getName());
        }
    
        is.close();
        return bytes;
    }
    

    public static byte[] getBytesFromFile(String afile) throws IOException{
        return getBytesFromFile(new File(afile));
    }
    

    
    // ============================================================================
    
    
    public static void updateProperties(Properties prop, String afile){
        updateProperties(prop, afile, null);
    }
    
    /**
     * Rewrites afile through afile+".tmp", keeping comments, order and unrelated lines. A file
     * value that differs from prop is replaced, and prop keys missing from the file are appended.
     * When rexp is given, only keys fully matching it are touched and other lines are copied
     * unchanged. Example: "a=1, #c, b=2" with prop {a=5, c=3} becomes "a=5, #c, b=2, c=3".
     */
    public static void updateProperties(Properties prop, String afile, String rexp){
        try{
            String afile2 = afile+".tmp";
            PrintWriter wr = new PrintWriter(new FileWriter(afile2));
            Hashtable ht = new Hashtable();
            if(fileExists(afile)){
                BufferedReader rd = new BufferedReader(new FileReader(afile));
                String s = null;
                while((s=rd.readLine())!=null){
                    int p = s.indexOf('=');
                    // Lines starting with '#' and lines with no '=' or a leading '=' are copied
                    // verbatim.
                    if(p>0 && s.charAt(0)!='#'){
                        String k = s.substring(0,p).trim();
                        if(rexp!=null && !Pattern.matches(rexp,k)){
                            wr.println(s);
                            continue;
                        }
                        // Records that the key is already in the file so the append loop below
                        // skips it.
                        ht.put(k,"1");
                        String v = s.substring(p+1).trim();
                        String v2 = prop.getProperty(k);
                        if(v2!=null && !v2.equals(v))
                            wr.println(k+"="+v2);
                        else
                            wr.println(s);
                    }
                    else
                        wr.println(s);
                }
                rd.close();
                rd = null;
            }
            for(Enumeration en = prop.propertyNames(); en.hasMoreElements(); ){
                String k = (String)en.nextElement();
                if(rexp!=null && !Pattern.matches(rexp,k))
                    continue;
                if(ht.get(k)==null){
                    String v2 = ""+prop.getProperty(k);
                    if(v2!=null)
                        wr.println(k+"="+v2);
                }
            }
            wr.close();
            wr = null;
            renameFileOver(afile2, afile);
            sync();
        }
        catch(Exception e){}
    }
    
    
    /**
     * Hex dump with two lower-case digits and a space per byte and a newline after every mod
     * bytes, plus a final newline. {0x0A,0xFF,0x01} with mod 2 gives "0a ff \n01 \n". mod must be
     * nonzero when len>0.
     */
    public static String byteArray2String(byte[] b, int start, int len, int mod){
        String res = "";
        for(int i=0; i<len; i++){
            res += String.format("%02x ", b[i+start]&0xFF);
            if((i+1)%mod == 0)
                res += "\n";
        }
        return res+"\n";
    }
    
   
    // ============================================================================

    public static String bufReadLine(BufferedInputStream in) throws IOException{
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c=0;
        int siz=0;

        while((c=in.read())>=0){
            if(c==Glob._CR)  // Skip CR (0x0d)
                continue;
            if(c==Glob._LF)  // Return string on LF (0x0a)
                return buf.toString();
            buf.write(c);
            siz++;
        }

        if(c<0 && siz==0)   // Return NULL if empty stream
            return null;

        return buf.toString();
    }

        
    /**
     * Writes the text and "\n" in the default charset without flushing, so the caller must flush;
     * write errors are ignored.
     */
    public static void bufPrintln(BufferedOutputStream out, String s){
        try{
            String r = "\n";
            out.write(s.getBytes());
            out.write(r.getBytes());
        }
        catch(Exception e){}
    }
        
    public static void bufPrint(BufferedOutputStream out, String s){
        try{
            out.write(s.getBytes());
        }
        catch(Exception e){}
    }
    
    
    /**
     * No-op except on Linux, where RealSerial.sync is called and any exception from it is ignored.
     */
    public static void sync(){
        if(getOS()!=OS_LINUX)
            return;
        try{
            RealSerial.sync();
        }
        catch(Exception e){}
    }
        

        
        
}
