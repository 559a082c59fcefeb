/*
 * STAND-IN, not the real Amelia server. A small in-memory replacement for the Amelia server's
 * session, domain and BPN endpoints that AmeliaAdminClient and its subclasses call, so that the
 * exporter's Amelia jobs can be run and tested on this machine. Its contract is what the client
 * code sends and reads; it keeps folders, models and revisions in memory and forgets them on exit.
 *
 * Start: java -cp target/bpmn_exporter.jar stubs/AmeliaStubServer.java --port 8080 \
 *            --user U --password P --domain 1:A:Alpha [--domain 2:B:Beta] [--https]
 * A domain is given as id:code:name. With --https it serves over TLS with a self-signed
 * certificate for localhost that keytool makes at start.
 */
package com.alnedor.amelia_stub;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AmeliaStubServer {

    static class Folder {
        int id;
        String name;
        Folder parent;
        final List<Folder> folders = new ArrayList<>();
        final List<Model> models = new ArrayList<>();

        String path() {
            return parent == null ? "" : parent.path() + "/" + name;
        }
    }

    static class Model {
        int id;
        String name;
        Folder folder;
        final List<Revision> revisions = new ArrayList<>();

        Revision newest() {
            return revisions.get(revisions.size() - 1);
        }

        /** The approved revision in use: the newest approved one, or null. */
        Revision current() {
            Revision current = null;
            for (Revision revision : revisions)
                if (revision.status.equals("APPROVED")) current = revision;
            return current;
        }
    }

    static class Revision {
        int id;
        int major;
        int minor;
        String xml;
        String status;
    }

    static class Domain {
        int id;
        String code;
        String name;
        final Folder root = new Folder();
    }

    static class Session {
        final String token = UUID.randomUUID().toString();
        boolean loggedIn;
        Domain domain;
    }

    private final String user;
    private final String password;
    private final Map<Integer, Domain> domains = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<Integer, Folder> folders = new HashMap<>();
    private final Map<Integer, Model> models = new HashMap<>();
    private int nextId = 1;
    private final HttpServer server;

    /**
     * Starts the stand-in on the given port of this machine (0 takes a free one). Each domain is
     * "id:code:name".
     */
    public AmeliaStubServer(int port, boolean https, String user, String password, String... domainSpecs)
            throws Exception {
        this.user = user;
        this.password = password;
        for (String spec : domainSpecs) {
            String[] parts = spec.split(":", 3);
            Domain domain = new Domain();
            domain.id = Integer.parseInt(parts[0]);
            domain.code = parts[1];
            domain.name = parts[2];
            domains.put(domain.id, domain);
        }
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
            server = httpsServer;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext("/Amelia/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = 8080;
        boolean https = false;
        String user = null, password = null;
        List<String> domainSpecs = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--user": user = args[++i]; break;
                case "--password": password = args[++i]; break;
                case "--domain": domainSpecs.add(args[++i]); break;
                case "--https": https = true; break;
                default: throw new IllegalArgumentException("Unknown argument: " + args[i]);
            }
        }
        if (user == null || password == null || domainSpecs.isEmpty())
            throw new IllegalArgumentException("--user, --password and at least one --domain id:code:name are required");
        AmeliaStubServer stub = new AmeliaStubServer(port, https, user, password, domainSpecs.toArray(new String[0]));
        System.out.println("Amelia stand-in listening on " + (https ? "https" : "http") + "://localhost:" + stub.getPort());
    }

    private static SSLContext selfSignedContext() throws Exception {
        File dir = Files.createTempDirectory("amelia-stub").toFile();
        File keystore = new File(dir, "localhost.p12");
        char[] secret = "changeit".toCharArray();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                .redirectErrorStream(true).start();
        process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) throw new IOException("keytool could not make the certificate");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            store.load(in, secret);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, secret);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String endpoint = exchange.getRequestURI().getPath().substring("/Amelia/".length());
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (endpoint.equals("httpSession/init")) {
                String id = UUID.randomUUID().toString();
                Session session = new Session();
                sessions.put(id, session);
                JsonObject answer = new JsonObject();
                answer.addProperty("SESSION", id);
                answer.addProperty("X-CSRF-TOKEN", session.token);
                send(exchange, 200, answer);
                return;
            }
            Session session = sessions.get(sessionCookie(exchange));
            if (session == null) {
                send(exchange, 401, "No session");
                return;
            }
            if (!session.token.equals(exchange.getRequestHeaders().getFirst("X-CSRF-TOKEN"))) {
                send(exchange, 403, "Bad CSRF token");
                return;
            }
            if (!endpoint.equals("router")) params.putAll(parseForm(body));
            if (endpoint.equals("login")) {
                JsonObject answer = new JsonObject();
                session.loggedIn = user.equals(params.get("username")) && password.equals(params.get("password"));
                answer.addProperty("success", session.loggedIn);
                if (!session.loggedIn) answer.addProperty("cause", "Bad credentials");
                send(exchange, 200, answer);
                return;
            }
            if (!session.loggedIn) {
                send(exchange, 401, "Not logged in");
                return;
            }
            if (endpoint.equals("conversation/domains")) {
                JsonArray answer = new JsonArray();
                for (Domain domain : domains.values()) {
                    JsonObject json = new JsonObject();
                    json.addProperty("domainId", domain.id);
                    json.addProperty("code", domain.code);
                    json.addProperty("name", domain.name);
                    answer.add(json);
                }
                send(exchange, 200, answer);
                return;
            }
            if (endpoint.equals("bpn/setCurrentDomain")) {
                Domain domain = domains.get(Integer.parseInt(params.get("domainId")));
                if (domain == null) {
                    send(exchange, 404, "No such domain");
                    return;
                }
                session.domain = domain;
                send(exchange, 200, "OK");
                return;
            }
            if (session.domain == null) {
                send(exchange, 400, "No current domain");
                return;
            }
            handleBpn(exchange, endpoint, params, body, session.domain);
        } catch (RuntimeException ex) {
            send(exchange, 500, String.valueOf(ex));
        }
    }

    private void handleBpn(HttpExchange exchange, String endpoint, Map<String, String> params, String body,
                           Domain domain) throws IOException {
        if (endpoint.startsWith("bpn/model-") && endpoint.endsWith(".bpmn")) {
            String[] ids = endpoint.substring("bpn/model-".length(), endpoint.length() - ".bpmn".length()).split("-");
            Model model = model(ids[0], domain);
            for (Revision revision : model.revisions) {
                if (revision.id == Integer.parseInt(ids[1])) {
                    send(exchange, 200, revision.xml);
                    return;
                }
            }
            send(exchange, 404, "No such revision");
            return;
        }
        switch (endpoint) {
            case "bpn/getAllPaths": {
                JsonArray answer = new JsonArray();
                for (Folder folder : folders.values())
                    if (domainOf(folder) == domain) answer.add(folder.path());
                send(exchange, 200, answer);
                return;
            }
            case "router": {
                JsonElement request = JsonParser.parseString(body);
                JsonArray calls = request.isJsonArray() ? request.getAsJsonArray() : new JsonArray();
                if (!request.isJsonArray()) calls.add(request);
                JsonArray answer = new JsonArray();
                for (JsonElement callElement : calls) {
                    JsonObject call = callElement.getAsJsonObject();
                    String action = call.get("action").getAsString(), method = call.get("method").getAsString();
                    if (!action.equals("directBpnModelService") || !method.equals("getTree")) {
                        send(exchange, 400, "Unknown RPC " + action + "." + method);
                        return;
                    }
                    JsonObject result = new JsonObject();
                    result.add("tid", call.get("tid"));
                    result.addProperty("action", action);
                    result.addProperty("method", method);
                    result.addProperty("type", "rpc");
                    result.add("result", folderJson(domain.root, domain, 0));
                    answer.add(result);
                }
                send(exchange, 200, answer);
                return;
            }
            case "bpn/getAllChildrenOfFolder": {
                Folder parent = folder(params.get("parentId"), domain);
                JsonArray answer = new JsonArray();
                for (Folder child : parent.folders) answer.add(folderJson(child, domain, 2));
                for (Model model : parent.models) answer.add(modelJson(model, domain));
                send(exchange, 200, answer);
                return;
            }
            case "bpn/getAllChildrenOfModel": {
                Model model = model(params.get("modelId"), domain);
                JsonArray answer = new JsonArray();
                for (Revision revision : model.revisions) answer.add(revisionJson(model, revision, domain));
                send(exchange, 200, answer);
                return;
            }
            case "bpn/createNewpath": {
                Folder parent = folder(params.get("pathParentId"), domain);
                Folder folder = new Folder();
                folder.id = nextId++;
                folder.name = params.get("path");
                folder.parent = parent;
                parent.folders.add(folder);
                folders.put(folder.id, folder);
                send(exchange, 200, String.valueOf(folder.id));
                return;
            }
            case "bpn/deleteFolder": {
                Folder folder = folder(params.get("folderId"), domain);
                if (folder == domain.root) {
                    send(exchange, 400, "The root can't be deleted");
                    return;
                }
                forget(folder);
                folder.parent.folders.remove(folder);
                send(exchange, 200, "OK");
                return;
            }
            case "bpn/removeModel": {
                Model model = model(params.get("modelId"), domain);
                model.folder.models.remove(model);
                models.remove(model.id);
                send(exchange, 200, "OK");
                return;
            }
            case "bpn/saveNewCreatedModel": {
                Model model = new Model();
                model.id = nextId++;
                model.name = params.get("modelName");
                model.folder = folder(params.getOrDefault("pathParentId", "0"), domain);
                model.folder.models.add(model);
                models.put(model.id, model);
                sendRevision(exchange, model, addRevision(model, params.get("revisionXml"), "DRAFT"), domain);
                return;
            }
            case "bpn/saveModel": {
                Model model = model(params.get("modelId"), domain);
                sendRevision(exchange, model, addRevision(model, params.get("revisionXml"), "DRAFT"), domain);
                return;
            }
            case "bpn/validateModel":
                send(exchange, 200, validate(params.get("revisionXml")));
                return;
            case "bpn/submit-model.do": {
                Model model = model(params.get("modelId"), domain);
                sendRevision(exchange, model, addRevision(model, params.get("revisionXml"), "SUBMITTED"), domain);
                return;
            }
            case "bpn/approve-model.do": {
                Model model = model(params.get("modelId"), domain);
                for (int i = model.revisions.size() - 1; i >= 0; i--) {
                    Revision revision = model.revisions.get(i);
                    if (revision.status.equals("SUBMITTED")) {
                        revision.status = "APPROVED";
                        sendRevision(exchange, model, revision, domain);
                        return;
                    }
                }
                send(exchange, 400, "No submitted revision");
                return;
            }
            default:
                send(exchange, 404, "Unknown endpoint " + endpoint);
        }
    }

    /** A new revision numbered after the model's newest one: 1.0, 1.1, 1.2, ... */
    private Revision addRevision(Model model, String xml, String status) {
        Revision revision = new Revision();
        revision.id = nextId++;
        revision.major = 1;
        if (!model.revisions.isEmpty()) {
            revision.major = model.newest().major;
            revision.minor = model.newest().minor + 1;
        }
        revision.xml = xml == null ? "" : xml;
        revision.status = status;
        model.revisions.add(revision);
        return revision;
    }

    private void sendRevision(HttpExchange exchange, Model model, Revision revision, Domain domain) throws IOException {
        JsonObject answer = new JsonObject();
        answer.add("data", revisionJson(model, revision, domain));
        send(exchange, 200, answer);
    }

    private void forget(Folder folder) {
        folders.remove(folder.id);
        for (Model model : folder.models) models.remove(model.id);
        for (Folder child : folder.folders) forget(child);
    }

    private Domain domainOf(Folder folder) {
        Folder root = folder;
        while (root.parent != null) root = root.parent;
        for (Domain domain : domains.values())
            if (domain.root == root) return domain;
        return null;
    }

    private Folder folder(String id, Domain domain) {
        Folder folder = id == null || id.equals("0") ? domain.root : folders.get(Integer.parseInt(id));
        if (folder == null || domainOf(folder) != domain) throw new IllegalArgumentException("No such folder " + id);
        return folder;
    }

    private Model model(String id, Domain domain) {
        Model model = models.get(Integer.parseInt(id));
        if (model == null || domainOf(model.folder) != domain) throw new IllegalArgumentException("No such model " + id);
        return model;
    }

    private static JsonObject node(String type, String path, String id, String text) {
        JsonObject json = new JsonObject();
        json.addProperty("type", type);
        json.addProperty("path", path);
        json.addProperty("id", id);
        json.add("folderId", JsonNull.INSTANCE);
        json.addProperty("text", text);
        json.add("children", new JsonArray());
        return json;
    }

    /**
     * The root and the top-level folders come with their children; the children of a deeper
     * folder come as one placeholder, to be fetched with getAllChildrenOfFolder.
     */
    private JsonObject folderJson(Folder folder, Domain domain, int depth) {
        String id = folder.parent == null ? null : String.valueOf(folder.id);
        JsonObject json = node("FOLDER", folder.path(), id, folder.parent == null ? "root" : folder.name);
        json.addProperty("folderId", id);
        JsonArray children = json.getAsJsonArray("children");
        if (depth >= 2) {
            children.add(node("FOLDER", null, null, "..."));
        } else {
            for (Folder child : folder.folders) children.add(folderJson(child, domain, depth + 1));
            for (Model model : folder.models) children.add(modelJson(model, domain));
        }
        return json;
    }

    /** A model's revisions always come as one placeholder, to be fetched with getAllChildrenOfModel. */
    private JsonObject modelJson(Model model, Domain domain) {
        JsonObject json = node("MODEL", model.folder.path() + "/" + model.name, String.valueOf(model.id), model.name);
        addRevisionFields(json, model, model.newest(), domain);
        JsonObject placeholder = node("UNASSIGNED", null, null, "...");
        placeholder.add("modelId", JsonNull.INSTANCE);
        placeholder.add("revisionId", JsonNull.INSTANCE);
        json.getAsJsonArray("children").add(placeholder);
        return json;
    }

    private JsonObject revisionJson(Model model, Revision revision, Domain domain) {
        JsonObject json = node("UNASSIGNED", model.folder.path() + "/" + model.name, String.valueOf(revision.id),
                revision.major + "." + revision.minor);
        addRevisionFields(json, model, revision, domain);
        return json;
    }

    private static void addRevisionFields(JsonObject json, Model model, Revision revision, Domain domain) {
        json.addProperty("modelId", String.valueOf(model.id));
        json.addProperty("modelName", model.name);
        json.addProperty("domainId", domain.id);
        json.addProperty("revisionNumber", revision.major + "." + revision.minor);
        json.addProperty("revisionId", revision.id);
        json.addProperty("approvalStatus", revision.status);
        json.addProperty("current", revision == model.current());
    }

    /** Not well formed, or no start event: FAIL. A task without a name: WARNING. */
    private static JsonObject validate(String xml) {
        JsonArray findings = new JsonArray();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(
                    new ByteArrayInputStream(String.valueOf(xml).getBytes(StandardCharsets.UTF_8)));
            if (document.getElementsByTagNameNS("*", "startEvent").getLength() == 0)
                findings.add(finding("FAIL", "process", "", "The process has no start event."));
            NodeList elements = document.getElementsByTagNameNS("*", "*");
            for (int i = 0; i < elements.getLength(); i++) {
                Element element = (Element) elements.item(i);
                String kind = element.getLocalName();
                if ((kind.equals("task") || kind.endsWith("Task")) && element.getAttribute("name").isEmpty())
                    findings.add(finding("WARNING", kind, element.getAttribute("id"), "The task has no name."));
            }
        } catch (Exception ex) {
            findings.add(finding("FAIL", "document", "", "The XML is not well formed: " + ex.getMessage()));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("validationPassed", findings.size() == 0);
        JsonObject rule = new JsonObject();
        rule.add("affectedResourceInfoList", findings);
        JsonArray rules = new JsonArray();
        rules.add(rule);
        answer.add("bpnValidationRuleResultList", rules);
        return answer;
    }

    private static JsonObject finding(String severity, String name, String id, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("preMessage", text);
        message.add("listMessages", new JsonArray());
        message.addProperty("postMessage", "");
        JsonObject finding = new JsonObject();
        finding.addProperty("bpnValidationSeverityLevel", severity);
        finding.addProperty("affectedResourceName", name);
        finding.addProperty("affectedResourceId", id);
        finding.add("message", message);
        return finding;
    }

    private static String sessionCookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers)
            for (String crumb : header.split(";"))
                if (crumb.trim().startsWith("SESSION=")) return crumb.trim().substring("SESSION=".length());
        return null;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty()) return params;
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, Object body) throws IOException {
        boolean json = body instanceof JsonElement;
        byte[] bytes = (json ? new GsonBuilder().serializeNulls().create().toJson((JsonElement) body) : body.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (json ? "application/json" : "text/plain") + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
