package prilera;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Main class for parsing and storing multipart/form HTTP requests
 */
public class TMultipartForm {

    /**
     * Binary parts keyed by field name; text parts go into the caller's Properties.
     */
    private Hashtable parts = new Hashtable ();
    
    /**
     * Never reset, so use one instance per request body.
     */
    private int buf_idx;
    private int buf_size;
    private byte[] buf;
    private String boundary;
    
    private void readPart (InputStream in, OutputStream out, int size) throws IOException
    {
        int c, n;
        for (n = 0; n < size; n++) {
            if ((c = in.read ()) < 0)
                break;
            out.write (c);
        }
    }
    
    /**
     * Returns the next line without "\n" and a trailing "\r", leaving buf_idx past the "\n". Bytes
     * are decoded with the platform charset.
     */
    public String readBufLine ()
    {
        /* Read a line in buffer buf starting from current position */
        int start_idx = this.buf_idx;
        int c;
        boolean found = false;
        while (this.buf_idx < this.buf_size) {
            c = this.buf[this.buf_idx] & 0xff;
            if (c == '\n') {
                found = true;
                this.buf_idx++;
                break;
            }
            this.buf_idx++;
        }
        int len = this.buf_idx - start_idx - (found ? 1 : 0);
        if ((len > 0) && (buf[start_idx+len-1] == '\r'))
            len--;
        if (len == 0)
            return "";
        return new String (this.buf, start_idx, len);
    }
    
    public int nextBoundary ()
    {
        /* Find the next boundary start starting from current position */
        byte[] bbound = this.boundary.getBytes ();
        int blen = bbound.length;
        int a, b;
        a = this.buf_idx;
        int blimit = this.buf_size - blen;
        while (a < blimit) {
            if (this.buf[a] == bbound[0]) {
                /* Check rest of the bytes */
                b = 0;
                while ((b < blen) && (this.buf[a+b] == bbound[b])) {
                    b++;
                }
                if (b == blen) {
                    /* Match */
                    return a;
                }
            }
            a++;
        }
        return -1;
    }
    
    public boolean parsePart (TMultipartPart part)
    {
        /*
         * Parse a part and fill the buffer, it is assumed
         * that we are positioned at the start of the first line
         */
        String s;
        int n, siz;
        /* Parse headers */
        while (true) {
            s = this.readBufLine (); /* The empty line gets also consumed */
            if (s.length () == 0)
                break;
            part.pushLine (s);
        }
        /* At this point, check for boundary */
        if ((n = this.nextBoundary ()) < 0)
            return false;
        // E.g. data at 100 and boundary at 110 gives 8 bytes. The two before the boundary are its
        // CRLF.
        siz = n - this.buf_idx - 2; /* Take out \r\n */
        part.datalen = siz;
        if (siz > 0) {
            byte[] data = new byte[siz];
            System.arraycopy (this.buf, this.buf_idx, data, 0, siz);
            part.data = data;
        }
        // Leaves buf_idx on the boundary so parse() reads it as the next line.
        this.buf_idx = n;
        return true;
    }
    
    /**
     * Returns true at the closing "boundary--" or at the end of the buffer, and false on any
     * exception. A repeated field name replaces the earlier one.
     */
    public boolean parse (byte[] b, Properties vars, String boundary)
    {
        /* One line at a time until reaching the block of data */
        String s;
        TMultipartPart part;
        this.boundary = boundary;
        this.buf = b;
        this.buf_size = b.length;
        try {
            while (this.buf_idx < this.buf_size) {
                s = this.readBufLine ();
                if (s.indexOf(boundary) >= 0) { /* boundary start */
                    if (s.indexOf(boundary + "--") >= 0) {
                        return true;
                    }
                    part = new TMultipartPart ();
                    if (this.parsePart (part)) {
                        if (!part.fbinary) {
                            vars.setProperty (part.name, (part.data == null) ? "" : new String (part.data));
                        } else {
                            this.parts.put (part.name, part);
                        }
                    }
                }
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }
    
    private int partCount ()
    {
        return parts.size ();
    }
    
    /**
     * False when the part is missing, empty, or the write fails.
     */
    public boolean partToFile(String key, String filename) {
        TMultipartPart part = (TMultipartPart)this.parts.get (key);
        if ((part != null) && (part.datalen > 0)) {
            try {
                TUtil.writeFile(filename, part.data);
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
    
    public TMultipartPart getPart (String key)
    {
        return (TMultipartPart)this.parts.get (key);
    }
    
}
