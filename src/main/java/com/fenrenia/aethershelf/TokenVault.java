/*
 * Encrypts and decrypts strings with one AES-256 key, made on first use and kept as the 32 raw
 * bytes of token.key in the application's files directory. key() caches the key in a static field
 * under the class lock, so encrypt and decrypt share one key per process and read the file only
 * once. encrypt draws a fresh random IV for each value, so sealing the same text twice gives
 * different strings.
 */
package com.fenrenia.aethershelf;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Protects the stored sign-in token and user with AES-GCM. The key lives in the app's private
 * files directory; a value is Base64 of a 12-byte IV followed by the ciphertext and tag.
 */
public final class TokenVault {
    private TokenVault() {}
    private static SecretKey key;

    private static synchronized SecretKey key() throws Exception {
        if (key != null) return key;
        // Callers hand in no Context, so the running application is asked for its files directory.
        Context app = (Context) Class.forName("android.app.ActivityThread")
            .getMethod("currentApplication").invoke(null);
        File file = new File(app.getFilesDir(), "token.key");
        // A missing file reads as length 0. A file of any length other than 32 is overwritten with
        // a new key, after which values sealed under the old key no longer decrypt.
        if (file.length() == 32) {
            key = new SecretKeySpec(Files.readAllBytes(file.toPath()), "AES");
        } else {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            key = generator.generateKey();
            try (FileOutputStream out = new FileOutputStream(file)) { out.write(key.getEncoded()); }
        }
        return key;
    }

    public static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String stored) throws Exception {
        if (stored == null) return null;
        byte[] data = Base64.decode(stored, Base64.NO_WRAP);
        // 12 IV bytes plus the 16-byte tag is the shortest possible value, and it is the size an
        // empty string seals to.
        if (data.length < 12 + 16) throw new IllegalArgumentException("Unreadable sealed value");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
        // doFinal checks the tag first, so an altered value or one sealed under another key throws
        // instead of returning text.
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }
}
