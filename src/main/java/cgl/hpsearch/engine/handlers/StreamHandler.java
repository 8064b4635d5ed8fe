/*
 * Copies several source URIs to their destinations at the same time, with one Pipe thread for each
 * StreamComponent in the spec. Each pipe spins until its source reports available data, then calls
 * waitAt on a Barrier built with the stream count. After that it copies in 8192-byte chunks until
 * end of stream. Run starts every pipe and waits on the handler's monitor until pipeDone has
 * brought remainingPipes to zero. Each pipe sets the shared handler status, so the last pipe to
 * finish decides the final status.
 */
package cgl.hpsearch.engine.handlers;

import cgl.hpsearch.common.sync.Barrier;
import cgl.hpsearch.common.xml.Stream;
import cgl.hpsearch.common.xml.StreamComponent;
import cgl.hpsearch.engine.URIBindings.URIUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

public class StreamHandler extends Handler{
    static Logger log = Logger.getLogger("StreamHandler");
    private Barrier barrier;
    private Vector pipes = new Vector();
    private int numStreams;
    int remainingPipes;
    private boolean abandon;

    public void _Handler_Init(String initParams) {

        Stream s = null;
        try {
            // A spec that cannot be unmarshalled ends the handler with status 5, and s stays null,
            // so no pipes are built.
            s = (Stream) Stream.unmarshal( new StringReader (initParams) );
        } catch ( Exception e ) {
            setMessage(e.getMessage());
            setStatus(5);
            finished();
        }

        if ( s == null )
            return;

        numStreams = s.getStreamComponentCount();
        barrier = new Barrier( numStreams ) ;

        Pipe p;

        StreamComponent[] c =  s.getStreamComponent();

        for ( int i=0; i < numStreams; i++ ) {
            InputStream in = URIUtils.getInputStream( c[i].getSource() );
            OutputStream out = URIUtils.getOutputStream( c[i].getDest() );

            p = new Pipe (in , out);
            pipes.add(p);
        }

        // The count is set only after every pipe exists, and run waits until each of them has
        // called pipeDone.
        remainingPipes = numStreams;
    }    

    // This may get called by multiple pipes, so we need it to
    // be atomic!!
    private synchronized void pipeDone(){
        // Synchronized so that decrements from concurrent pipes are not lost. notify wakes run,
        // which waits on this same monitor.
        remainingPipes--;
        this.notify();
    }

    public void _Handler_run() {
        Enumeration e = pipes.elements();
        while ( e.hasMoreElements() ) {
            new Thread( (Pipe) e.nextElement() ).start();
        }

        // wait is legal here because Handler.run is synchronized on this handler and calls this
        // method. Waiting releases the monitor so pipes can enter pipeDone, and the count is
        // checked again after each wake. With zero streams the loop is skipped and finished runs
        // at once.
        while ( remainingPipes > 0 ) {
            try {
                wait();
            } catch ( InterruptedException ei ){}
        }
        finished();
    }

    /**
     * Pipes that have not started see the flag and return. The streams of every pipe are closed.
     */
    public void _Handler_Abandon() {
        abandon = true;
        Enumeration e = pipes.elements();
        while ( e.hasMoreElements() ) {
            ((Pipe)e.nextElement()).close();
        }
    }

    class Pipe implements Runnable {
        DataInputStream in;
        DataOutputStream out;
        byte [] buf ;

        public Pipe ( InputStream ins , OutputStream outs ) {
            in = new DataInputStream ( ins );
            out = new DataOutputStream( outs );
            buf = new byte [8192];
        }

        public void close() {
            try {
                in.close();
                out.close();
            } catch ( IOException i) {}
        }

        public void run(){

            int i;

            if ( abandon )
                return;

            try {
                log.info("Waiting for data ::" + in.available() );
                // Spins with yield until the source reports at least one byte, so a pipe reaches
                // the barrier only once its source has data.
                while ( in.available() == 0) {
                    Thread.yield();
                }
                log.info("Data received !! Waiting with "+in.available() + " bytes available to read");
                barrier.waitAt();

                while ( true ) {
                    log.debug("Pipe can read "+ in.available()+" bytes");
                    // read returns -1 at end of stream, which ends the copy. Flushing after each
                    // chunk passes data to the destination as soon as it arrives.
                    if ( ( i = in.read(buf ))  == -1 )
                        break;
                    log.debug("Pipe read "+i+" bytes");
                    out.write(buf , 0 , i);
                    out.flush();
                }

                setStatus( 4 );
            } catch ( EOFException eof ) {
                log.info("Pipe Reached EOF");
                setStatus( 4 );
            } catch ( IOException ex) {
                log.error("",ex );
                setMessage( ex.getMessage() );
                setStatus( 5 );
            }
            // Runs after the normal end and after either catch, so each such pipe closes its
            // streams and decrements the count exactly once.
            close();
            pipeDone();
        }
    }    
}
