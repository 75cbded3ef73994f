/*
 * Command-line probe that writes a string to a serial port and prints whatever comes back. main
 * turns literal \r and \n escapes in the fourth argument into control characters and calls
 * testSerial. testSerial opens the port, writes the string once, then collects replies until a
 * read returns nothing or the total timeout passes. The output is the collected text, or "null"
 * when opening failed or nothing arrived.
 */
package syviza;

public class TestSerial
	{
	public static boolean fdebug;
	public static int testSerial(String comm, String speed, String timeouts, String wr, StringBuffer sbuf, long tottimeout)
		{
		
		try{
			RealSerial rs=new RealSerial();
			if(fdebug)System.out.println("Testing port:"+comm+" cfg:"+speed+" timeouts:"+timeouts);
			int port;
			port=rs.open(comm,speed,timeouts);
			
			if(port<=0)
				{
				return 1;
				}
				
			try{
				long tm0=System.currentTimeMillis();
				byte[] bytes=wr.getBytes();
				int count=rs.write(port, bytes, bytes.length);
				byte[] buf=new byte[256];
				// The time is checked only between reads, so the loop can overrun tottimeout by
				// one read plus the 500 ms sleep.
				while(System.currentTimeMillis()-tm0<tottimeout)
					{
					// Reads into offset 0 each time, at most 255 bytes.
					count=rs.read(port,buf, 0,buf.length-1);
					if(count<=0)break;
					for(int j=0;j<count;j++)
						{
						// Masking maps each byte to a char from 0 to 255, one char per byte.
						char c=(char)(buf[j]&0xff);
						sbuf.append(c);
						}
					try{Thread.sleep(500);} catch(Exception e){}
					}
				}catch(Exception e){}
			rs.close(port);
			return 0;
			}
		catch(Exception e)
			{
			return 1;
			}
		}
	
		
	public static String crlfMap(String wr)
		{
		wr=wr.replace("\\r", "\r");
		wr=wr.replace("\\n", "\n");
		return wr;
		}
	
	public static void main(String [] args)
		{
		if(args.length!=4 && args.length!=5)
			{
			System.out.println("Error: bad arguments");
			System.exit(1);
			}
		try{

			String wr=args[3];
			wr=crlfMap(wr);
			// The timeout defaults to 5000 ms when no fifth argument is given.
			long tm= args.length==5?Long.parseLong(args[4]):5000;
			StringBuffer sbuf=new StringBuffer();
			int err=testSerial(args[0], args[1],args[2],wr, sbuf, tm);
			String res=sbuf.toString();
			if(err!=0 || res.length()==0)res="null";
			System.out.print(res);
			}
		catch(Exception e)
			{
			System.out.println(e.toString());  
			}
		System.exit(0);
		}
	}
