/*
 * Runs a bundled Python script with an output path and the input files, producing vendor.bin in
 * the working directory and passing the script's output to the log consumer; the script is copied
 * out of the resources only when no copy is there yet.
 */
package org.calnetix.esp32s3flash;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Builds vendor.bin with the bundled vendor_image.py script, run by the
 * given Python interpreter.
 */
public final class VendorImageBuilder {
    private VendorImageBuilder() {
    }

    /**
     * Returns the path of the built vendor.bin; a failing script ends in an
     * IOException with its exit code.
     */
    public static Path build(Path python, Path gcrt, Optional<Path> gbsp, Optional<Path> gprd,
                             Path workDir, Consumer<String> log)
            throws Exception {
        Path script = extractScript(workDir);
        Path out = workDir.resolve("vendor.bin");
        // The arguments are the output path first, then gcrt, then gbsp and gprd in that order,
        // each only when present.
        List<String> cmd = new ArrayList<>();
        cmd.add(python.toString());
        cmd.add(script.toString());
        cmd.add(out.toString());
        cmd.add(gcrt.toString());
        gbsp.ifPresent(p -> cmd.add(p.toString()));
        gprd.ifPresent(p -> cmd.add(p.toString()));
        log.accept("$ " + String.join(" ", cmd));
        // Both a nonzero exit and a zero exit that leaves no output file count as failure.
        int code = ProcessLog.run(cmd, log);
        if (code != 0)
            throw new IOException("vendor_image.py failed (exit " + code + ")");
        if (!Files.isRegularFile(out))
            throw new IOException("vendor.bin was not created");
        return out;
    }

    private static Path extractScript(Path workDir) throws IOException {
        Path script = workDir.resolve("vendor_image.py");
        // An existing copy in workDir is reused and never overwritten; otherwise the resource is
        // copied there.
        if (Files.isRegularFile(script))
            return script;
        try (var in = VendorImageBuilder.class.getResourceAsStream("/vendor_image.py")) {
            if (in == null)
                throw new IOException("vendor_image.py missing in resources");
            Files.copy(in, script);
        }
        return script;
    }
}
