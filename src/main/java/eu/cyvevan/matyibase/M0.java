/*
 * Static helpers with no shared state: DOM lookups and text gathering, attribute reads that fall
 * back to a default, escaping for XML and JavaScript, null-aware string comparison, joining and
 * splitting, splitting paths on '/', hex dumps, angle and colour arithmetic, and base64. The XML
 * lookup and serialisation helpers log through MT.e and return null when they fail. Bad base64
 * input is reported through a checked exception.
 */
package eu.cyvevan.matyibase;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Base64;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The plain Java helpers beneath M: XML, strings, joins, JavaScript literals, hex dumps, colours
 * and base64. M hides most of them with wrappers of the same signature.
 */
public class M0 {
	private final static String TAG = "MatyiBase0";

	/**
	 * A checked exception, so callers of base64decode must handle malformed input; it carries only
	 * a message.
	 */
	public static class Base64DecodeException extends Exception {
		private static final long serialVersionUID = 1L;

		public Base64DecodeException(String p_message) {
			super(p_message);
		}
	}

	// the one element of the given name: the root of a Document, or the single descendant of an Element
	public static Element getElement(Node p_node, String p_nodeName) {
		Element rv = null;
		if (p_node == null) return null;
		if (p_node.getNodeType() == Node.DOCUMENT_NODE) {
			Element root = ((Document) p_node).getDocumentElement();
			// For a Document only the root's name is compared; descendants are never searched in
			// this branch.
			if (root != null && root.getNodeName().equals(p_nodeName)) {
				rv = root;
			} else {
				MT.e(TAG, "getElement(" + p_nodeName + "): root element name mismatch:" + (root == null ? null : root.getNodeName()));
			}
		} else if (p_node.getNodeType() == Node.ELEMENT_NODE) {
			// getElementsByTagName searches every depth below the element, not only its children,
			// so a same-named element nested further down also counts; zero or several matches
			// give null and a log line.
			NodeList list = ((Element) p_node).getElementsByTagName(p_nodeName);
			if (list.getLength() == 1) {
				rv = (Element) list.item(0);
			} else {
				MT.e(TAG, "getElement(" + p_nodeName + "): " + list.getLength() + " elements found.");
			}
		} else {
			MT.e(TAG, "getElement(" + p_nodeName + "): input node is not an Element (or Document). Node_type:" + p_node.getNodeType());
		}
		return rv;
	}

	public static String collectTextContent(Node p_node) {
		StringBuilder sb = new StringBuilder();
		// Concatenates text and CDATA in document order and descends into child elements; comments
		// and processing instructions add nothing, so <a>x<b>y</b><!--c-->z</a> gives "xyz".
		for (Node child = p_node.getFirstChild(); child != null; child = child.getNextSibling()) {
			short type = child.getNodeType();
			if (type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
				sb.append(child.getNodeValue());
			} else if (type == Node.ELEMENT_NODE) {
				sb.append(collectTextContent(child));
			}
		}
		return sb.toString();
	}

	// an Element comes without an XML declaration, so that it can be put inside a larger document
	public static String XMLNode2String(Node p_node) {
		// A null node gives the four-letter text "null", whereas a failed transform returns a real
		// null.
		if (p_node == null) return "null";
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(p_node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			MT.e(TAG, "XMLNode2String failed: " + e);
			return null;
		}
	}

	public static String getAttributeString(Element p_element, String p_name, String p_nvl) {
		// An attribute that is present but empty comes back as "", not as the default; a null
		// element gives the default.
		if (p_element == null || !p_element.hasAttribute(p_name)) return p_nvl;
		return p_element.getAttribute(p_name);
	}

	public static int getAttributeInt(Element p_element, String p_name, int p_nvl) {
		try {
			// When the attribute is absent, the default is turned into a string and parsed back.
			// An empty or non-numeric value such as "abc" reaches the catch and returns p_nvl, and
			// " 12 " gives 12 after trimming.
			return Integer.parseInt(getAttributeString(p_element, p_name, "" + p_nvl).trim());
		} catch (NumberFormatException e) {
			return p_nvl;
		}
	}

	public static float getAttributeFloat(Element p_element, String p_name, float p_nvl) {
		try {
			// Same fallback as getAttributeInt: absent, empty or unparsable values all give p_nvl.
			return Float.parseFloat(getAttributeString(p_element, p_name, "" + p_nvl).trim());
		} catch (NumberFormatException e) {
			return p_nvl;
		}
	}

	public static String XMLEscape(String p_value) {
		if (p_value == null) return null;
		// & is replaced first; if it were replaced later, the &lt; produced here would become
		// &amp;lt;.
		return p_value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	public static boolean strEq(String a, String b) {
		// Two nulls count as equal; a null and a non-null never do.
		return (a == null) ? (b == null) : a.equals(b);
	}

	public static boolean strEq(String a, String b, String nvl) {
		// Nulls are swapped for nvl before comparing, so with nvl "" a null and an empty string
		// are equal.
		return strEq(nvl(a, nvl), nvl(b, nvl));
	}

	public static String nvl(String p_str, String p_nvl) {
		return (p_str == null) ? p_nvl : p_str;
	}

	public static String trimRight(String p_str) {
		if (p_str == null) return null;
		// Walks back over trailing whitespace only; an all-blank string becomes "".
		int end = p_str.length();
		while (end > 0 && Character.isWhitespace(p_str.charAt(end - 1))) end--;
		return p_str.substring(0, end);
	}

	public static boolean isInteger(String p_str) {
		try {
			// No trimming is done: " 5", null and values beyond the int range all give false.
			Integer.parseInt(p_str);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static String join(String[] p_list, String p_separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p_list.length; i++) {
			// The separator goes only between items: an empty array gives "", a single item gives
			// itself, and a null item appears as "null".
			if (i > 0) sb.append(p_separator);
			sb.append(p_list[i]);
		}
		return sb.toString();
	}

	public static String join(ArrayList<String> p_list, String p_separator) {
		return join(p_list.toArray(new String[0]), p_separator);
	}

	public static String join(int[] p_list, String p_separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p_list.length; i++) sb.append(i > 0 ? p_separator : "").append(p_list[i]);
		return sb.toString();
	}

	public static String join(long[] p_list, String p_separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p_list.length; i++) sb.append(i > 0 ? p_separator : "").append(p_list[i]);
		return sb.toString();
	}

	public static String join(float[] p_list, String p_separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < p_list.length; i++) sb.append(i > 0 ? p_separator : "").append(p_list[i]);
		return sb.toString();
	}

	public static long[] splitLongArray(String p_str, String p_separator) {
		if (p_str == null || p_str.length() == 0) return new long[0];
		// Pattern.quote makes the separator literal, and limit -1 keeps trailing empty fields. So
		// "1,2," yields a last field "", which Long.parseLong rejects with NumberFormatException,
		// while an empty input returns an empty array.
		String[] fields = p_str.split(java.util.regex.Pattern.quote(p_separator), -1);
		long[] rv = new long[fields.length];
		for (int i = 0; i < fields.length; i++) rv[i] = Long.parseLong(fields[i].trim());
		return rv;
	}

	public static String[] fieldsBy(String p_str, char p_separator) {
		ArrayList<String> fields = new ArrayList<String>();
		int start = 0;
		// Splits on a literal character and keeps every empty field: "a,,b," gives ["a", "", "b",
		// ""], and "" gives a single empty field.
		for (int i = 0; i < p_str.length(); i++) {
			if (p_str.charAt(i) == p_separator) {
				fields.add(p_str.substring(start, i));
				start = i + 1;
			}
		}
		fields.add(p_str.substring(start));
		return fields.toArray(new String[0]);
	}

	public static String getFileName(String p_path) {
		// With no '/', lastIndexOf is -1 and the whole path comes back; a path ending in '/' gives
		// "".
		return p_path.substring(p_path.lastIndexOf('/') + 1);
	}

	public static String getFileDir(String p_path) {
		int i = p_path.lastIndexOf('/');
		// "dir/file" gives "dir", while "/file" and a bare name both give "".
		return (i < 0) ? "" : p_path.substring(0, i);
	}

	public static String toJS(String p_str) {
		if (p_str == null) return "null";
		// The backslash is doubled first, so the backslashes added by the later escapes are not
		// doubled again. Only backslash, double quote, LF and CR are escaped.
		return "\"" + p_str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
	}

	public static String toJS(Boolean p_bool) {
		return (p_bool == null) ? "null" : p_bool.toString();
	}

	public static String toJS(long p_long) {
		return Long.toString(p_long);
	}

	public static String hexDump(byte[] p_data) {
		if (p_data == null) return "null";
		StringBuilder sb = new StringBuilder(p_data.length * 3);
		for (int i = 0; i < p_data.length; i++) {
			// Bytes are written as lowercase pairs separated by single spaces, so {10, -1} gives
			// "0a ff".
			if (i > 0) sb.append(' ');
			// The shift sign-extends a negative byte, and the mask keeps just the high nibble:
			// byte -1 gives 'f' here and 'f' below.
			sb.append("0123456789abcdef".charAt((p_data[i] >> 4) & 0xf));
			sb.append("0123456789abcdef".charAt(p_data[i] & 0xf));
		}
		return sb.toString();
	}

	// "0x" and eight hex digits: 0x00RRGGBB for a colour
	public static String hexDump(int p_data) {
		return String.format("0x%08x", p_data);
	}

	public static void traceList(String p_title, long[] p_list) {
		MT.d(TAG, p_title + ":" + (p_list == null ? "null" : join(p_list, ",")));
	}

	// the signed difference a-b, in (-PI, PI]
	public static float deltaRad(float a, float b) {
		// Java's % keeps the sign of a-b, so d lies in (-2PI, 2PI) and at most one of the next two
		// corrections applies: a=3, b=-3 gives d=6, then 6-2PI ≈ -0.283.
		double d = (a - b) % (2 * Math.PI);
		if (d <= -Math.PI) d += 2 * Math.PI;
		if (d > Math.PI) d -= 2 * Math.PI;
		return (float) d;
	}

	public static int betweenColor(int color1, int color2, float p) {
		int rv = 0;
		// All four bytes, alpha included, are interpolated separately: channels 0x00 and 0xff at
		// p=0.5 give round(127.5)=128, which is 0x80. p=0 returns color1 and p=1 returns color2; p
		// is not clamped, and the mask keeps only the low byte of each channel.
		for (int shift = 0; shift < 32; shift += 8) {
			int c1 = (color1 >>> shift) & 0xff, c2 = (color2 >>> shift) & 0xff;
			rv |= (Math.round(c1 + (c2 - c1) * p) & 0xff) << shift;
		}
		return rv;
	}

	public static String base64encode(byte[] p_data) {
		// Uses the standard alphabet with '=' padding and no line breaks.
		return Base64.getEncoder().encodeToString(p_data);
	}

	// accepts input with or without '=' padding
	public static byte[] base64decode(String p_data) throws Base64DecodeException {
		// A null input is reported through the same checked exception, not a NullPointerException.
		if (p_data == null) throw new Base64DecodeException("null input");
		try {
			// The basic decoder rejects any character outside the base64 alphabet, line breaks
			// included; its IllegalArgumentException is rethrown as the checked type with the same
			// message.
			return Base64.getDecoder().decode(p_data);
		} catch (IllegalArgumentException e) {
			throw new Base64DecodeException(e.getMessage());
		}
	}
}
