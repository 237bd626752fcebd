// Stand-in for MindTerm's SSH2Transport (MindTerm is not served): the connected socket and settings
// that SSH2SimpleClient hands to JSch.
package com.mindbright.ssh2;

import com.mindbright.util.SecureRandomAndPad;

import java.net.Socket;

public class SSH2Transport {
	final Socket socket;
	final SSH2Preferences prefs;

	public SSH2Transport(Socket socket, SSH2Preferences prefs, SecureRandomAndPad random) {
		this.socket = socket;
		this.prefs = prefs;
	}
}
