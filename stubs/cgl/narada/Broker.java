/*
 * Each accepted socket gets a Link thread that reads Java-serialized objects. The first object is
 * the entity id, and only then does the link join links and appear in reports. After that, each
 * String adds a topic and anything else is relayed as an NBEvent, including back to its sender. A
 * failed read or write closes and drops the link.
 */
package cgl.narada;

import cgl.narada.event.NBEvent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Stand-in for the publish/subscribe broker server. It listens on loopback
 * and relays each published event to every connection subscribed to its
 * topic; it echoes each subscription once registered. Every 2 seconds it publishes its link figures on PERF_TOPIC as
 * <node id="HOST:PORT"><link id="ENTITY" sent="N" received="M"/>...</node>.
 * Usage: java cgl.narada.Broker [port], port 3045 by default.
 */
public class Broker implements Runnable {
	public static final String PERF_TOPIC = "/NARADA/PERFORMANCE";
	private ServerSocket server;
	private Vector links = new Vector();

	public Broker(int port) throws IOException {
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public static void main(String[] args) throws IOException {
		Broker broker = new Broker(args.length > 0 ? Integer.parseInt(args[0]) : 3045);
		System.out.println("Broker listening on port " + broker.server.getLocalPort());
		broker.run();
	}

	public void run() {
		Thread reporter = new Thread() {
			public void run() {
				while (!server.isClosed()) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
					relay(new NBEvent(PERF_TOPIC, 0, report().getBytes()));
				}
			}
		};
		reporter.setDaemon(true);
		reporter.start();
		try {
			while (true)
				new Link(server.accept()).start();
		} catch (IOException e) {
			// closed
		}
	}

	public void close() throws IOException {
		server.close();
		Object[] all = links.toArray();
		for (int i = 0; i < all.length; i++)
			((Link) all[i]).close();
	}

	private String report() {
		StringBuffer xml = new StringBuffer("<node id=\"" + server.getInetAddress().getHostName() + ":"
				+ server.getLocalPort() + "\">");
		Object[] all = links.toArray();
		for (int i = 0; i < all.length; i++) {
			Link l = (Link) all[i];
			xml.append("<link id=\"" + l.entityId + "\" sent=\"" + l.sent + "\" received=\"" + l.received + "\"/>");
		}
		return xml.append("</node>").toString();
	}

	private void relay(NBEvent event) {
		Object[] all = links.toArray();
		for (int i = 0; i < all.length; i++) {
			Link l = (Link) all[i];
			if (l.topics.contains(event.topic))
				l.send(event);
		}
	}

	private class Link extends Thread {
		private Socket socket;
		private ObjectOutputStream out;
		Vector topics = new Vector();
		Object entityId = "";
		long sent, received;

		Link(Socket socket) throws IOException {
			this.socket = socket;
			out = new ObjectOutputStream(socket.getOutputStream());
			setDaemon(true);
		}

		public void run() {
			try {
				ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
				entityId = in.readObject();
				links.add(this);
				while (true) {
					Object o = in.readObject();
					if (o instanceof String) {
						topics.add(o);
						send(o);
					} else {
						received++;
						relay((NBEvent) o);
					}
				}
			} catch (Exception e) {
				close();
			}
		}

		synchronized void send(Object o) {
			try {
				out.writeObject(o);
				out.reset();
				out.flush();
				sent++;
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			links.remove(this);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
