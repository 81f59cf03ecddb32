/*
 * Runs an external command with its error output merged into its standard output, hands every
 * output line to a consumer as soon as it arrives, and returns the exit code once the command ends.
 */
package org.calnetix.esp32s3flash;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Consumer;

/** Runs a command and streams its output, line by line, to a log. */
final class ProcessLog {
    private ProcessLog() {
    }

    /** Returns the command's exit code once it has ended and all of its output was logged. */
    static int run(List<String> command, Consumer<String> log) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        p.getOutputStream().close();
        try (var in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null)
                log.accept(line);
        }
        return p.waitFor();
    }
}
