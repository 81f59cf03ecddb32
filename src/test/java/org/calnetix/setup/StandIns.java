package org.calnetix.setup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Starts the stand-ins under stubs/ and the program in a child JVM, for the tests. */
public final class StandIns {

    /** The LAN stand-in's board, as this machine reaches it (stubs/lan/start). */
    public static final String BOARD = "10.77.0.2";

    private StandIns() {
    }

    /** What a child process printed, and its exit code. */
    public record Run(int exit, String out) {
    }

    /**
     * The program's main class in a child JVM, with extra environment and this JVM's user.home;
     * prefix runs it inside another command.
     */
    public static Run program(Map<String, String> env, List<String> prefix, String... args)
            throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(prefix);
        cmd.addAll(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                CalneTixSetup.class.getName()));
        cmd.addAll(List.of(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().remove("ORBIT_SETUP_PASSWORD");
        pb.environment().putAll(env);
        Process p = pb.start();
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        return new Run(p.exitValue(), out);
    }

    /** A stand-in started as a child process, and the first line it printed. */
    public record Started(Process process, String firstLine) implements AutoCloseable {
        @Override
        public void close() throws InterruptedException {
            process.destroy();
            process.waitFor(5, TimeUnit.SECONDS);
        }
    }

    public static Started start(String... command) throws IOException {
        Process p = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        String line = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))
                .readLine();
        if (line == null) {
            throw new IOException(String.join(" ", command) + " did not start");
        }
        return new Started(p, line);
    }

    /** The release server stand-in over folder; firstLine ends in its community base address. */
    public static Started certserver(Path folder) throws IOException {
        return start("python3", "stubs/certserver/certserver.py", "0", folder.toString());
    }

    public static String base(Started certserver) {
        return certserver.firstLine().substring(certserver.firstLine().indexOf("http://"));
    }

    /** The ESP32-S3 board stand-in; firstLine is its serial port. */
    public static Started board(int flashMb, Path flashFile) throws IOException {
        return start("python3", "stubs/esp32s3-board/board.py", "--flash-mb", String.valueOf(flashMb),
                "--flash-file", flashFile.toString());
    }
}
