// Stand-in for MindTerm's SSH2SFTPClient (MindTerm is not served): lists and uploads over an SFTP
// channel of the connection, handing the work on to JSch.
package com.mindbright.ssh2;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.SftpException;

import java.io.InputStream;
import java.util.Vector;

public class SSH2SFTPClient {
	private final SSH2Connection connection;
	private final ChannelSftp channel;

	public SSH2SFTPClient(SSH2Connection connection, boolean blocking) throws SSH2SFTP.SFTPException {
		this.connection = connection;
		try {
			channel = (ChannelSftp) connection.session.openChannel("sftp");
			channel.connect();
		} catch (JSchException e) {
			throw new SSH2SFTP.SFTPException(e.getMessage());
		}
	}

	public SSH2SFTP.FileHandle opendir(String path) throws SSH2SFTP.SFTPException {
		try {
			if (!channel.stat(path).isDir())
				throw new SSH2SFTP.SFTPException(path + " is not a directory");
		} catch (SftpException e) {
			throw new SSH2SFTP.SFTPException(e.getMessage());
		}
		return new SSH2SFTP.FileHandle(path, 0);
	}

	public SSH2SFTP.FileAttributes[] readdir(SSH2SFTP.FileHandle handle) throws SSH2SFTP.SFTPException {
		try {
			Vector entries = channel.ls(open(handle).path);
			SSH2SFTP.FileAttributes[] result = new SSH2SFTP.FileAttributes[entries.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = new SSH2SFTP.FileAttributes();
				result[i].name = ((ChannelSftp.LsEntry) entries.get(i)).getFilename();
			}
			return result;
		} catch (SftpException e) {
			throw new SSH2SFTP.SFTPException(e.getMessage());
		}
	}

	public SSH2SFTP.FileHandle open(String path, int flags, SSH2SFTP.FileAttributes attributes) {
		// Records the path and flags without contacting the server, unlike MindTerm, whose open
		// sends an SFTP open request; errors in the path only show up in writeFully.
		return new SSH2SFTP.FileHandle(path, flags);
	}

	public void writeFully(SSH2SFTP.FileHandle handle, InputStream data) throws SSH2SFTP.SFTPException {
		try {
			channel.put(data, open(handle).path,
					(handle.flags & SSH2SFTP.SSH_FXF_TRUNC) != 0 ? ChannelSftp.OVERWRITE : ChannelSftp.APPEND);
		} catch (SftpException e) {
			throw new SSH2SFTP.SFTPException(e.getMessage());
		}
	}

	public void close(SSH2SFTP.FileHandle handle) {
		// Only marks the handle closed, whereas MindTerm sends the server a close request.
		handle.closed = true;
	}

	public void terminate() {
		channel.disconnect();
		connection.session.disconnect();
	}

	private SSH2SFTP.FileHandle open(SSH2SFTP.FileHandle handle) throws SSH2SFTP.SFTPException {
		if (handle.closed)
			throw new SSH2SFTP.SFTPException("the handle of " + handle.path + " is closed");
		return handle;
	}
}
