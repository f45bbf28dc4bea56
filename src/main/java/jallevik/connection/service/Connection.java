/*
 * Contract for sending one string and reporting whether it got through.
 */
package jallevik.connection.service;

public interface Connection {
	boolean sendData(String data);
}
