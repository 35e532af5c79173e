package com.fenrenia.aethershelf;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the stand-in server of stubs/server once per test run at R.string.site_url's port, in a
 * class loader of its own that gives it org.json's library rather than Android's copy.
 */
final class StubServer {
    static final File DATA = new File(System.getProperty("stub.data", "target/stub-data"));
    private static Object db;

    /** A fresh one-time sign-in code for the account, with the server running. */
    static synchronized String code(String account) throws Exception {
        if (db == null) db = System.getProperties().get("stub.server"); // started in another Robolectric sandbox of this JVM
        if (db == null) {
            List<URL> urls = new ArrayList<>();
            for (String path : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
                if (!path.contains("android-all")) urls.add(new File(path).toURI().toURL());
            ClassLoader loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.site_url)).getPort();
            allowPatch();
            if (DATA.exists()) try (Stream<Path> files = Files.walk(DATA.toPath())) { // each run starts empty
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
            db = loader.loadClass("stubserver.Server").getMethod("start", File.class, int.class).invoke(null, DATA, port);
            System.getProperties().put("stub.server", db);
        }
        return (String) db.getClass().getMethod("issueCode", String.class).invoke(db, account);
    }

    /** The running server's owner claim code, as its console prints it (Db.ownerClaimCode()). */
    static synchronized String ownerClaimCode() throws Exception { return (String) db.getClass().getMethod("ownerClaimCode").invoke(db); }

    /**
     * Android's HttpURLConnection sends PATCH (Api.patch); the JDK's, which runs the app here,
     * refuses it unless its list of methods names it: TRACE, which the app never sends, gives way.
     */
    static void allowPatch() throws Exception {
        Class<?> type = Class.forName("sun.misc.Unsafe");
        Field f = type.getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        Field methods = java.net.HttpURLConnection.class.getDeclaredField("methods");
        String[] list = (String[]) type.getMethod("getObject", Object.class, long.class).invoke(unsafe,
            type.getMethod("staticFieldBase", Field.class).invoke(unsafe, methods), type.getMethod("staticFieldOffset", Field.class).invoke(unsafe, methods));
        list[Arrays.asList(list).indexOf("TRACE")] = "PATCH";
    }

    /** Gives the account owner access on the stand-in server, or takes it away (a claim works once only). */
    static void owner(String account, boolean owner) throws Exception {
        code(account);
        Object a = db.getClass().getMethod("accountNamed", String.class).invoke(db, account);
        a.getClass().getMethod("put", String.class, boolean.class).invoke(a, "owner", owner);
        db.getClass().getMethod("save").invoke(db);
    }

    /** Signs the account in at the launcher with a fresh code, as the user types it; returns the shelf once it shows. */
    static MainActivity signIn(String account) throws Exception { return signInWith(code(account)); }

    /** Signs in at the launcher with this code; returns the shelf once it shows. */
    static MainActivity signInWith(String code) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        find(main.getWindow().getDecorView(), EditText.class, null).setText(code);
        find(main.getWindow().getDecorView(), Button.class, "Sign in").performClick();
        await(() -> find(main.getWindow().getDecorView(), Button.class, "Add a book") != null);
        return main;
    }

    /** Adds the file through the shelf's "Add a book", as the document picker hands it back; waits for its title. */
    static void shelve(MainActivity main, String name, byte[] data, String title) throws Exception {
        File file = new File(DATA, name);
        Files.write(file.toPath(), data);
        find(main.getWindow().getDecorView(), Button.class, "Add a book").performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await(() -> find(main.getWindow().getDecorView(), TextView.class, title) != null);
    }

    /** Runs the main looper until the condition holds, while worker threads talk to the server. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1200; i++) { // up to 30 s on a busy machine
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(25);
        }
        fail("timed out");
    }

    static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || root instanceof TextView && text.contentEquals(((TextView) root).getText()))) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
