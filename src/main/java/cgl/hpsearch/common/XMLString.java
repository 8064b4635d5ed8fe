package cgl.hpsearch.common;

/**
 * Escapes XML, or any text (null as empty), so it can ride as text inside
 * another XML document, and back.
 */
public class XMLString {
	public static String format2Str(String xml) {
		if (xml == null)
			return "";
		return xml.replaceAll("&", "&amp;").replaceAll("<", "&lt;").replaceAll(">", "&gt;")
				.replaceAll("\"", "&quot;").replaceAll("'", "&apos;");
	}

	public static String format2XML(String s) {
		return s.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"")
				.replaceAll("&apos;", "'").replaceAll("&amp;", "&");
	}
}
