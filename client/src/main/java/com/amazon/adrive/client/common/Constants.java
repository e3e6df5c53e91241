/*
 * Shared constants: the classpath location of the properties file read at startup, and a
 * read-only, one-element domain set used for root lookups.
 */
package com.amazon.adrive.client.common;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Constants {

	public final static String AWING_PROPERTIES = "/resources/properties/awing.properties";

	private static Set<String> domains = new HashSet<String>();
	static {
		domains.add("adrive");
	}
	public static final Set<String> ACD_DOMAINS = Collections
			.unmodifiableSet(domains);

}
