/*
 * Checks, through real Log4j logging, how StackTraceAverseThrowableRenderer prints a throwable:
 * each trace keeps its first frame, then a line pointing at a file whose name carries the SHA-1 of
 * that trace's frame lines. Each test builds a throwable with fixed frames and computes the
 * expected file name with file(). It then logs through log() to capture the output and compares
 * both the captured text and the file contents. Shared cause frames, an existing file and a
 * missing folder are covered too.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.ThrowableRendererSupport;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Logs through Log4j with the renderer, pointed at a temporary folder, as the throwable renderer. */
public class StackTraceAverseThrowableRendererTest {

    /**
     * Used both to join the expected log lines and to end each hashed line, so the expected text
     * and digests match on any platform.
     */
    private static final String NL = System.getProperty("line.separator");
    /**
     * Rendered lines for the two frames that throwable(String) sets, innermost first; their digest
     * names the outer trace's file.
     */
    private static final List<String> RUN = Arrays.asList("\tat app.Worker.run(Worker.java:2)", "\tat app.Worker.main(Worker.java:1)");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Installs a renderer on the shared logger repository whose getPath returns the given pattern,
     * then logs one error and returns everything written. The repository is global, so each call
     * replaces the renderer left by an earlier test.
     */
    private String log(final String path, Throwable throwable) {
        ((ThrowableRendererSupport) LogManager.getLoggerRepository()).setThrowableRenderer(new StackTraceAverseThrowableRenderer() {
            @Override
            public String getPath() {
                return path;
            }
        });
        StringWriter out = new StringWriter();
        Logger logger = Logger.getLogger(getClass());
        // Dropping other appenders and additivity keeps the captured text to this one event, with
        // %m%n putting the message before the rendered throwable lines.
        logger.removeAllAppenders();
        logger.setAdditivity(false);
        logger.addAppender(new WriterAppender(new PatternLayout("%m%n"), out));
        logger.error("failed", throwable);
        return out.toString();
    }

    private static Throwable throwable(String message, Throwable cause, StackTraceElement... frames) {
        Throwable t = new IllegalStateException(message, cause);
        t.setStackTrace(frames);
        return t;
    }

    private static Throwable throwable(String message) {
        return throwable(message, null, frame("run", 2), frame("main", 1));
    }

    private static StackTraceElement frame(String method, int line) {
        return new StackTraceElement("app.Worker", method, "Worker.java", line);
    }

    /**
     * Rebuilds the expected file name: SHA-1 over each line plus NL in UTF-8, written as 40
     * lowercase hex digits that replace %s in path. For RUN both frame lines are hashed in order,
     * so a change to any frame's text changes the name.
     */
    private static String file(String path, List<String> run) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        for (String line : run) {
            md.update((line + NL).getBytes(StandardCharsets.UTF_8));
        }
        Formatter hex = new Formatter();
        for (byte b : md.digest()) {
            hex.format("%02x", b);
        }
        return String.format(path, hex);
    }

    private String path() {
        return folder.getRoot() + "/stacktrace-%s.txt";
    }

    private static String lines(String... lines) {
        return String.join(NL, lines) + NL;
    }

    private static List<String> read(String file) throws Exception {
        return Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void eachRunOfACausedByChainGoesToItsDigestFile() throws Exception {
        Throwable outer = throwable("outer", throwable("inner", null, frame("read", 3), frame("main", 1)),
                frame("run", 2), frame("main", 1));
        // The cause's main frame equals the outer trace's last frame, so only read(3) forms its
        // run and the shared frame shows as "... 1 more".
        List<String> causeRun = Arrays.asList("\tat app.Worker.read(Worker.java:3)");
        String outerFile = file(path(), RUN);
        String causeFile = file(path(), causeRun);

        assertEquals(lines("failed", "java.lang.IllegalStateException: outer",
                RUN.get(0), "\tat (full stack trace in " + outerFile,
                "Caused by: java.lang.IllegalStateException: inner",
                causeRun.get(0), "\tat (full stack trace in " + causeFile,
                "\t... 1 more"), log(path(), outer));
        assertEquals(RUN, read(outerFile));
        assertEquals(causeRun, read(causeFile));
        // Exactly one file per run and nothing else.
        assertEquals(2, folder.getRoot().list().length);
    }

    @Test
    public void anExistingDigestFileIsPointedAtAndNotRewritten() throws Exception {
        File file = new File(file(path(), RUN));
        // Gives the digest file content that no run would produce, so reading it back unchanged
        // shows it was not rewritten.
        Files.write(file.toPath(), "written earlier".getBytes(StandardCharsets.UTF_8));

        assertEquals(lines("failed", "java.lang.IllegalStateException: again", RUN.get(0),
                "\tat (full stack trace in " + file), log(path(), throwable("again")));
        assertEquals(Arrays.asList("written earlier"), read(file.getPath()));
    }

    @Test
    public void aMissingFolderKeepsEveryFrameInTheLog() throws Exception {
        File missing = new File(folder.getRoot(), "missing");
        String path = missing + "/stacktrace-%s.txt";

        // When the file can't be written, the notice comes before the frames and no frame is cut.
        assertEquals(lines("failed", "java.lang.IllegalStateException: lost",
                "(unable to write digest to " + file(path, RUN) + ")", RUN.get(0), RUN.get(1)),
                log(path, throwable("lost")));
        // The renderer must not create the missing parent folder.
        assertFalse(missing.exists());
    }

    @Test
    public void aTraceEndingOnAFrameStillGetsItsFile() throws Exception {
        String file = file(path(), RUN);

        assertEquals(lines("failed", "java.lang.IllegalStateException: last", RUN.get(0),
                "\tat (full stack trace in " + file), log(path(), throwable("last")));
        assertEquals(RUN, read(file));
    }
}
