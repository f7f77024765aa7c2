// Stand-in for the app's backend, a sign-in service that can't be had: a small HTTP server on this machine
// that registers devices, authenticates them, names the landing page and serves files from a folder.
// Not part of the app: compiled for the tests and the start command only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {

    /** The path of the landing page that answers name; null answers without a LandingUrl. */
    public volatile String landingPath = "/landing.html";
    /** When set, registrations and authentications are refused with this reason. */
    public volatile String refusal = null;
    /** What was asked and answered, one line per exchange. */
    public final List<String> exchanges = Collections.synchronizedList(new ArrayList<String>());
    /** The body of each request, in the order of exchanges. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final File files;
    private final Map<String, String> passwords = new ConcurrentHashMap<String, String>();

    private BackendServer(int port, File files) throws IOException {
        this.files = files;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on this machine at the port, serving the files of the folder. */
    public static BackendServer start(int port, File files) throws IOException {
        return new BackendServer(port, files);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String answer;
        try {
            if (method.equals("POST") && path.equals("/register")) {
                answer = register(new JSONObject(body), exchange);
            } else if (method.equals("POST") && path.equals("/authenticate")) {
                answer = authenticate(new JSONObject(body), exchange);
            } else if (method.equals("GET") && path.equals(landingPath)) {
                String session = exchange.getRequestHeaders().getFirst("SESSIONID_HEADER");
                answer = "<html><body><h1>Welcome</h1><p>Session " + session + "</p></body></html>";
                send(exchange, 200, "text/html", answer.getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(files, path);
                if (method.equals("GET") && file.isFile() && file.getCanonicalPath().startsWith(files.getCanonicalPath())) {
                    answer = file.length() + " bytes of " + file.getName();
                    send(exchange, 200, URLConnection.guessContentTypeFromName(file.getName()), Files.readAllBytes(file.toPath()));
                } else {
                    answer = "404";
                    send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            answer = "400 " + e.getMessage();
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
        requests.add(body);
        exchanges.add(method + " " + path + " -> " + answer);
    }

    private String register(JSONObject request, HttpExchange exchange) throws Exception {
        JSONObject answer;
        if (refusal != null) {
            answer = refused(refusal);
        } else if (request.optString("Udid").isEmpty() || !request.has("Device")) {
            answer = refused("Registration needs the device's Udid and Device");
        } else {
            String userName = "device-" + (passwords.size() + 1);
            String password = UUID.randomUUID().toString();
            passwords.put(userName, password);
            answer = session(exchange).put("UserName", userName).put("Password", password);
        }
        return sendJson(exchange, answer);
    }

    private String authenticate(JSONObject request, HttpExchange exchange) throws Exception {
        JSONObject answer;
        String password = passwords.get(request.optString("UserName"));
        if (refusal != null) {
            answer = refused(refusal);
        } else if (password == null || !password.equals(request.optString("Password"))) {
            answer = refused("Unknown user name or password");
        } else {
            answer = session(exchange);
        }
        return sendJson(exchange, answer);
    }

    private JSONObject session(HttpExchange exchange) throws Exception {
        JSONObject answer = new JSONObject().put("SessionId", UUID.randomUUID().toString());
        if (landingPath != null) {
            answer.put("LandingUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + landingPath);
        }
        return answer;
    }

    private static JSONObject refused(String reason) throws Exception {
        return new JSONObject().put("ResponseStatus", new JSONObject().put("Message", reason));
    }

    private static String sendJson(HttpExchange exchange, JSONObject answer) throws IOException {
        send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        return answer.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }
}
