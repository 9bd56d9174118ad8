/*
 * Stand-in for the experience server (a server that cannot be had here): a small HTTP server on localhost that
 * answers the paths of net.melvirix.android.jade.provider.Api and serves the experiences' resource files, from a
 * data folder:
 *   <data>/<environment>/<experienceId>.json   one experience each
 *   <data>/<environment>/bundles.json          {"<bundleId>": ["<experienceId>", ...]}
 *   <data>/resources/<file>                    the resource files
 * API base URL: http://localhost:<port>/api/   resource base URL: http://localhost:<port>/resources/
 * Run: java -cp target/classes:<gson jar> experienceserver.ExperienceServer <data folder> [port]
 */
package experienceserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class ExperienceServer {

    private final File dataFolder;
    private HttpServer server;

    public ExperienceServer(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** Starts on the given port of the loopback interface (0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/", this::handleApi);
        server.createContext("/resources/", this::handleResource);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String getApiBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/api/";
    }

    public String getResourceBaseUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/resources/";
    }

    /** {environment}?limit=, {environment}/experience/{id}, {environment}/site/{id}, {environment}/bundle/{id} */
    private void handleApi(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
        File environment = new File(dataFolder, path[0]);
        String query = exchange.getRequestURI().getQuery();
        Integer limit = null;
        if (query != null) {
            for (String parameter : query.split("&")) {
                if (parameter.startsWith("limit=") && parameter.length() > "limit=".length()) {
                    limit = Integer.parseInt(parameter.substring("limit=".length()));
                }
            }
        }

        if (path.length == 1) {
            respond(exchange, 200, list(environment, null, null, limit));
        } else if (path.length == 3 && "site".equals(path[1])) {
            respond(exchange, 200, list(environment, path[2], null, limit));
        } else if (path.length == 3 && "bundle".equals(path[1])) {
            respond(exchange, 200, list(environment, null, path[2], limit));
        } else if (path.length == 3 && "experience".equals(path[1]) && new File(environment, path[2] + ".json").isFile()) {
            respond(exchange, 200, read(new File(environment, path[2] + ".json")));
        } else {
            respond(exchange, 404, null);
        }
    }

    private JsonArray list(File environment, String siteId, String bundleId, Integer limit) throws IOException {
        JsonArray bundle = null;
        if (bundleId != null) {
            File bundles = new File(environment, "bundles.json");
            JsonElement ids = bundles.isFile() ? read(bundles).getAsJsonObject().get(bundleId) : null;
            bundle = ids != null ? ids.getAsJsonArray() : new JsonArray();
        }
        File[] files = environment.listFiles((dir, name) -> name.endsWith(".json") && !name.equals("bundles.json"));
        JsonArray experiences = new JsonArray();
        if (files == null) {
            return experiences;
        }
        Arrays.sort(files);
        for (File file : files) {
            JsonObject experience = read(file).getAsJsonObject();
            if (siteId != null && !siteId.equals(getString(experience, "siteId"))) {
                continue;
            }
            if (bundle != null && !bundle.contains(experience.get("_id"))) {
                continue;
            }
            if (limit != null && experiences.size() >= limit) {
                break;
            }
            experiences.add(experience);
        }
        return experiences;
    }

    private void handleResource(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/resources/".length());
        File file = new File(new File(dataFolder, "resources"), name);
        if (name.isEmpty() || name.contains("/") || !file.isFile()) {
            respond(exchange, 404, null);
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        closeAfter(exchange);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JsonElement read(File file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        }
    }

    private static String getString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static void respond(HttpExchange exchange, int code, JsonElement json) throws IOException {
        byte[] body = (json == null ? "{}" : new Gson().toJson(json)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        closeAfter(exchange);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Each answer ends its connection: the server closes idle kept-alive connections on its own clock, and a client
     * reusing one at that moment would see its request fail
     */
    private static void closeAfter(HttpExchange exchange) {
        exchange.getResponseHeaders().set("Connection", "close");
    }

    public static void main(String[] args) throws IOException {
        ExperienceServer server = new ExperienceServer(new File(args.length > 0 ? args[0] : "stubs/experienceserver/data"));
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("API base URL: " + server.getApiBaseUrl());
        System.out.println("Resource base URL: " + server.getResourceBaseUrl());
    }
}
