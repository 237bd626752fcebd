// Stand-in for MindTerm's SSH2SFTP (MindTerm is not served): the SFTP handle, attribute and error
// types that SSH2SFTPClient uses.
package com.mindbright.ssh2;

public class SSH2SFTP {
	public static final int SSH_FXF_TRUNC = 0x10;

	public static class FileHandle {
		final String path;
		final int flags;
		boolean closed;

		FileHandle(String path, int flags) {
			this.path = path;
			this.flags = flags;
		}
	}

	public static class FileAttributes {
		public String name;
	}

	public static class SFTPException extends SSH2Exception {
		public SFTPException(String message) {
			super(message);
		}
	}
}
