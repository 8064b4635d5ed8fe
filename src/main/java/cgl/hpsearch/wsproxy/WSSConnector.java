/*
 * Creates service instances from XML specifications and then drives them by a generated string ID.
 * init parses the specification with Castor into a ServiceSpecification, builds an
 * InvocationContainer and keeps it in a static table only when its init status is 2. It returns a
 * serialized status that carries the ID. Every later call looks the container up by that ID and
 * delegates to it. An unknown ID yields 0, a fallback status string or an empty array instead of
 * an error. With PERF_MEASUREMENT on, each call times itself on one shared timer and records the
 * duration on the container.
 */
package cgl.hpsearch.wsproxy;

import cgl.hpsearch.common.Sys;
import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.UIDGenerator;
import cgl.hpsearch.common.xml.ServiceSpecification;

import com.vladium.utils.timing.ITimer;
import com.vladium.utils.timing.TimerFactory;

import java.io.StringReader;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.Unmarshaller;

public class WSSConnector
{
    /**
     * Static, so all WSSConnector objects share one registry and an ID issued through one
     * connector works through any other; Hashtable synchronizes each single get, put and remove.
     */
    private static Hashtable instances = new Hashtable();
    /**
     * One timer serves every method and every connector object; each call starts it, stops it and
     * resets it.
     */
    private static ITimer hrtimer = TimerFactory.newTimer();

    static Logger log = Logger.getLogger("WSSConn");

    public WSSConnector() {
        log.debug("WSSConnector");
        // Sys.BootStrap runs again for every new connector object, not just once.
        systemInit();
    }

    public void systemInit() {
        Sys.BootStrap();
    }

    public String init(String serviceSpec) {
        if (SystemObjects.PERF_MEASUREMENT)
            hrtimer.start();
        // The ID is set on the status before parsing, so even the failure reply carries an ID,
        // though that ID is never registered.
        String ic_ID = UIDGenerator.getUID();
        InvocationContainer ic = new InvocationContainer();
        WSSConnectorInitStatus is = new WSSConnectorInitStatus();
        is.id = ic_ID;
        Unmarshaller u = new Unmarshaller(ServiceSpecification.class);
        ServiceSpecification ss;
        try {
            ss = (ServiceSpecification) u.unmarshal(new StringReader(serviceSpec));
        } catch (Exception e) {
            log.error("Error Unmarshalling ", e);
            // Status 1 marks a parse failure; the timer is reset without recording, since no
            // container was registered.
            is.status = 1;
            if (SystemObjects.PERF_MEASUREMENT) {
                hrtimer.stop();
                hrtimer.reset();
            }
            return is.serialize();
        }
        String serviceName = ss.getServiceID();
        log.info("Initializing: " + serviceName);
        // The container's init result is passed straight back; only the value 2 leads to
        // registration below.
        is.status = ic.init(ss);
        // only successfully initialized containers are kept
        if (is.status == 2) {
            instances.put(ic_ID, ic);
            log.info("Instance{" + ic_ID + "} created.");
        }
        if (SystemObjects.PERF_MEASUREMENT) {
            hrtimer.stop();
            // The timing is recorded on the new container even when its status was not 2 and it
            // was not stored.
            ic.registerTiming("T[init]:", hrtimer.getDuration());
            hrtimer.reset();
        }
        return is.serialize();
    }

    public void setProperty(String ic_ID, String name, String value) {
        if (SystemObjects.PERF_MEASUREMENT)
            hrtimer.start();
        InvocationContainer ic = (InvocationContainer) instances.get(ic_ID);
        // An unknown ID makes this call do nothing, with no error and no return value to signal
        // it.
        if (ic != null)
            ic.setProperty(name, value);
        if (SystemObjects.PERF_MEASUREMENT) {
            hrtimer.stop();
            if (ic != null)
                ic.registerTiming("T[init]:", hrtimer.getDuration());
            hrtimer.reset();
        }
    }

    public String getProperty(String ic_ID, String query) {
        if (SystemObjects.PERF_MEASUREMENT)
            hrtimer.start();
        InvocationContainer ic = (InvocationContainer) instances.get(ic_ID);
        String queryResult;
        if (ic != null) {
            // The literal query "SERVICESTATUS" asks for the container's status; any other string
            // is read as a property name, and a null query throws NullPointerException here.
            if (query.equals("SERVICESTATUS")) {
                queryResult = ic.serviceStatus();
            } else {
                queryResult = ic.getProperty(query);
            }
        }
        else {
            // An unknown ID answers with the first entry of ProxyWebService.SERVICE_STATUS.
            queryResult = ProxyWebService.SERVICE_STATUS[0];
        }
        if (SystemObjects.PERF_MEASUREMENT) {
            hrtimer.stop();
            if (ic != null)
                ic.registerTiming("T[query]:", hrtimer.getDuration());
            hrtimer.reset();
        }

        return queryResult;
    }

    public int start(String ic_ID) {
        if (SystemObjects.PERF_MEASUREMENT)
            hrtimer.start();
        InvocationContainer ic = (InvocationContainer) instances.get(ic_ID);
        int status;
        if (ic != null) {
            status = ic.start();
        } else {
            status = 0;
        }
        if (SystemObjects.PERF_MEASUREMENT) {
            hrtimer.stop();
            if (ic != null)
                ic.registerTiming("T[start]:", hrtimer.getDuration());
            hrtimer.reset();
        }
        return status;
    }

    public int terminate(String ic_ID) {
        if (SystemObjects.PERF_MEASUREMENT)
            hrtimer.start();
        InvocationContainer ic = (InvocationContainer) instances.get(ic_ID);
        int status;
        if (ic != null) {
            // Terminating leaves the container registered; only close removes it from the table.
            status = ic.terminate();
        } else {
            status = 0;
        }
        if (SystemObjects.PERF_MEASUREMENT) {
            hrtimer.stop();
            if (ic != null)
                ic.registerTiming("T[terminate]:", hrtimer.getDuration());
            hrtimer.reset();
        }

        return status;
    }

    public int suspend(String ic_ID) {
        if (SystemObjects.PERF_MEASUREMENT)
            hrtimer.start();
        InvocationContainer ic = (InvocationContainer) instances.get(ic_ID);
        int status;
        if (ic != null) {
            status = ic.suspend();
        } else {
            status = 0;
        }
        if (SystemObjects.PERF_MEASUREMENT) {
            hrtimer.stop();
            if (ic != null)
                ic.registerTiming("T[suspend]:", hrtimer.getDuration());
            hrtimer.reset();
        }
        return status;
    }

    public int resume(String ic_ID) {
        if (SystemObjects.PERF_MEASUREMENT)
            hrtimer.start();
        InvocationContainer ic = (InvocationContainer) instances.get(ic_ID);
        int status;
        if (ic != null) {
            status = ic.resume();
        } else {
            status = 0;
        }
        if (SystemObjects.PERF_MEASUREMENT) {
            hrtimer.stop();
            if (ic != null)
                ic.registerTiming("T[resume]:", hrtimer.getDuration());
            hrtimer.reset();
        }
        return status;
    }

    public String[] listExceptions(String ic_ID) {
        if (SystemObjects.PERF_MEASUREMENT)
            hrtimer.start();
        InvocationContainer ic = (InvocationContainer) instances.get(ic_ID);
        String[] status;
        if (ic != null) {
            status = ic.listServiceExceptions();
        } else {
            // An unknown ID gives an empty array, never null.
            status = new String[0];
        }
        if (SystemObjects.PERF_MEASUREMENT) {
            hrtimer.stop();
            if (ic != null)
                ic.registerTiming("T[listExceptions]:", hrtimer.getDuration());
            hrtimer.reset();
        }
        return status;
    }


    public int close(String ic_ID) {
        if (SystemObjects.PERF_MEASUREMENT)
            hrtimer.start();
        // Removal both unregisters the container and hands it back for timing; nothing on the
        // container itself is called.
        InvocationContainer ic = (InvocationContainer) instances.remove(ic_ID);
        if (SystemObjects.PERF_MEASUREMENT) {
            hrtimer.stop();
            if (ic != null)
                ic.registerTiming("T[close]:", hrtimer.getDuration());
            hrtimer.reset();
        }
        log.info("Service Instance " + ic_ID + " removed !");
        // The result is 1 whether or not the ID was registered.
        return 1;
    }
}
