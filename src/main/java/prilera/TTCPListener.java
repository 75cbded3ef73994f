/*
 * Runs a server thread that binds a ServerSocket on a configured port, accepts connections and
 * hands each socket to a new TTCPClientThread. Sessions live in a static table and list that every
 * listener instance shares. A client can attach to a stored session by id, and expired sessions
 * are purged each time a connection is accepted. init() sets the port and session timeout that
 * run() and sessionCleanup() read, so it should be called before start(). shutdown(), called from
 * another thread, ends the loop.
 */
package prilera;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class TTCPListener extends Thread{
    
    /**
     * Module tag passed to every log call.
     */
    protected static String MOD = "TCP";
    
    /**
     * run() keeps looping only while status is above zero and not ST_EXIT, so ST_IDLE keeps the
     * thread alive in its sleep branch.
     */
    public static final int ST_ERR = -1;
    public static final int ST_CLOSED = 0;
    public static final int ST_OPENING = 1;
    public static final int ST_IDLE = 2;
    public static final int ST_LISTENING = 3;
    public static final int ST_EXIT = 4;
    
    /**
     * Given in seconds; sessionCleanup multiplies it by 1000, so 300 becomes 300000 ms.
     */
    private static final int DEF_SESSION_TIMEOUT = 5*60; // 5 min to timeout sessions

    public int port;
    private ServerSocket serverSocket;

    public TMaster master;
    public TLog log;
    /**
     * volatile because shutdown() writes it from another thread while run() polls it.
     */
    public volatile int status;
    
    /**
     * Static: the first constructor creates it and all listeners share it; entries are keyed by
     * session id.
     */
    public static Hashtable session_tab;
    /**
     * Holds the same sessions as session_tab in insertion order, so sessionCleanup can walk them
     * by index.
     */
    public static Vector session_list;

    public int session_timeout;    
    public boolean tcp_perfmon;
    
    public String session_cookie;

    // ===================================================================
    // Constructor

    public TTCPListener(TMaster master){
        this.master = master;
        this.log = master.getLog();
        if(session_tab == null){
            session_tab = new Hashtable();
            session_list = new Vector();
        }
        status = ST_CLOSED;
    }

    public void init(Propex p, String prefix){
        session_timeout = p.getInt(prefix+"session_timeout",DEF_SESSION_TIMEOUT);
        tcp_perfmon = p.getBool(prefix+"tcp_perfmon",false);
        port = p.getInt(prefix+"port", 82);
        
        // Read without the prefix, so every listener gets the same value; the default is "sess"
        // plus the first 8 characters of MD5.md5(Glob.APP_NAME).
        session_cookie = p.getString("session_cookie", "sess" + MD5.md5(Glob.APP_NAME).substring(0,8));
    }
    
    public void init(Propex p){
        init(p,"");
    }


    /**
     * Returns false instead of throwing, so run() can retry after a pause.
     */
    public boolean openTcp() {
        try {
            serverSocket = new ServerSocket(port); 
            return true;
        } 
        catch (Exception e) {
            log.err(MOD, "Error opening TCP listener: "+e.toString());
            return false;
        }
    }
    

    public void shutdown() {
        status = ST_EXIT;
        if(serverSocket!=null){
            try{
                // Closing the socket makes a blocked accept() throw, which lets run() see ST_EXIT
                // and leave its loop.
                serverSocket.close();
            }
            catch(Exception e){};
            serverSocket = null;
        }
    }
    
    
    // ======================================================================
    
    
    public TSession getSession(String sid) {
        return (TSession)session_tab.get(sid);
    }
    
    /**
     * When a stored session exists for sid, it is refreshed from the client's live session and put
     * on the client in its place; otherwise the client keeps its own session and false is
     * returned.
     */
    public boolean hookSession(String sid, TTCPClientThread cli){
        TSession sess2 = getSession(sid);
        if(sess2!=null){
            sess2.updateFromLive(cli.sess_tcp);
            cli.sess_tcp = sess2; 
            return true;
        }    
        return false;
    }
    
    /**
     * Keeps one session_list entry per sessid: re-putting an id replaces the earlier object in
     * both the table and the list.
     */
    public void setSession(TSession sess) {
        // Hashtable.put returns the replaced session or null, and removing null from the list
        // changes nothing because only non-null sessions are added.
        session_list.remove(session_tab.put(sess.sessid,sess));
        session_list.add(sess);
    }
    
    public void sessionCleanup(){
        try{
            long tm = System.currentTimeMillis();
            for(int i=0; i<session_list.size(); i++){
                TSession sess = (TSession)session_list.get(i);
                // Age is measured from tm_last; with the default 300 s, a session idle for 301 s
                // is removed.
                if((tm-sess.tm_last) > (session_timeout*1000) ){
                    // The two-argument remove drops the entry only if the id still maps to this
                    // same object, so a newer session stored under the id survives.
                    session_tab.remove(sess.sessid, sess);
                    session_list.remove(i);
                    // Step back so the element that slid into slot i is not skipped.
                    i--;
                }
            }
        }
        catch(Exception e){
            log.dev(MOD,"sessionCleanup() "+e.toString());
        }    
    }
    
    /**
     * Removes the session from both the lookup table and session_list.
     */
    public void removeSession(TSession sess){
        // If no entry exists for the id, remove returns null and the list is left as is; the
        // object removed is the one stored under the id, which may differ from sess.
        session_list.remove(session_tab.remove(sess.sessid));
    }
    
    /**
     * Replies with the single line {"err":0} and does not read the request text, input stream or
     * session.
     */
    public void handleRequest(String s, BufferedOutputStream out, BufferedInputStream in, TSession sess){
        TUtil.bufPrintln(out,"{\"err\":0}");
    }


    
    // ======================================================================
    // Main loop of TCP connection

    public void run() {
        status = ST_OPENING;

        // ST_ERR and ST_CLOSED also end the loop. shutdown() sets ST_EXIT and closes the socket so
        // a blocked accept() throws, and that exception is passed over below.
        while(status > 0 && status != ST_EXIT) {
            try {
                switch(status) {
                    
                    case ST_OPENING:
                        // A failed bind is retried every 5 seconds until it succeeds or status
                        // changes.
                        if(openTcp()) {
                            log.inf(MOD, "Starting TCP Listener on port "+port);
                            status = ST_LISTENING;
                        } 
                        else {
                            TUtil.sleep(5000);
                        }
                        break;
                        
                        
                    case ST_LISTENING:
                        Socket sock = serverSocket.accept();
                        // Expired sessions are purged only here, so they stay in memory while no
                        // connection arrives.
                        this.sessionCleanup();
                        TTCPClientThread cli = new TTCPClientThread(master, this, sock);
                        cli.start();
                        // The pause after each accepted connection limits accepts to about one per
                        // second.
                        TUtil.sleep(1000);
                        break;


                    // Reached for ST_IDLE, which waits here until status changes.
                    default:
                        TUtil.sleep(200);
                        break;
                }
            }
            catch(Exception e) {
                // e.g. accept() failing when descriptors run out: logged, and a pause keeps the
                // loop from spinning
                if(status != ST_EXIT) {
                    log.err(MOD, "TCP Listener: "+e.toString());
                    TUtil.sleep(1000);
                }
            }
        }
        
        log.inf(MOD, "Exiting TCP Listener ["+status+"].");
    }


}
