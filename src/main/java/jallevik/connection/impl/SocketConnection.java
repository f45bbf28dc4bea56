/*
 * Sends each string as one UTF-8 line over a new TCP socket, and registers itself as the
 * Connection service when its bundle starts.
 */
package jallevik.connection.impl;

import jallevik.connection.service.Connection;

import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class SocketConnection implements Connection, BundleActivator {
	public boolean sendData(String data) {
		String host = System.getProperty("jallevik.connection.host", "localhost");
		// Host and port are read on every call, defaulting to localhost:4000, so a changed
		// property applies to the next send.
		try (Socket socket = new Socket(host, Integer.getInteger("jallevik.connection.port", 4000))) {
			socket.getOutputStream().write((data + "\n").getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			// A refused connection or write error returns false instead of throwing.
			return false;
		}
	}

	public void start(BundleContext context) {
		context.registerService(Connection.class, this, null);
	}

	public void stop(BundleContext context) {
	}
}
