/*
 * Buffers strings that a connection fails to send and retries them later. sendData tries the
 * connection first: on success it flushes the queue through emptyList, and on failure it appends
 * the string to the list. When an InstanceManager has registered a field, reads and writes of that
 * field go through onGet/onSet. When it has registered a public method, that method reports entry,
 * exit and errors around a private do-method. Built from the public constructor there is no
 * manager, so plain fields and direct calls are used.
 */
package jallevik.buffer.impl;

import jallevik.buffer.service.BufferService;
import jallevik.connection.service.Connection;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.felix.ipojo.ComponentInstance;
import org.apache.felix.ipojo.InstanceManager;
import org.apache.felix.ipojo.Pojo;

public class Buffer implements BufferService, Pojo {
	private InstanceManager instanceManager;
	private Connection connection;
	private LinkedList<String> list;

	public Buffer() {
		this(null);
	}

	private Buffer(InstanceManager im) {
		setInstanceManager(im);
		setList(new LinkedList<String>());
	}

	/**
	 * A null manager leaves every routing flag false. The constructor sets the list only after
	 * this, so the initial list write is routed through a manager that registered that field.
	 */
	private void setInstanceManager(InstanceManager im) {
		if (im == null) return;
		instanceManager = im;
		Set fields = instanceManager.getRegistredFields();
		if (fields != null) {
			if (fields.contains("connection")) connectionInjected = true;
			if (fields.contains("list")) listInjected = true;
		}
		Set methods = instanceManager.getRegistredMethods();
		if (methods != null) {
			if (methods.contains("sendData$java_lang_String")) sendDataMonitored = true;
			if (methods.contains("isEmpty")) isEmptyMonitored = true;
			if (methods.contains("emptyList")) emptyListMonitored = true;
		}
	}

	private boolean connectionInjected;

	Connection getConnection() {
		if (!connectionInjected) return connection;
		return (Connection) instanceManager.onGet(this, "connection");
	}

	void setConnection(Connection arg) {
		if (!connectionInjected) { connection = arg; return; }
		instanceManager.onSet(this, "connection", arg);
	}

	private boolean listInjected;

	LinkedList getList() {
		if (!listInjected) return list;
		return (LinkedList) instanceManager.onGet(this, "list");
	}

	void setList(LinkedList arg) {
		if (!listInjected) { list = arg; return; }
		instanceManager.onSet(this, "list", arg);
	}

	private boolean sendDataMonitored;

	public void sendData(String data) { // Reports entry, exit and errors to the instance manager when monitored
		if (!sendDataMonitored) { doSendData(data); return; }
		// The caught Throwable is reported through onError and rethrown unchanged, so callers see
		// the same failure. onExit is skipped when an error occurs.
		try { instanceManager.onEntry(this, "sendData$java_lang_String", new Object[] {data}); doSendData(data); instanceManager.onExit(this, "sendData$java_lang_String", null); } catch (Throwable e) { instanceManager.onError(this, "sendData$java_lang_String", e); throw e; }
	}

	/**
	 * Example: with the queue [a, b] and a connection that accepts, sendData("c") sends c, then
	 * emptyList sends a and then b.
	 */
	private void doSendData(String data) {
		if (getConnection().sendData(data))
			emptyList();
		else
			getList().add(data);
	}

	private boolean isEmptyMonitored;

	public boolean isEmpty() { // Reports entry, exit and errors to the instance manager when monitored
		if (!isEmptyMonitored) { return doIsEmpty(); }
		try { instanceManager.onEntry(this, "isEmpty", new Object[] {}); boolean result = doIsEmpty(); instanceManager.onExit(this, "isEmpty", result); return result; } catch (Throwable e) { instanceManager.onError(this, "isEmpty", e); throw e; }
	}

	private boolean doIsEmpty() {
		return getList().isEmpty();
	}

	private boolean emptyListMonitored;

	public void emptyList() { // Reports entry, exit and errors to the instance manager when monitored
		if (!emptyListMonitored) { doEmptyList(); return; }
		try { instanceManager.onEntry(this, "emptyList", new Object[] {}); doEmptyList(); instanceManager.onExit(this, "emptyList", null); } catch (Throwable e) { instanceManager.onError(this, "emptyList", e); throw e; }
	}

	/**
	 * Drains from the head until the list is empty or a send fails. A failed item is appended back
	 * at the tail and the loop stops, leaving the rest for a later call. remove() on an empty list
	 * throws NoSuchElementException, which also ends the loop.
	 */
	private void doEmptyList() {
		boolean work = !isEmpty();
		while (work) {
			try {
				String data = (String) getList().remove();
				if (!getConnection().sendData(data)) {
					getList().add(data);
					work = false;
				}
			} catch (NoSuchElementException e) {
				// everything buffered has been sent
				work = false;
			}
		}
	}

	/**
	 * Returns null when the object was built without a manager.
	 */
	public ComponentInstance getComponentInstance() {
		return instanceManager;
	}
}
