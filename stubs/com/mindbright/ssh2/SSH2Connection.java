// Stand-in for MindTerm's SSH2Connection (MindTerm is not served): an authenticated JSch session.
package com.mindbright.ssh2;

import com.jcraft.jsch.Session;

public class SSH2Connection {
	final Session session;

	SSH2Connection(Session session) {
		this.session = session;
	}
}
