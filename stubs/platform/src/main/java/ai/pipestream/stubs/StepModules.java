// Part of the platform stand-in program (stubs/platform, see the README): not the platform's own code.
package ai.pipestream.stubs;

import ai.pipestream.data.module.v1.PipeStepProcessorServiceGrpc;
import ai.pipestream.data.module.v1.ProcessDataRequest;
import ai.pipestream.data.module.v1.ProcessDataResponse;
import ai.pipestream.data.module.v1.ProcessingOutcome;
import ai.pipestream.data.v1.Blob;
import ai.pipestream.data.v1.ChunkEmbedding;
import ai.pipestream.data.v1.LogEntry;
import ai.pipestream.data.v1.NamedChunkerConfig;
import ai.pipestream.data.v1.NamedEmbedderConfig;
import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.SearchMetadata;
import ai.pipestream.data.v1.SemanticChunk;
import ai.pipestream.data.v1.SemanticProcessingResult;
import ai.pipestream.data.v1.VectorDirective;
import ai.pipestream.data.v1.VectorSetDirectives;

import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.Message;
import com.google.protobuf.Struct;
import com.google.protobuf.Value;
import com.google.protobuf.util.JsonFormat;

import io.grpc.BindableService;
import io.grpc.Status;
import io.grpc.stub.StreamObserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Stand-in for the platform's pipeline modules (echo, parser, chunker, embedder, semantic-graph,
 * quality): each does the plainest real version of its work on the request's document and
 * answers {@code output_doc} with PROCESSING_OUTCOME_SUCCESS, or PROCESSING_OUTCOME_FAILURE with
 * {@code error_details} when the document lacks what the step needs.
 *
 * <ul>
 *   <li><b>echo</b> returns the document.</li>
 *   <li><b>parser</b> puts the blob's text into {@code search_metadata.body}: UTF-8 for text types
 *       (tags stripped for HTML), for PDF the strings shown by the Tj/TJ/'/" operators of its
 *       (Flate-inflated) content streams, otherwise the runs of printable characters.</li>
 *   <li><b>chunker</b> splits the body per chunker config of the {@code vector_set_directives}
 *       (from the config's json, else the document's), else per the json's
 *       {@code algorithm}/{@code chunk_size}/{@code chunk_overlap}: by sentence, word (default) or
 *       character; one SemanticProcessingResult per config.</li>
 *   <li><b>embedder</b> gives each chunk a hashed bag-of-words vector (json {@code dimension},
 *       default 8), one result per embedder config the directives name for the chunking.</li>
 *   <li><b>semantic-graph</b> puts the cosine similarity to the next chunk, the semantic group
 *       and a boundary flag into each embedded chunk's metadata.</li>
 *   <li><b>quality</b> scores each chunk (word/char counts, letter ratio, score) into its metadata.</li>
 * </ul>
 */
public final class StepModules {

    private static final Pattern WORD = Pattern.compile("\\S+");
    private static final Pattern SENTENCE = Pattern.compile("[^.!?]+(?:[.!?]+|$)");
    private static final Pattern TERM = Pattern.compile("[\\p{L}\\p{N}]+");
    private static final int DEFAULT_DIMENSION = 8;

    private StepModules() {
    }

    /** Every module by name, plus {@code opensearch-sink} → {@code openSearchSink} when given. */
    public static Map<String, StepModule> all(StepModule openSearchSink) {
        Map<String, StepModule> m = new LinkedHashMap<>();
        m.put("echo", guarded("echo", StepModules::echo));
        m.put("parser", guarded("parser", StepModules::parse));
        m.put("chunker", guarded("chunker", StepModules::chunk));
        m.put("embedder", guarded("embedder", StepModules::embed));
        m.put("semantic-graph", guarded("semantic-graph", StepModules::semanticGraph));
        m.put("quality", guarded("quality", StepModules::quality));
        if (openSearchSink != null) {
            m.put("opensearch-sink", openSearchSink);
        }
        return m;
    }

    /** A bad config value (IllegalArgumentException) becomes a FAILURE answer rather than an error. */
    private static StepModule guarded(String name, StepModule module) {
        return req -> {
            try {
                return module.process(req);
            } catch (IllegalArgumentException bad) {
                return fail(name, bad.getMessage());
            }
        };
    }

    /** The module as a {@code PipeStepProcessorService}; a module that throws answers INTERNAL. */
    public static BindableService service(StepModule module) {
        return new PipeStepProcessorServiceGrpc.PipeStepProcessorServiceImplBase() {
            @Override
            public void processData(ProcessDataRequest req, StreamObserver<ProcessDataResponse> out) {
                ProcessDataResponse resp;
                try {
                    resp = module.process(req);
                } catch (RuntimeException e) {
                    out.onError(Status.INTERNAL.withDescription(e.toString()).withCause(e).asRuntimeException());
                    return;
                }
                out.onNext(resp);
                out.onCompleted();
            }
        };
    }

    // ---- the modules -----------------------------------------------------------------------

    static ProcessDataResponse echo(ProcessDataRequest req) {
        return req.hasDocument() ? ok(req.getDocument(), "echoed")
                : fail("echo", "request carries no document");
    }

    static ProcessDataResponse parse(ProcessDataRequest req) {
        Blob blob = req.getDocument().getBlobBag().getBlob();
        if (blob.getData().isEmpty()) {
            return fail("parser", "document has no blob to parse");
        }
        byte[] bytes = blob.getData().toByteArray();
        String mime = blob.getMimeType().toLowerCase();
        String name = blob.getFilename().toLowerCase();
        String kind;
        String text;
        if (mime.contains("pdf") || name.endsWith(".pdf") || blob.getData().startsWith(com.google.protobuf.ByteString.copyFromUtf8("%PDF"))) {
            kind = "pdf";
            text = pdfText(bytes);
        } else if (mime.startsWith("text/") || mime.matches(".*(json|xml|csv|yaml|javascript).*")
                || name.matches(".*\\.(txt|md|csv|tsv|json|xml|html?|ya?ml|log)$")) {
            kind = "text";
            text = new String(bytes, StandardCharsets.UTF_8).replace("\uFEFF", "");
            if (mime.contains("html") || name.matches(".*\\.html?$")) {
                text = text.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]+>", " ");
            }
        } else {
            kind = "binary";
            text = printableRuns(bytes);
        }
        text = text.replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll(" *\\n[ \\n]*", "\n").strip();
        if (text.isEmpty()) {
            return fail("parser", "no text found in " + kind + " blob " + blob.getFilename() + " (" + blob.getMimeType() + ")");
        }
        PipeDoc doc = req.getDocument();
        PipeDoc out = doc.toBuilder().setSearchMetadata(doc.getSearchMetadata().toBuilder().setBody(text)).build();
        return ok(out, "parsed " + text.length() + " chars from " + kind + " blob " + blob.getFilename());
    }

    static ProcessDataResponse chunk(ProcessDataRequest req) {
        PipeDoc doc = req.getDocument();
        if (doc.getSearchMetadata().getBody().isBlank()) {
            return fail("chunker", "document has no search_metadata.body to chunk");
        }
        Struct json = req.getConfig().getJsonConfig();
        VectorSetDirectives directives = directives(json, doc);
        List<SemanticProcessingResult> made = new ArrayList<>();
        try {
            if (directives.getDirectivesCount() > 0) {
                for (VectorDirective d : directives.getDirectivesList()) {
                    String text = sourceText(doc, d);
                    for (NamedChunkerConfig c : d.getChunkerConfigsList()) {
                        made.add(chunkText(doc.getDocId(), c.getConfigId(), c.getConfig(), text, d.getSourceLabel()));
                    }
                }
            } else {
                made.add(chunkText(doc.getDocId(), text(json, "config_id", "default"), json,
                        doc.getSearchMetadata().getBody(), "body"));
            }
        } catch (IllegalArgumentException bad) {
            return fail("chunker", bad.getMessage());
        }
        SearchMetadata.Builder sm = doc.getSearchMetadata().toBuilder();
        List<String> ids = made.stream().map(SemanticProcessingResult::getChunkConfigId).toList();
        List<SemanticProcessingResult> kept = sm.getSemanticResultsList().stream()
                .filter(r -> !ids.contains(r.getChunkConfigId())).toList();
        sm.clearSemanticResults().addAllSemanticResults(kept).addAllSemanticResults(made);
        if (!sm.hasVectorSetDirectives() && directives.getDirectivesCount() > 0) {
            sm.setVectorSetDirectives(directives);
        }
        int chunks = made.stream().mapToInt(SemanticProcessingResult::getChunksCount).sum();
        return ok(doc.toBuilder().setSearchMetadata(sm).build(), "made " + chunks + " chunk(s) for " + ids);
    }

    static ProcessDataResponse embed(ProcessDataRequest req) {
        PipeDoc doc = req.getDocument();
        Struct json = req.getConfig().getJsonConfig();
        int dim = (int) number(json, "dimension", DEFAULT_DIMENSION);
        if (dim < 1 || dim > 4096) {
            return fail("embedder", "dimension must be 1..4096, got " + dim);
        }
        VectorSetDirectives directives = directives(json, doc);
        List<SemanticProcessingResult> out = new ArrayList<>();
        int vectors = 0;
        for (SemanticProcessingResult r : doc.getSearchMetadata().getSemanticResultsList()) {
            if (!r.getEmbeddingConfigId().isEmpty() || r.getChunksCount() == 0) {
                out.add(r);
                continue;
            }
            for (String model : models(json, directives, r.getChunkConfigId(), dim)) {
                SemanticProcessingResult.Builder e = r.toBuilder().setEmbeddingConfigId(model);
                for (SemanticChunk.Builder c : e.getChunksBuilderList()) {
                    c.setEmbeddingInfo(ChunkEmbedding.newBuilder().addAllVector(hashedVector(model, c.getText(), dim)));
                    vectors++;
                }
                out.add(e.build());
            }
        }
        if (vectors == 0) {
            return fail("embedder", "document has no unembedded chunks to embed");
        }
        SearchMetadata.Builder sm = doc.getSearchMetadata().toBuilder().clearSemanticResults().addAllSemanticResults(out);
        return ok(doc.toBuilder().setSearchMetadata(sm).build(), "embedded " + vectors + " chunk(s), dimension " + dim);
    }

    static ProcessDataResponse semanticGraph(ProcessDataRequest req) {
        PipeDoc doc = req.getDocument();
        Struct json = req.getConfig().getJsonConfig();
        String model = text(json, "boundary_embedding_model_id", "");
        boolean boundaries = json.getFieldsOrDefault("compute_semantic_boundaries", Value.newBuilder().setBoolValue(true).build())
                .getBoolValue();
        SearchMetadata.Builder sm = doc.getSearchMetadata().toBuilder();
        boolean modelPresent = sm.getSemanticResultsList().stream().anyMatch(r -> r.getEmbeddingConfigId().equals(model));
        int groups = 0;
        int linked = 0;
        for (SemanticProcessingResult.Builder r : sm.getSemanticResultsBuilderList()) {
            if (r.getEmbeddingConfigId().isEmpty() || (modelPresent && !r.getEmbeddingConfigId().equals(model))) {
                continue;
            }
            List<SemanticChunk.Builder> cs = r.getChunksBuilderList();
            double[] sims = new double[Math.max(0, cs.size() - 1)];
            for (int i = 0; i < sims.length; i++) {
                sims[i] = cosine(cs.get(i).getEmbeddingInfo().getVectorList(), cs.get(i + 1).getEmbeddingInfo().getVectorList());
            }
            double threshold = number(json, "boundary_threshold", Arrays.stream(sims).average().orElse(0));
            int group = 0;
            for (int i = 0; i < cs.size(); i++) {
                boolean boundary = boundaries && i > 0 && sims[i - 1] < threshold;
                group += boundary ? 1 : 0;
                if (i < sims.length) {
                    cs.get(i).putMetadata("similarity_to_next", num(Math.round(sims[i] * 1000) / 1000.0));
                }
                cs.get(i).putMetadata("semantic_group", num(group));
                cs.get(i).putMetadata("semantic_boundary", Value.newBuilder().setBoolValue(boundary).build());
            }
            groups += cs.isEmpty() ? 0 : group + 1;
            linked += cs.size();
        }
        if (linked == 0) {
            return fail("semantic-graph", "document has no embedded chunks" + (model.isEmpty() ? "" : " (wanted " + model + ")"));
        }
        return ok(doc.toBuilder().setSearchMetadata(sm).build(), linked + " chunk(s) in " + groups + " semantic group(s)");
    }

    static ProcessDataResponse quality(ProcessDataRequest req) {
        PipeDoc doc = req.getDocument();
        SearchMetadata.Builder sm = doc.getSearchMetadata().toBuilder();
        double total = 0;
        int scored = 0;
        for (SemanticProcessingResult.Builder r : sm.getSemanticResultsBuilderList()) {
            for (SemanticChunk.Builder c : r.getChunksBuilderList()) {
                double[] q = score(c.getText());
                c.putMetadata("word_count", num(q[0])).putMetadata("char_count", num(q[1]))
                        .putMetadata("alpha_ratio", num(q[2])).putMetadata("quality_score", num(q[3]));
                total += q[3];
                scored++;
            }
        }
        if (scored == 0) {
            if (sm.getBody().isBlank()) {
                return fail("quality", "document has neither chunks nor a body to score");
            }
            double[] q = score(sm.getBody());
            return ok(doc, "body quality_score=" + q[3] + " (" + (long) q[0] + " words, alpha_ratio " + q[2] + ")");
        }
        return ok(doc.toBuilder().setSearchMetadata(sm).build(),
                scored + " chunk(s) scored, mean quality_score=" + Math.round(total / scored * 1000) / 1000.0);
    }

    // ---- chunking --------------------------------------------------------------------------

    private static SemanticProcessingResult chunkText(String docId, String configId, Struct cfg, String text, String label) {
        String algorithm = text(cfg, "algorithm", "token").toLowerCase();
        int defSize = switch (algorithm) {
            case "sentence" -> 5;
            case "character" -> 1000;
            default -> 200;
        };
        int size = (int) number(cfg, "chunk_size", defSize);
        int overlap = (int) number(cfg, "chunk_overlap", size / 10);
        if (size < 1 || overlap < 0 || overlap >= size) {
            throw new IllegalArgumentException("chunker config " + configId + ": need chunk_size >= 1 and 0 <= chunk_overlap < chunk_size, got "
                    + size + "/" + overlap);
        }
        List<int[]> units = new ArrayList<>();
        if (algorithm.equals("character")) {
            for (int i = 0; i < text.length(); i++) {
                units.add(new int[] {i, i + 1});
            }
        } else {
            Matcher m = (algorithm.equals("sentence") ? SENTENCE : WORD).matcher(text);
            while (m.find()) {
                if (!m.group().isBlank()) {
                    int s = m.start();
                    while (Character.isWhitespace(text.charAt(s))) {
                        s++;
                    }
                    units.add(new int[] {s, m.end()});
                }
            }
        }
        SemanticProcessingResult.Builder r = SemanticProcessingResult.newBuilder().setChunkConfigId(configId);
        for (int start = 0, n = 0; start < units.size(); start += size - overlap, n++) {
            int end = Math.min(units.size(), start + size);
            int from = units.get(start)[0];
            int to = units.get(end - 1)[1];
            r.addChunks(SemanticChunk.newBuilder()
                    .setChunkId(docId + ":" + configId + ":" + n)
                    .setText(text.substring(from, to).strip())
                    .putMetadata("chunk_number", num(n))
                    .putMetadata("start_offset", num(from))
                    .putMetadata("end_offset", num(to))
                    .putMetadata("source_label", Value.newBuilder().setStringValue(label).build()));
            if (end == units.size()) {
                break;
            }
        }
        return r.build();
    }

    /** The directives of the config's json ({@code vector_set_directives}) or, failing that, the document's. */
    private static VectorSetDirectives directives(Struct json, PipeDoc doc) {
        if (json.containsFields("vector_set_directives")) {
            try {
                VectorSetDirectives.Builder b = VectorSetDirectives.newBuilder();
                JsonFormat.parser().ignoringUnknownFields()
                        .merge(JsonFormat.printer().print(json.getFieldsOrThrow("vector_set_directives")), b);
                return b.build();
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                throw new IllegalArgumentException("vector_set_directives does not parse: " + e.getMessage(), e);
            }
        }
        return doc.getSearchMetadata().getVectorSetDirectives();
    }

    /** The text a directive points at: its {@code document.<path>} selector when that names a text field, else the body. */
    private static String sourceText(PipeDoc doc, VectorDirective d) {
        if (d.getCelSelector().startsWith("document.")) {
            Object v = doc;
            for (String part : d.getCelSelector().substring("document.".length()).split("\\.")) {
                FieldDescriptor f = v instanceof Message msg ? msg.getDescriptorForType().findFieldByName(part) : null;
                v = f == null || f.isRepeated() ? null : ((Message) v).getField(f);
            }
            if (v instanceof String s) {
                return s;
            }
        }
        return doc.getSearchMetadata().getBody();
    }

    // ---- embedding -------------------------------------------------------------------------

    private static List<String> models(Struct json, VectorSetDirectives directives, String chunkConfigId, int dim) {
        String configured = text(json, "embedding_config_id", text(json, "model_id", ""));
        if (!configured.isEmpty()) {
            return List.of(configured);
        }
        List<String> named = directives.getDirectivesList().stream()
                .filter(d -> d.getChunkerConfigsList().stream().anyMatch(c -> c.getConfigId().equals(chunkConfigId)))
                .flatMap(d -> d.getEmbedderConfigsList().stream()).map(NamedEmbedderConfig::getConfigId)
                .filter(id -> !id.isEmpty()).distinct().toList();
        return named.isEmpty() ? List.of("hashed-bow-" + dim) : named;
    }

    /** Signed hashed bag of words over letter/digit terms, seeded by the model id, L2-normalised. */
    static List<Float> hashedVector(String model, String text, int dim) {
        double[] v = new double[dim];
        Matcher m = TERM.matcher(text.toLowerCase());
        while (m.find()) {
            long h = 0xcbf29ce484222325L;
            for (byte b : (model + "\u0000" + m.group()).getBytes(StandardCharsets.UTF_8)) {
                h = (h ^ (b & 0xff)) * 0x100000001b3L;
            }
            v[(int) Long.remainderUnsigned(h >>> 1, dim)] += (h & 1) == 0 ? 1 : -1;
        }
        double norm = Math.sqrt(Arrays.stream(v).map(x -> x * x).sum());
        List<Float> out = new ArrayList<>(dim);
        for (double x : v) {
            out.add((float) (norm == 0 ? 0 : x / norm));
        }
        return out;
    }

    private static double cosine(List<Float> a, List<Float> b) {
        double dot = 0;
        double na = 0;
        double nb = 0;
        for (int i = 0; i < Math.min(a.size(), b.size()); i++) {
            dot += a.get(i) * b.get(i);
            na += a.get(i) * a.get(i);
            nb += b.get(i) * b.get(i);
        }
        return na == 0 || nb == 0 ? 0 : dot / Math.sqrt(na * nb);
    }

    /** {words, chars, letter ratio, score}: the score is the letter ratio, damped below 10 words. */
    private static double[] score(String text) {
        long words = WORD.matcher(text).results().count();
        long nonSpace = text.codePoints().filter(c -> !Character.isWhitespace(c)).count();
        long letters = text.codePoints().filter(Character::isLetter).count();
        double alpha = nonSpace == 0 ? 0 : Math.round(letters * 1000.0 / nonSpace) / 1000.0;
        double score = Math.round(alpha * Math.min(1.0, words / 10.0) * 1000) / 1000.0;
        return new double[] {words, text.length(), alpha, score};
    }

    // ---- PDF text --------------------------------------------------------------------------

    /** The text the PDF's content streams show (inflating Flate streams), or its printable runs when none. */
    static String pdfText(byte[] pdf) {
        String raw = new String(pdf, StandardCharsets.ISO_8859_1);
        StringBuilder out = new StringBuilder();
        Matcher m = Pattern.compile("stream\\r?\\n").matcher(raw);
        int pos = 0;
        while (m.find(pos)) {
            int end = raw.indexOf("endstream", m.end());
            if (end < 0) {
                break;
            }
            byte[] data = Arrays.copyOfRange(pdf, m.end(), end);
            String inflated = inflate(data);
            showText(inflated != null ? inflated : new String(data, StandardCharsets.ISO_8859_1), out);
            pos = end + "endstream".length();
        }
        if (out.toString().isBlank()) {
            showText(raw, out);
        }
        return out.toString().isBlank() ? printableRuns(pdf) : out.toString();
    }

    private static String inflate(byte[] data) {
        Inflater inf = new Inflater();
        inf.setInput(data);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        try {
            while (!inf.finished() && bout.size() < 64 << 20) {
                int n = inf.inflate(buf);
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) {
                    break;
                }
                bout.write(buf, 0, n);
            }
            return bout.size() == 0 ? null : bout.toString(StandardCharsets.ISO_8859_1);
        } catch (DataFormatException e) {
            return null;
        } finally {
            inf.end();
        }
    }

    /** Appends the strings shown by the text operators of one content stream. */
    private static void showText(String s, StringBuilder out) {
        List<Object> operands = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '(') {
                StringBuilder lit = new StringBuilder();
                i = literal(s, i, lit);
                operands.add(lit.toString());
            } else if (c == '[') {
                operands.add("[");
                i++;
            } else if (c == ']') {
                List<Object> arr = new ArrayList<>();
                int open = operands.lastIndexOf("[");
                if (open >= 0) {
                    arr.addAll(operands.subList(open + 1, operands.size()));
                    operands.subList(open, operands.size()).clear();
                }
                operands.add(arr);
                i++;
            } else if (c == '%' ) {
                while (i < s.length() && s.charAt(i) != '\n' && s.charAt(i) != '\r') {
                    i++;
                }
            } else if (Character.isLetter(c) || c == '\'' || c == '"' || c == '*') {
                int start = i;
                while (i < s.length() && (Character.isLetter(s.charAt(i)) || "'\"*".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                operator(s.substring(start, i), operands, out);
                operands.clear();
            } else if (c == '-' || c == '.' || Character.isDigit(c)) {
                int start = i++;
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                try {
                    operands.add(Double.parseDouble(s.substring(start, i)));
                } catch (NumberFormatException e) {
                    // a stray '-' or '.'
                }
            } else {
                i++;
            }
        }
    }

    private static void operator(String op, List<Object> operands, StringBuilder out) {
        Object last = operands.isEmpty() ? null : operands.get(operands.size() - 1);
        switch (op) {
            case "Tj", "'", "\"" -> {
                if (!op.equals("Tj")) {
                    out.append('\n');
                }
                if (last instanceof String str) {
                    out.append(clean(str));
                }
            }
            case "TJ" -> {
                if (last instanceof List<?> arr) {
                    for (Object o : arr) {
                        if (o instanceof String str) {
                            out.append(clean(str));
                        } else if (o instanceof Double kern && kern < -200 && !out.isEmpty() && out.charAt(out.length() - 1) != ' ') {
                            out.append(' ');
                        }
                    }
                }
            }
            case "Td", "TD", "Tm" -> {
                boolean newLine = operands.size() >= 2 && operands.get(operands.size() - 1) instanceof Double ty && ty != 0;
                if (!out.isEmpty() && !Character.isWhitespace(out.charAt(out.length() - 1))) {
                    out.append(newLine ? '\n' : ' ');
                }
            }
            case "T*", "ET" -> out.append('\n');
            default -> {
            }
        }
    }

    /** Reads the literal string opening at {@code i} into {@code lit}; returns the index after it. */
    private static int literal(String s, int i, StringBuilder lit) {
        int depth = 0;
        for (i++; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char e = s.charAt(++i);
                if (e >= '0' && e <= '7') {
                    int j = i;
                    while (j < s.length() && j < i + 3 && s.charAt(j) >= '0' && s.charAt(j) <= '7') {
                        j++;
                    }
                    lit.append((char) Integer.parseInt(s.substring(i, j), 8));
                    i = j - 1;
                } else {
                    lit.append(switch (e) {
                        case 'n' -> '\n';
                        case 'r' -> '\r';
                        case 't' -> '\t';
                        case 'b', 'f', '\n', '\r' -> "";
                        default -> e;
                    });
                }
            } else if (c == '(') {
                depth++;
                lit.append(c);
            } else if (c == ')') {
                if (depth-- == 0) {
                    return i + 1;
                }
                lit.append(c);
            } else {
                lit.append(c);
            }
        }
        return i;
    }

    /** Maps TeX's ligature codes to letters and drops other control characters. */
    private static String clean(String s) {
        return s.replace("\u000B", "ff").replace("\u000C", "fi").replace("\u000E", "ffi")
                .replace("\u000F", "ffl").replaceAll("[\\x00-\\x08\\x10-\\x1F\\x7F]", "");
    }

    private static String printableRuns(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        Matcher m = Pattern.compile("[\\x20-\\x7E\\t\\n]{4,}").matcher(new String(bytes, StandardCharsets.ISO_8859_1));
        while (m.find()) {
            out.append(m.group()).append('\n');
        }
        return out.toString();
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static ProcessDataResponse ok(PipeDoc doc, String log) {
        return ProcessDataResponse.newBuilder().setOutcome(ProcessingOutcome.PROCESSING_OUTCOME_SUCCESS)
                .setOutputDoc(doc).addLogEntries(LogEntry.newBuilder().setMessage(log)).build();
    }

    private static ProcessDataResponse fail(String module, String error) {
        return ProcessDataResponse.newBuilder().setOutcome(ProcessingOutcome.PROCESSING_OUTCOME_FAILURE)
                .addLogEntries(LogEntry.newBuilder().setMessage(module + ": " + error))
                .setErrorDetails(Struct.newBuilder()
                        .putFields("module", Value.newBuilder().setStringValue(module).build())
                        .putFields("error", Value.newBuilder().setStringValue(error).build()))
                .build();
    }

    private static Value num(double n) {
        return Value.newBuilder().setNumberValue(n).build();
    }

    private static double number(Struct s, String key, double dflt) {
        Value v = s.getFieldsOrDefault(key, null);
        if (v == null) {
            return dflt;
        }
        if (v.hasNumberValue()) {
            return v.getNumberValue();
        }
        try {
            return Double.parseDouble(v.getStringValue().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(key + " is not a number: " + v.getStringValue());
        }
    }

    private static String text(Struct s, String key, String dflt) {
        Value v = s.getFieldsOrDefault(key, null);
        return v == null || !v.hasStringValue() || v.getStringValue().isEmpty() ? dflt : v.getStringValue();
    }
}
