/*
 * Logs the socket server's stop line from a JVM shutdown hook once attached.
 */
package belbeNia;

public class ShutdownHook {

	public void attachShutDownHook() {
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				Log.write("ShutdownHook", "Socket server is stopped.");
			}
		});
	}
}
