/*
 * Runs the program in a separate JVM with this class as its main, and gives tests handles to read
 * that JVM's output and stop it. launch copies the current JVM flags except agents, puts the
 * dialog answers before a "--" separator and the program's arguments after it, and sends stdout
 * and stderr to a temp log kept per process in LOGS. In the child, main starts one daemon thread
 * per answer, which keeps finding matching dialogs and pressing the named button, then hands the
 * remaining arguments to the program's own main. output and waitForOutput read the log, and stop
 * kills the child and deletes the log.
 */
package support;

import app.Application;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.awt.Window;

/** Starts the program in a child JVM whose main answers dialogs in-process ("text=>button"). */
public final class ChildStart {
    /**
     * A concurrent map because tests may launch, read and stop children from different threads; an
     * entry lives from launch until stop.
     */
    private static final Map<Process, Path> LOGS = new ConcurrentHashMap<>();

    private ChildStart() {
    }

    public static Process launch(List<String> extraJvmArgs, List<String> appArgs, String... answers) {
        List<String> cmd = new ArrayList<>();
        cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            // Agent options of the test JVM are not passed on; every other JVM flag is.
            if (!arg.startsWith("-javaagent") && !arg.startsWith("-agentlib")) {
                cmd.add(arg);
            }
        }
        cmd.addAll(extraJvmArgs);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(ChildStart.class.getName());
        // main splits on "--": the answers come before it and the program's own arguments after
        // it.
        cmd.addAll(Arrays.asList(answers));
        cmd.add("--");
        cmd.addAll(appArgs);
        try {
            Path log = Files.createTempFile("child-start", ".log");
            // Merging stderr into stdout puts everything in the one log file that output reads.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
            LOGS.put(p, log);
            return p;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Everything the child printed so far. */
    public static String output(Process p) {
        try {
            // The whole log is read again on each call, so a caller always sees everything written
            // since launch.
            return new String(Files.readAllBytes(LOGS.get(p)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits until the child's output contains the text; false after the timeout. */
    public static boolean waitForOutput(Process p, String text, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            if (output(p).contains(text)) {
                return true;
            }
            // Polls every 200 ms, so a match can be noticed up to one poll after it is written.
            Thread.sleep(200);
        }
        return false;
    }

    /** Ends the child and removes its log. */
    public static void stop(Process p) {
        p.destroyForcibly();
        try {
            // Waiting for the process to end before the log is deleted keeps the file from being
            // removed while the child still writes to it.
            p.waitFor();
            Files.deleteIfExists(LOGS.remove(p));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        int split = Arrays.asList(args).indexOf("--");
        for (String answer : Arrays.copyOfRange(args, 0, split)) {
            // Splits at the first "=>" only, so a button label may itself contain "=>".
            String[] parts = answer.split("=>", 2);
            Thread t = new Thread(() -> {
                // The loop never ends, so the same kind of dialog is answered each time it
                // reappears; each wait lasts up to ten minutes before starting again.
                while (true) {
                    Window w = Dialogs.waitFor(parts[0], 600_000);
                    if (w != null) {
                        // The line is printed and flushed before the press, so a test can wait for
                        // "DIALOG:" in the log; newlines are replaced to keep it on one line.
                        System.out.println("DIALOG: " + Dialogs.texts(w).replace('\n', ' '));
                        System.out.flush();
                        Dialogs.press(w, parts[1]);
                    }
                }
            });
            // Daemon threads do not keep the child JVM alive once the program's own threads end.
            t.setDaemon(true);
            t.start();
        }
        Application.main(Arrays.copyOfRange(args, split + 1, args.length));
    }
}
