package prilera;

import java.security.MessageDigest;

public class MD5 {
	// MD5 digest of the UTF-8 bytes of s, as 32 lowercase hex digits.
	public static String md5(String s){
		try{
			byte[] d=MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb=new StringBuilder();
			for(byte b:d)
				sb.append(String.format("%02x",b&0xff));
			return sb.toString();
		}catch(Exception e){
			return null;
		}
	}
}
