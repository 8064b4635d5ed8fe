/*
 * Links a byte stream to a topic on a message broker through the cgl.narada client service. Data
 * written through the OutputStream methods goes out as events carrying a MARKER property of 1, and
 * close sends a final event with marker 2. Events arriving on the same topic go into an IOBridge:
 * payloads with marker 1 are appended to it, and marker 2 marks end of stream for readers of
 * getInputStream. The constructor connects, subscribes and creates the producer. Writes and reads
 * follow, and close comes last because it tears down the broker connection.
 */
package cgl.hpsearch.engine.URIBindings;

import cgl.hpsearch.common.SystemConstants;
import cgl.hpsearch.common.SystemObjects;
import cgl.hpsearch.common.UIDGenerator;
import cgl.narada.event.EventProperties;
import cgl.narada.event.NBEvent;
import cgl.narada.matching.Profile;
import cgl.narada.service.client.ClientService;
import cgl.narada.service.client.EventConsumer;
import cgl.narada.service.client.EventProducer;
import cgl.narada.service.client.NBEventListener;
import cgl.narada.service.client.SessionService;
import cgl.narada.service.qos.ProducerConstraints;

import com.vladium.utils.timing.ITimer;
import com.vladium.utils.timing.TimerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Properties;

import org.apache.log4j.Logger;

public class NBNativeStreamHandler extends OutputStream
        implements SystemConstants, NBEventListener {
    static Logger log = Logger.getLogger("NBNativeStreamHandler");
    private ClientService clientService;
    private Profile profile;
    private EventConsumer consumer;
    private EventProducer producer;
    private ProducerConstraints producerConstraints;
    private String bridgeId;
    private String topicString;

    private IOBridge in;
    private int entityId;

    private long messagesReceived = 0;


    public NBNativeStreamHandler(String connectionURI) {
        String protocol, hostname, stream;
        int port;

        // A leading "/" means the stream is on the local broker
        if (connectionURI.startsWith("/")) {
            protocol = "niotcp";
            hostname = "";
            try {
                hostname = InetAddress.getLocalHost().getHostAddress();
            } catch (Exception e) {
                // Used only when looking up the local address throws.
                hostname = "localhost";
            }
            port = 3045;
            stream = connectionURI;
        } else   // format: [protocol]://hostname:port/stream
        {
            // A missing ":" or "/" makes indexOf return -1, and substring then throws out of the
            // constructor. A port that is not a number makes parseInt throw in the same way.
            int ptr = connectionURI.indexOf(":");
            protocol = connectionURI.substring(0, ptr);

            // connectionURI has the begining section [protocol]:// chopped off
            connectionURI = connectionURI.substring(ptr + 3);

            // Get the hostname
            ptr = connectionURI.indexOf(":");
            hostname = connectionURI.substring(0, ptr);

            connectionURI = connectionURI.substring(ptr + 1);
            // Get the port
            ptr = connectionURI.indexOf("/");
            port = Integer.parseInt(connectionURI.substring(0, ptr));

            stream = connectionURI.substring(ptr);
        }

        log.info("\n\tHostname: " + hostname +
                "\n\tPort    : " + port +
                "\n\tProtocol: " + protocol +
                "\n\tStream  : " + stream
        );

        init(hostname, port, protocol, stream);
    }


    public NBNativeStreamHandler(String hostName, int portNum, String transportType, String brokerStream) {
        init(hostName, portNum, transportType, brokerStream);
    }

    private void init(String hostName, int portNum, String transportType, String _topicString) {
        // The new id identifies this client to SessionService, and writeBytes passes it along with
        // each MARKER property.
        entityId = UIDGenerator.getIntId();

        topicString = _topicString;

        Properties props = new Properties();

        props.put("hostname", hostName);
        props.put("portnum", (new Integer(portNum)).toString());

        log.info("==== Connecting to topic {" + topicString + "}. Using entityID: {" + entityId + "}");

        // The timer runs only when PERF_MEASUREMENT is set, and it covers the whole connection
        // setup below.
        ITimer timer = TimerFactory.newTimer();

        if (SystemObjects.PERF_MEASUREMENT) {
            System.out.println("*****----- Timer STARTING !!");
            timer.start();
        }

        try {
            in = new IOBridge(this);
            clientService = SessionService.getClientService(entityId);
            clientService.initializeBrokerCommunications(props, transportType);

            // Create a profile and subscribe to the bridge topic

            profile = clientService.createProfile(1,
                    topicString);

            consumer = clientService.createEventConsumer(this);
            // The consumer subscribes before the producer exists, so events may arrive in onEvent
            // before any write is possible.
            consumer.subscribeTo(profile);

            producer = clientService.createEventProducer();
            producer.setSuppressRedistributionToSource(true);
            producer.generateEventIdentifier(true);
            producer.setDisableTimestamp(false);

        } catch (Exception e) {
            log.error("Error: " + topicString + "\n", e);
            // Any setup failure aborts construction; the underlying cause is only logged.
            throw new IllegalStateException("Cannot connect to " + hostName + ":" + portNum + " for " + topicString);
        }

        if (SystemObjects.PERF_MEASUREMENT) {
            timer.stop();
            System.out.println("*****----- Timer STOPPED !!");
            SystemObjects.printTimingReading("[NBNative]- " + topicString, timer.getDuration());
        }

    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return this;
    }

    public void onEvent(NBEvent nbEvent) {

        messagesReceived++;
        try {

            byte[] msg = nbEvent.getContentPayload();
            EventProperties evProps = nbEvent.getEventProperties();

            // An event without an Integer MARKER throws here and is logged and dropped. Values
            // other than 1 and 2 are ignored.
            int control = ((Integer) evProps.getProperty("MARKER")).intValue();

            log.debug("Event::{" + topicString + "} <"
                    + msg.length
                    + " bytes> - # " + control
            );

            // marker 1: stream data, marker 2: end of stream
            if (control == 1) {
                in.write(msg, 0, msg.length);
            } else if (control == 2) {
                in.eof();
            }

        } catch (Exception e) {
            log.error("Error reading bytes. ", e);
        }
    }


    /**
     * The slice is copied because writeBytes publishes the whole array it is given.
     */
    public void write(byte buf[], int offset, int len) {

        byte[] newbuf = new byte[len];
        System.arraycopy(buf, offset, newbuf, 0, len);

        writeBytes(newbuf, 1);
    }

    public void write(byte buf[]) {
        writeBytes(buf, 1);
    }

    /**
     * Each call publishes exactly one event. Nothing is buffered, which is why flush has nothing
     * to do, and single-byte writes each become their own event.
     */
    private void writeBytes(byte[] buf, int packetMarker) {
        try {

            NBEvent nbEvent = producer.generateEvent(
                    1,
                    topicString,
                    buf);

            EventProperties evProps = nbEvent.getEventProperties();
            evProps.setImmutableProperty("MARKER",
                    new Integer(packetMarker),
                    new Integer(entityId)
            );

            producer.publishEvent(nbEvent);

            log.debug("Event{" + buf.length + " bytes} # " + packetMarker);

        } catch (Exception exception) {
            log.error("Error writing bytes. ", exception);
            exception.printStackTrace();
        }

    }

    public void write(int i) throws IOException {
        writeBytes(new byte[] { (byte) i }, 1);
    }

    public void flush() throws IOException {
    }


    /**
     * The end marker goes out first, while the connection is still open. The bridge is closed
     * next. The three-second sleep gives pending events time to be delivered before the broker
     * connection and services are shut down.
     */
    public void close() {

        try {
            writeBytes("EOF".getBytes(), 2);
            in.closeBridge();

            log.warn("Sleeping for 3 secs... Waiting for data to flushed...");
            Thread.sleep(3000);
            clientService.closeBrokerConnection();
            clientService.terminateServices();

        } catch (Exception e) {
            log.error("Error closing " + topicString, e);
        }

    }
}
