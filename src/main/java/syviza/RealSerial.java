/*
 * Wraps native serial-port functions from the RealSerialJni library, which the static block loads
 * when the class initializes. An open call builds a configuration string and returns a port id,
 * where only a positive id counts as success and is passed to every later read, write, timeout and
 * close call. The opened field is one flag for the whole instance, not per port.
 */
package syviza;

public class RealSerial
	{
	public boolean opened;
	public RealSerial()
		{
		opened=false;
		}
	 public native void xtest();
	 public native int xopen(String cfg);
	 public native int xread(int portid, byte[]data, int off, int len);
	 public native int xwrite(int portid, byte[] data, int len);
	 public native int xclose(int portid);
	 public native int xclearerr(int portid);
	 public native int xreadex(int portid, byte[]data, int off, int len, int stopchar);
	 public native int xversion();
	 public native int xsetTimeouts(int portid, String config);
	 public static native int xsync();
		
	public int open(String cfg)
		{
		int r=xopen(cfg);
		if(r>0)opened=true;
		return r;
		}
		
	public int open(String acom,String comcfg, String addcfg)
		{
		// The parts are joined with semicolons, so "a", "b", "c" give "a;b;c", while a null or
		// empty addcfg gives just "a;b".
		String cfg=acom+";"+comcfg;
		if(addcfg!=null && addcfg.length()>0)cfg+=";"+addcfg;
		int r=xopen(cfg);
		if(r>0)opened=true;
		return r;
		}
		
		
	public int write(int portid, byte[] data, int len)
		{
		return xwrite(portid, data, len);
		}
	public int read(int portid, byte[] data, int off, int len)
		{
		return xread(portid, data, off, len);
		}
	public int readex(int portid, byte[] data, int off, int len, int stopchar)
		{
		return xreadex(portid, data, off, len,  stopchar);
		}
	public int close(int portid)
		{
		int r=xclose(portid);
		// The flag is cleared even when xclose reports a failure.
		opened=false;
		return r;
		}
	public int clearerr(int portid)
		{
		return xclearerr(portid);
		}
	public int setTimeouts(int portid, String config)
		{
		return xsetTimeouts(portid, config);
		}
		
	public static int sync()
		{
		return xsync();
		}
		
	// Load the library. If it cannot be found,
	// this triggers an exception.
	static 
		{
		System.loadLibrary("RealSerialJni");
		}

	}
