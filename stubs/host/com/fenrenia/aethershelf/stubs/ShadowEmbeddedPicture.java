/*
 * A stand-in for the device's media extractor under Robolectric: android-all has no native
 * MediaMetadataRetriever, so getEmbeddedPicture gave null for every file. This shadow keeps
 * Robolectric's own retriever shadow and adds getEmbeddedPicture for files opened by Context and
 * Uri: the picture of an ID3v2.3/2.4 APIC frame, or null. Registered in robolectric.properties.
 */
package com.fenrenia.aethershelf.stubs;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** MediaMetadataRetriever's embedded picture read from the ID3 tag for host tests. */
@Implements(MediaMetadataRetriever.class)
public class ShadowEmbeddedPicture extends ShadowMediaMetadataRetriever {
    private byte[] file;

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        super.setDataSource(context, uri);
        try (InputStream in = context.getContentResolver().openInputStream(uri)) { file = in.readAllBytes(); }
        catch (Exception e) { file = null; }
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        byte[] d = file;
        if (d == null || d.length < 10 || !new String(d, 0, 3, StandardCharsets.ISO_8859_1).equals("ID3")) return null;
        try {
            int end = 10 + syncsafe(d, 6);
            for (int p = 10; p + 10 <= end; ) {
                int size = d[3] >= 4 ? syncsafe(d, p + 4) : ByteBuffer.wrap(d, p + 4, 4).getInt();
                if (size <= 0) return null;
                if (new String(d, p, 4, StandardCharsets.ISO_8859_1).equals("APIC")) {
                    // Text encoding, MIME type, picture type and description come before the picture.
                    int q = p + 10, encoding = d[q++];
                    while (d[q++] != 0) {}
                    q++;
                    if (encoding == 1 || encoding == 2) { while (d[q] != 0 || d[q + 1] != 0) q += 2; q += 2; }
                    else while (d[q++] != 0) {}
                    return Arrays.copyOfRange(d, q, p + 10 + size);
                }
                p += 10 + size;
            }
        } catch (RuntimeException ignored) {}
        return null;
    }

    private static int syncsafe(byte[] d, int p) {
        return (d[p] & 0x7F) << 21 | (d[p + 1] & 0x7F) << 14 | (d[p + 2] & 0x7F) << 7 | d[p + 3] & 0x7F;
    }
}
