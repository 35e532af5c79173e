/*
 * Wraps the server's HTTP API in static calls on HttpURLConnection that block the calling thread.
 * Each request goes through open, which joins the configured site URL with a path and adds the
 * bearer token read back from the "aether" preferences. Most responses pass through body, which
 * turns a status of 400 or more into an ApiException carrying the server's error text. Only
 * getJson retries, and only for failures judged transient. Uploads and cover recovery build
 * multipart bodies by hand and attach a JPEG cover made on the device from the PDF or audio file.
 */
package com.fenrenia.aethershelf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/** Minimal blocking client for the Fenrenia Shelf server API. */
public final class Api {
    private Api() {}
    /**
     * Receives the running byte count and the Content-Length, which is -1 when the server declares
     * none.
     */
    public interface Progress { void onBytes(long bytes, long total); }

    public static String base(Context c) {
        // Strips trailing slashes so paths that begin with "/" join without a double slash; a site
        // URL ending in "//" loses both.
        return c.getString(R.string.site_url).replaceAll("/+$", "");
    }
    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("aether", Context.MODE_PRIVATE);
    }
    public static String token(Context c) {
        // Any failure reading or decrypting the stored token yields null, so an unreadable value
        // reads as signed out.
        try { return TokenVault.decrypt(prefs(c).getString("token", null)); }
        catch (Exception ignored) { return null; }
    }
    /**
     * Signed in only means a token could be read locally, not that the server still accepts it.
     */
    public static boolean signedIn(Context c) { return token(c) != null; }

    public static void saveToken(Context c, String token, String user) {
        SharedPreferences.Editor editor = prefs(c).edit();
        // A null token clears both the token and the cached user, which is how sign-out is
        // recorded.
        if (token == null) {
            editor.remove("token").remove("user");
        } else {
            try {
                editor.putString("token", TokenVault.encrypt(token));
                // A null user leaves any previously stored user value in place.
                if (user != null) editor.putString("user", TokenVault.encrypt(user));
            } catch (Exception exception) {
                // Encryption failure throws before apply, so the editor's changes are never
                // written.
                throw new IllegalStateException(
                    "Could not protect the sign-in session on this device", exception);
            }
        }
        editor.apply();
    }
    /**
     * Returns the user JSON stored by saveToken, or null when it is absent or cannot be decrypted
     * or parsed.
     */
    public static JSONObject user(Context c) {
        try {
            String serialized = TokenVault.decrypt(prefs(c).getString("user", null));
            return serialized == null ? null : new JSONObject(serialized);
        } catch (Exception ignored) { return null; }
    }

    /**
     * Only configures the request: 20 s to connect, 90 s between reads, JSON accepted, token
     * attached when present. Nothing is sent until the caller writes a body or reads the status.
     */
    private static HttpURLConnection open(Context c, String path, String method) throws Exception {
        HttpURLConnection h = (HttpURLConnection) new URL(base(c) + path).openConnection();
        h.setRequestMethod(method); h.setConnectTimeout(20000); h.setReadTimeout(90000);
        h.setRequestProperty("Accept", "application/json");
        String t = token(c); if (t != null) h.setRequestProperty("Authorization", "Bearer " + t);
        return h;
    }
    /**
     * Reads until read returns no more bytes, closes the stream, and decodes the whole body as
     * UTF-8.
     */
    private static String readAll(InputStream input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[8192]; int n;
        while ((n = input.read(b)) > 0) out.write(b, 0, n); input.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
    /**
     * Uses the error stream for codes of 400 and above because getInputStream throws for them. An
     * error becomes an ApiException with the JSON "error" field when present, else "HTTP <code>";
     * a 404 with body {"error":"Not found"} throws status 404 with message "Not found". A success
     * body must be JSON, so an empty one throws JSONException.
     */
    private static JSONObject body(HttpURLConnection h) throws Exception {
        int code = h.getResponseCode();
        InputStream s = code >= 400 ? h.getErrorStream() : h.getInputStream();
        String text = s == null ? "" : readAll(s);
        if (code >= 400) {
            String msg = "HTTP " + code;
            try { msg = new JSONObject(text).optString("error", msg); } catch (Exception ignored) {}
            throw new ApiException(code, msg);
        }
        return new JSONObject(text);
    }
    /**
     * Request timeout, bad gateway, service unavailable and gateway timeout statuses, plus
     * network-level exceptions, are worth retrying; statuses such as 401 or 404 are final.
     */
    static boolean transientReadFailure(Exception failure) {
        if (failure instanceof ApiException) {
            int status = ((ApiException) failure).status;
            return status == 408 || status == 502 || status == 503 || status == 504;
        }
        return failure instanceof UnknownHostException
            || failure instanceof SocketTimeoutException
            || failure instanceof ConnectException
            || failure instanceof SocketException;
    }
    static void waitBeforeReadRetry(int attempt) throws InterruptedException {
        // Waits 600 ms after the first failure and 1500 ms after the second.
        Thread.sleep(attempt == 0 ? 600 : 1500);
    }
    public static JSONObject getJson(Context c, String path) throws Exception {
        // Attempts 0, 1 and 2 allow at most three tries. The third failure, or any non-transient
        // one, is rethrown unchanged.
        for (int attempt = 0; ; attempt++) {
            // Each attempt disconnects its own connection in finally, including after a successful
            // return.
            HttpURLConnection h = null;
            try { h = open(c, path, "GET"); return body(h); }
            catch (Exception failure) {
                if (attempt >= 2 || !transientReadFailure(failure)) throw failure;
                waitBeforeReadRetry(attempt);
            }
            finally { if (h != null) h.disconnect(); }
        }
    }
    public static JSONObject postJson(Context c, String path, JSONObject payload) throws Exception {
        HttpURLConnection h = open(c, path, "POST"); h.setDoOutput(true);
        h.setRequestProperty("Content-Type", "application/json");
        OutputStream out = h.getOutputStream();
        // A null payload sends an empty body.
        out.write((payload == null ? new byte[0] : payload.toString().getBytes(StandardCharsets.UTF_8)));
        // Closing the stream finishes the body before body reads the response.
        out.close(); return body(h);
    }
    public static JSONObject put(Context c, String path, JSONObject payload) throws Exception {
        HttpURLConnection h = open(c, path, "PUT"); h.setDoOutput(true);
        h.setRequestProperty("Content-Type", "application/json");
        OutputStream out = h.getOutputStream();
        out.write((payload == null ? new byte[0] : payload.toString().getBytes(StandardCharsets.UTF_8)));
        out.close(); return body(h);
    }

    public static JSONObject delete(Context c, String path) throws Exception {
        return body(open(c, path, "DELETE"));
    }
    public static JSONObject patch(Context c, String path, JSONObject payload) throws Exception {
        HttpURLConnection h = open(c, path, "PATCH"); h.setDoOutput(true);
        h.setRequestProperty("Content-Type", "application/json");
        OutputStream output = h.getOutputStream();
        // The payload is serialized directly, so it must not be null here.
        output.write(payload.toString().getBytes(StandardCharsets.UTF_8)); output.close();
        return body(h);
    }
    public static Bitmap getBitmap(Context c, String path) throws Exception {
        // Decoding is delegated with the base URL, path, token and 1536. A 404 maps to null so a
        // missing image is not an error.
        try { return NativeImageLoader.load(base(c), path, token(c), 1536); }
        catch (ApiException failure) { if (failure.status == 404) return null; throw failure; }
    }
    /**
     * Streams the response into destination instead of parsing JSON. In finally it closes
     * destination and disconnects whether or not the transfer succeeded, so the caller gives up
     * the stream.
     */
    public static long download(Context c, String path, OutputStream destination, Progress progress) throws Exception {
        HttpURLConnection h = open(c, path, "GET"); long total = 0; byte[] buffer = new byte[65536]; int n;
        try {
            // Overrides the JSON Accept header set by open and asks for identity encoding, so
            // Content-Length counts the bytes actually read and the completeness check holds.
            h.setRequestProperty("Accept", "*/*");
            h.setRequestProperty("Accept-Encoding", "identity");
            int code = h.getResponseCode();
            // Any status other than 200, including other 2xx codes, fails with the server's
            // "error" text when it can be read.
            if (code != 200) {
                String msg = "HTTP " + code;
                try {
                    InputStream error = h.getErrorStream();
                    if (error != null) try (error) { msg = new JSONObject(readAll(error)).optString("error", msg); }
                } catch (Exception ignored) {}
                throw new ApiException(code, msg);
            }
            long contentLength = h.getContentLengthLong();
            try (InputStream source = h.getInputStream()) {
                int chunk = 0;
                while ((n = source.read(buffer)) != -1) {
                    // Zero-length reads are skipped so they do not count as chunks.
                    if (n == 0) continue;
                    destination.write(buffer, 0, n); total += n;
                    // Reports on every eighth chunk of up to 64 KiB, so at most once per 512 KiB.
                    if (progress != null && (++chunk % 8) == 0) progress.onBytes(total, contentLength);
                }
                destination.flush();
                // When a length was declared, any mismatch fails: 1,000,000 declared but 999,424
                // received throws.
                if (contentLength >= 0 && total != contentLength) {
                    throw new IOException("Incomplete download");
                }
            }
            // A final report after success gives the exact total even when the chunk count is not
            // a multiple of eight.
            if (progress != null) progress.onBytes(total, contentLength);
        } finally {
            try { destination.close(); } finally { h.disconnect(); }
        }
        return total;
    }

    public static JSONObject exchange(Context c, String code) throws Exception {
        HttpURLConnection h = open(c, "/api/native/exchange", "POST"); h.setDoOutput(true);
        h.setRequestProperty("Content-Type", "application/json");
        // The code is trimmed and the session is labelled "Android app". The response is returned
        // unsaved, so storing a token is left to the caller.
        JSONObject p = new JSONObject(); p.put("code", code.trim()); p.put("label", "Android app");
        OutputStream out = h.getOutputStream(); out.write(p.toString().getBytes(StandardCharsets.UTF_8)); out.close();
        return body(h);
    }
    /**
     * Asks the server to revoke the token and ignores any failure, then clears local credentials
     * anyway, so sign-out still works offline. The zero fixed length sends an empty POST, and
     * getResponseCode forces the request out.
     */
    public static void revoke(Context c) { try { HttpURLConnection h = open(c, "/api/native/revoke", "POST");
        h.setDoOutput(true); h.setFixedLengthStreamingMode(0); h.getResponseCode(); } catch (Exception ignored) {}
        saveToken(c, null, null);
    }

    /**
     * Sends the book as a "file" part, plus a "generatedCover" JPEG part for PDFs and audio. The
     * file is copied in 64 KiB chunks rather than loaded whole.
     */
    public static JSONObject upload(Context c, Uri uri) throws Exception {
        String name = displayName(c, uri);
        String type = c.getContentResolver().getType(uri);
        // The resolver's type takes precedence; guessType only fills in from the extension.
        if (type == null) type = guessType(name);
        String boundary = "----Aether" + System.currentTimeMillis();
        String lower = name.toLowerCase(Locale.ROOT);
        // A PDF is recognised by MIME type or a .pdf name, audio by an audio/ type or a .m4b, .m4a
        // or .mp3 name. Other formats get no cover part.
        byte[] cover = ("application/pdf".equalsIgnoreCase(type) || lower.endsWith(".pdf"))
            ? PdfCover.create(c, uri)
            : ((type.startsWith("audio/") || lower.endsWith(".m4b") || lower.endsWith(".m4a") || lower.endsWith(".mp3"))
                ? AudioCover.create(c, uri) : null);
        HttpURLConnection h = open(c, "/api/books", "POST"); h.setRequestMethod("POST");
        // Chunked mode avoids buffering the whole body to compute a Content-Length.
        h.setDoOutput(true); h.setChunkedStreamingMode(65536);
        h.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = h.getOutputStream()) {
            write(out, "--" + boundary + "\r\n");
            // Double quotes are removed so the name cannot end the quoted filename early.
            write(out, "Content-Disposition: form-data; name=\"file\"; filename=\"" + name.replace("\"", "") + "\"\r\n");
            write(out, "Content-Type: " + type + "\r\n\r\n");
            try (InputStream input = c.getContentResolver().openInputStream(uri)) {
                // openInputStream can return null; that case is reported with the display name.
                if (input == null) throw new IllegalStateException("Could not read " + name);
                byte[] buf = new byte[65536]; int n; while ((n = input.read(buf)) > 0) out.write(buf, 0, n);
            }
            if (cover != null) {
                // The leading CRLF ends the previous part's binary data before the next boundary.
                write(out, "\r\n--" + boundary + "\r\n");
                write(out, "Content-Disposition: form-data; name=\"generatedCover\"; filename=\"cover.jpg\"\r\n");
                write(out, "Content-Type: image/jpeg\r\n\r\n"); out.write(cover);
            }
            // The boundary followed by "--" closes the multipart body.
            write(out, "\r\n--" + boundary + "--\r\n");
        }
        return body(h);
    }


    // Hard ceiling on a file downloaded for on-device cover recovery, so it cannot fill storage.
    private static final long MAX_RECOVERY_DOWNLOAD_BYTES = 100L * 1024L * 1024L;

    /**
     * For a PDF, downloads the book to a cache file, renders a cover from it on the device and
     * posts it with kind "pdf". Returns the server's "status", or "no-artwork" without contacting
     * the server when no cover could be made. Other books go to recoverStoredCover without a
     * download.
     */
    static String recoverCover(Context context, String id, boolean pdf) throws Exception {
        String bookPath = "/api/books/" + Uri.encode(id);
        // Audiobook artwork is recovered by the server from its stored file.
        if (!pdf) return recoverStoredCover(context, id, "audio-embedded");
        File temporary = File.createTempFile(
            "cover-recovery-",
            pdf ? ".pdf" : ".audio",
            context.getCacheDir());
        try {
            // The stream counts bytes and refuses any chunk that would pass the cap: with
            // 104,800,000 bytes written, a 65,536-byte chunk reaches 104,865,536, above
            // 104,857,600, and throws before writing.
            try (FileOutputStream destination = new FileOutputStream(temporary) {
                private long written;
                @Override public void write(byte[] buf, int off, int len) throws IOException {
                    if (written + len > MAX_RECOVERY_DOWNLOAD_BYTES) {
                        throw new IOException("This file is too large for on-device cover recovery");
                    }
                    super.write(buf, off, len);
                    // The count advances only after the write succeeds.
                    written += len;
                }
            }) {
                download(context, bookPath + (pdf ? "/file" : "/audio"), destination, null);
            }

            Uri local = Uri.fromFile(temporary);
            byte[] cover = pdf ? PdfCover.create(context, local) : AudioCover.create(context, local);
            // No cover means no upload request is made.
            if (cover == null) return "no-artwork";

            // A random UUID boundary makes a clash with the JPEG bytes unlikely.
            String boundary = "----Aether" + UUID.randomUUID();
            HttpURLConnection connection = open(
                context,
                bookPath + "/cover/recover",
                "POST");
            try {
                connection.setDoOutput(true);
                connection.setRequestProperty(
                    "Content-Type",
                    "multipart/form-data; boundary=" + boundary);
                try (OutputStream output = connection.getOutputStream()) {
                    write(output, "--" + boundary
                        + "\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\n"
                        + (pdf ? "pdf" : "audio"));
                    write(output,
                        "\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"generatedCover\"; "
                            + "filename=\"cover.jpg\"\r\n"
                            + "Content-Type: image/jpeg\r\n\r\n");
                    output.write(cover);
                    write(output, "\r\n--" + boundary + "--\r\n");
                }
                // getString throws JSONException if the reply lacks "status".
                return body(connection).getString("status");
            } finally {
                connection.disconnect();
            }
        } finally {
            // The temporary file is a local copy of the private book file.
            temporary.delete();
        }
    }

    /**
     * Asks the server to recover a cover from its own stored file. Only a "kind" form field is
     * sent, and the reply's "status" string is returned.
     */
    static String recoverStoredCover(
        Context context,
        String id,
        String kind
    ) throws Exception {
        String boundary = "----Aether" + UUID.randomUUID();
        HttpURLConnection connection = open(
            context,
            "/api/books/" + Uri.encode(id) + "/cover/recover",
            "POST");
        try {
            connection.setDoOutput(true);
            connection.setRequestProperty(
                "Content-Type",
                "multipart/form-data; boundary=" + boundary);
            try (OutputStream output = connection.getOutputStream()) {
                write(output, "--" + boundary
                    + "\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\n"
                    + kind
                    + "\r\n--" + boundary + "--\r\n");
            }
            return body(connection).getString("status");
        } finally {
            connection.disconnect();
        }
    }
    /**
     * Carries the HTTP status so callers such as transientReadFailure and getBitmap can branch on
     * it. The message is the server's error text or "HTTP <code>".
     */
    public static class ApiException extends Exception {
        public final int status;
        ApiException(int status, String message) { super(message); this.status = status; }
    }
    /**
     * Fallback based on the extension only; unknown extensions are sent as
     * application/octet-stream.
     */
    private static String guessType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".epub")) return "application/epub+zip";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".docx")) return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
        if (n.endsWith(".txt")) return "text/plain";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".m4b") || n.endsWith(".m4a")) return "audio/mp4";
        return "application/octet-stream";
    }
    private static void write(OutputStream out, String value) throws Exception {
        out.write(value.getBytes(StandardCharsets.UTF_8));
    }
    /**
     * Prefers the provider's DISPLAY_NAME, then the URI's last path segment, then "book", so the
     * result is never null or empty. Query failures fall through to those fallbacks.
     */
    public static String displayName(Context c, Uri uri) {
        String result = null;
        try (Cursor cursor = c.getContentResolver().query(
            uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) result = cursor.getString(0);
        } catch (Exception ignored) {}
        if (result == null || result.isEmpty()) result = uri.getLastPathSegment();
        return result == null || result.isEmpty() ? "book" : result;
    }
}
