/*
 * Serves one client connection on its own thread. It reads a single message framed by SOH and EOT
 * bytes, passes its UTF-8 text to GCProcess.main, and writes the returned text back in the same
 * framing. The socket is closed in the finally block on every path. That includes the early
 * returns for a missing SOH, a read timeout, an empty message or an empty reply, and any caught
 * exception.
 */
package belbeNia;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class GCServer extends Thread{

	Socket socket;
	final static byte GC_SOH = 0x01;
	final static byte GC_EOT = 0x04;
	final static byte GC_RS = 0x1E;

	public GCServer(Socket socket)
	{
		this.socket = socket;
	}
	
	@Override
	public void run() {
		byte[] dataToRecv;
		byte[] dataToSend;
		int length, iStart=0;
		String sRecv_msg, sSend_msg;
		OutputStream out;
		InputStream in;
		GCProcess oGCProcess;
		ByteArrayOutputStream recvBytes;
		try{
			Log.write("GCServer", "Get connection : InetAddress = " + socket.getInetAddress(), Thread.currentThread().getId());
			// Each read blocks for at most 15 seconds. A timeout is logged and ends the connection
			// without a reply.
			socket.setSoTimeout(15000);
			in = socket.getInputStream();
			recvBytes = new ByteArrayOutputStream();
			dataToRecv = new byte[1024];
			oGCProcess = new GCProcess();
			
			// Read one message framed by SOH ... EOT
			try {
				// The end of a message is recognised only when EOT is the last byte of a read. If
				// the peer closes the stream first, read returns -1 and the bytes gathered so far
				// are processed. Example: one read of SOH,'a','b','c',EOT has length 5, so 3 bytes
				// are written from offset 1, giving "abc".
				while((length = in.read(dataToRecv, 0, dataToRecv.length)) != -1) {
					if( iStart == 1 ) {
						if( dataToRecv[length-1] == GC_EOT ) {
							recvBytes.write(dataToRecv,0,length-1);
							break;
						}else {
							recvBytes.write(dataToRecv,0,length);
						}
					} else {
						// SOH is checked only on the first read; later reads are appended whole
						// apart from a trailing EOT.
						if( dataToRecv[0] != GC_SOH ) {
							Log.write("GCServer", "Socket format error : Missing SOH", Thread.currentThread().getId());
							return;
						}
						
						// A first read of just SOH,EOT writes zero bytes, which leads to the
						// empty-string return below.
						if( dataToRecv[length-1] == GC_EOT ) {
							recvBytes.write(dataToRecv,1,length-2);
							break;
						} else {
							recvBytes.write(dataToRecv,1,length-1);
							iStart = 1;
						}
					}
				}
			} catch (SocketTimeoutException ste)  {
				Log.write("GCServer", "SocketTimeoutException :" + ste.toString(), Thread.currentThread().getId());
				return;
			}
			
			sRecv_msg = recvBytes.toString("UTF-8"); // decoded whole: a character may span two reads
			if( sRecv_msg.isEmpty() ) {
				Log.write("GCServer", "Retrived an empty string." , Thread.currentThread().getId());
				return;
			}
			
			Log.write("GCServer", "Receive from POS: "+sRecv_msg, Thread.currentThread().getId());

			sSend_msg = oGCProcess.main(sRecv_msg);
			
			if( sSend_msg.isEmpty() ) {
				return;
			}else{
				// SOH and EOT are single bytes in UTF-8, so the bytes sent are 0x01, the encoded
				// reply, then 0x04.
				sSend_msg = (char) GC_SOH + sSend_msg + (char) GC_EOT;
				
				out = socket.getOutputStream();
				dataToSend = sSend_msg.getBytes("utf-8");
				out.write(dataToSend);
				
				Log.write("GCServer", "Send to POS: " + sSend_msg, Thread.currentThread().getId());
			}


		} catch (NullPointerException npe) {	
			Log.write("GCServer", "NullPointerException :"+ npe.toString(), Thread.currentThread().getId());			
		} catch(IOException io) {
			Log.write("GCServer", "IOException :"+ io.toString(), Thread.currentThread().getId());			
		}catch(Exception e) {
			Log.write("GCServer", "Exception :"+ e.toString(), Thread.currentThread().getId());
		} finally 
		{
			try{
				socket.close();
			} catch(IOException io) {
				Log.write("GCServer", "IOException :"+ io.toString(), Thread.currentThread().getId());
			}
		}
	}
}
