/*
 * Collects the header lines of one multipart section, taking the field name and optional file name
 * from Content-Disposition and flagging non-text content as binary.
 */
package prilera;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TMultipartPart {

    public int datalen;
    public byte[] data;
    public String filename;
    public String name;
    public boolean fbinary;

    private Pattern rexp_disposition = Pattern.compile (
            "Content-Disposition:.*?name=\"(.+?)\"(?:.*?filename=\"(.+?)\")?", 
            Pattern.CASE_INSENSITIVE);
    
    public TMultipartPart ()
    {
    }
    
    public void pushLine (String s)
    {
        Matcher m = this.rexp_disposition.matcher (s);
        if (m.find()) {
            this.name = m.group (1);
            // groupCount is always 2 for this pattern, so filename is set on every match, to null
            // when no filename attribute follows.
            if (m.groupCount () >= 2)
                this.filename = m.group (2);
            return;
        }
        String slo = s.toLowerCase ();
        if (slo.indexOf ("content-type") >= 0) {
            // E.g. "image/png" sets fbinary and "text/plain" clears it; with no Content-Type line
            // it stays false.
            this.fbinary = (slo.indexOf ("text/") < 0);
        }
    }
    
    public static void main (String[] args)
    {
        String s = "Content-Disposition: form-data; name=\"FLD_FIRMWARE\"; filename=\"upgrade.zip\"";
        TMultipartPart mf = new TMultipartPart ();
        mf.pushLine (s);
    }
    
    public String getFilename ()
    {
        return this.filename;
    }
        
}
