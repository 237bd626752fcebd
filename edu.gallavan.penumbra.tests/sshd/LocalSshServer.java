// Local SSH test server for Penumbra's tests and by-hand runs, standing in for the campus CVS/SFTP host:
// "exec" runs the command via /bin/sh -c (e.g. "cvs server"), SFTP serves <state>/sftp as "/".
// Usage: java -cp <cp> LocalSshServer.java [--port 22] [--state DIR] [--password PW]   (see setup.sh)
import java.io.*;
import java.nio.file.*;
import java.security.KeyPair;
import java.util.*;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.*;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

public class LocalSshServer {
    public static void main(String[] args) throws Exception {
        // Arguments are read as flag and value pairs over these defaults, so "--port 2222" sets
        // the port; a trailing lone argument is ignored.
        Map<String, String> opt = new HashMap<>(Map.of("--port", "22", "--state", "/tmp/penumbra-sshd", "--password", "penumbra"));
        for (int i = 0; i + 1 < args.length; i += 2) opt.put(args[i], args[i + 1]);
        int port = Integer.parseInt(opt.get("--port"));
        String password = opt.get("--password");
        Path state = Paths.get(opt.get("--state")).toAbsolutePath();
        // The SFTP wizard tests list this submissions directory.
        Files.createDirectories(state.resolve("sftp/usr/class/cs106a/submissions"));

        SshServer sshd = SshServer.setUpDefaultServer();
        // Binds to localhost only.
        sshd.setHost("localhost");
        sshd.setPort(port);
        // RSA host key: the server offers it as "ssh-rsa" too, the only RSA form JSch 0.1.55 knows.
        SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(state.resolve("hostkey"));
        hostKey.setAlgorithm("RSA");
        hostKey.setKeySize(2048);
        // The generated key is kept in state/hostkey, so restarts reuse it and the known_hosts
        // written below stays valid.
        sshd.setKeyPairProvider(hostKey);
        // The first loaded pair supplies the public key published in known_hosts.
        KeyPair kp = hostKey.loadKeys(null).iterator().next();
        // On port 22 the entry names both localhost and the campus host name, so clients using
        // either accept the key. Other ports use OpenSSH's bracket form, e.g. "[localhost]:2222
        // ssh-rsa ...".
        Files.writeString(state.resolve("known_hosts"),
                (port == 22 ? "localhost,login.campus.example " : "[localhost]:" + port + " ") + PublicKeyEntry.toString(kp.getPublic()) + "\n");

        // Public-key logins are checked against state/authorized_keys.
        sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(state.resolve("authorized_keys")));
        // Any user name is accepted with the configured password.
        sshd.setPasswordAuthenticator((user, pw, session) -> password.equals(pw));
        sshd.setCommandFactory((channel, command) -> new Exec(command));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // SFTP is rooted at state/sftp, so "/usr/class/cs106a/submissions" maps to
        // state/sftp/usr/class/cs106a/submissions.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(state.resolve("sftp")));
        sshd.start();
        System.out.println("listening on " + port);
        // Joining its own thread blocks forever, keeping the JVM up while the server threads
        // serve.
        Thread.currentThread().join();
    }

    /** Runs one exec request through /bin/sh -c with the channel's streams piped to the process. */
    static class Exec implements Command {
        /**
         * The stream and callback fields are set by the server before start is called.
         */
        final String command;
        InputStream in;
        OutputStream out, err;
        ExitCallback exit;
        Process process;

        Exec(String command) { this.command = command; }
        public void setInputStream(InputStream in) { this.in = in; }
        public void setOutputStream(OutputStream out) { this.out = out; }
        public void setErrorStream(OutputStream err) { this.err = err; }
        public void setExitCallback(ExitCallback exit) { this.exit = exit; }
        /**
         * Kills the process only if start got far enough to launch it.
         */
        public void destroy(ChannelSession channel) { if (process != null) process.destroy(); }

        public void start(ChannelSession channel, Environment env) throws IOException {
            // The whole command string goes to sh -c, so quoting and pipes are interpreted by the
            // shell.
            ProcessBuilder pb = new ProcessBuilder("/bin/sh", "-c", command);
            // Running as root, CVS takes the commit author from LOGNAME/USER: make it the SSH user.
            String user = channel.getSession().getUsername();
            pb.environment().put("LOGNAME", user);
            pb.environment().put("USER", user);
            process = pb.start();
            // Closing the process's stdin when the channel input ends lets the command see end of
            // input.
            pump(in, process.getOutputStream(), true);
            // Stdout and stderr get separate threads so neither pipe fills while the other is
            // read; the channel streams are left open.
            Thread o = pump(process.getInputStream(), out, false), e = pump(process.getErrorStream(), err, false);
            new Thread(() -> {
                try {
                    int rc = process.waitFor();
                    // Waiting for both pumps ensures all output is sent before onExit reports the
                    // status and the channel closes.
                    o.join();
                    e.join();
                    exit.onExit(rc);
                } catch (InterruptedException x) {
                    // An interrupted wait reports exit status 1.
                    exit.onExit(1);
                }
            }).start();
        }

        static Thread pump(InputStream from, OutputStream to, boolean closeTo) {
            Thread t = new Thread(() -> {
                // The source stream is closed when the copy ends, and reading stops at -1.
                try (from) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = from.read(buf)) >= 0; ) {
                        to.write(buf, 0, n);
                        // Each chunk is flushed at once, so the client gets output as it is
                        // produced.
                        to.flush();
                    }
                    if (closeTo) to.close();
                } catch (IOException ignored) {
                }
            });
            // Daemon threads never keep the JVM alive on their own.
            t.setDaemon(true);
            t.start();
            return t;
        }
    }
}
