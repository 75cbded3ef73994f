/*
 * Shared constants: application name and version, relative directory and file names for config,
 * logs, data and temp, numeric error codes, line-ending codes and strings, and assorted defaults.
 */
package prilera;

import java.io.File;

public class Glob {
    public final static String APP_NAME = "Intellygate";
    public final static String APP_VERSION = "v1.1R";
    public final static String APP_NAME_APP = "IntellyGreenPV Utility";
    /**
     * Directory names end with the platform separator, so a file name can be appended directly,
     * for example CFG_CONFIG_DIR + CFG_APPCONFIG_FILE.
     */
    public final static String CFG_CONFIG_DIR = "config"+File.separator;
    public final static String CFG_LOGS_DIR = "logs"+File.separator;
    public final static String CFG_DATA_DIR = "data"+File.separator;
    public final static String CFG_TEMP_DIR = "temp"+File.separator;
    public final static String CFG_APPCONFIG_FILE = "intellygate_app.dat";
    public final static String CFG_CORECONFIG_FILE = "prilera_core.dat";
    public final static String CFG_WEBCONFIG_FILE = "prilera_web.dat";
    public final static String CFG_RTCONFIG_FILE = "prilera_rt.dat";
    public final static String CFG_NETCONFIG_FILE = "network.dat";
    public final static String CFG_SIGRECOVERY="recovery.dat";
    public final static String CFG_FIRMWAREFILE="ig.bin";
    /**
     * Error codes used as int results. ERR_NONE (0) means success; HigecoFace.sendData returns it
     * for a good reply and ERR_SERVER otherwise.
     */
    public static final int ERR_NONE = 0;
    public static final int ERR_COMM = 1;
    public static final int ERR_SERVER = 2;
    public static final int ERR_STORE = 3;
    public static final int ERR_PROC = 4;
    public static final int ERR_IKEYCONNECT = 5;
    public static final int ERR_BADCOLS = 20;
    public static final int ERR_TCPCONN = 80;
    public static final int ERR_NOTLOGGED = 81;
    public static final int ERR_BADSID = 82;
    public static final int ERR_BADLOGIN = 83;
    public static final int ERR_BADCONFIGPARAM = 84;
    public static final int ERR_BADPARAM = 85;
    /**
     * Carriage return and line feed as character codes (13, 10) and as strings, for building and
     * parsing line-based text.
     */
    public static final int _CR = 13;
    public static final int _LF = 10;
    public static final String S_CR = "\r";
    public static final String S_LF = "\n";
    public static final String S_CRLF = "\r\n";
    public static final int MAX_LOGHEAD = 128;
    public static final int WRITE_RETRY_DELAY = 100;

    public static final String VARLOG_ID = "100000";
    public static final int UNK_VERSION = 0x10001;
    public static final int DEF_MINVER=1044;
    public static final int DEF_MINBUILD = 217;
    /**
     * Prefixed to the configured GPRSPEER value to form the peer name that scanKey passes to the
     * eject command, for example a configured 2 gives peer2.
     */
    public final static String PEER_PREFIX="peer";
}
