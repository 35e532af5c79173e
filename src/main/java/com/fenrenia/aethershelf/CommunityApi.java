/*
 * Routes the community area's requests to Api. get and json pick the Api call by HTTP method name,
 * and image fetches a picture through Api.download into a size-capped buffer before decoding it to
 * the screen's width. Any method other than POST, PUT, PATCH or DELETE throws
 * IllegalArgumentException before a request is made.
 */
package com.fenrenia.aethershelf;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

/** The community area's calls, passed to Api's request code. */
public final class CommunityApi {
    private CommunityApi() {}

    public static JSONObject get(Context c, String path) throws Exception { return Api.getJson(c, path); }

    public static JSONObject json(Context c, String path, String method, JSONObject body) throws Exception {
        switch (method) {
            case "POST": return Api.postJson(c, path, body);
            case "PUT": return Api.put(c, path, body);
            case "PATCH": return Api.patch(c, path, body);
            case "DELETE": return Api.delete(c, path);
            default: throw new IllegalArgumentException("Unsupported method " + method);
        }
    }

    /** Downloads an image from the server, refusing one larger than maxBytes. */
    public static Bitmap image(Context c, String url, int maxBytes) throws Exception {
        String base = Api.base(c);
        // A full address under the server base is cut to its path, so "base + /covers/a.jpg"
        // becomes "/covers/a.jpg"; anything else must already be a path starting with "/" or the
        // call fails here.
        String path = url.startsWith(base) ? url.substring(base.length()) : url;
        if (!path.startsWith("/")) throw new IOException("Unsupported image address");
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override public synchronized void write(byte[] b, int off, int len) {
                // Checked before each block is buffered, so the download stops as soon as the
                // total would pass the cap: with maxBytes 1000, count 900 and len 200 this throws
                // and nothing more is kept.
                if (count + len > maxBytes) throw new IllegalStateException("Image exceeds " + maxBytes + " bytes");
                super.write(b, off, len);
            }
        };
        Api.download(c, path, out, null);
        // Decoded against the display's pixel width.
        return NativeImageLoader.decode(out.toByteArray(), c.getResources().getDisplayMetrics().widthPixels);
    }
}
