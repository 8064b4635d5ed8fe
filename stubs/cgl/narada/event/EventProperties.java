package cgl.narada.event;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Stand-in for the broker's event properties: named values that travel with
 * an event.
 */
public class EventProperties implements Serializable {
	private Hashtable properties = new Hashtable();

	public void setImmutableProperty(Object name, Object value, Object owner) {
		properties.put(name, value);
	}

	public Object getProperty(Object name) {
		return properties.get(name);
	}
}
