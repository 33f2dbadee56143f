// Stand-in for the app's content and config server (the real one can't be had here): a small
// HTTP server on this machine that the app reaches as its HTTP proxy. It serves a content folder
// as <folder>/<host>/<path> (a folder's index.html for a path ending in "/"), with an ETag and a
// Last-Modified date, answering 304 to a matching If-None-Match. The config URL
// (.../config/troposphere) is answered from <path>.json in the form Config.decodeData reads:
// "%PDF", 23 bytes, the SHA512withRSA signature of the JSON, a 16-byte IV and the JSON encrypted
// with AES/CBC under the key that Config.decrypt derives from the URL's short name and version.
// A file's sidecar <file>.headers adds response headers ("Name: value" lines, e.g. Set-Cookie or
// Cache-Control). Each request is kept in the log as "<method> <url> <status> cookie=<Cookie>".
// A PUT or POST is kept too: its body under its URL in received, answered 200 with "{}".
// Plain stand-ins for the sign-in and store services: <folder>/<host>/.../login?email_address=
// &password= checks the pair against users.json beside it, answering {"response": {"email": …}}
// or {"error": {"description": …}}; .../subscriptions answers that no subscription is active
// ({"error": {"code": 40320, …}}), as the store of an unpaid user does.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ContentServer {
    private static final Map<String, String> TYPES = Map.of(
            "html", "text/html; charset=utf-8",
            "mustache", "text/html; charset=utf-8",
            "json", "application/json",
            "tropo", "application/x-tropo+json",
            "modaltropo", "application/x-modal-tropo+json",
            "bookmarks", "application/x-bookmarks-list+json",
            "agslogin", "application/x-ags-login+json",
            "png", "image/png",
            "js", "application/javascript",
            "css", "text/css");

    private final File content;
    private final PrivateKey signingKey;
    private final HttpServer server;
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final Map<String, String> received = new ConcurrentHashMap<>();

    /** Serves the folder, signing configs with the PKCS#8 DER private key given. */
    public ContentServer(File content, File signingKey) throws Exception {
        this.content = content;
        this.signingKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(signingKey.toPath())));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            String path = uri.getPath().endsWith("/") ? uri.getPath() + "index.html" : uri.getPath();
            File file = new File(content, host + path);
            byte[] body;
            String type;
            if (!exchange.getRequestMethod().equals("GET")) {
                received.put(uri.toString(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            } else if (path.endsWith("/login")) {
                org.json.JSONObject users = new org.json.JSONObject(
                        new String(Files.readAllBytes(new File(file.getParentFile(), "users.json").toPath()), StandardCharsets.UTF_8));
                Map<String, String> query = new java.util.HashMap<>();
                for (String pair : uri.getQuery() == null ? new String[0] : uri.getQuery().split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    query.put(keyValue[0], keyValue.length > 1 ? java.net.URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
                }
                String email = query.getOrDefault("email_address", "");
                body = (!email.isEmpty() && users.optString(email, null) != null && users.optString(email).equals(query.get("password"))
                        ? "{\"response\": {\"email\": " + org.json.JSONObject.quote(email) + "}}"
                        : "{\"error\": {\"description\": \"Wrong e-mail address or password.\"}}").getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "application/json", body);
                return;
            } else if (path.endsWith("/subscriptions")) {
                send(exchange, 200, "application/json",
                        "{\"error\": {\"code\": 40320, \"description\": \"No active subscription.\"}}".getBytes(StandardCharsets.UTF_8));
                return;
            } else if (path.endsWith("/config/troposphere")) {
                body = encodeConfig(uri.toString(), Files.readAllBytes(new File(file.getPath() + ".json").toPath()));
                type = "application/octet-stream";
            } else if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
                File headers = new File(file.getPath() + ".headers");
                for (String line : headers.isFile() ? Files.readAllLines(headers.toPath()) : List.<String>of()) {
                    String[] header = line.split(":", 2);
                    exchange.getResponseHeaders().add(header[0].trim(), header[1].trim());
                }
                String name = file.getName();
                type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String etag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Last-Modified", httpDate(file.lastModified()));
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                send(exchange, 304, type, new byte[0]);
                return;
            }
            send(exchange, 200, type, body);
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        log.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status
                + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie"));
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Date", httpDate(System.currentTimeMillis()));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String httpDate(long time) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(time));
    }

    private byte[] encodeConfig(String url, byte[] json) throws Exception {
        Matcher matcher = Pattern.compile(".*?(\\w+)/(\\d+.\\d+).*?").matcher(url);
        matcher.matches();
        byte[] digest = MessageDigest.getInstance("SHA-512")
                .digest((matcher.group(1) + matcher.group(2) + "KEY_PLACEHOLDER").getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(digest, 32), "AES"), new IvParameterSpec(iv));
        Signature signature = Signature.getInstance("SHA512withRSA");
        signature.initSign(signingKey);
        signature.update(json);
        byte[] header = Arrays.copyOf("%PDF".getBytes(StandardCharsets.US_ASCII), 27);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(header);
        out.writeBytes(signature.sign());
        out.writeBytes(iv);
        out.writeBytes(cipher.doFinal(json));
        return out.toByteArray();
    }
}
