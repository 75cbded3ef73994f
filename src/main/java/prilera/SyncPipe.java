/*
 * Drains an input stream into memory on whatever thread runs it; getString returns the bytes
 * collected so far, decoded with the platform default charset.
 */
package prilera;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** pipe di sistema per catturare l'output di un programma esterno **/
	public class SyncPipe implements Runnable{
		private InputStream istrm_;
		ByteArrayOutputStream ostrm_;
		public SyncPipe(InputStream istrm){
			istrm_ = istrm;
			ostrm_ = new ByteArrayOutputStream();
		}
		public void run(){
			try{  
				final byte[] buffer = new byte[1024];  
				for(int length = 0; (length = istrm_.read(buffer)) != -1; ){   
					ostrm_.write(buffer, 0, length);  
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		public String getString(){
		return new String(ostrm_.toByteArray());
	}
}
