/*
 * Boots an embedded Felix framework with its configured auto-start bundles, finds the buffer
 * service by class name and drives it by reflection, checking that data sent while nothing listens
 * stays queued and is delivered, newest first, once a listener appears.
 */
package jallevik.buffer;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.apache.felix.main.AutoProcessor;
import org.apache.felix.main.Main;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

public class BufferIT {
	@Test
	public void queuesWhileNothingListensAndSendsOnceSomethingDoes() throws Exception {
		int port;
		// Binding port 0 picks a free port, and closing it at once leaves nothing listening there,
		// so early sends fail.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Set before the framework starts so the connection reads this port.
		System.setProperty("jallevik.connection.port", String.valueOf(port));
		// Stops the Gogo shell, if started, from reading the console.
		System.setProperty("gosh.args", "--nointeractive");
		Map<String, String> props = Main.loadConfigProperties();
		Felix felix = new Felix(props);
		felix.init();
		BundleContext context = felix.getBundleContext();
		AutoProcessor.process(props, context);
		felix.start();
		try {
			ServiceTracker tracker = new ServiceTracker(context, context.createFilter("(objectClass=jallevik.buffer.service.BufferService)"), null);
			tracker.open(true);
			Object buffer = tracker.waitForService(30000);
			call(buffer, "sendData", "first");
			call(buffer, "sendData", "second");
			assertEquals(false, call(buffer, "isEmpty"));
			call(buffer, "emptyList");
			// With nothing listening, emptying leaves both entries queued.
			assertEquals(false, call(buffer, "isEmpty"));
			try (ServerSocket listener = new ServerSocket(port)) {
				listener.setSoTimeout(10000);
				call(buffer, "sendData", "new");
				// Each line arrives on its own connection, so one accept is made per expected
				// string.
				for (String expected : new String[] {"new", "second", "first"})
					try (Socket socket = listener.accept()) {
						assertEquals(expected, new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine());
					}
			}
			assertEquals(true, call(buffer, "isEmpty"));
		} finally {
			felix.stop();
			felix.waitForStop(10000);
		}
	}

	/**
	 * Invokes the first public method with the given name, without telling overloads apart.
	 */
	private static Object call(Object target, String name, Object... args) throws Exception {
		for (Method method : target.getClass().getMethods())
			if (method.getName().equals(name))
				return method.invoke(target, args);
		throw new NoSuchMethodException(name);
	}
}
