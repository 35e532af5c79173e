/*
 * The stand-in server's storage: one JSON document kept in DIR/db.json, uploaded and generated
 * files in DIR/files. Collections are JSON arrays under the root; every change is saved at once.
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Db {
    final File dir;
    final File files;
    private final JSONObject root;
    private static final SecureRandom RANDOM = new SecureRandom();

    Db(File dir) throws Exception {
        this.dir = dir;
        this.files = new File(dir, "files");
        dir.mkdirs();
        files.mkdirs();
        File f = new File(dir, "db.json");
        root = f.exists() ? new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        if (!root.has("ownerClaimCode")) { root.put("ownerClaimCode", random(8)); save(); }
    }

    /** The named collection, created empty when absent. Callers hold the Db lock while changing it. */
    public synchronized JSONArray list(String name) {
        if (!root.has(name)) root.put(name, new JSONArray());
        return root.getJSONArray(name);
    }
    /** The named collection's objects in order: a new list of the stored objects. */
    public synchronized List<JSONObject> objects(String name) {
        JSONArray a = list(name);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }
    /** The named object (a map keyed by string), created empty when absent. */
    public synchronized JSONObject map(String name) {
        if (!root.has(name)) root.put(name, new JSONObject());
        return root.getJSONObject(name);
    }
    public synchronized long nextId() {
        long id = root.optLong("nextId", 1);
        root.put("nextId", id + 1);
        return id;
    }
    public synchronized JSONObject find(String collection, long id) {
        JSONArray a = list(collection);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optLong("id") == id) return a.getJSONObject(i);
        return null;
    }
    public synchronized boolean remove(String collection, long id) {
        JSONArray a = list(collection);
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optLong("id") == id) { a.remove(i); return true; }
        return false;
    }
    public synchronized void save() {
        try {
            File tmp = new File(dir, "db.json.tmp");
            Files.write(tmp.toPath(), root.toString(1).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp.toPath(), new File(dir, "db.json").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }
    public synchronized String ownerClaimCode() { return root.getString("ownerClaimCode"); }

    /** A one-time sign-in code for the account (created on first use). Written to db.json. */
    public synchronized String issueCode(String account) {
        String code = random(8);
        map("codes").put(code, account);
        accountNamed(account);
        save();
        return code;
    }
    /** The account record with this name, created on first use. */
    public synchronized JSONObject accountNamed(String name) {
        JSONArray a = list("accounts");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).optString("email").equals(name)) return a.getJSONObject(i);
        JSONObject acc = new JSONObject().put("id", nextId()).put("email", name).put("name", name.replaceAll("@.*", ""))
            .put("createdAt", System.currentTimeMillis()).put("owner", false);
        a.put(acc);
        save();
        return acc;
    }
    public static String random(int length) {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return b.toString();
    }
}
