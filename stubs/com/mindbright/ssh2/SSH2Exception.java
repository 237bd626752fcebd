// Stand-in for MindTerm's SSH2Exception (MindTerm is not served): an SSH failure, JSch's message.
package com.mindbright.ssh2;

public class SSH2Exception extends Exception {

	public SSH2Exception(String message) {
		super(message);
	}
}
