// Stand-in for MindTerm's RandomSeed (MindTerm is not served): seed bytes from the JDK's SecureRandom.
package com.mindbright.util;

public class RandomSeed {

	public byte[] getBytesBlocking(int count, boolean feedback) {
		byte[] bytes = new byte[count];
		new java.security.SecureRandom().nextBytes(bytes);
		return bytes;
	}
}
