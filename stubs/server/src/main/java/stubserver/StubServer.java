// Stand-in for the app's backend, which can't be had. A small HTTP server on 127.0.0.1 that keeps a
// JSON data file in memory and answers the app's login and "rest/api" procedure calls from it. It
// also stands in for the map directions service that the photo screen asks for a route.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The stand-in backend. Routes:
 * <ul>
 *   <li>{@code POST /<any>/static/auth/j_spring_security_check} (form fields j_username, j_password):
 *       200 with a JSESSIONID cookie for a known user, 401 otherwise.</li>
 *   <li>{@code POST /<db>/rest/api} with {@code {"procedure":..., "parameters":[...]}}: 302 to
 *       /&lt;db&gt;/static/auth/login.html without a valid session, else the procedure's answer
 *       {@code {"parameters":[...]}} (see {@link Procedures}).</li>
 *   <li>{@code GET /maps/api/directions/json?origin=<lat>,<lng>&destination=<lat>,<lng>}: the
 *       directions service's answer for a route that runs along the origin's latitude, then along
 *       the destination's longitude, as one step with an encoded polyline.</li>
 * </ul>
 */
public final class StubServer {

    static final String SESSION_COOKIE = "JSESSIONID";
    private static final String LOGIN_SUFFIX = "/static/auth/j_spring_security_check";
    private static final Pattern API_PATH = Pattern.compile("^/([^/]+)/rest/api/?$");

    private final HttpServer server;
    private final ExecutorService executor;
    private final JsonObject data;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Procedures.Procedure> procedures = Procedures.all();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private volatile boolean verbose;

    private StubServer(HttpServer server, ExecutorService executor, JsonObject data) {
        this.server = server;
        this.executor = executor;
        this.data = data;
    }

    /** Loads the data file and starts listening on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port, Path dataFile) throws IOException {
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            JsonElement parsed = JsonParser.parseReader(reader);
            if (!parsed.isJsonObject()) {
                throw new IOException("data file " + dataFile + " does not hold a JSON object");
            }
            data = parsed.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new IOException("data file " + dataFile + " is not valid JSON: " + e.getMessage(), e);
        }
        loadAttachmentFiles(data, dataFile.toAbsolutePath().getParent());

        HttpServer httpServer = HttpServer.create(
                new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        StubServer stub = new StubServer(httpServer, executor, data);
        httpServer.createContext("/", stub::handle);
        httpServer.setExecutor(executor);
        httpServer.start();
        return stub;
    }

    /** Gives every attachment row with a "file" (relative to folder) that file's bytes as "content". */
    private static void loadAttachmentFiles(JsonObject data, Path folder) throws IOException {
        JsonObject databases = Procedures.object(data, "databases");
        if (databases == null) {
            return;
        }
        for (String db : databases.keySet()) {
            for (JsonObject attachment : Procedures.objects(Procedures.array(Procedures.object(databases, db), "attachments"))) {
                String file = Procedures.text(attachment, "file");
                if (file != null) {
                    byte[] bytes = Files.readAllBytes(folder.resolve(file));
                    attachment.addProperty("content", Base64.getEncoder().encodeToString(bytes));
                }
            }
        }
    }

    /** The port the server listens on. */
    public int port() {
        return server.getAddress().getPort();
    }

    /** Stops listening and ends the worker threads. */
    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The live in-memory data. Procedures change it under {@code synchronized (data())}; readers that
     * run while the app is still talking to the server should lock on it too.
     */
    public JsonObject data() {
        return data;
    }

    /** args: port (default 8080), data file (default sample-data.json). Runs until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path dataFile = Paths.get(args.length > 1 ? args[1] : "sample-data.json");
        StubServer stub = start(port, dataFile);
        stub.verbose = true;
        System.out.println("Stub server listening on http://127.0.0.1:" + stub.port() + "/");
        System.out.flush();
    }

    // ------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Matcher api = API_PATH.matcher(path);
            if (path.endsWith(LOGIN_SUFFIX)) {
                if (!"POST".equalsIgnoreCase(method)) {
                    sendText(exchange, 405, "Use POST");
                } else {
                    login(exchange);
                }
            } else if (api.matches()) {
                if (!"POST".equalsIgnoreCase(method)) {
                    sendText(exchange, 405, "Use POST");
                } else {
                    api(exchange, api.group(1));
                }
            } else if (path.equals("/maps/api/directions/json")) {
                directions(exchange);
            } else {
                sendText(exchange, 404, "Not found: " + path);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            try {
                sendText(exchange, 500, "Server error: " + e);
            } catch (IOException ignored) {
                // the reply had already begun
            }
        } finally {
            exchange.close();
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), form);
        parseForm(readBody(exchange), form);
        String username = form.get("j_username");
        String password = form.get("j_password");

        if (!passwordMatches(username, password)) {
            log(exchange, "login " + username + " -> 401");
            sendText(exchange, 401, "Bad credentials");
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) {
            id.append(String.format("%02X", b));
        }
        sessions.put(id.toString(), username);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + id + "; Path=/; HttpOnly");
        log(exchange, "login " + username + " -> 200");
        sendText(exchange, 200, "OK");
    }

    private boolean passwordMatches(String username, String password) {
        if (username == null || password == null) {
            return false;
        }
        synchronized (data) {
            JsonElement users = data.get("users");
            if (users == null || !users.isJsonArray()) {
                return false;
            }
            for (JsonElement element : users.getAsJsonArray()) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject user = element.getAsJsonObject();
                if (username.equals(Procedures.text(user, "username"))
                        && password.equals(Procedures.text(user, "password"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void api(HttpExchange exchange, String db) throws IOException {
        String user = sessionUser(exchange);
        if (user == null) {
            exchange.getResponseHeaders().add("Location", "/" + db + "/static/auth/login.html");
            log(exchange, "no session -> 302");
            exchange.sendResponseHeaders(302, -1);
            return;
        }

        JsonObject request;
        try {
            JsonElement parsed = JsonParser.parseString(readBody(exchange));
            if (!parsed.isJsonObject()) {
                throw new JsonParseException("not a JSON object");
            }
            request = parsed.getAsJsonObject();
        } catch (JsonParseException e) {
            sendText(exchange, 400, "Bad request body: " + e.getMessage());
            return;
        }

        String procedureName = Procedures.text(request, "procedure");
        if (procedureName == null || procedureName.isBlank()) {
            sendText(exchange, 400, "No procedure given");
            return;
        }
        Procedures.Procedure procedure = procedures.get(procedureName.trim());
        if (procedure == null) {
            synchronized (data) {
                procedure = Procedures.contextItemsProcedure(data, db, procedureName.trim());
            }
        }
        if (procedure == null) {
            log(exchange, procedureName + " -> 404");
            sendText(exchange, 404, "Unknown procedure: " + procedureName);
            return;
        }

        List<JsonElement> inputs = new ArrayList<>();
        List<String> outputTypes = new ArrayList<>();
        JsonElement parameters = request.get("parameters");
        if (parameters != null && parameters.isJsonArray()) {
            for (JsonElement parameter : parameters.getAsJsonArray()) {
                if (parameter.isJsonObject()) {
                    JsonObject p = parameter.getAsJsonObject();
                    if ("output".equalsIgnoreCase(Procedures.text(p, "type"))) {
                        outputTypes.add(Procedures.text(p, "dataType"));
                        continue;
                    }
                    // org.json drops null values, so a null input arrives as {} without "value".
                    JsonElement value = p.get("value");
                    inputs.add(value == null ? JsonNull.INSTANCE : value);
                } else {
                    inputs.add(parameter);
                }
            }
        }

        Procedures.Call call = new Procedures.Call(data, db, user, inputs, outputTypes);
        List<JsonElement> results;
        try {
            synchronized (data) {
                results = procedure.call(call);
            }
        } catch (Procedures.ProcedureException e) {
            log(exchange, procedureName + " -> 500 " + e.getMessage());
            sendText(exchange, 500, procedureName + ": " + e.getMessage());
            return;
        }

        // One entry per declared output, in order.
        JsonArray out = new JsonArray();
        for (int i = 0; i < outputTypes.size(); i++) {
            JsonElement value = i < results.size() ? results.get(i) : null;
            out.add(value == null ? JsonNull.INSTANCE : value);
        }
        JsonObject reply = new JsonObject();
        reply.add("parameters", out);
        log(exchange, procedureName + " (" + user + ") -> 200");
        sendBytes(exchange, 200, "application/json; charset=utf-8",
                gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** The user of the request's JSESSIONID cookie, or null when there is no valid one. */
    private String sessionUser(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                int eq = part.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                String name = part.substring(0, eq).trim();
                String value = part.substring(eq + 1).trim();
                if (SESSION_COOKIE.equals(name)) {
                    String user = sessions.get(value);
                    if (user != null) {
                        return user;
                    }
                }
            }
        }
        return null;
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void parseForm(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void directions(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        // Only origin and destination are read here; key, mode and the other parameters of the
        // Directions service are ignored, so a request without a key still gets an answer, where
        // the real service answers REQUEST_DENIED.
        parseForm(exchange.getRequestURI().getRawQuery(), query);
        // Only "lat,lng" numbers are accepted here, while the real service also takes addresses
        // and place IDs; such text fails to parse below and ends in INVALID_REQUEST.
        String[] origin = String.valueOf(query.get("origin")).split(",");
        String[] destination = String.valueOf(query.get("destination")).split(",");
        JsonObject answer = new JsonObject();
        try {
            double[][] route = {
                    {Double.parseDouble(origin[0]), Double.parseDouble(origin[1])},
                    {Double.parseDouble(origin[0]), Double.parseDouble(destination[1])},
                    {Double.parseDouble(destination[0]), Double.parseDouble(destination[1])}};
            // Only routes, legs, steps, polyline points and status are filled. The real answer
            // also carries distance, duration, start and end locations, bounds and an
            // overview_polyline, so code that reads those finds nothing here.
            JsonObject polyline = new JsonObject();
            polyline.addProperty("points", encodePolyline(route));
            JsonObject step = new JsonObject();
            step.add("polyline", polyline);
            JsonObject leg = new JsonObject();
            leg.add("steps", single(step));
            JsonObject routeObject = new JsonObject();
            routeObject.add("legs", single(leg));
            answer.add("routes", single(routeObject));
            // Status is OK for any two parseable coordinate pairs, whatever their range, unlike
            // the real service, which can also answer ZERO_RESULTS or NOT_FOUND.
            answer.addProperty("status", "OK");
        } catch (RuntimeException e) {
            answer.add("routes", new JsonArray());
            answer.addProperty("status", "INVALID_REQUEST");
        }
        log(exchange, "directions " + query + " -> " + answer.get("status").getAsString());
        sendBytes(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JsonArray single(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    /** The encoded polyline format: each coordinate's change in 1e-5 degrees, in 5-bit chunks. */
    static String encodePolyline(double[][] points) {
        StringBuilder encoded = new StringBuilder();
        long[] last = {0, 0};
        for (double[] point : points) {
            for (int i = 0; i < 2; i++) {
                long value = Math.round(point[i] * 1e5);
                long delta = value - last[i];
                last[i] = value;
                long bits = delta < 0 ? ~(delta << 1) : delta << 1;
                while (bits >= 0x20) {
                    encoded.append((char) ((0x20 | (bits & 0x1f)) + 63));
                    bits >>= 5;
                }
                encoded.append((char) (bits + 63));
            }
        }
        return encoded.toString();
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        sendBytes(exchange, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void sendBytes(HttpExchange exchange, int status, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private void log(HttpExchange exchange, String message) {
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " " + message);
        }
    }
}
