/*
 * Reads a WSDL with the Axis parser and calls its operations over SOAP. setWSDL must run first. It
 * keeps the service, the port's qualified name and, for each operation, the binding's parameter
 * lists. show() prints those lists as signatures. invoke() uses them to turn string arguments into
 * int, long, double or boolean values before calling through an Axis Call. A failed setWSDL leaves
 * service null, so a later invoke() returns null.
 */
package cgl.hpsearch.common;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.Map;

import javax.wsdl.Operation;
import javax.wsdl.Port;
import javax.xml.namespace.QName;
import javax.xml.rpc.Call;

import org.apache.axis.client.Service;
import org.apache.axis.wsdl.gen.Parser;
import org.apache.axis.wsdl.symbolTable.Parameter;
import org.apache.axis.wsdl.symbolTable.Parameters;
import org.apache.log4j.Logger;

/**
 * Calls the operations of the first port of the first service of a WSDL,
 * converting string arguments to the types the WSDL gives.
 */
public class SOAPClient {
	static Logger log = Logger.getLogger("SOAPClient");

	private Service service;
	private QName portName;
	/**
	 * Each value's list gives the input parameters in order, and its returnParam gives the result
	 * type, or null when the operation returns nothing.
	 */
	private Map operations;
	// <Operation, Parameters>

	public boolean setWSDL(String url) {
		try {
			Parser parser = new Parser();
			parser.run(url);
			// Takes the first service, and below it the first port, that the maps' iterators
			// yield; any other services or ports in the WSDL are ignored.
			javax.wsdl.Service ws = (javax.wsdl.Service) parser.getCurrentDefinition().getServices().values().iterator().next();
			Port port = (Port) ws.getPorts().values().iterator().next();
			// The port QName pairs the service's namespace with the port's local name, which is
			// the form createCall in invoke() is given.
			portName = new QName(ws.getQName().getNamespaceURI(), port.getName());
			operations = parser.getSymbolTable().getBindingEntry(port.getBinding().getQName()).getParameters();
			service = new Service(parser, ws.getQName());
			return true;
		} catch (Exception e) {
			log.error("Cannot read WSDL " + url, e);
			// Clearing service makes invoke() return null rather than call a service from an
			// earlier WSDL.
			service = null;
			return false;
		}
	}

	public String show() {
		StringBuffer sb = new StringBuffer();
		Iterator i = operations.keySet().iterator();
		while (i.hasNext()) {
			Operation op = (Operation) i.next();
			Parameters p = (Parameters) operations.get(op);
			sb.append(op.getName() + "(");
			for (int j = 0; j < p.list.size(); j++) {
				Parameter param = (Parameter) p.list.get(j);
				// Each parameter prints as its name and the local part of its type, giving a line
				// such as add(a : int, b : int) : int.
				sb.append((j > 0 ? ", " : "") + param.getName() + " : " + param.getType().getQName().getLocalPart());
			}
			sb.append(") : " + (p.returnParam == null ? "void" : p.returnParam.getType().getQName().getLocalPart()) + "\n");
		}
		return sb.toString();
	}

	/** The results of the call: an array's elements, a single value, or none. Null without a WSDL. */
	public Object[] invoke(String operation, String[] params) throws Exception {
		if (service == null)
			return null;
		Parameters p = null;
		Iterator i = operations.keySet().iterator();
		while (i.hasNext()) {
			Operation op = (Operation) i.next();
			// There is no break, so when several operations share a name, the one iterated last
			// supplies the parameter types.
			if (op.getName().equals(operation))
				p = (Parameters) operations.get(op);
		}
		Object[] args = new Object[params.length];
		// Arguments are converted by position against the declared parameter types, so the first
		// string gets the first parameter's type.
		for (int j = 0; j < params.length; j++)
			args[j] = convert(params[j], ((Parameter) p.list.get(j)).getType().getQName().getLocalPart());
		Call call = service.createCall(portName, operation);
		Object result = call.invoke(args);
		// A null result gives an empty array, and a non-array result becomes a single element.
		if (result == null)
			return new Object[0];
		if (!result.getClass().isArray())
			return new Object[] { result };
		// Reflection copies any array, primitive ones included, so an int[] result comes back as
		// Integer elements.
		Object[] results = new Object[Array.getLength(result)];
		for (int j = 0; j < results.length; j++)
			results[j] = Array.get(result, j);
		return results;
	}

	/**
	 * Only the local type names int, long, double and boolean are converted, and any other type
	 * passes the text unchanged. A malformed number throws NumberFormatException out of invoke().
	 * Boolean.valueOf gives false for anything but a case-insensitive "true".
	 */
	private static Object convert(String value, String type) {
		if (type.equals("int"))
			return new Integer(value);
		if (type.equals("long"))
			return new Long(value);
		if (type.equals("double"))
			return new Double(value);
		if (type.equals("boolean"))
			return Boolean.valueOf(value);
		return value;
	}
}
