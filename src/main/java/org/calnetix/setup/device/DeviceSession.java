package org.calnetix.setup.device;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.regex.Pattern;

import net.schmizz.keepalive.KeepAliveProvider;
import net.schmizz.sshj.DefaultConfig;
import net.schmizz.sshj.SSHClient;
import net.schmizz.sshj.common.KeyType;
import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.transport.verification.OpenSSHKnownHosts;
import net.schmizz.sshj.xfer.FileSystemFile;
import net.schmizz.sshj.xfer.TransferListener;
import net.schmizz.sshj.xfer.scp.SCPFileTransfer;

/**
 * One SSH session to the device, wrapping the calls the install flow needs. Read-only calls run as
 * the login user; root work runs through {@link #runAsRoot} / {@link #runAsRootStreaming}, which run
 * directly when the account is root, use the sudo password when one is given, and otherwise use
 * {@code sudo -n}.
 *
 * Every client runs SSH keepalives, and a long run lifts the socket read timeout — see
 * {@link #prepareForLongOperation()}.
 */
public final class DeviceSession implements AutoCloseable {

    private static final int CONNECT_TIMEOUT_MS = 15_000;
    private static final long COMMAND_TIMEOUT_SECONDS = 30;
    /** Keepalive interval, seconds. */
    private static final int KEEP_ALIVE_SECONDS = 10;

    private final SSHClient ssh;

    /** null: no password to hand to sudo. */
    private final String sudoPassword;

    private DeviceSession(SSHClient ssh, String sudoPassword) {
        this.ssh = ssh;
        this.sudoPassword = sudoPassword;
    }

    /** A command's output and exit status (-1 when none was reported). */
    public record Result(String output, int exitStatus) {
        public boolean ok() {
            return exitStatus == 0;
        }
    }

    public static DeviceSession connect(String host, int port, String username, String password)
            throws IOException {
        SSHClient ssh = newClient();
        try {
            ssh.connect(host, port);
            ssh.authPassword(username, password);
        } catch (IOException e) {
            closeQuietly(ssh);
            throw e;
        }
        return new DeviceSession(ssh, password);
    }

    /**
     * Key-based connection — {@code ssh -i <key> user@host}. The private key is read in place.
     * {@code sudoPassword} is what {@code sudo} asks for (null when none is needed).
     */
    public static DeviceSession connectWithKey(String host, int port, String username,
                                               Path privateKey, String sudoPassword)
            throws IOException {
        SSHClient ssh = newClient();
        try {
            ssh.connect(host, port);
            ssh.authPublickey(username, privateKey.toString());
        } catch (IOException e) {
            closeQuietly(ssh);
            throw e;
        }
        return new DeviceSession(ssh, sudoPassword);
    }

    private static SSHClient newClient() throws IOException {
        DefaultConfig config = new DefaultConfig();
        // Keepalives run on a thread of their own, independent of whatever is writing.
        config.setKeepAliveProvider(KeepAliveProvider.KEEP_ALIVE);
        SSHClient ssh = new SSHClient(config);
        ssh.addHostKeyVerifier(knownHosts()); // fresh device: its host key is kept the first time
        ssh.setConnectTimeout(CONNECT_TIMEOUT_MS);
        ssh.setTimeout(CONNECT_TIMEOUT_MS); // bounds setup-time reads; long runs lift it per session
        ssh.getConnection().getKeepAlive().setKeepAliveInterval(KEEP_ALIVE_SECONDS);
        return ssh;
    }

    /**
     * The user's {@code ~/.ssh/known_hosts}: a device not in it yet is added to it, and a device
     * whose host key differs from the one kept there is refused.
     */
    private static OpenSSHKnownHosts knownHosts() throws IOException {
        Path file = Path.of(System.getProperty("user.home"), ".ssh", "known_hosts");
        return new OpenSSHKnownHosts(file.toFile()) {
            @Override
            protected boolean hostKeyUnverifiableAction(String hostname, PublicKey key) {
                try {
                    Files.createDirectories(file.getParent());
                    write(new HostEntry(null, hostname, KeyType.fromKey(key), key));
                } catch (IOException notKept) {
                    // the device is still trusted for this connection
                }
                return true;
            }
        };
    }

    /**
     * Lets this session run a long operation (upload, install) by lifting the socket read timeout,
     * so minutes of silence on the read side do not abort it. Keepalives still watch the link.
     *
     * @throws IOException if the socket does not accept the timeout change
     */
    public void prepareForLongOperation() throws IOException {
        try {
            ssh.getSocket().setSoTimeout(0);
        } catch (SocketException e) {
            throw new IOException("could not prepare the connection for a long operation: " + e.getMessage(), e);
        }
    }

    /** Runs a command as the login user. stderr is merged into the result. */
    public Result run(String command) throws IOException {
        return runWithStatus(command + " 2>&1", null);
    }

    public String output(String command) throws IOException {
        return run(command).output();
    }

    /** Runs a script as root; throws {@link SudoPasswordRejected} when sudo refused the password. */
    public Result runAsRoot(String script) throws IOException {
        Result r = runWithStatus(rootCommand(script), sudoInput());
        if (!r.ok() && passwordWasTheProblem(r.output())) {
            throw new SudoPasswordRejected("sudo on the device did not accept the password");
        }
        return r;
    }

    /**
     * Runs a command as root, handing each output line (stderr merged, \r-progress split out,
     * terminal control noise stripped) to {@code lines} as it arrives. Returns the exit status.
     */
    public int runAsRootStreaming(String script, Consumer<String> lines) throws IOException {
        try (Session session = ssh.startSession()) {
            Session.Command cmd = session.exec(rootCommand(script));
            writeStdin(cmd, sudoInput());

            StringBuilder head = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(cmd.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                for (String piece : line.split("\r")) {
                    String clean = cleanLine(piece);
                    if (clean.isEmpty()) {
                        continue;
                    }
                    if (head.length() < 4096) {
                        head.append(clean).append('\n'); // what sudo may have complained about
                    }
                    lines.accept(clean);
                }
            }
            cmd.join(60, TimeUnit.SECONDS);
            Integer status = cmd.getExitStatus();
            int exit = status == null ? -1 : status;
            if (exit != 0 && passwordWasTheProblem(head.toString())) {
                throw new SudoPasswordRejected("sudo on the device did not accept the password");
            }
            return exit;
        }
    }

    /** Uploads a local file to an absolute remote path over SCP. */
    public void upload(Path local, String remotePath, LongConsumer progress) throws IOException {
        SCPFileTransfer scp = ssh.newSCPFileTransfer();
        if (progress != null) {
            scp.setTransferListener(new TransferListener() {
                @Override
                public TransferListener directory(String name) {
                    return this;
                }

                @Override
                public StreamCopier.Listener file(String name, long size) {
                    return progress::accept;
                }
            });
        }
        scp.upload(new FileSystemFile(local.toFile()), remotePath);
    }

    /**
     * Runs the uploaded installer as root with {@code TMPDIR=/var/tmp} and
     * {@code -- -v --yes --no-reboot}, then removes the uploaded file whatever the outcome.
     * Returns the installer's exit status.
     */
    public int runInstaller(String remotePath, Consumer<String> lines) throws IOException {
        String installer = shellQuote(remotePath);
        String script = "TMPDIR=/var/tmp sh " + installer
                + " -- -v --yes --no-reboot; status=$?; rm -f " + installer + "; exit $status";
        return runAsRootStreaming(script, lines);
    }

    /**
     * Restarts the device: {@code systemctl reboot}, deferred a few seconds in a detached background
     * shell so the command returns and this session can close first.
     */
    public void rebootDetached() throws IOException {
        Result r = runAsRoot(
                "nohup sh -c 'sleep 3; systemctl reboot' </dev/null >/dev/null 2>&1 &");
        if (!r.ok()) {
            throw new IOException("could not restart the device: " + r.output().trim());
        }
    }

    @Override
    public void close() {
        closeQuietly(ssh);
    }

    /** sudo did not authenticate, as opposed to the command itself failing. */
    public static final class SudoPasswordRejected extends IOException {
        private static final long serialVersionUID = 1L;

        SudoPasswordRejected(String message) {
            super(message);
        }
    }

    /** Distinguishes a sudo credential failure from the command failing afterwards. */
    static boolean passwordWasTheProblem(String sudoOutput) {
        return sudoOutput.contains("incorrect password")
                || sudoOutput.contains("a password is required")
                || sudoOutput.contains("no password was provided");
    }

    /** Runs the script directly when already uid 0, else through sudo; output merged onto stdout. */
    private String rootCommand(String script) {
        String quoted = shellQuote(script);
        String viaSudo = sudoPassword == null
                ? "sudo -n sh -c " + quoted
                : "sudo -S -p '' sh -c " + quoted;
        return "{ if [ \"$(id -u)\" = 0 ]; then sh -c " + quoted + "; else " + viaSudo + "; fi; } 2>&1";
    }

    /** The password line for {@code sudo -S}, or null when there is no password. */
    private String sudoInput() {
        return sudoPassword == null ? null : sudoPassword + "\n";
    }

    private Result runWithStatus(String command, String stdin) throws IOException {
        try (Session session = ssh.startSession()) {
            Session.Command cmd = session.exec(command);
            writeStdin(cmd, stdin);
            String out = readFully(cmd.getInputStream());
            cmd.join(COMMAND_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            Integer status = cmd.getExitStatus();
            return new Result(out, status == null ? -1 : status);
        }
    }

    /** Writes stdin and closes it; null leaves stdin untouched. */
    private static void writeStdin(Session.Command cmd, String stdin) throws IOException {
        if (stdin == null) {
            return;
        }
        OutputStream in = cmd.getOutputStream();
        in.write(stdin.getBytes(StandardCharsets.UTF_8));
        in.flush();
        in.close();
    }

    private static String readFully(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toString(StandardCharsets.UTF_8);
    }

    /** Terminal escape sequences found in installer progress output. */
    private static final Pattern TERMINAL_CODES =
            Pattern.compile("\u001b(?:\\[[0-9;?]*[ -/]*[@-~]|[()][0-9A-Za-z]|[78=>])");

    static String cleanLine(String line) {
        return TERMINAL_CODES.matcher(line).replaceAll("").strip();
    }

    /** Quotes a value as a single POSIX shell word. */
    public static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private static void closeQuietly(SSHClient ssh) {
        try {
            ssh.disconnect();
        } catch (IOException ignore) {
            // nothing left to close
        }
    }
}
