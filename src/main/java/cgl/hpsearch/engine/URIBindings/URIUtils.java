package cgl.hpsearch.engine.URIBindings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Streams for URIs: file: URIs are files, any other names a broker stream
 * (niotcp://host:port/topic, or /topic on the local broker).
 */
public class URIUtils {
	public static InputStream getInputStream(String uri) {
		if (!uri.startsWith("file:"))
			return new NBNativeStreamHandler(uri).getInputStream();
		try {
			return new FileInputStream(new URL(uri).getPath());
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot read " + uri + ": " + e.getMessage());
		}
	}

	public static OutputStream getOutputStream(String uri) {
		if (!uri.startsWith("file:"))
			return new NBNativeStreamHandler(uri).getOutputStream();
		try {
			return new FileOutputStream(new URL(uri).getPath());
		} catch (IOException e) {
			throw new IllegalArgumentException("Cannot write " + uri + ": " + e.getMessage());
		}
	}
}
