package ai.pipestream.module.pipelineprobe.sampledata;

import jakarta.inject.Inject;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Response;

import java.util.List;
import java.util.Map;

/**
 * HTTP read surface over {@link SampleDataRegistry}.
 *
 * <ul>
 *   <li>{@code GET /sample-data/v1} &mdash; every bundled dataset</li>
 *   <li>{@code GET /sample-data/v1/stage/{stage}} &mdash; the dataset feeding
 *       one stage (404 if none)</li>
 * </ul>
 */
@Path("/sample-data/v1")
@Produces("application/json")
public class SampleDataResource {

    @Inject
    SampleDataRegistry registry;

    @GET
    public List<SampleDataDescriptor> list() {
        // Each part of a split stage appears as its own entry with its own count.
        return registry.all();
    }

    @GET
    @Path("/stage/{stage}")
    public Response forStage(@PathParam("stage") String stage) {
        // Returns the merged descriptor for the stage. An unknown stage gets a 404 whose JSON body
        // echoes the requested name.
        return registry.forStage(stage)
                .map(d -> Response.ok(d).build())
                .orElseGet(() -> Response.status(Response.Status.NOT_FOUND)
                        .entity(Map.of("error", "no sample dataset for stage '" + stage + "'"))
                        .build());
    }
}
