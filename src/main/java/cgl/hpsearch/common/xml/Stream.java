/*
 * Holds the components of a stream task in the order they were added. unmarshal() has Castor build
 * an instance from XML. The getters report the count and return the components as a new array.
 */
package cgl.hpsearch.common.xml;

import java.io.Reader;
import java.util.Vector;

import org.exolab.castor.xml.Unmarshaller;

/**
 * A stream task: <stream><streamComponent>...</streamComponent>...</stream>
 */
public class Stream {
	private Vector components = new Vector();

	public static Object unmarshal(Reader reader) throws Exception {
		return Unmarshaller.unmarshal(Stream.class, reader);
	}

	public int getStreamComponentCount() {
		return components.size();
	}

	public StreamComponent[] getStreamComponent() {
		return (StreamComponent[]) components.toArray(new StreamComponent[components.size()]);
	}

	public void addStreamComponent(StreamComponent component) {
		components.add(component);
	}
}
