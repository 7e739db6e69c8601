package ai.pipestream.module.pipelineprobe.sampledata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Typed view of a sample-data descriptor
 * ({@code META-INF/pipestream-sample-data.json}).
 * <p>
 * A descriptor records <strong>where</strong> the per-document files live
 * ({@link #path}, a classloader path) and <strong>which stage</strong> they feed
 * ({@link #stage}).
 * <p>
 * Unknown properties are ignored so newer descriptors still parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SampleDataDescriptor(
        String artifactId,
        String stage,
        String producedByModule,
        String consumedByModule,
        String captureNode,
        String crawlId,
        int sourceDocCount,
        String format,
        String path,
        String pairing
) {
    /**
     * The classpath directory the per-document files live under &mdash; the
     * parent of {@link #path} (for a null path or one with no slash, empty).
     * <p>
     * The loader appends {@code doc_NNNN.pb.gz} to this directory.
     */
    public String resourceDir() {
        // Examples: "sample-data/parse/doc_0001.pb.gz" gives "sample-data/parse", and "a/b/" gives
        // "a/b". "file.json" or "/file.json" both give "".
        int slash = (path == null) ? -1 : path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }
}
