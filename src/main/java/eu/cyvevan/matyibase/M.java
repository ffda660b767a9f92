/*
 * Static helpers for parsing and building XML with one shared, lazily created factory and builder,
 * formatting dates as "yyyy-MM-dd HH:mm:ss" in the US locale, hashing strings to MD5 hex, and
 * converting between sets, arrays and UTF-8 bytes. parseXMLDoc and createXMLDoc each call
 * createDocumentBuilder first, which fills the static dbf and db once and reuses them afterwards.
 * The date helpers share one formatter. Most of the remaining methods pass their arguments
 * unchanged to the same-named methods of M0.
 */
package eu.cyvevan.matyibase;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class M extends M0 {
	private final static String TAG = "MatyiBase"; 
	public final static String XTAG = "MatyiXXXXXX";
	public final static float PI = (float)Math.PI;   
	/**
	 * Both stay null until createDocumentBuilder runs, and the builder is then reused for every
	 * later parse and new document.
	 */
	static DocumentBuilderFactory dbf=null;
	static DocumentBuilder db=null;
	/**
	 * Used by both dateFormat and toJS(Date), so both give the same text for the same date.
	 */
	private static final SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	
	/**
	 * Returns true once db is ready. If the builder cannot be made it returns false and leaves dbf
	 * set, so a later call only retries creating the builder.
	 */
	public static boolean createDocumentBuilder() {
		if (dbf==null) {
			dbf = DocumentBuilderFactory.newInstance();
			// keep external entities out of parsed documents where the parser supports it
			try {
				// These must be set before newDocumentBuilder, because the builder takes the
				// factory's settings when it is made. If the first call throws, the second is
				// skipped.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features
			};
		};
		if (db==null) {
			try {
				db = dbf.newDocumentBuilder();
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				return(false);
			};
		};
		return(true);	
	};
	
	/**
	 * Returns null for null or empty input, when no builder can be made, or when parsing fails.
	 * Parse errors are printed, not thrown.
	 */
	public static Document parseXMLDoc(String p_string) {
		Document rv=null;
		if ((p_string!=null) && (p_string.length()!=0) ) {
			if (createDocumentBuilder()) {
				try {
					InputSource inStream = new InputSource();
					inStream.setCharacterStream(new StringReader(p_string));
					rv = db.parse(inStream);
				} catch (SAXException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			};
		} else {
			MT.d(TAG,"parseXMLDoc("+p_string+"): input is empty/null.");
		};
		return rv;
	};
	
	public static Element getElement(Node p_node, String p_nodeName) {
		return(M0.getElement(p_node, p_nodeName));
	};
	
	// get one and only one element text content with a given name from a XML Node or Document
	// null is returned if the supplied node is null, p_nvl if the element cannot be read
	// if supplied node is not null the user must ensure that it is an Element or Document Node of Element-Type.
	public static String getElementContent(Node p_node,String p_nodeName,String p_nvl) {
		String rv=p_nvl; //default
		if (p_node==null) {
			rv=null;
		} else if (p_node.getNodeType()==Node.DOCUMENT_NODE) {
			Document aDoc=(Document)p_node;
			Node root = aDoc.getDocumentElement();
			if (root.getNodeName().equals(p_nodeName)) {
				rv=collectTextContent(root);
			}  else {
				MT.e(TAG,
					 "getElementContent("+XMLNode2String(p_node)+","+p_nodeName+"): input Document node root element name mismatch:"+root.getNodeName()
				);
			};
		} else if (p_node.getNodeType()==Node.ELEMENT_NODE) {
			Element anElement=(Element)p_node;
			// getElementsByTagName searches all descendants, not just direct children. For
			// <a><b/><c><b/></c></a> and name "b" it finds 2, so the method logs "multiple" and
			// returns p_nvl.
			NodeList list=anElement.getElementsByTagName(p_nodeName);
			if ((list.getLength()==1) && (list.item(0).getNodeType()==Node.ELEMENT_NODE) ) {
				Element target=(Element)list.item(0);
				rv=collectTextContent(target);
			} else if (list.getLength()==0) {
				MT.e(TAG,
					 "getElementContent("+XMLNode2String(p_node)+","+p_nodeName+"): element not found."
				);
			} else {
				MT.e(TAG,
					 "getElementContent("+XMLNode2String(p_node)+","+p_nodeName+"): multiple ("+list.getLength()+") elements found."
				);
			};
		} else {
			MT.e(TAG,
				 "getElementContent("+XMLNode2String(p_node)+","+p_nodeName+"): input node is not an Element (or Document). Node_type:"+p_node.getNodeType()
			); 
		};
		return rv;
	};
	
	public static Document createXMLDoc() {
		Document rv=null;
		if (createDocumentBuilder()) rv=db.newDocument();
		return rv; 
	};	
	
	public static String dateFormat(Date p_date) {
		return(_dateFormat.format(p_date));
	};	
	
	/**
	 * Gives the unquoted literal null for a null date. Otherwise it gives the formatted date
	 * wrapped in double quotes, so the result can be placed directly into JavaScript source.
	 */
	public static String toJS(Date p_date) {
		String rv="null";
		if (p_date!=null) rv="\""+_dateFormat.format(p_date)+"\"";
		return rv;
	};	
	
	/**
	 * A null input gives null and an empty string gives "", not the digest of empty input. Other
	 * input is hashed as UTF-8 into 16 bytes, giving 32 lowercase hex characters.
	 */
	public static String md5(String p_str){
		String rv=null;
		if (p_str!=null) {
			if (p_str.equals("")) {
				rv=""; 
			} else {	
				try {		
					MessageDigest digest = MessageDigest.getInstance("MD5");
					byte[] res=digest.digest(p_str.getBytes("UTF-8"));
		
					StringBuilder sb = new StringBuilder(32);
					int i;
					for (i=0; i < res.length; i++) {
						// The mask undoes sign extension: byte 0xff is -1 as a Java byte, -1 >> 4
						// is still -1, and -1 & 0xf is 15, which gives 'f'.
						sb.append("0123456789abcdef".charAt((res[i] >> 4) & 0xf));
						sb.append("0123456789abcdef".charAt(res[i] & 0xf));
					};
					// Returns from inside the try; if either exception is caught, rv is still null
					// and null is returned.
					return(sb.toString());		
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				};
			};	
		};
		return(rv);		
	};
	
	/**
	 * The array follows the set's iteration order, which for a HashSet is not the insertion order.
	 * A null set throws when size() is called.
	 */
	public static String[] setToArray(Set<String> p_set){
		String[] tmpArr=new String[p_set.size()];
		int i=0;
		for (String anItem : p_set) {
			tmpArr[i++]=anItem;
		};
		return tmpArr;
	};
	
	/**
	 * A null array gives an empty set, and duplicate strings collapse into one entry.
	 */
	public static Set<String> arrayToSet(String[] p_arr){
		Set<String> tmpSet=new HashSet<String>();
		if (p_arr!=null) {
			for (int i=0; i<p_arr.length; i++) {
				tmpSet.add(p_arr[i]);
			};
		};
		return tmpSet;
	};
	
	/**
	 * An interrupt ends the sleep early; it is printed and the method returns normally.
	 */
	public static void sleep(long p_milis) {
		try {
			Thread.sleep(p_milis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	};
	
	/**
	 * Prints the calling thread's current stack to standard error without throwing.
	 */
	public static void printStackTrace(){
		Thread.dumpStack();
	};
	
	/**
	 * A null argument throws NullPointerException. Null is returned only when the charset lookup
	 * fails.
	 */
	public static byte[] UTF8Bytes(String p_str){
		byte[] rval;
		try {
			rval = p_str.getBytes("UTF-8");		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			rval=null;
		}		
		return rval;
	};
	
	/**
	 * Decodes the whole array; a null array throws NullPointerException before decoding starts.
	 */
	public static String UTF8String(byte[] p_utf8){
		String rval;
		try {
			rval = new String(p_utf8,0,p_utf8.length,"UTF-8");		
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			rval=null;
		}
		return rval;		
	};
	
	public static float deltaRad(float a,float b) {
		return(M0.deltaRad(a, b));
	};
	
	public static boolean strEq(String a,String b){
		return(M0.strEq(a,b));
	};
	
	public static boolean strEq(String a,String b,String nvl){
		return(M0.strEq(a,b,nvl));
	};
	
	
	/**
	 * Returns a zero-filled array of p_r rows, each with p_c columns. A negative size throws
	 * NegativeArraySizeException.
	 */
	public static int[][] createIntArray(int p_r,int p_c){
		return(new int[p_r][p_c]);
	};	
	
	public static long[][] createLongArray(int p_r,int p_c){
		return(new long[p_r][p_c]);
	};
	
	public static String join(int[] p_list,String p_separator){
		return(M0.join(p_list, p_separator));
	};		
	
	public static String join(String[] p_list,String p_separator){
		return(M0.join(p_list, p_separator));
	};	
	
	public static String join(ArrayList<String> p_list,String p_separator){
		return(M0.join(p_list, p_separator));
	};
	
	public static String join(long[] p_list,String p_separator){
		return(M0.join(p_list, p_separator));
	};
	
	public static long[] splitLongArray(String p_str,String p_separator){
		return(M0.splitLongArray(p_str, p_separator));
	};	
	
	
	public static String[] fieldsBy(String p_str,char p_separator){
		return(M0.fieldsBy(p_str, p_separator));
	};	
	
	
	public static String join(float[] p_list,String p_separator){
		return(M0.join(p_list, p_separator));
	};
	
	public static String trimRight(String p_str) {
		return(M0.trimRight(p_str));
	};		
	
	public static boolean isInteger(String p_str) {		
		return(M0.isInteger(p_str));
	};
	

	public static String nvl(String p_str,String p_nvl) {
		return(M0.nvl(p_str,p_nvl));
	};		
	

	public static int betweenColor(int color1, int color2, float p) {
		return(M0.betweenColor(color1, color2, p));
	};	
	
	public static void traceList(String p_title,long[] p_list) {
		M0.traceList(p_title, p_list);
	};		
	
	public static String XMLEscape(String p_value) {
		return(M0.XMLEscape(p_value));
	};
	
	public static String getFileName(String p_path) {
		return(M0.getFileName(p_path));
	};	
	
	public static String getFileDir(String p_path) {
		return(M0.getFileDir(p_path));
	};		
	
	public static String toJS(String p_str) {
		return(M0.toJS(p_str));
	};	
	
	public static String toJS(java.lang.Boolean p_bool) {
		return(M0.toJS(p_bool));
	};    		
	
	public static String toJS(long p_long) {
		return(M0.toJS(p_long));
	};	
	
	public static String hexDump(byte[] p_data) {
		return(M0.hexDump(p_data));
	};		
	
	public static String hexDump(int p_data) {
		return(M0.hexDump(p_data));
	};	
	
	/**
	 * Malformed input is reported only through the checked exception from M0, which is passed on
	 * to the caller.
	 */
	public static byte[] base64decode(String p_data)  throws M0.Base64DecodeException {
		return(M0.base64decode(p_data));
	};		

	public static String base64encode(byte[] p_data) {
		return(M0.base64encode(p_data));
	};		
	
	
}
