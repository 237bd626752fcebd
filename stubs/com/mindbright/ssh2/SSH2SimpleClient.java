// Stand-in for MindTerm's SSH2SimpleClient (MindTerm is not served): logs in with a password over
// the transport's socket, handing the SSH work on to JSch.
package com.mindbright.ssh2;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SSH2SimpleClient {
	private final SSH2Connection connection;

	public SSH2SimpleClient(final SSH2Transport transport, String user, String password) throws SSH2Exception {
		Socket socket = transport.socket;
		try {
			JSch jsch = new JSch();
			if (transport.prefs.settings.containsKey("known-hosts"))
				jsch.setKnownHosts(transport.prefs.settings.getProperty("known-hosts"));
			Session session = jsch.getSession(user, socket.getInetAddress().getHostName(), socket.getPort());
			session.setConfig(transport.prefs.settings);
			session.setPassword(password);
			// JSch's createSocket normally dials the host and port it is given, but this factory
			// ignores both and returns the transport's already-connected socket, so the SSH
			// session runs over that existing connection.
			session.setSocketFactory(new SocketFactory() {
				public Socket createSocket(String host, int port) {
					return transport.socket;
				}
				public InputStream getInputStream(Socket s) throws java.io.IOException {
					return s.getInputStream();
				}
				public OutputStream getOutputStream(Socket s) throws java.io.IOException {
					return s.getOutputStream();
				}
			});
			session.connect();
			connection = new SSH2Connection(session);
		} catch (JSchException e) {
			throw new SSH2Exception(e.getMessage());
		}
	}

	public SSH2Connection getConnection() {
		return connection;
	}
}
