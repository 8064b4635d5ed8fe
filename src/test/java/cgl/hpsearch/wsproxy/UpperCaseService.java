package cgl.hpsearch.wsproxy;

import java.io.InputStream;
import java.io.OutputStream;

/** A user's service: copies its input upper-cased to its output; fails with the message of property "fail". */
public class UpperCaseService extends WrapperProxyWebService {
	private InputStream in;
	private OutputStream out;

	public void initService(InputStream[] in, OutputStream[] out) {
		this.in = in[0];
		this.out = out[0];
	}

	public void process() throws Exception {
		int c;
		while ((c = in.read()) != -1)
			out.write(Character.toUpperCase((char) c));
		if (getProperty("fail") != null)
			throw new Exception(getProperty("fail"));
	}
}
