/*
 * Declares operations to hand data to a buffer, check it, and drain it.
 */
package jallevik.buffer.service;

public interface BufferService {
	void sendData(String data);

	boolean isEmpty();

	void emptyList();
}
