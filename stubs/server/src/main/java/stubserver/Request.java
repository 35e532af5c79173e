/*
 * One request to the stand-in server: method, path parts, query, body (JSON or multipart), the
 * signed-in account found from the bearer token, and the ways to answer it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Request {
    /** Thrown by a module to answer with an error status and {"error": message}. */
    public static final class Failure extends RuntimeException {
        final int status;
        public Failure(int status, String message) { super(message); this.status = status; }
    }

    public final HttpExchange exchange;
    public final String method;
    public final String path;
    /** The path split on "/", without the empty first part: "/api/books/3" gives [api, books, 3]. */
    public final String[] parts;
    public final Map<String, String> query = new HashMap<>();
    public final byte[] body;
    private final Db db;

    Request(HttpExchange exchange, Db db) throws Exception {
        this.exchange = exchange;
        this.db = db;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getRawPath();
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(p[i], StandardCharsets.UTF_8);
        this.parts = p;
        String q = exchange.getRequestURI().getRawQuery();
        if (q != null) for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        try (InputStream in = exchange.getRequestBody()) { body = in.readAllBytes(); }
    }

    /** True when the method matches and the path matches the pattern, where "*" matches any one part. */
    public boolean is(String method, String pattern) {
        if (!this.method.equals(method)) return false;
        String[] want = pattern.replaceAll("^/+", "").split("/");
        if (want.length != parts.length) return false;
        for (int i = 0; i < want.length; i++) if (!want[i].equals("*") && !want[i].equals(parts[i])) return false;
        return true;
    }
    public long id(int part) {
        try { return Long.parseLong(parts[part]); } catch (NumberFormatException e) { throw new Failure(404, "Not found"); }
    }
    public JSONObject json() {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JSONObject();
        try { return new JSONObject(text); } catch (Exception e) { throw new Failure(400, "Invalid JSON"); }
    }
    public String token() {
        String h = exchange.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7) : null;
    }
    /** The signed-in account, or a 401 failure. */
    public JSONObject account() {
        String t = token();
        synchronized (db) {
            String email = t == null ? null : db.map("tokens").optString(t, null);
            if (email == null) throw new Failure(401, "Sign in required");
            return db.accountNamed(email);
        }
    }
    /** The signed-in account, which must hold owner access, or a 403 failure. */
    public JSONObject owner() {
        JSONObject a = account();
        if (!a.optBoolean("owner")) throw new Failure(403, "Owner access required");
        return a;
    }

    /** A multipart/form-data part: its field name, file name (or null) and bytes. */
    public static final class Part {
        public final String name, filename, contentType; public final byte[] data;
        Part(String name, String filename, String contentType, byte[] data) { this.name = name; this.filename = filename; this.contentType = contentType; this.data = data; }
        public String text() { return new String(data, StandardCharsets.UTF_8); }
    }
    public Map<String, Part> multipart() {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) throw new Failure(400, "Expected multipart form data");
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> out = new LinkedHashMap<>();
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headerEnd + 4);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            String name = param(headers, "name"), filename = param(headers, "filename"), contentType = null;
            for (String line : headers.split("\r\n")) if (line.toLowerCase().startsWith("content-type:")) contentType = line.substring(13).trim();
            if (name != null) out.put(name, new Part(name, filename, contentType, data));
            pos = next;
        }
        return out;
    }
    private static String param(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }
    private static int indexOf(byte[] data, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (data[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    public void send(int status, String contentType, byte[] data) {
        try {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
            if (data.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(data); }
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    public boolean json(JSONObject reply) { send(200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8)); return true; }
    public boolean ok() { return json(new JSONObject().put("ok", true)); }
    public boolean text(String contentType, String text) { send(200, contentType, text.getBytes(StandardCharsets.UTF_8)); return true; }
    public boolean bytes(String contentType, byte[] data) { send(200, contentType, data); return true; }
    void error(int status, String message) {
        try { send(status, "application/json; charset=utf-8", new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8)); }
        catch (Exception ignored) {}
    }
    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); in.transferTo(out); return out.toByteArray();
    }
}
