/*
 * Starts the TCP service. It reads up to two command-line arguments, loads settings into Global,
 * calls Encryption twice, then opens a server socket on the configured port. Each accepted
 * connection goes to its own GCServer thread. The order is required: the arguments choose the
 * settings file before Global.getProperty reads it, and getProperty must run before server_port is
 * used.
 */
package belbeNia;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class GCOnlineInterface {
	
	public static void main(String [] args) throws IOException {
		
		//Read command parameters
		Global.isPrint = 0;
		
		// Either argument may be "-p", which echoes log lines to the console. Any other non-empty
		// value becomes the settings path for both platforms, so a path in the second argument
		// replaces one given in the first.
		if ( args.length > 0  )
		{
			if ( args [0] != null && args [0].length() != 0 )
			{
				if ( args [0].equals("-p") ) 
				{
					Global.isPrint = 1;
				}
				else
				{
					Global.windows_inf_path = args [0];
					Global.linux_inf_path = args [0];
				}
			}
		}	
		
		if ( args.length > 1  )
		{
			if ( args [1] != null  && args [1].length() != 0  )
			{
				if ( args [1].equals("-p") ) 
				{
					Global.isPrint = 1;
				}
				else 
				{
					Global.windows_inf_path = args [1];
					Global.linux_inf_path = args [1];
				}
			}
		}		
		
		Global.getProperty();
		
		// If either Encryption call throws, the stack trace is printed and startup continues.
		try {
			Encryption.main(2);
			Encryption.main(1);
		} catch (Exception e1) {
			e1.printStackTrace();
		}		
			
		ServerSocket server;
		
		try {
			server = new ServerSocket(Global.server_port);	//default 1024
		} catch (IOException ex) {
			Log.write("GCOnlineInterface", "Socket init problem.");
			return;
		}
		
		Log.write("GCOnlineInterface", "Socket server is inited. Version 1.6 20170120");     
        
        try { 
        	 // Handle when interrupted
             ShutdownHook shutDownHook = new ShutdownHook();
             shutDownHook.attachShutDownHook();
             // The loop ends only when accept or thread start throws; the error is logged and the
             // finally block closes the server socket.
             while(true){
             	Socket socket = server.accept();
             	
             	GCServer thread = new GCServer(socket);
             	thread.start();
             }
             
        }catch(Exception e)
        {
        	Log.write("GCOnlineInterface", "Main error: " + e.toString());
        }finally{
             server.close(); 
        }     			
	}
}
