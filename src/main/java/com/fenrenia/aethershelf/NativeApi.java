package com.fenrenia.aethershelf;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** Text responses, such as a chapter's HTML, fetched through Api's download path. */
public final class NativeApi {
    private NativeApi() {}
    public static String getText(Context c, String path) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Api.download(c, path, out, null);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
