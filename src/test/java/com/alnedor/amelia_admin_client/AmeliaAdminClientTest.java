/*
 * Tests AmeliaAdminClient against an in-process AmeliaStubServer and a bare JDK HttpServer. It
 * covers batched RPC calls made from a subclass, switching domains by code or name, rejecting a
 * malformed base URL, and multipart form uploads. The Amelia tests must call initSession, then
 * login, then getDomainId, in that order, because AmeliaStubServer answers later endpoints with
 * 401 or 400 until each step is done. Each test stops its server in a finally block, so a failed
 * assertion does not leave the port bound.
 */
package com.alnedor.amelia_admin_client;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.alnedor.amelia_stub.AmeliaStubServer;
import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.HttpClients;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmeliaAdminClientTest {

    /** A library user's subclass. */
    static class TreeClient extends AmeliaAdminClient {
        TreeClient(String url) {
            super(url);
        }

        JsonArray twoTrees() throws Exception {
            // Both getTree calls go in one request. AmeliaStubServer copies each call's tid into
            // its result, so results can be matched back to their calls by tid and not by content.
            HttpResponse response = performMultipleRpcCalls(null, true,
                    new RpcParams("directBpnModelService", "getTree", new HashMap<>()),
                    new RpcParams("directBpnModelService", "getTree", new HashMap<>()));
            return getResponseAsJsonArray(response);
        }
    }

    @Test
    void batchedRpcCallsGetOneResultEach() throws Exception {
        // Port 0 lets the system pick a free port, which getPort reads back. The single spec gives
        // id 7, code A and name Alpha.
        AmeliaStubServer stub = new AmeliaStubServer(0, false, "U", "P", "7:A:Alpha");
        try {
            TreeClient client = new TreeClient("http://localhost:" + stub.getPort());
            assertTrue(client.initSession(false));
            assertTrue(client.login("U", "P"));
            // Alpha is a domain name, yet domainCode becomes A, so getDomainId accepts a name and
            // records the matching code.
            assertTrue(client.getDomainId("Alpha"));
            assertEquals("A", client.domainCode);

            // Keeps the client in use before the batch, so the check after twoTrees can try to use
            // it.
            HttpClient replaced = client.client;
            JsonArray results = client.twoTrees();
            // The client that a call replaces is closed, so its connections are released.
            assertThrows(IllegalStateException.class, () -> replaced.execute(new HttpGet(client.baseUrl + "/Amelia/")));
            assertEquals(2, results.size());
            // Different tid values show the two results are separate answers and not one answer
            // repeated. Each result carries the root folder, whose text is root.
            assertNotEquals(results.get(0).getAsJsonObject().get("tid"), results.get(1).getAsJsonObject().get("tid"));
            for (int i = 0; i < 2; i++)
                assertEquals("root", results.get(i).getAsJsonObject().getAsJsonObject("result").get("text").getAsString());
        } finally {
            stub.stop();
        }
    }

    @Test
    void getDomainIdSwitchesToAnotherDomainOrFails() throws Exception {
        // Two domains, so the second getDomainId call has to switch away from the first, which was
        // chosen by code A.
        AmeliaStubServer stub = new AmeliaStubServer(0, false, "U", "P", "7:A:Alpha", "8:B:Beta");
        try {
            AmeliaAdminClient client = new AmeliaAdminClient("http://localhost:" + stub.getPort());
            assertTrue(client.initSession(false) && client.login("U", "P") && client.getDomainId("A"));
            assertTrue(client.getDomainId("Beta"));
            // 8 is the id in the spec 8:B:Beta, and B is its code.
            assertEquals(8, client.domainId);
            assertEquals("B", client.domainCode);
            // An unknown domain gives false rather than an exception.
            assertFalse(client.getDomainId("Nope"));
        } finally {
            stub.stop();
        }
    }

    @Test
    void aMalformedUrlIsAnErrorTheCallerCanCatch() {
        // The exception comes from the constructor alone, before any session call is made.
        assertThrows(IllegalArgumentException.class, () -> new AmeliaAdminClient("not a url"));
    }

    @Test
    void multipartFormCallSendsPartsAServerCanSplit(@TempDir Path dir) throws Exception {
        List<String> parts = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/upload", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // Splits the body on the boundary named in Content-Type; for example, boundary=abc
            // gives the delimiter --abc. Only pieces with a Content-Disposition header are counted
            // as parts, which drops the preamble and the closing --.
            for (String part : body.split("--" + type.substring(type.indexOf("boundary=") + "boundary=".length())))
                if (part.contains("Content-Disposition")) parts.add(part);
            // A length of -1 means no response body, so the client gets an empty 200.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Path file = dir.resolve("model.bpmn");
            // Files.writeString writes UTF-8 and the handler decodes the body as UTF-8. The é
            // therefore shows whether the file bytes arrive unchanged.
            Files.writeString(file, "<definitions>é</definitions>");
            AmeliaAdminClient client = new AmeliaAdminClient("http://localhost:" + server.getAddress().getPort());
            // No session is opened against this server, so the HTTP client and a random token are
            // set directly before the call.
            client.client = HttpClients.createDefault();
            client.token = UUID.randomUUID();
            Map<String, String> text = Map.of("comment", "two parts");
            Map<String, BinaryPart> files = Map.of("model", new BinaryPart("model.bpmn", "text/xml", file.toFile()));

            assertEquals(200, client.performMultipartFormCall("upload", text, files).getStatusLine().getStatusCode());
            // Exactly two parts are expected: the text field and the file.
            assertEquals(2, parts.size());
            String comment = parts.stream().filter(p -> p.contains("name=\"comment\"")).findFirst().orElseThrow();
            assertTrue(comment.contains("two parts"));
            String model = parts.stream().filter(p -> p.contains("filename=\"model.bpmn\"")).findFirst().orElseThrow();
            // The file part keeps the content type given to BinaryPart and the file's own text.
            assertTrue(model.contains("Content-Type: text/xml") && model.contains("<definitions>é</definitions>"));
        } finally {
            server.stop(0);
        }
    }
}
