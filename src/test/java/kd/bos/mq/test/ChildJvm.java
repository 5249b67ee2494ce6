package kd.bos.mq.test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs a main class in a child JVM on this JVM's class path, for jobs that end the process. */
public class ChildJvm {

    public static class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /** Runs mainClass with the given -D settings; a child still alive after the timeout is killed and the run fails. */
    public static Result run(String mainClass, Map<String, String> props, long timeoutSeconds) throws Exception {
        List<String> cmd = new ArrayList<>();
        // The same Java installation as this JVM.
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        // The same class path, so mainClass and the test classes resolve in the child.
        cmd.add(System.getProperty("java.class.path"));
        // -D settings go before the class name; after it they would be program arguments.
        props.forEach((k, v) -> cmd.add("-D" + k + "=" + v));
        cmd.add(mainClass);
        File out = File.createTempFile("childjvm", ".log");
        try {
            // Output goes to a file with stderr merged, so a full pipe cannot block the child.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
            if (!p.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                // Waits up to 10 s for the killed process, so the log read next is complete.
                p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
                throw new AssertionError(mainClass + " still running after " + timeoutSeconds + " s:\n"
                        + new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
            }
            return new Result(p.exitValue(), new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));
        } finally {
            // The log is deleted in every case, after its text has been read.
            out.delete();
        }
    }
}
