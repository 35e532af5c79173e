package com.fenrenia.aethershelf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;

final class NativeImageLoader {
  private static final int MAX_BYTES = 8 * 1024 * 1024;
  private static final long MAX_PIXELS = 40_000_000L;
  private NativeImageLoader() {}

  /**
   * The first pass reads only the dimensions, and the input is rejected above 40M pixels. The
   * sample size then doubles until the longest side divided by it is at most the limit and the
   * sampled pixel count is at most 12M. For example, a 6000x4000 image with a target of 1896 stops
   * at 4, which gives about 1500x1000.
   */
  static Bitmap decode(byte[] data, int targetWidth) throws IOException {
    if (data == null || data.length == 0 || data.length > MAX_BYTES) throw new IOException("Image exceeds supported size");
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
    long pixels = (long) bounds.outWidth * bounds.outHeight;
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || pixels > MAX_PIXELS) throw new IOException("Unsupported image dimensions");
    BitmapFactory.Options decode = new BitmapFactory.Options();
    int sample = 1, limit = Math.max(256, Math.min(3072, targetWidth));
    while (Math.max(bounds.outWidth, bounds.outHeight) / sample > limit
        || pixels / ((long) sample * sample) > 12_000_000L) sample *= 2;
    decode.inSampleSize = sample;
    Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
    if (bmp == null) throw new IOException("Image could not be decoded");
    return bmp;
  }

  static Bitmap load(String serverUrl, String src, String token, int targetWidth) throws Exception {
    if (src == null || src.isEmpty()) throw new IOException("Image source missing");
    if (src.startsWith("data:")) {
      int comma = src.indexOf(',');
      // Only base64 JPEG, PNG, GIF or WebP are accepted, and the payload length after the comma is
      // capped before decoding.
      if (comma < 0 || !src.substring(0, comma).matches("(?i)data:image/(jpeg|png|gif|webp);base64") || src.length() - comma > 11_184_818) {
        throw new IOException("Unsupported inline image");
      }
      return decode(Base64.decode(src.substring(comma + 1), Base64.DEFAULT), targetWidth);
    }
    URL base = new URL(serverUrl + "/");
    URL resolved = new URL(base, src);
    // Ports are compared after filling in the protocol default, so an explicit :443 matches an
    // https URL with no port.
    boolean sameOrigin = base.getProtocol().equals(resolved.getProtocol())
        && base.getHost().equalsIgnoreCase(resolved.getHost())
        && port(base) == port(resolved);
    boolean localDevelopment = sameOrigin && "http".equals(resolved.getProtocol()) && "127.0.0.1".equals(resolved.getHost());
    if (!"https".equals(resolved.getProtocol()) && !localDevelopment) throw new IOException("Unsupported image address");
    // Attempt 0 may retry once after Api.waitBeforeReadRetry, and a failure on attempt 1 is
    // rethrown. The finally block disconnects every attempt.
    for (int attempt = 0;; attempt++) {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) resolved.openConnection();
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(20000);
        connection.setRequestProperty("Accept", "image/*");
        // Redirects are not followed, so a 3xx response fails the status check as an ApiException.
        connection.setInstanceFollowRedirects(false);
        if (sameOrigin && token != null && !token.isEmpty()) connection.setRequestProperty("Authorization", "Bearer " + token);
        int status = connection.getResponseCode();
        if (status != 200) throw new Api.ApiException(status, "Image HTTP " + status);
        // The declared length is -1 when unknown, and then only the streaming cap limits the read.
        long declared = connection.getContentLengthLong();
        if (declared > MAX_BYTES) throw new IOException("Image exceeds download limit");
        try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
          byte[] chunk = new byte[8192]; int n;
          while ((n = in.read(chunk)) != -1) {
            // The running check stops at 8 MiB even when the header is missing or understates the
            // size.
            if (out.size() + n > MAX_BYTES) throw new IOException("Image exceeds download limit");
            out.write(chunk, 0, n);
          }
          // A short body is raised as a SocketException, so it goes through the same retry check
          // as other network errors.
          if (declared >= 0 && declared != out.size()) throw new SocketException("Incomplete image download");
          return decode(out.toByteArray(), targetWidth);
        }
      } catch (Exception failure) {
        if (attempt >= 1 || !Api.transientReadFailure(failure)) throw failure;
        Api.waitBeforeReadRetry(attempt);
      } finally { if (connection != null) connection.disconnect(); }
    }
  }

  private static int port(URL url) { return url.getPort() == -1 ? url.getDefaultPort() : url.getPort(); }
}
