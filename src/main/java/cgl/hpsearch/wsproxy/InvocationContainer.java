/*
 * Builds a ProxyWebService subclass by reflection from a ServiceSpecification, opens one stream
 * per input and output URI through URIUtils, and forwards property, status and lifecycle calls to
 * that one instance. The other methods, except registerTiming, dereference the service field,
 * which only init sets. Lifecycle exceptions are logged and added to the service's exceptions list
 * instead of propagating, and each lifecycle call answers the status the service holds afterwards,
 * an index into ProxyWebService.SERVICE_STATUS.
 */
package cgl.hpsearch.wsproxy;

import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.xml.ServiceSpecification;
import cgl.hpsearch.engine.URIBindings.URIUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Creates a user's service from its specification, hands it its streams and
 * steers it; what goes wrong is recorded, not thrown.
 */
public class InvocationContainer {
	static Logger log = Logger.getLogger("InvocationContainer");

	private ProxyWebService service;

	/**
	 * Answers 2, INITIALIZED, once the streams are open and initService has returned, or 3,
	 * INITIALIZATION FAILED, on any exception, such as a class that cannot be loaded or is not a
	 * ProxyWebService.
	 */
	public int init(ServiceSpecification ss) {
		try {
			service = (ProxyWebService) Class.forName(ss.getServiceClass()).newInstance();
			service.serviceName = ss.getServiceID();
			service.container = this;
			String[] inputs = ss.getInput();
			String[] outputs = ss.getOutput();
			service.in = new InputStream[inputs.length];
			for (int i = 0; i < inputs.length; i++)
				service.in[i] = URIUtils.getInputStream(inputs[i]);
			service.out = new OutputStream[outputs.length];
			for (int i = 0; i < outputs.length; i++)
				service.out[i] = URIUtils.getOutputStream(outputs[i]);
			service.initService(service.in, service.out);
			service.setStatus(2);
			return 2;
		} catch (Exception e) {
			log.error("Cannot initialize " + ss.getServiceClass(), e);
			return 3;
		}
	}

	public void setProperty(String name, String value) {
		service.setProperty(name, value);
	}

	public String getProperty(String name) {
		return service.getProperty(name);
	}

	public String serviceStatus() {
		return ProxyWebService.SERVICE_STATUS[service.getStatus()];
	}

	public int start() {
		try {
			service.startService();
		} catch (Exception e) {
			record(e);
		}
		return service.getStatus();
	}

	public int terminate() {
		try {
			service.stopService();
		} catch (Exception e) {
			record(e);
		}
		return service.getStatus();
	}

	public int suspend() {
		try {
			service.suspendService();
		} catch (Exception e) {
			record(e);
		}
		return service.getStatus();
	}

	public int resume() {
		try {
			service.resumeService();
		} catch (Exception e) {
			record(e);
		}
		return service.getStatus();
	}

	private void record(Exception e) {
		log.error("", e);
		service.exceptions.add(e.getMessage());
	}

	/**
	 * Lists the messages recorded by record and handleException first, then those the service
	 * gives from its own Exceptions().
	 */
	public String[] listServiceExceptions() {
		Vector all = new Vector(service.exceptions);
		String[] own = service.Exceptions();
		for (int i = 0; i < own.length; i++)
			all.add(own[i]);
		return (String[]) all.toArray(new String[all.size()]);
	}

	public void registerTiming(String label, double ms) {
		SystemObjects.printTimingReading(label, ms);
	}
}
