/*
 * Appends timestamped lines to a monthly log file and echoes them to standard output when
 * Global.isPrint is 1. Both write methods are synchronized on the class, so lines from concurrent
 * connection threads never interleave.
 */
package belbeNia;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log{
	public static BufferedWriter log_file;

	public static synchronized void write(String sMethod,String sLog) {
		
		try
		{
			Date now = new Date();
			String month = new SimpleDateFormat("yyyyMM").format(now);
			// The file is opened in append mode with BIG5 encoding and closed on every call. The
			// yyyyMM part of the name starts a new file each month.
			log_file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Global.log_path+"GoldenCircle_log_"+month+".txt",true), "BIG5"));
			
			String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now) +": "+sMethod+" - "+sLog+"\n";
			
			log_file.write(log);
			log_file.close();
			// An IOException above is swallowed, and it also skips this console echo.
			if (Global.isPrint == 1)
				System.out.print(log);
			
		}catch (IOException e) {}		
	}

	public static synchronized void write(String sMethod,String sLog, long iThreadID) {
		
		try
		{
			Date now = new Date();
			String month = new SimpleDateFormat("yyyyMM").format(now);
			log_file = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(Global.log_path+"GoldenCircle_log_"+month+".txt",true), "BIG5"));
			
			String log = new SimpleDateFormat("yyyyMMddHHmmss").format(now) +": "+sMethod+" - "+sLog+" (Thread:"+iThreadID+")\n";
			
			log_file.write(log);
			log_file.close();
			if (Global.isPrint == 1)
				System.out.print(log);
			
		}catch (IOException e) {}		
	}	
}
