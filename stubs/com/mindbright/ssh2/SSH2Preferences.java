// Stand-in for MindTerm's SSH2Preferences (MindTerm is not served): the JSch session settings of a
// transport. Like MindTerm's client without a known-hosts check, it accepts the server's host key.
package com.mindbright.ssh2;

import java.util.Properties;

public class SSH2Preferences {
	final Properties settings = new Properties();

	public SSH2Preferences() {
		settings.put("StrictHostKeyChecking", "no");
		settings.put("PreferredAuthentications", "password");
	}
}
