/*
 * Cuts a JID at its first "/" and a name at its first "@", so "a@b/c" becomes "a@b" and then "a";
 * a null JID gives an empty string.
 */
package com.zenmelia.imsdk.utils;

public class IMStringUtil {
	public static String fromtJid(String fromJid) {
		if (fromJid == null) {
			fromJid = "";
		}
		String jid = fromJid;
		if (fromJid.contains("/")) {
			jid = jid.substring(0, fromJid.indexOf("/"));
		}
		return jid;
	}

	public static String getName(String from) {
		String name = from;
		if (from.contains("@")) {
			name = name.substring(0, from.indexOf("@"));
		}
		return name;
	}

}
