package ai.pipestream.module.pipelineprobe.sampledata;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.quarkus.runtime.StartupEvent;

import jakarta.enterprise.context.ApplicationScoped;
import jakarta.enterprise.event.Observes;
import jakarta.inject.Inject;

import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.jboss.logging.Logger;

/**
 * Discovers every sample-data descriptor bundled on the classpath at startup
 * and maps <strong>stage &rarr; descriptor</strong> and
 * <strong>artifactId &rarr; descriptor</strong>.
 * <p>
 * <strong>Parts-aggregation.</strong> Multiple descriptors may claim the same
 * stage. When they share the same resource directory, {@code sourceDocCount}
 * is summed and {@code artifactId} is joined with {@code +}; the other fields
 * take the first descriptor's value. When the directories differ, a warning
 * is logged and the first descriptor is kept unchanged.
 * <p>
 * Malformed or unreadable descriptors are logged and skipped, never thrown.
 */
@ApplicationScoped
public class SampleDataRegistry {

    private static final Logger LOG = Logger.getLogger(SampleDataRegistry.class);

    private static final String DESCRIPTOR = "META-INF/pipestream-sample-data.json";

    @Inject
    ObjectMapper mapper;

    /** artifactId &rarr; descriptor (insertion-ordered; one per bundled artifact). */
    private final Map<String, SampleDataDescriptor> byArtifact = new LinkedHashMap<>();

    /** stage &rarr; descriptor (parts-aggregated; the canonical lookup). */
    private final Map<String, SampleDataDescriptor> byStage = new LinkedHashMap<>();

    /**
     * Runs once on StartupEvent. Until it finishes, every lookup is empty.
     */
    void scan(@Observes StartupEvent ev) {
        // Prefer the thread context classloader, falling back to this class's loader.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) cl = SampleDataRegistry.class.getClassLoader();
        int found = 0;
        try {
            // getResources returns every copy of the descriptor across all jars, so each bundled
            // artifact contributes one.
            Enumeration<URL> urls = cl.getResources(DESCRIPTOR);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try (InputStream in = url.openStream()) {
                    SampleDataDescriptor d = mapper.readValue(in, SampleDataDescriptor.class);
                    // artifactId and stage are both required because they are the map keys.
                    if (d.artifactId() == null || d.stage() == null) {
                        LOG.warnf("Skipping malformed sample-data descriptor (no artifactId/stage): %s", url);
                        continue;
                    }
                    // A later descriptor with the same artifactId replaces the earlier one here.
                    // It is still merged into the stage entry below.
                    byArtifact.put(d.artifactId(), d);
                    // Parts sharing a resource directory are aggregated; parts
                    // with different directories are not, and the first wins.
                    SampleDataDescriptor prior = byStage.get(d.stage());
                    if (prior == null) {
                        byStage.put(d.stage(), d);
                    } else {
                        String priorDir = prior.resourceDir();
                        String thisDir = d.resourceDir();
                        // Example: parts "a" (40 docs) and "b" (60 docs) in one directory become
                        // "a+b" with 100 docs. Adding "c" (10 docs) makes "a+b+c" with 110. The
                        // prior descriptor's path is kept, so the loader reads one directory for
                        // all parts.
                        if (!priorDir.equals(thisDir)) {
                            LOG.warnf("Stage %s shipped as parts with different resourceDirs (%s vs %s); "
                                            + "keeping first, counts NOT aggregated",
                                    d.stage(), priorDir, thisDir);
                        } else {
                        byStage.put(d.stage(), new SampleDataDescriptor(
                                prior.artifactId() + "+" + d.artifactId(),
                                prior.stage(),
                                prior.producedByModule(),
                                prior.consumedByModule(),
                                prior.captureNode(),
                                prior.crawlId(),
                                prior.sourceDocCount() + d.sourceDocCount(),
                                prior.format(),
                                prior.path(),
                                prior.pairing()));
                        }
                    }
                    // found counts descriptor files read, merged parts included, so it can exceed
                    // the number of stages.
                    found++;
                    // This logs the count of this part alone, not the merged total.
                    LOG.infof("Sample-data registered: %s — stage=%s docs=%d (produced by %s, feeds %s) crawl=%s",
                            d.artifactId(), d.stage(), d.sourceDocCount(),
                            d.producedByModule(), d.consumedByModule(), d.crawlId());
                } catch (Exception e) {
                    // A bad descriptor is skipped and the scan continues with the next URL.
                    LOG.warnf(e, "Failed to read sample-data descriptor at %s", url);
                }
            }
        } catch (Exception e) {
            // A failure to enumerate resources ends the scan, keeping whatever was registered
            // before it.
            LOG.warn("Sample-data classpath scan failed", e);
        }
        LOG.infof("SampleDataRegistry: %d dataset(s) discovered on the classpath", found);
    }

    /** All registered datasets, sorted by stage. */
    public List<SampleDataDescriptor> all() {
        // Lists per-artifact entries, not the merged stage entries. The sort is stable, so entries
        // with the same stage keep their discovery order.
        return byArtifact.values().stream()
                .sorted(Comparator.comparing(SampleDataDescriptor::stage))
                .toList();
    }

    /** The dataset descriptor feeding {@code stage}, if a corpus is bundled for it. */
    public Optional<SampleDataDescriptor> forStage(String stage) {
        return Optional.ofNullable(byStage.get(stage));
    }

    /** The dataset descriptor by its {@code artifactId}, if bundled. */
    public Optional<SampleDataDescriptor> forArtifact(String artifactId) {
        return Optional.ofNullable(byArtifact.get(artifactId));
    }

    /**
     * The expected doc count for {@code stage}, or empty if no corpus is
     * bundled for it. Sourced from {@code sourceDocCount}.
     */
    public Optional<Integer> expectedDocCount(String stage) {
        // For a stage shipped as parts in one directory, this is the summed count.
        return forStage(stage).map(SampleDataDescriptor::sourceDocCount);
    }

    /** The stage handles for which a corpus is bundled. */
    public Collection<String> stages() {
        // This is a live key-set view of the map, not a copy.
        return byStage.keySet();
    }
}
