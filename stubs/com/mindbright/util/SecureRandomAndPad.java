// Stand-in for MindTerm's SecureRandomAndPad (MindTerm is not served): holds the random source of a
// transport; JSch, which does the SSH work here, draws its own.
package com.mindbright.util;

import com.mindbright.jca.security.SecureRandom;

public class SecureRandomAndPad {
	private final SecureRandom random;

	public SecureRandomAndPad(SecureRandom random) {
		this.random = random;
	}
}
