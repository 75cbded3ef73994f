package prilera;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Day arithmetic on yyyyMMdd ints, Date conversions, and XModem-CRC packets for the firmware
 * upload.
 */
public class IgUtil {

	private static SimpleDateFormat sf_day=new SimpleDateFormat("yyyyMMdd");
	private static SimpleDateFormat sf_daytime=new SimpleDateFormat("yyyyMMddHHmm");

	public static synchronized void updateTimeZone(){
		sf_day.setTimeZone(TimeZone.getDefault());
		sf_daytime.setTimeZone(TimeZone.getDefault());
	}

	public static synchronized int dateToInt(Date d){
		sf_day.setTimeZone(TimeZone.getDefault());
		return Integer.parseInt(sf_day.format(d));
	}

	// Midnight of the day, e.g. 20210305 gives 5 March 2021 00:00.
	public static Date intToDate(int day){
		return intToDateTime(day,0);
	}

	// hhmm is hours*100+minutes; null for a day or time that does not exist.
	public static synchronized Date intToDateTime(int day,int hhmm){
		try{
			sf_daytime.setTimeZone(TimeZone.getDefault());
			sf_daytime.setLenient(false);
			return sf_daytime.parse(String.format("%08d%04d",day,hhmm));
		}catch(Exception e){
			return null;
		}
	}

	private static int addDays(int day,int n){
		Calendar cc=Calendar.getInstance();
		cc.clear();
		cc.set(day/10000,(day/100)%100-1,day%100);
		cc.add(Calendar.DAY_OF_MONTH,n);
		return cc.get(Calendar.YEAR)*10000+(cc.get(Calendar.MONTH)+1)*100+cc.get(Calendar.DAY_OF_MONTH);
	}

	public static int nextDay(int day){ return addDays(day,1); }

	public static int prevDay(int day){ return addDays(day,-1); }

	// CRC-16/XMODEM: polynomial 0x1021, initial value 0.
	static int crc16(byte[] b,int off,int len){
		int crc=0;
		for(int i=off;i<off+len;i++){
			crc^=(b[i]&0xff)<<8;
			for(int j=0;j<8;j++)
				crc=((crc&0x8000)!=0)?((crc<<1)^0x1021):(crc<<1);
		}
		return crc&0xffff;
	}

	/**
	 * Next XModem-CRC packet of rom from curs[0] (offset reached) with curs[1] counting the blocks
	 * sent: SOH, block number, its complement, 128 data bytes padded with 0x1A, CRC high byte first.
	 * Once the whole image is sent, returns the single EOT byte.
	 */
	public static byte[] nextXModem(byte[] rom,int[] curs){
		if(curs[0]>=rom.length)
			return new byte[]{4};
		byte[] pk=new byte[133];
		int blk=(curs[1]+1)&0xff;
		pk[0]=1;
		pk[1]=(byte)blk;
		pk[2]=(byte)(255-blk);
		int n=Math.min(128,rom.length-curs[0]);
		System.arraycopy(rom,curs[0],pk,3,n);
		for(int i=n;i<128;i++)
			pk[3+i]=0x1A;
		int crc=crc16(pk,3,128);
		pk[131]=(byte)(crc>>8);
		pk[132]=(byte)crc;
		curs[0]+=n;
		curs[1]++;
		return pk;
	}
}
