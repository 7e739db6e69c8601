package ai.pipestream.module.pipelineprobe;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small sample files bundled under {@code src/main/resources/sample-data/}.
 *
 * <p>Listed by {@code GET /test-sidecar/v1/samples} and used as the S3 hydrate's bundled
 * fallback corpus. The PDF is the single-doc dispatcher's default sample.
 */
public enum SampleDocument {

    ATTENTION_PDF("attn_all_you_need_1706.03762v7.pdf", "application/pdf"),
    NOTE_TXT("sample_note.txt", "text/plain"),
    PAGE_HTML("sample_page.html", "text/html"),
    README_MD("sample_readme.md", "text/markdown"),
    RECORD_JSON("sample_record.json", "application/json");

    /** Classpath directory the files live in. */
    private static final String RESOURCE_DIR = "sample-data/";

    private final String fileName;
    private final String mimeType;

    SampleDocument(String fileName, String mimeType) {
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    /** Reads the file from the classpath ({@code sample-data/<fileName>}). */
    public byte[] loadBytes() throws IOException {
        // Prefer the thread context classloader, falling back to this class's loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = SampleDocument.class.getClassLoader();
        try (InputStream in = cl.getResourceAsStream(RESOURCE_DIR + fileName)) {
            if (in == null) {
                throw new IOException("Bundled sample not found on classpath: " + RESOURCE_DIR + fileName);
            }
            return in.readAllBytes();
        }
    }

    /** Listing entry: name (the file name), type (extension), mime type and size. */
    public Map<String, Object> toInfo() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", fileName);
        m.put("type", fileName.substring(fileName.lastIndexOf('.') + 1));
        m.put("mime_type", mimeType);
        long size;
        try {
            size = loadBytes().length;
        } catch (IOException e) {
            // An unreadable sample is still listed; -1 marks its size as unknown.
            size = -1;
        }
        m.put("size_bytes", size);
        return m;
    }
}
