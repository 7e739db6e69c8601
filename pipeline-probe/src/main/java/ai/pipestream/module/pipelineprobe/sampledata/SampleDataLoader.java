package ai.pipestream.module.pipelineprobe.sampledata;

import ai.pipestream.data.v1.PipeDoc;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.inject.Inject;

import java.io.InputStream;
import java.util.Optional;
import java.util.zip.GZIPInputStream;

import org.jboss.logging.Logger;

/**
 * Loads per-document gzipped {@link PipeDoc} files from any registered
 * sample-data artifact (see {@link SampleDataRegistry}). The caller chooses
 * the {@code stage}; the loader resolves it to the directory the stage's
 * descriptor points at.
 */
@ApplicationScoped
public class SampleDataLoader {

    private static final Logger LOG = Logger.getLogger(SampleDataLoader.class);

    @Inject
    SampleDataRegistry registry;

    /** {@code true} iff the given stage has a registered corpus. */
    public boolean hasCorpusFor(String stage) {
        // Reflects the registry after its startup scan.
        return registry.forStage(stage).isPresent();
    }

    /**
     * Loads {@code doc_NNNN.pb.gz} (zero-padded 4 digits, 1-based; indexes
     * below 1 are treated as 1) from the stage's resource directory and parses
     * it as a gzipped {@link PipeDoc}.
     *
     * <p>Returns empty when the stage has no registered corpus, or the file is
     * missing or unreadable (logged).
     *
     * @param stage the stage handle declared by a descriptor
     * @param docIndex 1-based doc index (matches {@code doc_NNNN.pb.gz})
     */
    public Optional<PipeDoc> loadDoc(String stage, int docIndex) {
        SampleDataDescriptor d = registry.forStage(stage).orElse(null);
        if (d == null) return Optional.empty();
        // Resolve relative to the descriptor's resource directory.
        String resource = "/" + (d.resourceDir().isEmpty() ? "" : d.resourceDir() + "/")
                + String.format("doc_%04d.pb.gz", Math.max(1, docIndex));
        // Prefer the thread context classloader, falling back to this class's loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = SampleDataLoader.class.getClassLoader();
        // getResourceAsStream on a ClassLoader takes names without a leading "/", so it is
        // stripped here. Index 7 maps to doc_0007.pb.gz and 0 maps to doc_0001.pb.gz. %04d is only
        // a minimum width, so 12345 gives doc_12345.pb.gz.
        try (InputStream in = cl.getResourceAsStream(resource.substring(1))) {
            // A missing file returns empty without logging. Only read and parse failures are
            // logged.
            if (in == null) return Optional.empty();
            try (GZIPInputStream gz = new GZIPInputStream(in)) {
                return Optional.of(PipeDoc.parseFrom(gz.readAllBytes()));
            }
        } catch (Exception e) {
            LOG.warnf(e, "Failed to load %s", resource);
            return Optional.empty();
        }
    }
}
