package cgl.narada.service.client;

import cgl.narada.event.NBEvent;
import cgl.narada.matching.Profile;
import cgl.narada.service.ServiceException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;

/**
 * Stand-in for the broker client: one TCP connection to the broker stand-in
 * (cgl.narada.Broker). It sends its entity id, then topics to subscribe to
 * (each acknowledged) and events to publish; a daemon thread hands the
 * events it gets back to the consumers.
 */
public class ClientService implements Runnable {
	private int entityId;
	private Socket socket;
	private ObjectOutputStream out;
	private Vector consumers = new Vector();

	ClientService(int entityId) {
		this.entityId = entityId;
	}

	public void initializeBrokerCommunications(Properties props, String transport) throws ServiceException {
		try {
			socket = new Socket(props.getProperty("hostname"), Integer.parseInt(props.getProperty("portnum")));
			out = new ObjectOutputStream(socket.getOutputStream());
			send(new Integer(entityId));
		} catch (Exception e) {
			throw new ServiceException("Cannot reach broker: " + e);
		}
		Thread reader = new Thread(this, "broker-client-" + entityId);
		reader.setDaemon(true);
		reader.start();
	}

	public Profile createProfile(int type, String topic) {
		return new Profile(topic);
	}

	public EventConsumer createEventConsumer(NBEventListener listener) {
		EventConsumer consumer = new EventConsumer(this, listener);
		consumers.add(consumer);
		return consumer;
	}

	public EventProducer createEventProducer() {
		return new EventProducer(this, entityId);
	}

	/** Returns once the broker has registered the subscription. */
	synchronized void subscribe(String topic) throws Exception {
		send(topic);
		wait(5000);
	}

	synchronized void send(Object o) throws IOException {
		out.writeObject(o);
		out.reset();
		out.flush();
	}

	public void run() {
		try {
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while (true) {
				Object o = in.readObject();
				if (o instanceof String) {
					synchronized (this) {
						notifyAll();
					}
					continue;
				}
				NBEvent event = (NBEvent) o;
				if (event.suppressRedistributionToSource && event.source == entityId)
					continue;
				for (int i = 0; i < consumers.size(); i++)
					((EventConsumer) consumers.get(i)).deliver(event);
			}
		} catch (Exception e) {
			// connection closed
		}
	}

	public void closeBrokerConnection() throws ServiceException {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			throw new ServiceException(e.toString());
		}
	}

	public void terminateServices() throws ServiceException {
	}
}
