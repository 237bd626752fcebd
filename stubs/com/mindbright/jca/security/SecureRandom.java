// Stand-in for MindTerm's SecureRandom (MindTerm is not served): the JDK's SecureRandom, seeded.
package com.mindbright.jca.security;

public class SecureRandom extends java.security.SecureRandom {

	public SecureRandom(byte[] seed) {
		super(seed);
	}
}
