package com.galveto.app.api;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the parts of a SIP contact such as "Name" <sip:user@host>. */
public class SipUri {
	/**
	 * Group 1 is a quoted name, group 2 an unquoted one, and group 3 the user part up to "@", ";"
	 * or ">". "Bob" <sip:100@h> gives Bob, and <sip:100@h> gives 100.
	 */
	private static final Pattern CONTACT = Pattern.compile("^\\s*(?:\"([^\"]*)\"|([^\"<]*?))\\s*<?sips?:([^@;>]+)");

	/** The display name, else the user part, else the input itself. */
	public static String getDisplayedSimpleContact(String uri) {
		if (uri != null) {
			Matcher m = CONTACT.matcher(uri);
			if (m.find()) {
				String name = m.group(1) != null ? m.group(1) : m.group(2);
				return name.trim().length() > 0 ? name.trim() : m.group(3);
			}
		}
		// Null input and input that does not match come back unchanged.
		return uri;
	}
}
