/*
 * Builds JSON request text for a remote server, posts it over HTTP, and reads the reply for error
 * and time fields. registerInstall assembles an install record from the optional fields, wraps it
 * with buildAct using the device serial, puts it in an array and passes it to sendData. sendData
 * takes the URL and proxy settings from the device configuration and posts the query either
 * URL-encoded or gzip-compressed. It then uses checkErr to set last_err and last_remote_time,
 * which callers read after the call.
 */
package prilera;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class HigecoFace {

    public static final String MOD = "HIG";

    private Intellygreen dev_ig;
    private TLog log;
    private TMaster master;

    public static final String JSON_UTC_LABEL = "{\"name\":\"utc\",\"lbl\":\"utc\",\"type\":\"utc\",\"unit\":\"\",\"id\":\"1\"}";
    public static final String JSON_STATO_LABEL = "{\"name\":\"stato\",\"lbl\":\"stato\",\"type\":\"stato\",\"unit\":\"\",\"id\":\"2\"}";

    public String last_err;
    public int last_remote_time;

    private Pattern rexp_err,rexp_utc;

    public HigecoFace(TMaster master, Intellygreen ig) {
        dev_ig = ig;
        this.master = master;
        log = master.getLog();
        rexp_err = Pattern.compile("\"ERR\":(\\d+).*?\"STRERR\":\"(.*?)\"");
        rexp_utc = Pattern.compile("\\\"UTC\\\":(\\d+)");
    }

    // Misc & Json tools

    public static String jsonStr(String s) {
        // Only backslash and double quote are escaped. Backslashes go first; the other order would
        // double the backslash added before each quote.
        s = s.replace("\\", "\\\\");
        s = s.replace("\"", "\\\"");
        return s;
    }

    public static String jsonKey(String k, String v) {
        return "\"" + jsonStr(k) + "\":\"" + jsonStr(v) + "\"";
    }

    public static String jsonKey(String k, int v) {
        return "\"" + jsonStr(k) + "\":" + v + "";
    }

    /**
     * Joins len pairs from index start as comma-separated members with no braces. For example,
     * a={"x","y"}, b={"1","2"}, start 0 and len 2 give "x":"1","y":"2". An index past either array
     * throws.
     */
    public static String jsonArray(String[] a, String[] b, int start, int len) {
        String res = "";
        for (int i = start; i < start + len; i++) {
            if (res.length() > 0) {
                res += ",";
            }
            res += jsonKey(a[i], b[i]);
        }
        return res;
    }

    // Misc

    public static String buildAct(String act, String sn) {
        // The #DATA# placeholder is left for the caller to replace with the payload object, as
        // registerInstall does.
        return "{" + jsonKey("act", act) + "," + jsonKey("sn", sn) + ",\"DATI\": #DATA# }";
    }

    /**
     * Matching runs on an upper-cased copy, so ERR, STRERR and UTC keys match in any case, and
     * last_err gets upper-cased text. The first nonzero ERR stores its STRERR and returns 3,
     * leaving last_remote_time unchanged. Otherwise last_remote_time becomes the first UTC value,
     * or 0.
     */
    public int checkErr(String s) {
        String r = s.toUpperCase();
        Matcher m = rexp_err.matcher(r);
        while (m.find()) {
            int i = Integer.parseInt(m.group(1));
            if (i != 0) {
                last_err = m.group(2);
                return 3;
            }
        }

        m = rexp_utc.matcher(r);
        last_remote_time = m.find() ? Integer.parseInt(m.group(1)) : 0;

        return 0;
    }

    /**
     * Shared by all instances; supplies the random value for the rand query parameter.
     */
    public static Random rr = new Random();

    /**
     * When pg is not null, it replaces serverCgi.php in the configured URL, so another script on
     * the same server is called.
     */
    public int sendData(String qry,String pg) {
        String srvurl = dev_ig.igconfig.getString("install.REMOTEURL", "");
        if (pg!=null)
            srvurl=srvurl.replace("serverCgi.php", pg);
        try {
            // rand is the random int in hex, padded to eight digits: 255 gives 000000ff and -1
            // gives ffffffff.
            String url = srvurl + "?rand=" + String.format("%08x", rr.nextInt());
            String res = "";
            URL uu = new URL(url);
            boolean useProxy = dev_ig.igconfig.getBool("network.USEPROXY");
            String proxyAddr = dev_ig.igconfig.getString("network.PROXYADDR", "");
            int proxyPort = dev_ig.igconfig.getInt("network.PROXYPORT", 0);
            URLConnection uc;
            // The proxy is used only when it is enabled and has a non-empty address and a nonzero
            // port; otherwise a default connection is opened.
            if (useProxy && !proxyAddr.equals("") && proxyPort != 0) {
                Proxy pr = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyAddr, proxyPort));
                uc = uu.openConnection(pr);
            } else {
                uc = uu.openConnection();
            }
            // Both timeouts are 10 seconds, so a stalled server ends in an exception and
            // ERR_SERVER.
            uc.setConnectTimeout(10000);//10 sec
            uc.setReadTimeout(10000);

            uc.setDoOutput(true);
            uc.setUseCaches (false);

                // Uncompressed mode URL-encodes the query. Gzip mode compresses query= plus the
                // raw UTF-8 text, with no URL encoding.
                if (dev_ig.cfg_ig_nozipdata) {
                    OutputStreamWriter wr = new OutputStreamWriter(uc.getOutputStream());
                    String post = "query="+URLEncoder.encode(qry, "UTF-8");
                    wr.write(post);
                    wr.flush();
                }else{
            		GZIPOutputStream wr = new GZIPOutputStream(uc.getOutputStream());
		            String post = "query="+qry;
		            Charset utf8 = Charset.forName("UTF-8");
		            wr.write(post.getBytes(utf8));
		            wr.flush();
		            // Closing writes the gzip trailer; flush alone does not complete the
		            // compressed stream.
		            wr.close();
                }
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(uc.getInputStream()));
                String s;
                while ((s = in.readLine()) != null) {
                    res += s;
                }
            } catch (Exception e) {
                log.wrn(MOD, "Server error: " + e.toString());
            }
            // in stays null when getInputStream throws, so the close is skipped.
            if (in != null) {
                in.close();
            }

            // Success needs a non-empty body with no nonzero ERR. A failed read leaves res empty
            // and ends in ERR_SERVER.
            if (res.length() > 0 && checkErr(res) == 0) {
                return Glob.ERR_NONE;
            }

            log.err(MOD, "Server error: " + res);
        } catch (Exception e) {
            log.wrn(MOD, "Server error: " + e.toString());
        }

        return Glob.ERR_SERVER;
    }
    public int sendData(String qry) {
    	return sendData(qry,null);
    }
    /**
     * Null fields are left out, and the password is also left out when empty; name is always
     * included. Returns sendData's result. After ERR_SERVER, last_err holds the server's STRERR
     * text, or stays empty when no error field was parsed.
     */
    public int registerInstall(String sid, String name, String addr, String notes, String user, String pass, String email, String installercode) {
        String s = "{" + jsonKey("name", name);
        if (addr != null) {
            s += "," + jsonKey("address", addr);
        }
        if (notes != null) {
            s += "," + jsonKey("notes", notes);
        }
        if (user != null) {
            s += "," + jsonKey("username", user);
        }
        if (pass != null && pass.length() > 0) {
            s += "," + jsonKey("password", pass);
        }
        if (email != null) {
            s += "," + jsonKey("eMail", email);
        }
        if (installercode != null) {
            s += "," + jsonKey("installerCode", installercode);
        }
        s += "}";
        
        String p = buildAct("initConf", dev_ig.getSerialid());
        
        
        // Gives {"act":"initConf","sn":"<serial>","DATI": {...} }, which is then wrapped in a
        // one-element array.
        s= p.replace("#DATA#", s);
        
        s = "[" + s + "]";

        last_err = ""; // no server text when the server cannot be reached
        int err = sendData(s,null);

        return err;
    }
}
