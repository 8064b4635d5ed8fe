/*
 * A bean for a service specification: an id, a class name, and ordered lists of input and output
 * URIs. The add methods append and keep duplicates.
 */
package cgl.hpsearch.common.xml;

import java.util.Vector;

/**
 * A service to wrap:
 * <ServiceSpecification><serviceID>ID</serviceID><serviceClass>CLASS</serviceClass>
 * <input>URI</input>...<output>URI</output>...</ServiceSpecification>
 */
public class ServiceSpecification {
	private String serviceID;
	private String serviceClass;
	private Vector inputs = new Vector();
	private Vector outputs = new Vector();

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public String getServiceClass() {
		return serviceClass;
	}

	public void setServiceClass(String serviceClass) {
		this.serviceClass = serviceClass;
	}

	/**
	 * The getters return a new array sized to the current count, so an empty list gives a
	 * zero-length array and never null, and changing the array leaves the list alone.
	 */
	public String[] getInput() {
		return (String[]) inputs.toArray(new String[inputs.size()]);
	}

	public void addInput(String uri) {
		inputs.add(uri);
	}

	public String[] getOutput() {
		return (String[]) outputs.toArray(new String[outputs.size()]);
	}

	public void addOutput(String uri) {
		outputs.add(uri);
	}
}
