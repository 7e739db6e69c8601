package ai.pipestream.module.pipelineprobe.opensearch;

import ai.pipestream.data.v1.PipeDoc;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jboss.logging.Logger;

/**
 * Reads the court fixture {@link PipeDoc} protos from the classpath, under
 * {@code fixtures/court-1000/<stage>/doc_<n>.pb}, for two captured stages:
 *
 * <ul>
 *   <li>{@link Stage#CHUNKER} — docs as produced by the chunker.</li>
 *   <li>{@link Stage#EMBEDDER} — docs as produced by the embedder.</li>
 * </ul>
 */
@ApplicationScoped
public class CourtFixtureSource {

    private static final Logger LOG = Logger.getLogger(CourtFixtureSource.class);

    /** Which captured stage to read. */
    public enum Stage {
        CHUNKER("chunker"),
        EMBEDDER("embedder");

        private final String dirName;

        Stage(String dirName) {
            this.dirName = dirName;
        }

        public String dirName() {
            return dirName;
        }

        /**
         * Resolves the {@link Stage} by its (case-insensitive) constant name; null/blank
         * defaults to {@link #EMBEDDER}.
         */
        public static Stage parse(String raw) {
            if (raw != null && !raw.isBlank()) {
                // Only null or blank input defaults. Any other unknown name makes valueOf throw
                // IllegalArgumentException.
                return valueOf(raw.trim().toUpperCase());
            }
            return EMBEDDER;
        }
    }

    /**
     * Lazily iterates fixture docs for {@code stage}, in corpus order, with {@code limit}
     * clamped to 1..1000.
     */
    public Iterator<PipeDoc> open(Stage stage, int limit) {
        // Clamp examples: a limit of 0 or below becomes 1, and 5000 becomes 1000.
        int clamped = Math.max(1, Math.min(ResourceIterator.MAX_INDEX, limit));
        return new ResourceIterator(stage, clamped);
    }

    /** Number of fixture docs actually present for {@code stage}, capped at {@code limit}. */
    public int count(Stage stage, int limit) {
        int clamped = Math.max(1, Math.min(ResourceIterator.MAX_INDEX, limit));
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        int found = 0;
        // Missing indices are skipped without counting, and the scan stops once the clamped limit
        // is reached. The result is the smaller of the docs present and the limit, which may probe
        // up to all 1000 paths.
        for (int i = 1; i <= ResourceIterator.MAX_INDEX && found < clamped; i++) {
            try (InputStream in = cl.getResourceAsStream(resourcePath(stage, i))) {
                if (in != null) {
                    found++;
                }
            } catch (IOException e) {
                // Closing failed; the resource was already counted.
            }
        }
        return found;
    }

    /**
     * Indexes are not zero-padded, e.g. doc_7.pb and doc_1000.pb.
     */
    private static String resourcePath(Stage stage, int index) {
        return "fixtures/court-1000/" + stage.dirName() + "/doc_" + index + ".pb";
    }

    private static final class ResourceIterator implements Iterator<PipeDoc> {

        private static final int MAX_INDEX = 1000;

        private final Stage stage;
        private final int limit;
        /**
         * next is the 1-based index of the next path to probe. emitted counts parsed docs and is
         * capped at limit.
         */
        private int next = 1;
        private int emitted;
        /**
         * Holds one read-ahead doc so repeated hasNext() calls neither skip nor re-read a doc.
         */
        private PipeDoc peek;
        private boolean exhausted;

        ResourceIterator(Stage stage, int limit) {
            this.stage = stage;
            this.limit = limit;
        }

        @Override
        public boolean hasNext() {
            if (peek != null) {
                return true;
            }
            if (exhausted) {
                return false;
            }
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            // Gaps are skipped the same way as in count(), so both methods agree on which docs are
            // returned.
            while (emitted < limit && next <= MAX_INDEX) {
                int idx = next++;
                String path = resourcePath(stage, idx);
                try (InputStream in = cl.getResourceAsStream(path)) {
                    if (in == null) {
                        continue;
                    }
                    peek = PipeDoc.parseFrom(in);
                    emitted++;
                    return true;
                } catch (IOException e) {
                    // Wrapped because hasNext() cannot throw IOException. A corrupt proto also
                    // lands here, since InvalidProtocolBufferException is an IOException. The
                    // index was already consumed, so a later call moves on to the next index.
                    throw new RuntimeException("Failed to read court fixture " + path, e);
                }
            }
            // Once set, later hasNext() calls return false without probing the classpath again.
            exhausted = true;
            return false;
        }

        @Override
        public PipeDoc next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            PipeDoc out = peek;
            // Clearing peek makes the next hasNext() read ahead again.
            peek = null;
            return out;
        }
    }
}
