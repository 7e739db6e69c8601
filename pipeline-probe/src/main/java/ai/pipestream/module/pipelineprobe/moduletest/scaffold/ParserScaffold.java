/*
 * Builds the parser step's corpus from raw sample files and wraps each document in a bare stream
 * for the parser. prepare loads the samples into a volatile list and fails when none are found.
 * corpusSize and corpusDoc call prepare themselves while that list is empty, so they work without
 * an explicit prepare call. corpusDoc maps a 1-based index onto the list and builds a PipeDoc that
 * holds only a Blob. cleanup resets the list to empty, so the next corpus call reloads the
 * samples.
 */
package ai.pipestream.module.pipelineprobe.moduletest.scaffold;

import ai.pipestream.data.v1.Blob;
import ai.pipestream.data.v1.BlobBag;
import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.PipeStream;
import ai.pipestream.module.pipelineprobe.pipelinecrawl.S3SampleDocLoader;

import com.google.protobuf.ByteString;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.UUID;

/**
 * {@link StepScaffold} for the {@code parser} module.
 *
 * <p>The corpus is the raw sample files resolved by {@link S3SampleDocLoader}. Each file
 * becomes a {@link PipeDoc} wrapping only a {@code Blob} (data + mime + filename + size), so
 * the parser has to do its own detection and parsing.
 */
public class ParserScaffold implements StepScaffold {

    private final S3SampleDocLoader sampleLoader;
    /**
     * Starts as an empty list rather than null so the isEmpty checks work before prepare runs.
     */
    private volatile List<S3SampleDocLoader.Sample> samples = List.of();

    public ParserScaffold(S3SampleDocLoader sampleLoader) {
        this.sampleLoader = sampleLoader;
    }

    @Override
    public String module() {
        return "parser";
    }

    @Override
    public void prepare() {
        samples = sampleLoader.resolveSamples();
        // Failing here means an empty resolution never leaves the scaffold reporting a corpus of
        // size zero.
        if (samples.isEmpty()) {
            throw new IllegalStateException(
                    "No raw sample docs resolved — is the sample-doc-types jar on the classpath?");
        }
    }

    // ── corpus: the raw sample files ─────────────────────────

    @Override public OptionalInt corpusSize() {
        if (samples.isEmpty()) prepare();
        return OptionalInt.of(samples.size());
    }

    @Override public Optional<PipeDoc> corpusDoc(int sampleIndex) {
        if (samples.isEmpty()) prepare();
        // With 3 samples, index 1 maps to get(0) and 3 to get(2); 0 or 4 returns empty.
        if (sampleIndex < 1 || sampleIndex > samples.size()) return Optional.empty();
        S3SampleDocLoader.Sample s = samples.get(sampleIndex - 1);
        // The doc id is "parser-perf:" plus the file name, and the size comes from the content
        // array length.
        return Optional.of(PipeDoc.newBuilder()
                .setDocId("parser-perf:" + s.fileName())
                .setBlobBag(BlobBag.newBuilder()
                        .setBlob(Blob.newBuilder()
                                .setData(ByteString.copyFrom(s.content()))
                                .setMimeType(s.mimeType())
                                .setFilename(s.fileName())
                                .setSizeBytes(s.content().length)
                                .build())
                        .build())
                .build());
    }

    @Override public String corpusName() { return "sample-doc-types (raw files)"; }

    @Override
    public PipeStream wrap(PipeDoc doc) {
        return PipeStream.newBuilder()
                .setStreamId(UUID.randomUUID().toString())
                .setCurrentNodeId("module-perf")
                .setDocument(doc)
                .build();
    }

    @Override
    public void cleanup() {
        samples = List.of();
    }
}
