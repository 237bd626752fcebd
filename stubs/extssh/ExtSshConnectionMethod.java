// Stand-in for the CVS "extssh" connection method, whose plug-in is not served with the CVS
// bundles: it runs "cvs server" over an SSH session that the workbench's JSch service opens with
// the user's SSH2 settings (keys and known hosts in ~/.ssh).
package extssh;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jsch.core.IJSchService;
import org.eclipse.team.internal.ccvs.core.CVSProviderPlugin;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;
import org.eclipse.team.internal.ccvs.core.IConnectionMethod;
import org.eclipse.team.internal.ccvs.core.IServerConnection;
import org.eclipse.team.internal.ccvs.core.connection.CVSAuthenticationException;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

public class ExtSshConnectionMethod implements IConnectionMethod {

	public String getName() {
		return "extssh";
	}

	public IServerConnection createConnection(final ICVSRepositoryLocation location, final String password) {
		return new IServerConnection() {
			private Session session;
			private ChannelExec channel;
			private InputStream in;
			private OutputStream out;

			public void open(IProgressMonitor monitor) throws IOException, CVSAuthenticationException {
				BundleContext context = FrameworkUtil.getBundle(ExtSshConnectionMethod.class).getBundleContext();
				IJSchService service = context.getService(context.getServiceReference(IJSchService.class));
				int port = location.getPort() == ICVSRepositoryLocation.USE_DEFAULT_PORT ? 22 : location.getPort();
				try {
					session = service.createSession(location.getHost(), port, location.getUsername());
					if (password != null)
						session.setPassword(password);
					service.connect(session, location.getTimeout() * 1000, monitor);
					channel = (ChannelExec) session.openChannel("exec");
					channel.setCommand(CVSProviderPlugin.getPlugin().getCvsServer() + " server");
					in = channel.getInputStream();
					out = channel.getOutputStream();
					channel.connect();
				} catch (JSchException e) {
					close();
					// JSch reports a rejected login with messages such as "Auth fail" or "Auth
					// cancel". These become a retryable CVS authentication error, and every other
					// JSch failure becomes an IOException.
					if (e.getMessage() != null && e.getMessage().startsWith("Auth"))
						throw new CVSAuthenticationException(e.getMessage(), CVSAuthenticationException.RETRY, location, e);
					throw new IOException(e.getMessage(), e);
				}
			}

			public void close() {
				if (channel != null)
					channel.disconnect();
				if (session != null)
					session.disconnect();
			}

			public InputStream getInputStream() {
				return in;
			}

			public OutputStream getOutputStream() {
				return out;
			}
		};
	}

	public void disconnect(ICVSRepositoryLocation location) {
		// Each connection closes its own session.
	}
}
