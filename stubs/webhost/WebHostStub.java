/*
 * Stand-in for TMC's web host, which can't be had here. It is not the real server: it serves only
 * the endpoints the app calls, keeps what it gets in the folder it is given and answers from that.
 *   java stubs/webhost/WebHostStub.java PORT FOLDER
 * Folder: tokens/<token>.json, uploads/<id>/{metadata.json,headers.txt,<file name>},
 * receipts/<head id>/<file name>, and messages/<user>.txt, which the operator writes and which
 * m/appcontroller.php answers in its Message header. While a file "unavailable" lies in the
 * folder, every endpoint answers 503.
 */
package webhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebHostStub {

    private static final Pattern JSON_FIELD = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.eE+]+|true|false|null)");
    private static final Pattern SESSION = Pattern.compile("(?:^|;\\s*)PHPSESSID=([^;]+)");

    private final Path folder;
    private final HttpServer server;
    private final Map<String, String> sessionUsers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final AtomicInteger nextUploadId = new AtomicInteger(1);

    public WebHostStub(int port, Path folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                hits.computeIfAbsent(exchange.getRequestURI().getPath(), k -> new AtomicInteger()).incrementAndGet();
                if (Files.exists(folder.resolve("unavailable"))) {
                    send(exchange, 503, "Unavailable");
                } else {
                    route(exchange);
                }
            } catch (RuntimeException | IOException e) {
                send(exchange, 400, "Bad request: " + e.getMessage());
            }
        });
    }

    public static void main(String[] args) throws IOException {
        WebHostStub stub = new WebHostStub(Integer.parseInt(args[0]), Paths.get(args[1]));
        stub.start();
        System.out.println("Web host stand-in at " + stub.url() + ", keeping files in " + args[1]);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many requests have reached this path. */
    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/m/index.php")) {
            login(exchange);
        } else if (path.equals("/m/app-api/upload-device-token.php") && method.equals("POST")) {
            String token = jsonFields(body(exchange)).get("deviceToken");
            if (token == null || !token.matches("[A-Za-z0-9_:.-]+")) {
                throw new IllegalArgumentException("no readable deviceToken");
            }
            write(folder.resolve("tokens").resolve(token + ".json"), "{\"deviceToken\":\"" + token + "\"}");
            send(exchange, 200, "");
        } else if (path.equals("/m/init-image-upload.php") && method.equals("POST")) {
            initUpload(exchange);
        } else if (path.startsWith("/upload/")) {
            upload(exchange, path.substring("/upload/".length()));
        } else if (path.equals("/tmc/travelexpense/receipt-upload.php") && method.equals("POST")) {
            receipt(exchange);
        } else if (path.equals("/m/appcontroller.php")) {
            String user = sessionUser(exchange);
            if (user == null) {
                send(exchange, 403, "Not logged in");
                return;
            }
            Path message = folder.resolve("messages").resolve(user + ".txt");
            if (Files.exists(message)) {
                exchange.getResponseHeaders().add("Message", Files.readString(message).trim());
            }
            exchange.getResponseHeaders().add("User", user);
            send(exchange, 200, "");
        } else {
            send(exchange, 404, "Not found");
        }
    }

    /** The login page: with ?user=N it starts a session for that user. */
    private void login(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String user = query != null && query.matches("user=\\d+") ? query.substring(5) : null;
        if (user == null) {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            send(exchange, 200, "<html><head><title>TMC login</title></head><body><form action=\"index.php\">"
                    + "<input name=\"user\"><button>Logg inn</button></form></body></html>");
            return;
        }
        String session = UUID.randomUUID().toString();
        sessionUsers.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; Path=/");
        exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
        send(exchange, 200, "<html><head><title>TMC</title></head><body>User " + user + "</body></html>");
    }

    private String sessionUser(HttpExchange exchange) {
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher matcher = SESSION.matcher(cookie == null ? "" : cookie);
        return matcher.find() ? sessionUsers.get(matcher.group(1)) : null;
    }

    /** Keeps the metadata and answers with a signed URL and the meta headers to send to it. */
    private void initUpload(HttpExchange exchange) throws IOException {
        byte[] json = body(exchange);
        Map<String, String> metadata = jsonFields(json);
        String fileName = metadata.get("filename");
        String projectId = metadata.get("projectid");
        if (fileName == null || fileName.isEmpty() || fileName.contains("/") || projectId == null) {
            throw new IllegalArgumentException("metadata needs filename and projectid");
        }
        String id = String.valueOf(nextUploadId.getAndIncrement());
        String user = sessionUser(exchange);
        write(folder.resolve("uploads").resolve(id).resolve("metadata.json"), new String(json, StandardCharsets.UTF_8));
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        send(exchange, 200, "{\"signedUrl\":\"" + url() + "/upload/" + id + "?signature=" + UUID.randomUUID() + "\","
                + "\"metaHeaders\":{\"x-goog-meta-image-id\":[" + id + "],"
                + "\"x-goog-meta-filename\":[\"" + fileName + "\"],"
                + "\"x-goog-meta-project-id\":[" + projectId + "],"
                + (user != null ? "\"x-goog-meta-user-id\":[" + user + "]," : "")
                + "\"x-goog-meta-bucket\":[\"" + folder.getFileName() + "\"]}}");
    }

    /** The resumable upload: a POST that starts it, then a PUT of the file to the Location. */
    private void upload(HttpExchange exchange, String id) throws IOException {
        Path dir = folder.resolve("uploads").resolve(id);
        Path metadata = dir.resolve("metadata.json");
        // The signature and upload_id query parameters are never read: any request to /upload/<id>
        // with stored metadata is taken. Cloud Storage, by contrast, refuses a signed URL whose
        // signature does not match and ties a resumable session to its upload_id.
        if (!id.matches("\\d+") || !Files.exists(metadata)) {
            send(exchange, 404, "No such upload");
            return;
        }
        if (exchange.getRequestMethod().equals("POST")) {
            if (!"start".equals(exchange.getRequestHeaders().getFirst("x-goog-resumable"))) {
                throw new IllegalArgumentException("x-goog-resumable: start is missing");
            }
            StringBuilder headers = new StringBuilder();
            exchange.getRequestHeaders().forEach((name, values) -> {
                if (name.toLowerCase().startsWith("x-goog-meta-")) {
                    headers.append(name.toLowerCase()).append(": ").append(String.join(",", values)).append('\n');
                }
            });
            write(dir.resolve("headers.txt"), headers.toString());
            exchange.getResponseHeaders().add("Location", url() + "/upload/" + id + "?upload_id=" + UUID.randomUUID());
            send(exchange, 201, "");
        } else if (exchange.getRequestMethod().equals("PUT") && Files.exists(dir.resolve("headers.txt"))) {
            // The whole body is written as the complete file and Content-Range is ignored. Cloud
            // Storage also accepts a resumable upload sent in several ranged PUTs, which here
            // would each overwrite the file.
            byte[] file = body(exchange);
            String fileName = jsonFields(Files.readAllBytes(metadata)).get("filename");
            Files.write(dir.resolve(fileName), file);
            send(exchange, 200, "");
        } else {
            send(exchange, 400, "Upload not started");
        }
    }

    /** A multipart post of head-id and the receipt's file part. */
    private void receipt(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) {
            throw new IllegalArgumentException("not multipart");
        }
        byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] body = body(exchange);
        Map<String, byte[]> parts = new HashMap<>();
        String fileName = null;
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersStart = start + boundary.length + 2;
            int next = indexOf(body, boundary, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("filename=\"([^\"/]*)\"").matcher(headers);
            if (name.find()) {
                byte[] content = new byte[next - 2 - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                parts.put(name.group(1), content);
                if (file.find()) {
                    fileName = file.group(1);
                }
            }
            start = next;
        }
        String headId = parts.containsKey("head-id") ? new String(parts.get("head-id"), StandardCharsets.UTF_8).trim() : "";
        if (!headId.matches("\\d+") || fileName == null || fileName.isEmpty() || !parts.containsKey("file")) {
            throw new IllegalArgumentException("needs head-id and a file part");
        }
        Path dir = folder.resolve("receipts").resolve(headId);
        Files.createDirectories(dir);
        Files.write(dir.resolve(fileName), parts.get("file"));
        send(exchange, 200, "");
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    /** The fields of a flat JSON object, strings unquoted. */
    private static Map<String, String> jsonFields(byte[] json) {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = JSON_FIELD.matcher(new String(json, StandardCharsets.UTF_8));
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(3) != null ? matcher.group(3) : matcher.group(2));
        }
        return fields;
    }

    private static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    private static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
