package ai.pipestream.module.pipelineprobe.pipelinecrawl;

import ai.pipestream.module.pipelineprobe.SampleDocument;

import jakarta.enterprise.context.ApplicationScoped;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.eclipse.microprofile.config.inject.ConfigProperty;
import org.jboss.logging.Logger;

/**
 * Resolves the S3 trigger path's hydrate sample corpus, preferring the
 * {@code sample-doc-types} collection jar resolved from the classpath.
 *
 * <p>Resolution order (first hit wins):
 * <ol>
 *   <li><b>Override directory</b> — when
 *       {@code module.testing.sidecar.s3-crawl.sample-docs-dir} resolves to a
 *       directory it is walked recursively.</li>
 *   <li><b>The sample-doc-types jar</b> — located via the jar's root-level
 *       resource anchors on the classpath; the whole jar is walked.</li>
 *   <li><b>Bundled fallback</b> — the {@link SampleDocument} enum when the jar
 *       is absent from the classpath.</li>
 * </ol>
 *
 * <p>Corpora are capped at {@code module.testing.sidecar.s3-crawl.max-sample-docs}
 * files (default 250) on every path, and the directory/jar walks are sorted by
 * path so the selection is stable run to run.
 */
@ApplicationScoped
public class S3SampleDocLoader {

    private static final Logger LOG = Logger.getLogger(S3SampleDocLoader.class);

    /** MIME for unrecognized extensions. */
    private static final String FALLBACK_MIME = "application/octet-stream";

    /** Root-level resources expected at the jar root — one per top-level
     *  collection directory. Used to anchor the jar via
     *  {@code ClassLoader.getResource} without a hardcoded path. Any single
     *  anchor hit is enough to resolve the jar root. */
    private static final String[] JAR_ANCHORS = {
            "pdf", "office", "email", "html", "image", "epub", "ebooks",
            "markdown", "rtf", "media", "database", "warc", "font", "generic"
    };

    /** A single sample document to hydrate. */
    public record Sample(String fileName, byte[] content, String mimeType) {}

    /** Override directory — when non-blank and a real directory, walked before
     *  the jar. */
    @ConfigProperty(name = "module.testing.sidecar.s3-crawl.sample-docs-dir", defaultValue = "")
    Optional<String> sampleDocsDir;

    /** Cap on hydrated files across every source path (override dir, jar, bundled). */
    @ConfigProperty(name = "module.testing.sidecar.s3-crawl.max-sample-docs", defaultValue = "250")
    int maxSampleDocs;

    /**
     * Resolves the sample corpus, in order: override dir → sample-doc-types jar
     * → bundled fallback.
     */
    public List<Sample> resolveSamples() {
        // A blank value is treated as unset, so the jar is tried without a warning.
        if (sampleDocsDir.isPresent() && !sampleDocsDir.get().isBlank()) {
            Path dir = Path.of(sampleDocsDir.get());
            // A non-directory, or a directory with no eligible files, falls through to the jar
            // with a warning. A read error throws instead of falling back.
            if (Files.isDirectory(dir)) {
                List<Sample> fromDir = loadFromDirectory(dir);
                if (!fromDir.isEmpty()) {
                    LOG.infof("S3 hydrate: resolved %d doc(s) from override dir %s (cap=%d)",
                            fromDir.size(), dir, maxSampleDocs);
                    return fromDir;
                }
            }
            LOG.warnf("S3 hydrate: override dir %s missing/empty — falling back to the sample-doc-types jar",
                    sampleDocsDir.get());
        }
        // Empty here covers both "no anchor found" and "jar unreadable". Either way the bundled
        // samples are used.
        List<Sample> fromJar = loadFromJar();
        if (!fromJar.isEmpty()) {
            LOG.infof("S3 hydrate: resolved %d doc(s) from the sample-doc-types jar (cap=%d)",
                    fromJar.size(), maxSampleDocs);
            return fromJar;
        }
        LOG.warnf("S3 hydrate: sample-doc-types jar not on the classpath — falling back to bundled samples");
        return loadBundled();
    }

    // ── sample-doc-types jar ──────────────────────────────────────────────

    /** Finds the sample-doc-types jar on the classpath via its root-level
     *  resource anchors, then walks the whole jar. Returns empty when no
     *  anchor is on the classpath or the jar can't be read. */
    private List<Sample> loadFromJar() {
        // Resolved against the current thread's context loader, so the result depends on which
        // loader that thread carries.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        URL anchor = null;
        // Anchors are tried in array order and the first hit wins. Whatever classpath entry serves
        // that root-level name is the one walked.
        for (String resourceName : JAR_ANCHORS) {
            URL u = cl.getResource(resourceName);
            if (u != null) {
                anchor = u;
                break;
            }
        }
        if (anchor == null) {
            return List.of();
        }
        try {
            URI uri = anchor.toURI();
            if ("jar".equals(uri.getScheme())) {
                // Resource lives inside the jar: open (or reuse) a jar FileSystem
                // and walk from its "/" root.
                boolean ownFs = false;
                FileSystem fs;
                try {
                    // This throws FileSystemAlreadyExistsException when a jar FileSystem for this
                    // URI is already open. That one is reused and never closed here, since this
                    // code did not open it.
                    fs = FileSystems.newFileSystem(uri, Map.of());
                    ownFs = true;
                } catch (FileSystemAlreadyExistsException already) {
                    fs = FileSystems.getFileSystem(uri);
                }
                try {
                    // walkRoot reads every file's bytes before returning, so closing the
                    // FileSystem in finally does not invalidate the samples.
                    return walkRoot(fs.getPath("/"));
                } finally {
                    if (ownFs) {
                        fs.close();
                    }
                }
            }
            // Unpacked on the classpath: the anchor's parent directory is the root.
            Path anchorPath = Path.of(uri);
            // Unpacked form: the anchor is a top-level collection directory, so its parent is the
            // collection root.
            Path root = anchorPath.getParent();
            return root == null ? List.of() : walkRoot(root);
        } catch (Exception e) {
            LOG.warnf("S3 hydrate: failed to read sample-doc-types jar (%s) — falling back", e.toString());
            return List.of();
        }
    }

    /** Walks a collection root (a jar {@code /} path or an unpacked
     *  directory), producing capped, sorted samples. Skips {@code META-INF/},
     *  {@code module-info.class}, and build/readme files. */
    private List<Sample> walkRoot(Path root) throws IOException {
        List<Sample> out = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            // Sorting by full path before limit makes the cap pick the same files each run. With
            // 400 files and cap 250, the first 250 paths by string order are kept.
            List<Path> files = walk
                    .filter(Files::isRegularFile)
                    .filter(p -> !isCruft(root, p))
                    .sorted(Comparator.comparing(Path::toString))
                    .limit(maxSampleDocs)
                    .toList();
            for (Path file : files) {
                // The key keeps the collection subfolder, e.g. "pdf/a.pdf". Files with the same
                // name in different folders therefore map to distinct S3 keys.
                String key = relativeKey(root, file);
                out.add(new Sample(key, Files.readAllBytes(file), mimeForName(file.getFileName().toString())));
            }
        }
        return out;
    }

    /** Build artifacts / Java packaging bookkeeping that are valid entries
     *  but are not documents — they must never pass as sample docs. */
    private static boolean isCruft(Path root, Path file) {
        String rel = relativeKey(root, file);
        // rel is root-relative and '/'-joined, so this check works for jar paths and for
        // directories on any OS.
        if (rel.startsWith("META-INF/") || rel.equals("module-info.class")) {
            return true;
        }
        String name = file.getFileName().toString();
        return name.endsWith(".gradle") || name.endsWith(".gradle.kts")
                || name.equals("README.md") || name.equals("TEST_PLAN.md")
                || name.equals("verify_structure.sh") || name.equals("settings.gradle")
                || name.equals("gradle.properties");
    }

    /** Root-relative key with a normalized leading-slash-free, {@code /}-joined
     *  path — stable across the jar FileSystem and unpacked-dir forms. */
    private static String relativeKey(Path root, Path file) {
        String rel = root.relativize(file).toString().replace('\\', '/');
        // Jar paths relativized against "/" can carry a leading slash. Stripping it keeps keys
        // identical to the unpacked-directory form.
        return rel.startsWith("/") ? rel.substring(1) : rel;
    }

    // ── override directory ────────────────────────────────────────────────

    private List<Sample> loadFromDirectory(Path dir) {
        List<Sample> out = new ArrayList<>();
        // Same filter, sort and cap as walkRoot, but I/O errors propagate rather than falling
        // back.
        try (Stream<Path> walk = Files.walk(dir)) {
            List<Path> files = walk
                    .filter(Files::isRegularFile)
                    .filter(p -> !isCruft(dir, p))
                    .sorted(Comparator.comparing(Path::toString))
                    .limit(maxSampleDocs)
                    .toList();
            for (Path file : files) {
                out.add(new Sample(relativeKey(dir, file), Files.readAllBytes(file),
                        mimeForName(file.getFileName().toString())));
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to read S3 sample docs from " + dir, e);
        }
        return out;
    }

    // ── bundled fallback ──────────────────────────────────────────────────

    private List<Sample> loadBundled() {
        List<Sample> out = new ArrayList<>();
        for (SampleDocument doc : SampleDocument.values()) {
            // Cap is checked before adding. A cap of 0 makes every path, this one included, return
            // empty, and hydration then uploads nothing.
            if (out.size() >= maxSampleDocs) {
                break;
            }
            try {
                out.add(new Sample(doc.getFileName(), doc.loadBytes(), doc.getMimeType()));
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to load bundled sample " + doc.getFileName(), e);
            }
        }
        LOG.infof("S3 hydrate: resolved %d bundled sample doc(s) (cap=%d)", out.size(), maxSampleDocs);
        return out;
    }

    // ── MIME resolution ───────────────────────────────────────────────────

    /** MIME for the S3 object's {@code content_type}, by file extension. */
    private static String mimeForName(String fileName) {
        // Matching ignores case: "A.PDF" gives application/pdf. Suffixes are exact, so ".doc"
        // never matches a ".docx" name.
        String name = fileName.toLowerCase();
        if (name.endsWith(".txt")) {
            return "text/plain";
        }
        if (name.endsWith(".md")) {
            return "text/markdown";
        }
        if (name.endsWith(".csv")) {
            return "text/csv";
        }
        if (name.endsWith(".json")) {
            return "application/json";
        }
        if (name.endsWith(".xml")) {
            return "application/xml";
        }
        if (name.endsWith(".html") || name.endsWith(".htm")) {
            return "text/html";
        }
        if (name.endsWith(".pdf")) {
            return "application/pdf";
        }
        if (name.endsWith(".rtf")) {
            return "application/rtf";
        }
        if (name.endsWith(".epub")) {
            return "application/epub+zip";
        }
        if (name.endsWith(".mobi")) {
            return "application/x-mobipocket-ebook";
        }
        if (name.endsWith(".doc")) {
            return "application/msword";
        }
        if (name.endsWith(".docx")) {
            return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        }
        if (name.endsWith(".xls")) {
            return "application/vnd.ms-excel";
        }
        if (name.endsWith(".xlsx")) {
            return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        }
        if (name.endsWith(".ppt")) {
            return "application/vnd.ms-powerpoint";
        }
        if (name.endsWith(".pptx")) {
            return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
        }
        if (name.endsWith(".odt")) {
            return "application/vnd.oasis.opendocument.text";
        }
        if (name.endsWith(".eml")) {
            return "message/rfc822";
        }
        if (name.endsWith(".warc")) {
            return "application/warc";
        }
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".gif")) {
            return "image/gif";
        }
        if (name.endsWith(".tiff") || name.endsWith(".tif")) {
            return "image/tiff";
        }
        if (name.endsWith(".zip")) {
            return "application/zip";
        }
        // Used for unknown extensions and for names with no extension.
        return FALLBACK_MIME;
    }
}
