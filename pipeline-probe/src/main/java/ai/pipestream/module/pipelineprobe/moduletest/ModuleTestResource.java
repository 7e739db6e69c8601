package ai.pipestream.module.pipelineprobe.moduletest;

import ai.pipestream.data.v1.PipeDoc;
import ai.pipestream.data.v1.PipeStream;
import ai.pipestream.module.pipelineprobe.moduletest.engineperf.ModuleEnginePerfSession;
import ai.pipestream.module.pipelineprobe.moduletest.scaffold.StepScaffold;
import ai.pipestream.module.pipelineprobe.moduletest.scaffold.StepScaffolds;
import ai.pipestream.module.pipelineprobe.sampledata.SampleDataLoader;
import ai.pipestream.module.pipelineprobe.sampledata.SampleDataRegistry;

import com.google.protobuf.InvalidProtocolBufferException;

import io.smallrye.common.annotation.RunOnVirtualThread;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.jboss.logging.Logger;

/**
 * Drive the per-instance module test doors.
 *
 * <p>Two input modes feed the same pass-through call ({@link ModuleTestInvoker#invoke}):
 * a canned corpus document or freshly-parsed raw bytes. Both land as a serialized
 * {@link PipeStream} in the door's proxy body.
 *
 * <p>Responses echo the door's status + body verbatim. Only invoker failures
 * surface as 400 (bad target) or 502 (couldn't reach the door) here.
 *
 * <p>Perf sessions (raw-socket and engine-intake) are started, steered and
 * stopped through the {@code perf} and {@code engine-perf} routes.
 *
 * <p><b>Proxying the door's streaming ramp.</b> {@code GET/POST …/ramp} forwards to
 * the module's streaming door via {@link ModuleTestInvoker#ramp} — {@code GET} reads
 * the current state, {@code POST} applies the JSON body and relays the door's reply.
 */
@Path("/test-sidecar/v1/module-test")
@Produces(MediaType.APPLICATION_JSON)
public class ModuleTestResource {

    private static final Logger LOG = Logger.getLogger(ModuleTestResource.class);

    @Inject ModuleTestInvoker invoker;
    @Inject ModuleTestConfig config;
    @Inject SampleDataLoader loader;
    @Inject SampleDataRegistry registry;
    @Inject ModulePerfSession perf;

    /** Streaming-corpus perf session through engine intake. */
    @Inject ModuleEnginePerfSession enginePerf;

    /** Per-step corpus wrappers — fallback for corpus-less modules. */
    @Inject StepScaffolds scaffolds;

    /**
     * Inventory: one entry per configured module with its {@code baseUrl} and the
     * corpus that feeds it. {@code corpus} is the registry's dataset for the stage,
     * otherwise the step scaffold's corpus name (which may be null).
     */
    @GET
    @Path("/targets")
    @RunOnVirtualThread
    public Response targets() {
        // LinkedHashMap keeps the entries in the order config.targets() iterates them.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : config.targets().entrySet()) {
            String module = e.getKey();
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("baseUrl", e.getValue());
            // Stages with a registry dataset report its artifact id and doc count. Otherwise the
            // scaffold's corpus name is reported, which may be null, with a count of 0 because no
            // dataset size is known for it.
            registry.forStage(module).ifPresentOrElse(
                    d -> {
                        t.put("corpus", d.artifactId());
                        t.put("corpusDocCount", d.sourceDocCount());
                    },
                    () -> {
                        String scaffoldCorpus = scaffolds.forStep(module).corpusName();
                        t.put("corpus", scaffoldCorpus);
                        t.put("corpusDocCount", 0);
                    });
            out.put(module, t);
        }
        return Response.ok(out).build();
    }

    /** Run the corpus-doc seed at {@code index} (1-based within the stage's dataset). */
    @POST
    @Path("/{module}/corpus")
    @RunOnVirtualThread
    public Response runCorpus(@PathParam("module") String module,
                              @QueryParam("index") @DefaultValue("1") int index) {
        // Stages with a loader corpus go to the main path below. Stages without one go to the
        // scaffold, and only if the scaffold names a corpus; otherwise the caller is pointed at
        // the raw upload route.
        if (!loader.hasCorpusFor(module)) {
            // No loader corpus for this stage: fall back to the per-step scaffold.
            StepScaffold scaffold = scaffolds.forStep(module);
            if (scaffold.corpusName() != null) {
                // index is 1-based, same contract as the corpus loader.
                Optional<PipeDoc> raw = scaffold.corpusDoc(Math.max(1, index));
                if (raw.isEmpty()) {
                    return Response.status(Response.Status.NOT_FOUND)
                            .entity(Map.of("error", "No corpus doc at index " + index
                                    + " for module '" + module + "' (" + scaffold.corpusName() + ")"))
                            .build();
                }
                return passThrough(module, scaffold.wrap(raw.get()).toByteArray());
            }
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of("error", "No corpus dataset feeds module '" + module
                            + "'. Use POST /test-sidecar/v1/module-test/" + module
                            + "/raw with a .pb instead."))
                    .build();
        }
        // Clamped like the scaffold path: index 0 or below loads doc 1.
        Optional<PipeDoc> doc = loader.loadDoc(module, Math.max(1, index));
        if (doc.isEmpty()) {
            return Response.status(Response.Status.NOT_FOUND)
                    .entity(Map.of("error", "No corpus doc at index " + index + " for module '"
                            + module + "' — is the " + module + "-input-court jar on the classpath?"))
                    .build();
        }
        // Prefer the per-step scaffold's wrapping; when the scaffold refuses,
        // fall back to the minimal stream wrapper.
        byte[] payload;
        try {
            // The scaffold's wrapping is tried first. An IllegalStateException from it switches to
            // the minimal wrapper, so this path still sends a doc instead of failing.
            payload = scaffolds.forStep(module).wrap(doc.get()).toByteArray();
        } catch (IllegalStateException needsPrepare) {
            payload = wrap(doc.get()).toByteArray();
        }
        return passThrough(module, payload);
    }

    /* ------------------------------------------------------------------ */
    /* raw-socket perf session                                             */
    /* ------------------------------------------------------------------ */

    /** Start a perf session targeting {@code module}. */
    @POST
    @Path("/{module}/perf/start")
    @RunOnVirtualThread
    public Response perfStart(@PathParam("module") String module,
                              @QueryParam("buffer") @DefaultValue("200") int buffer,
                              @QueryParam("strategy") String strategy) {
        try {
            // Invalid arguments or a session already in a conflicting state become a 400 carrying
            // the session's message.
            return Response.ok(perf.start(module, buffer, strategy)).build();
        } catch (IllegalArgumentException | IllegalStateException bad) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of("error", bad.getMessage()))
                    .build();
        }
    }

    @POST
    @Path("/perf/pause")
    @RunOnVirtualThread
    public Response perfPause() {
        return Response.ok(perf.pause()).build();
    }

    @POST
    @Path("/perf/ramp-up")
    @RunOnVirtualThread
    public Response perfRampUp() {
        return Response.ok(perf.rampUp()).build();
    }

    @POST
    @Path("/perf/ramp-down")
    @RunOnVirtualThread
    public Response perfRampDown() {
        return Response.ok(perf.rampDown()).build();
    }

    @GET
    @Path("/perf/stats")
    @RunOnVirtualThread
    public Response perfStats() {
        return Response.ok(perf.snapshot()).build();
    }

    @POST
    @Path("/perf/stop")
    @RunOnVirtualThread
    public Response perfStop() {
        return Response.ok(perf.stop()).build();
    }

    /* ------------------------------------------------------------------ */
    /* streaming-corpus perf session via engine intake                     */
    /* ------------------------------------------------------------------ */

    /**
     * Kick off a perf session that uploads {@code docs} docs from {@code module}'s
     * corpus through engine intake. Progress is read via {@link #enginePerfStatus}.
     */
    @POST
    @Path("/{module}/engine-perf/start")
    @RunOnVirtualThread
    public Response enginePerfStart(@PathParam("module") String module,
                                    @QueryParam("docs") @DefaultValue("1000") int docs) {
        try {
            // Same error mapping as perfStart: both exception types become 400.
            return Response.ok(enginePerf.start(module, docs)).build();
        } catch (IllegalArgumentException | IllegalStateException bad) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of("error", bad.getMessage())).build();
        }
    }

    /** Progress of the running engine-perf session. */
    @GET
    @Path("/engine-perf/status")
    @RunOnVirtualThread
    public Response enginePerfStatus() {
        return Response.ok(enginePerf.status()).build();
    }

    @POST
    @Path("/engine-perf/stop")
    @RunOnVirtualThread
    public Response enginePerfStop() {
        return Response.ok(enginePerf.stop()).build();
    }

    /* ------------------------------------------------------------------ */
    /* streaming door proxy                                                */
    /* ------------------------------------------------------------------ */

    /**
     * Read the module's streaming-door ramp state; the door's status and body
     * are relayed verbatim.
     */
    @GET
    @Path("/{module}/ramp")
    @RunOnVirtualThread
    public Response rampGet(@PathParam("module") String module) {
        return rampProxy(module, null);
    }

    /**
     * Update the door's ramp parameters with the given JSON body. A missing or
     * blank body is sent as {@code {}}.
     */
    @POST
    @Path("/{module}/ramp")
    @Consumes(MediaType.APPLICATION_JSON)
    @RunOnVirtualThread
    public Response rampSet(@PathParam("module") String module, String jsonBody) {
        // POST never forwards null: a missing or blank body becomes "{}". Only rampGet passes
        // null.
        return rampProxy(module, jsonBody != null && !jsonBody.isBlank() ? jsonBody : "{}");
    }

    private Response rampProxy(String module, String jsonBody) {
        try {
            ModuleTestInvoker.DoorResponse resp = invoker.ramp(module, jsonBody);
            // The door's own status is relayed, including its 4xx and 5xx, so a non-2xx here may
            // come from the door rather than this resource.
            return Response.status(resp.httpStatus())
                    .type(MediaType.APPLICATION_JSON)
                    .entity(resp.body())
                    .build();
        } catch (IllegalArgumentException bad) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Map.of("error", bad.getMessage())).build();
        } catch (IllegalStateException unreachable) {
            // Same mapping as passThrough: IllegalArgumentException gives 400,
            // IllegalStateException gives 502. Unlike passThrough, this path does not log.
            return Response.status(Response.Status.BAD_GATEWAY).entity(Map.of("error", unreachable.getMessage())).build();
        }
    }

    /* ------------------------------------------------------------------ */
    /* raw bytes: .pb upload                                               */
    /* ------------------------------------------------------------------ */

    /**
     * Accept a serialized {@link PipeDoc} body and run it through the door via a
     * synthetic {@link PipeStream}. With {@code kind=pipestream} the body is taken
     * as an already-wrapped {@link PipeStream}.
     */
    @POST
    @Path("/{module}/raw")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @RunOnVirtualThread
    public Response runRaw(@PathParam("module") String module,
                           @QueryParam("kind") @DefaultValue("pipedoc") String kind,
                           byte[] body) {
        // Empty bodies are rejected here because protobuf parses zero bytes into a default PipeDoc
        // without error, which would send an empty document to the door.
        if (body == null || body.length == 0) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of("error", "empty body — upload a serialized PipeDoc or PipeStream"))
                    .build();
        }
        byte[] payload;
        try {
            // kind is matched case-insensitively, and any value other than "pipestream" is treated
            // as a PipeDoc. PipeStream bodies are forwarded without being decoded here.
            payload = "pipestream".equalsIgnoreCase(kind) ? body : wrap(PipeDoc.parseFrom(body)).toByteArray();
        } catch (InvalidProtocolBufferException e) {
            // Only the PipeDoc parse can throw, so kind here is whatever the caller passed, not
            // necessarily "pipedoc".
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity(Map.of("error", "body did not decode as a " + kind + ": " + e.getMessage()))
                    .build();
        }
        return passThrough(module, payload);
    }

    /**
     * Hit the door, return its status + body verbatim. {@link IllegalArgumentException}
     * from the invoker becomes 400; {@link IllegalStateException} (couldn't reach the
     * door) becomes 502.
     */
    private Response passThrough(String module, byte[] payload) {
        try {
            ModuleTestInvoker.DoorResponse resp = invoker.invoke(module, payload);
            // The door's body is sent as JSON as-is, without being parsed or rewrapped.
            return Response.status(resp.httpStatus())
                    .type(MediaType.APPLICATION_JSON)
                    .entity(resp.body())
                    .build();
        } catch (IllegalArgumentException bad) {
            return Response.status(Response.Status.BAD_REQUEST).entity(Map.of("error", bad.getMessage())).build();
        } catch (IllegalStateException unreachable) {
            // Only reachability failures are logged; a bad target just becomes a 400.
            LOG.warnf(unreachable, "Module test invoke failed for %s", module);
            return Response.status(Response.Status.BAD_GATEWAY).entity(Map.of("error", unreachable.getMessage())).build();
        }
    }

    /**
     * Minimal {@link PipeStream} wrapper: a random stream id and a fixed
     * current node id.
     */
    private static PipeStream wrap(PipeDoc doc) {
        // Every call gets a fresh UUID, so running the same doc twice produces two distinct stream
        // ids.
        return PipeStream.newBuilder()
                .setStreamId(UUID.randomUUID().toString())
                .setCurrentNodeId("module-test")
                .setDocument(doc)
                .build();
    }
}
