/*
 * Stand-in for the automaton device (a device that cannot be had here): a small TLS server on localhost
 * (okhttp's MockWebServer with a self-signed certificate from okhttp-tls) that
 *   - accepts recipe uploads, POST /recipe/<hash> with the zip in the "recipe" part of a multipart form, and keeps
 *     the recipe when the zip's MD5 is that hash (else 400);
 *   - speaks the websocket protocol of net.melvirix.android.jade.automaton.Message on /ws: a handshake is answered
 *     with success (recipeExists: whether it holds the recipe named by recipeId), or an error when it names none;
 *     a command with the state "running", the command's step, then the state "paired", or an error when the
 *     handshake's recipe is not loaded; a quit with success; anything else with an error.
 * The automaton module's host (AutomatonModule.host) points the app at it: localhost:<port>.
 * Run: java -cp "target/classes:$(cat target/classpath.txt)" automatonserver.AutomatonServer [port]
 */
package automatonserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.MediaType;
import okhttp3.MultipartReader;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

public class AutomatonServer {

    private final MockWebServer server = new MockWebServer();
    /** The recipes received, by hash */
    private final Map<String, ByteString> recipes = new ConcurrentHashMap<>();

    /** Starts on the given port of the loopback interface (0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates certificates = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server.useHttps(certificates.sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = String.valueOf(request.getPath());
                if ("POST".equals(request.getMethod()) && path.startsWith("/recipe/")) {
                    return receiveRecipe(path.substring("/recipe/".length()), request);
                }
                if (path.equals("/ws")) {
                    return new MockResponse().withWebSocketUpgrade(new Session());
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start(InetAddress.getByName("localhost"), port);
        return server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public boolean hasRecipe(String hash) {
        return recipes.containsKey(hash);
    }

    private MockResponse receiveRecipe(String hash, RecordedRequest request) {
        MediaType type = MediaType.parse(String.valueOf(request.getHeader("Content-Type")));
        String boundary = type == null ? null : type.parameter("boundary");
        if (boundary == null) {
            return new MockResponse().setResponseCode(400);
        }
        try (MultipartReader reader = new MultipartReader(request.getBody(), boundary)) {
            for (MultipartReader.Part part = reader.nextPart(); part != null; part = reader.nextPart()) {
                String disposition = String.valueOf(part.headers().get("Content-Disposition"));
                ByteString zip = part.body().readByteString();
                if (disposition.contains("name=\"recipe\"") && zip.md5().hex().equalsIgnoreCase(hash)) {
                    recipes.put(hash, zip);
                    return new MockResponse().setResponseCode(200);
                }
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(400);
        }
        return new MockResponse().setResponseCode(400);
    }

    /** One websocket connection: the recipe its handshake named */
    private class Session extends WebSocketListener {
        private String recipeId;

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonObject message;
            try {
                message = JsonParser.parseString(text).getAsJsonObject();
            } catch (RuntimeException e) {
                socket.send(error("Unreadable message", null).toString());
                return;
            }
            String type = string(message, "type");
            switch (String.valueOf(type)) {
                case "handshake":
                    recipeId = string(message, "recipeId");
                    if (recipeId == null) {
                        socket.send(error("The handshake names no recipe", type).toString());
                    } else {
                        JsonObject success = message("success");
                        success.addProperty("status", "paired");
                        success.addProperty("recipeExists", recipes.containsKey(recipeId));
                        socket.send(success.toString());
                    }
                    break;
                case "command":
                    if (recipeId == null || !recipes.containsKey(recipeId)) {
                        socket.send(error("No recipe loaded", type).toString());
                        break;
                    }
                    socket.send(state("running").toString());
                    JsonObject step = message("stepChanged");
                    step.addProperty("step", string(message, "stepId"));
                    socket.send(step.toString());
                    socket.send(state("paired").toString());
                    break;
                case "quit":
                    JsonObject success = message("success");
                    success.addProperty("status", "quit");
                    socket.send(success.toString());
                    break;
                default:
                    socket.send(error("Unknown message type " + type, type).toString());
            }
        }

        @Override
        public void onClosing(WebSocket socket, int code, String reason) {
            socket.close(code, null);
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject message(String type) {
        JsonObject message = new JsonObject();
        message.addProperty("type", type);
        return message;
    }

    private static JsonObject state(String state) {
        JsonObject message = message("stateChanged");
        message.addProperty("state", state);
        return message;
    }

    private static JsonObject error(String text, String source) {
        JsonObject message = message("error");
        message.addProperty("msg", text);
        message.addProperty("source", source);
        return message;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        AutomatonServer server = new AutomatonServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Automaton host: localhost:" + port);
        Thread.currentThread().join();
    }
}
