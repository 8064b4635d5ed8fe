/*
 * Base class for a wrapped service: InvocationContainer sets its name, container and stream arrays
 * before calling initService, and subclasses supply the start, stop, suspend, resume and
 * exception-listing hooks. Status is an index into SERVICE_STATUS, read and written under the
 * instance lock so that a change made on one thread is seen on others.
 */
package cgl.hpsearch.wsproxy;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * A user's service wrapped by an InvocationContainer: its properties, its
 * status and the exceptions it met.
 */
public abstract class ProxyWebService {
	/**
	 * Positions are fixed: init returns 2 and 3 and handleException sets 6, meaning the names at
	 * those indexes.
	 */
	public static String[] SERVICE_STATUS = { "NO SUCH INSTANCE", "SPECIFICATION UNREADABLE", "INITIALIZED",
			"INITIALIZATION FAILED", "RUNNING", "SUSPENDED", "FAILED", "STOPPED" };

	protected String serviceName;
	protected InvocationContainer container;
	protected Logger log = Logger.getLogger("ProxyWebService");

	InputStream[] in = new InputStream[0];
	OutputStream[] out = new OutputStream[0];
	Vector exceptions = new Vector();
	private Hashtable properties = new Hashtable();
	private int status;

	public String getProperty(String name) {
		return (String) properties.get(name);
	}

	public void setProperty(String name, String value) {
		properties.put(name, value);
	}

	public synchronized void setStatus(int status) {
		this.status = status;
	}

	public synchronized int getStatus() {
		return status;
	}

	public abstract void startService() throws Exception;

	public abstract void stopService() throws Exception;

	public abstract void suspendService() throws Exception;

	public abstract void resumeService() throws Exception;

	public abstract void initService(InputStream[] in, OutputStream[] out);

	public abstract String[] Exceptions();

	/**
	 * Keeps the message for listServiceExceptions and marks the service FAILED.
	 */
	public void handleException(Exception e) {
		log.error("pWS[" + serviceName + "]", e);
		exceptions.add(e.getMessage());
		setStatus(6);
	}

	/** Closes the streams opened for the service. */
	public void cleanup() {
		try {
			for (int i = 0; i < in.length; i++)
				in[i].close();
			for (int i = 0; i < out.length; i++)
				out[i].close();
		} catch (Exception e) {
			log.error("cleanup", e);
		}
	}
}
