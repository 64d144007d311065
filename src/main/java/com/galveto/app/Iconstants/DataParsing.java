/*
 * Posts a SOAP request, built from Splash's constants and the caller's credentials, to the given
 * URL, then copies the reply into the class's public static String fields. setOPXMLData first
 * clears every such field, then sends the envelope and reads the whole body. It takes the status
 * element, then fills each field from the element that has the field's own name. fields() finds
 * those fields by reflection, el and esc build escaped elements, and value pulls out and unescapes
 * one element's text. The fields are shared state that other classes read after a call returns.
 */
package com.galveto.app.Iconstants;

import com.galveto.app.ui.Splash;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Provisioning: the SOAP call to the operator and the values it answers (one element per field). */
public class DataParsing {
	/**
	 * Each name here is also the element name read from the reply, because fields() picks up every
	 * public static String field; a new field of that kind is cleared and filled on every call.
	 */
	public static String balance = "", rereg = "", rtrp = "", keep = "", sprt = "", vpn = "", ip = "",
			registrarIp = "", size = "", newkey = "", oldkey = "", en_pref = "", prefix = "";

	/** Returns the operator's status (5 active, 2 inactive, 1 unknown ...), 3 when there is no answer. */
	public static int setOPXMLData(String url, String brandpin, String username, String password) {
		try {
			// Clearing first means a failed call leaves the fields empty rather than holding
			// values from an earlier reply.
			for (Field f : fields())
				f.set(null, "");
			// Values go through el and are escaped, so an & or < in the PIN or password is sent
			// safely as text; element names are inserted as they stand.
			String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
					+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<" + Splash.METHOD_NAME + " xmlns=\"" + esc(Splash.NAMESPACE) + "\">"
					+ el(Splash.brand_key, brandpin) + el(Splash.country_key, Splash.country)
					+ el(Splash.isp_key, Splash.isp) + el(Splash.imei_key, Splash.imei)
					+ el(Splash.versionNum_key, Splash.versionNum) + el("username", username)
					+ el("password", password)
					+ "</" + Splash.METHOD_NAME + "></soap:Body></soap:Envelope>";
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			// Both limits are 15 seconds; a timeout throws and ends in the return of 3.
			c.setConnectTimeout(15000);
			c.setReadTimeout(15000);
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			c.setRequestProperty("SOAPAction", Splash.SOAP_ACTION);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			InputStream in = c.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			// Reads 4 KB at a time until read reports no more data.
			for (int n; (n = in.read(b)) > 0;)
				buf.write(b, 0, n);
			in.close();
			c.disconnect();
			String answer = buf.toString("UTF-8");
			// A missing status element gives "", and parseInt then throws, so a reply without a
			// status also returns 3 with the fields left cleared.
			int status = Integer.parseInt(value(answer, "status").trim());
			for (Field f : fields())
				f.set(null, value(answer, f.getName()));
			return status;
		} catch (Exception e) {
			// Any failure maps to 3: network errors, an HTTP error status (getInputStream throws
			// for it), or parsing.
			return 3;
		}
	}

	private static Field[] fields() {
		java.util.List<Field> l = new java.util.ArrayList<Field>();
		// getFields returns only public fields, and the filter keeps the static Strings; nothing
		// relies on the order reflection gives.
		for (Field f : DataParsing.class.getFields())
			if (f.getType() == String.class && Modifier.isStatic(f.getModifiers()))
				l.add(f);
		return l.toArray(new Field[0]);
	}

	private static String el(String name, String v) {
		return "<" + name + ">" + esc(v) + "</" + name + ">";
	}

	private static String esc(String s) {
		// & is replaced first; if it came later, the & inside &lt; would be escaped again into
		// &amp;lt;.
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

	/** Text of the first element with that local name, unescaped; "" when missing. */
	private static String value(String xml, String name) {
		// Group 3 is the element's text: an optional prefix such as ns: and attributes on the
		// opening tag are allowed, the reluctant .*? stops at the first closing tag, and DOTALL
		// lets the text span lines; "<ns:balance>1&amp;2</ns:balance>" gives "1&amp;2".
		Matcher m = Pattern.compile("<(\\w+:)?" + name + "(\\s[^>]*)?>(.*?)</(\\w+:)?" + name + ">",
				Pattern.DOTALL).matcher(xml);
		if (!m.find())
			return "";
		// A second pass decodes entity references: "&#65;" and "&#x41;" both give "A", the five
		// named XML entities map to their characters, and any other name such as "&nbsp;" is put
		// back unchanged.
		m = Pattern.compile("&(#x?)?(\\w+);").matcher(m.group(3));
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String n = m.group(2), r = m.group();
			if (m.group(1) != null)
				r = new String(Character.toChars(Integer.parseInt(n, m.group(1).length() == 2 ? 16 : 10)));
			else if (n.equals("lt")) r = "<";
			else if (n.equals("gt")) r = ">";
			else if (n.equals("amp")) r = "&";
			else if (n.equals("quot")) r = "\"";
			else if (n.equals("apos")) r = "'";
			// quoteReplacement keeps a $ or \ in the decoded text from being read as a group
			// reference.
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
