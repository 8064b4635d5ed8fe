/*
 * A plain bean holding the source URI and the destination URI of one stream copy; both are null
 * until set.
 */
package cgl.hpsearch.common.xml;

/**
 * One copy of a stream task: <streamComponent><source>URI</source><dest>URI</dest></streamComponent>
 */
public class StreamComponent {
	private String source;
	private String dest;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}
}
