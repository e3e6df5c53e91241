package com.amazon.adrive.client.auth;

import org.junit.Ignore;

/**
 * Simple holder for authToken and private key
 */
@Ignore
public class TokenAndKey {
	public String getToken() {
		return token;
	}

	String token = "";

	public String getKey() {
		return key;
	}

	String key = "";

	public TokenAndKey(String token, String key) {
		this.token = token;
		this.key = key;
	}

}
