/*
 * Wraps log4j's default throwable rendering and replaces each run of consecutive "\tat " frame
 * lines with its first frame plus a pointer to a file holding the whole run. Each run is hashed
 * into a hex digest that fills the getPath pattern, so identical runs share one file that is
 * written once and only referenced afterwards. Digests with a known file are cached in a set
 * shared by all calls on this renderer. If the file cannot be written, the run stays inline after
 * a notice line.
 */
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.DefaultThrowableRenderer;
import org.apache.log4j.spi.ThrowableRenderer;

public class StackTraceAverseThrowableRenderer implements ThrowableRenderer {

    /**
     * Appended after each hashed line. It stays an empty array if the property is missing or the
     * encoding fails, and then the hash covers only the line text.
     */
    private static final byte[] lineseparator;

    static {
        byte[] tmp = {};
        try {
            tmp = System.getProperty("line.separator").getBytes("UTF-8");
        } catch (Exception ignore) {
        }
        lineseparator = tmp;
    }

    /**
     * Digests whose file was written or already found on disk. The set drops duplicates and can be
     * read while another thread adds.
     */
    private Collection<String> hashes = new CopyOnWriteArraySet<String>();
    // keep standard rendering behaviour
    final ThrowableRenderer upstreamRenderer = new DefaultThrowableRenderer();


    @Override
    public String[] doRender(Throwable throwable) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            String[] unfiltered = upstreamRenderer.doRender(throwable);
            System.out.println("*** " + unfiltered.length);
            List<String> filtered = new ArrayList<String>(unfiltered.length);

            // Two-state scan: while digesting, a run is open in digestive and md holds its partial
            // hash. Lines outside a run pass through unchanged.
            boolean digesting = false;
            boolean stackTraceLine = false;
            List<String> digestive = null;
            for (String line : unfiltered) {
                stackTraceLine = isStackTraceLine(line);
                if (!stackTraceLine && !digesting) {
                    filtered.add(line);
                    continue;
                }
                if (stackTraceLine && !digesting) {
                    // new digest
                    digesting = true;
                    digestive = new ArrayList<String>();
                    digest(line, md);
                    digestive.add(line);

                    continue;
                }

                if (stackTraceLine && digesting) {
                    // continue digest
                    digest(line, md);
                    digestive.add(line);
                    continue;
                }

                if (!stackTraceLine && digesting) {
                    // complete digest
                    completeDigest(digestive, md, filtered);
                    filtered.add(line);
                    digesting = false;
                    digestive = null;
                    continue;
                }
            }

            // A run that reaches the last line is never closed inside the loop. For example,
            // ["Ex", "\tat a", "\tat b"] ends with digesting true and is flushed here.
            if (stackTraceLine && digesting) {
                // flush digest (if end of unfiltered exception was part of stack trace)
                completeDigest(digestive, md, filtered);
            }

            return filtered.toArray(new String[filtered.size()]);


        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

    }

    private void completeDigest(List<String> digestive, MessageDigest md, List<String> filtered) {
        // digest() also resets md, so the next run in the same call hashes from scratch.
        String digest = byteToHex(md.digest());
        String filename = String.format(getPath(), digest);

        if (!writeDigestive(digestive, digest, filename)) {
            filtered.add("(unable to write digest to " + filename + ")");
            filtered.addAll(digestive);
        } else {
            // Keeping the first frame leaves the throw site visible in the log.
            filtered.add(digestive.get(0));
            filtered.add("\tat (full stack trace in " + filename);
        }
        digestive.clear();
    }

    private boolean writeDigestive(List<String> lines, String digest, String filename) {
        try {
            // this is a cheap check for identical traces (initials lines will be omitted, still..)
            if (hashes.contains(digest)) {
                return true;
            }
            // A file with this digest already on disk, for instance from an earlier run of the
            // program, is taken to hold the same frames and is not rewritten.
            File f = new File(filename);
            if (f.exists()) {
                hashes.add(digest);
                return true;
            }

            // Reporting false here makes completeDigest keep the frames inline instead of pointing
            // at a file that was never created.
            if (!f.getParentFile().exists()) {
                return false;
            }
            if (!f.getParentFile().canWrite()) {
                return false;
            }
            BufferedWriter writer = new BufferedWriter(new FileWriter(f));
            try {
                for (String line : lines) {
                    writer.write(line);
                    writer.newLine();
                }
            } finally {
                writer.close();
            }
            // The digest is recorded only after the writer closed without an IOException.
            hashes.add(digest);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Hashing a separator after every line keeps ["ab","c"] and ["a","bc"] apart, as long as the
     * separator is not empty.
     */
    private void digest(String line, MessageDigest md) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        md.update(line.getBytes("UTF-8"));
        md.update(lineseparator);
    }


    private static String byteToHex(byte[] hash) {
        Formatter formatter = new Formatter();
        for (byte b : hash) {
            // Each byte becomes two lowercase hex digits, for example 15 gives "0f" and -1 gives
            // "ff".
            formatter.format("%02x", b);
        }
        return formatter.toString();
    }

    public String getPath() {
        return "/var/log/java/stacktrace-%s.txt";
    }

    private static boolean isStackTraceLine(String s) {
        // Matches lines starting with "\tat ", the prefix of a stack frame line.
        return s.length() > 3 && s.charAt(0) == '\t' && s.charAt(1) == 'a' && s.charAt(2) == 't' && s.charAt(3) == ' ';
    }
}
