package cgl.hpsearch.common.xml;

import java.util.Vector;

/**
 * The parameters of a SOAP call task, in order.
 */
public class Parameters {
	private Vector params = new Vector();

	public String[] getParam() {
		return (String[]) params.toArray(new String[params.size()]);
	}

	public void addParam(String param) {
		params.add(param);
	}
}
