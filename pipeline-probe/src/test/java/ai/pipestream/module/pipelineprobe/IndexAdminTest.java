package ai.pipestream.module.pipelineprobe;

import io.quarkus.test.junit.QuarkusTest;
import io.restassured.http.ContentType;

import java.util.Map;

import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import static io.restassured.RestAssured.given;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.Matchers.not;

/**
 * Index admin ({@code /test-sidecar/v1/indices}) through opensearch-manager: create, list, stats,
 * existence, mapping, provisioning, deprovisioning and deletion, and the refusals of each.
 */
@QuarkusTest
@Order(10)
class IndexAdminTest {

    private static final String BASE = "/test-sidecar/v1/indices";

    private static io.restassured.response.ValidatableResponse post(String path, Map<String, Object> body) {
        return given().contentType(ContentType.JSON).body(body).post(BASE + path).then();
    }

    @Test
    void createdIndexIsListedWithStatsMappingAndThenDeleted() {
        post("", Map.of("indexName", "test-pipeline-admin-a", "dimensions", 8, "fieldName", "vec"))
                .statusCode(200).body("success", equalTo(true)).body("dimensions", equalTo(8))
                .body("message", containsString("8d kNN"));
        given().get(BASE + "?prefix=test-pipeline-admin-").then().statusCode(200)
                .body("count", equalTo(1))
                .body("indices[0].name", equalTo("test-pipeline-admin-a"))
                .body("indices[0].documentCount", equalTo(0))
                .body("indices[0].vectorFields[0].fieldName", equalTo("vec"))
                .body("indices[0].vectorFields[0].dimensions", equalTo(8));
        given().get(BASE + "/test-pipeline-admin-a/stats").then().statusCode(200)
                .body("success", equalTo(true)).body("documentCount", equalTo(0));
        given().get(BASE + "/test-pipeline-admin-a/exists").then().statusCode(200).body("exists", equalTo(true));
        given().get(BASE + "/test-pipeline-admin-a/mapping").then().statusCode(200)
                .body("indexName", equalTo("test-pipeline-admin-a"))
                .body("mappings.properties.vec.type", equalTo("knn_vector"))
                .body("mappings.properties.vec.dimension", equalTo(8.0f));

        given().delete(BASE + "/test-pipeline-admin-a").then().statusCode(200).body("success", equalTo(true));
        given().get(BASE + "/test-pipeline-admin-a/exists").then().statusCode(200).body("exists", equalTo(false));
    }

    @Test
    void provisionCreatesTheIndexAndDeprovisionRemovesItsFamilyOnly() {
        post("/provision", Map.of("indexName", "test-prov-a")).statusCode(200)
                .body("success", equalTo(true)).body("indicesCreated", equalTo(java.util.List.of("test-prov-a")));
        post("", Map.of("indexName", "test-prov-a--chunks", "dimensions", 4)).statusCode(200).body("success", equalTo(true));
        post("", Map.of("indexName", "test-prov-ab", "dimensions", 4)).statusCode(200).body("success", equalTo(true));

        post("/deprovision", Map.of("indexName", "test-prov-a")).statusCode(200)
                .body("requested", equalTo(2)).body("success", equalTo(true))
                .body("deleted", hasItems("test-prov-a", "test-prov-a--chunks"));
        // A name sharing the prefix without the "--" separator is not part of the family.
        given().get(BASE + "?prefix=test-prov-").then().statusCode(200)
                .body("indices.name", equalTo(java.util.List.of("test-prov-ab")));
    }

    @Test
    void refusalsAnswerWithTheirStatus() {
        // Create: no dimensions, no name, and a duplicate.
        post("", Map.of("indexName", "test-no-dims")).statusCode(400).body("error", containsString("dimensions"));
        post("", Map.of("dimensions", 4)).statusCode(400).body("error", containsString("indexName"));
        post("", Map.of("indexName", "prod-admin-keep", "dimensions", 4)).statusCode(200).body("success", equalTo(true));
        post("", Map.of("indexName", "prod-admin-keep", "dimensions", 4)).statusCode(200)
                .body("success", equalTo(false)).body("message", containsString("already exists"));

        // Deprovision and delete refuse a non-test name unless forced.
        post("/deprovision", Map.of("indexName", "prod-admin-keep")).statusCode(403).body("error", containsString("force=true"));
        given().delete(BASE + "/prod-admin-keep").then().statusCode(403);
        given().delete(BASE + "/test-admin-keep").then().statusCode(403); // delete allows only test-pipeline-*/pipeline-*
        given().get(BASE + "/prod-admin-keep/exists").then().body("exists", equalTo(true));
        given().delete(BASE + "/prod-admin-keep?force=true").then().statusCode(200).body("success", equalTo(true));
        given().get(BASE).then().statusCode(200).body("indices.name", not(hasItem("prod-admin-keep")));

        // Absent documents and indices.
        post("", Map.of("indexName", "test-pipeline-admin-docs", "dimensions", 4)).statusCode(200);
        given().get(BASE + "/test-pipeline-admin-docs/documents/nope").then().statusCode(404)
                .body("found", equalTo(false)).body("message", containsString("nope"));
        given().get(BASE + "/test-pipeline-no-such-index/mapping").then().statusCode(404)
                .body("error", containsString("no such index"));
        given().delete(BASE + "/test-pipeline-admin-docs").then().statusCode(200);
    }
}
