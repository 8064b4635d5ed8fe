/*
 * Holds a SOAP call task: a WSDL URL, an operation name and ordered string parameters, built from
 * XML by Castor through unmarshal(). The parameters start as an empty Parameters object, so
 * getParameters() returns non-null until setParameters is given null.
 */
package cgl.hpsearch.common.xml;

import java.io.Reader;

import org.exolab.castor.xml.Unmarshaller;

/**
 * A SOAP call task:
 * <WSHandlerSpec><wsdl>URL</wsdl><operation>op</operation>
 * <parameters><param>a</param>...</parameters></WSHandlerSpec>
 */
public class WSHandlerSpec {
	private String wsdl;
	private String operation;
	private Parameters parameters = new Parameters();

	public static Object unmarshal(Reader reader) throws Exception {
		return Unmarshaller.unmarshal(WSHandlerSpec.class, reader);
	}

	public String getWsdl() {
		return wsdl;
	}

	public void setWsdl(String wsdl) {
		this.wsdl = wsdl;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public Parameters getParameters() {
		return parameters;
	}

	public void setParameters(Parameters parameters) {
		this.parameters = parameters;
	}
}
