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

/**
 * Logs throwables through Log4j with the renderer installed as the repository's throwable renderer,
 * as an application configured with log4j.throwableRenderer does, and reads the log and the files.
 */
public class StackTraceAverseThrowableRendererTest {

    private static final String NL = System.getProperty("line.separator");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The renderer pointed at another location, as a subclass overriding getPath() does. */
    static class RendererAt extends StackTraceAverseThrowableRenderer {
        private final String path;

        RendererAt(String path) {
            this.path = path;
        }

        @Override
        public String getPath() {
            return path;
        }
    }

    private String log(String path, Throwable throwable) {
        ((ThrowableRendererSupport) LogManager.getLoggerRepository()).setThrowableRenderer(new RendererAt(path));
        StringWriter out = new StringWriter();
        Logger logger = Logger.getLogger(getClass());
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

    private static StackTraceElement frame(String method, int line) {
        return new StackTraceElement("app.Worker", method, "Worker.java", line);
    }

    private static String sha1(List<String> lines) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        for (String line : lines) {
            md.update((line + NL).getBytes(StandardCharsets.UTF_8));
        }
        Formatter hex = new Formatter();
        for (byte b : md.digest()) {
            hex.format("%02x", b);
        }
        return hex.toString();
    }

    private static String lines(String... lines) {
        return String.join(NL, lines) + NL;
    }

    @Test
    public void eachRunOfACausedByChainGoesToItsDigestFile() throws Exception {
        Throwable cause = throwable("inner", null, frame("read", 3), frame("main", 1));
        Throwable outer = throwable("outer", cause, frame("run", 2), frame("main", 1));
        List<String> outerRun = Arrays.asList("\tat app.Worker.run(Worker.java:2)", "\tat app.Worker.main(Worker.java:1)");
        List<String> causeRun = Arrays.asList("\tat app.Worker.read(Worker.java:3)");
        String path = folder.getRoot() + "/stacktrace-%s.txt";
        String outerFile = String.format(path, sha1(outerRun));
        String causeFile = String.format(path, sha1(causeRun));

        assertEquals(lines("failed",
                "java.lang.IllegalStateException: outer",
                outerRun.get(0),
                "\tat (full stack trace in " + outerFile,
                "Caused by: java.lang.IllegalStateException: inner",
                causeRun.get(0),
                "\tat (full stack trace in " + causeFile,
                "\t... 1 more"), log(path, outer));
        assertEquals(outerRun, Files.readAllLines(new File(outerFile).toPath(), StandardCharsets.UTF_8));
        assertEquals(causeRun, Files.readAllLines(new File(causeFile).toPath(), StandardCharsets.UTF_8));
        assertEquals(2, folder.getRoot().list().length);
    }

    @Test
    public void anExistingDigestFileIsPointedAtAndNotRewritten() throws Exception {
        List<String> run = Arrays.asList("\tat app.Worker.main(Worker.java:1)");
        String path = folder.getRoot() + "/stacktrace-%s.txt";
        File file = new File(String.format(path, sha1(run)));
        Files.write(file.toPath(), "written earlier".getBytes(StandardCharsets.UTF_8));

        assertEquals(lines("failed", "java.lang.IllegalStateException: again", run.get(0),
                "\tat (full stack trace in " + file), log(path, throwable("again", null, frame("main", 1))));
        assertEquals("written earlier", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aMissingFolderKeepsEveryFrameInTheLog() throws Exception {
        List<String> run = Arrays.asList("\tat app.Worker.run(Worker.java:2)", "\tat app.Worker.main(Worker.java:1)");
        File missing = new File(folder.getRoot(), "missing");
        String path = missing + "/stacktrace-%s.txt";

        assertEquals(lines("failed", "java.lang.IllegalStateException: lost",
                "(unable to write digest to " + String.format(path, sha1(run)) + ")", run.get(0), run.get(1)),
                log(path, throwable("lost", null, frame("run", 2), frame("main", 1))));
        assertFalse(missing.exists());
    }

    @Test
    public void aTraceEndingOnAFrameStillGetsItsFile() throws Exception {
        List<String> run = Arrays.asList("\tat app.Worker.run(Worker.java:2)", "\tat app.Worker.main(Worker.java:1)");
        String path = folder.getRoot() + "/stacktrace-%s.txt";
        String file = String.format(path, sha1(run));

        assertEquals(lines("failed", "java.lang.IllegalStateException: last", run.get(0),
                "\tat (full stack trace in " + file), log(path, throwable("last", null, frame("run", 2), frame("main", 1))));
        assertEquals(run, Files.readAllLines(new File(file).toPath(), StandardCharsets.UTF_8));
    }
}
