/*
 * Holds process-wide settings as static fields with defaults, and getProperty overwrites some of
 * them from a properties file. The Windows path is tried first; the Linux path is read only when
 * that file is missing. If neither exists, every default stays.
 */
package belbeNia;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Global {
	public static String gc_url = "";
	
	public static String gc_user = "";
	
	public static String gc_password = "";

	public static String gc_key_file = "./key.txt";
	
	public static String gc_key = "";

	public static String gc_iv = "";
			
	public static String log_path = "./";
	
	public static String windows_inf_path = "./GCOnlineInterface.inf";
		
	public static String linux_inf_path = "/usr/gm/global/GCOnlineInterface.inf";
	
	/**
	 * Replaced by the server_port property. A non-numeric value makes parseInt throw
	 * NumberFormatException, which the IOException handler below does not catch.
	 */
	public static int server_port = 1024;
	
	public static int isPrint = 0;

	public static String protocol = "SSLv3";
	
	public static String connection_timeout = "50000";

	public static void getProperty() {
		try {
			File windows_setting = new File(windows_inf_path);
			File linux_setting = new File(linux_inf_path);
			Properties p = new Properties();

			if (windows_setting.exists())
			{
				try (FileInputStream in = new FileInputStream(windows_setting)) {
					p.load(in);
				}
			}
			else if (linux_setting.exists())
			{
				try (FileInputStream in = new FileInputStream(linux_setting)) {
					p.load(in);
				}
			}
			else
			{
				// Log writes this line using the log_path already set, since the file supplied no
				// value.
				Log.write ("getProperty", "Setting File Not Found.");
			}
			
			if (p.getProperty("server_port") != null)
				server_port = Integer.parseInt(p.getProperty("server_port"));
			
			if (p.getProperty("connection_timeout") != null)
				connection_timeout = p.getProperty("connection_timeout");
			
			if (p.getProperty("gc_url") != null)
				gc_url = p.getProperty("gc_url");
			
			if (p.getProperty("gc_user") != null)
				gc_user = p.getProperty("gc_user");
			
			if (p.getProperty("gc_key_file") != null)
				gc_key_file = p.getProperty("gc_key_file");		
			
			if (p.getProperty("log_path") != null)
				log_path = p.getProperty("log_path");
			
			// Ensures a trailing slash so Log can append the file name directly. For example,
			// "logs" becomes "logs/", and an empty value stays empty, which puts the log file in
			// the working directory.
			if ( log_path.length() > 0 )
			{
				String tmpchar = log_path.substring(log_path.length()-1, log_path.length() );
				if ( !tmpchar.equals("/") )
					log_path = log_path + "/";
			}
			
			if (p.getProperty("protocol") != null)
				protocol = p.getProperty("protocol");
			
		} catch (IOException ex) {        
			Log.write("getProperty", ex.toString());
		} 
	}
}
