// Stand-in for MindTerm's SSH2Preferences (MindTerm is not served): the JSch session settings of a
// transport. It accepts the server's host key unless a "known-hosts" file is set, which must hold it.
package com.mindbright.ssh2;

import java.util.Properties;

public class SSH2Preferences {
	final Properties settings = new Properties();

	public SSH2Preferences() {
		settings.put("StrictHostKeyChecking", "no");
		settings.put("PreferredAuthentications", "password");
	}

	public void setPreference(String key, String value) {
		settings.put(key, value);
		if (key.equals("known-hosts"))
			settings.put("StrictHostKeyChecking", "yes");
	}
}
