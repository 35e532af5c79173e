/*
 * Stand-in for the app's web server: a small HTTPS server on this machine that keeps its data in
 * one JSON file (db.json) and a files folder, and computes every answer from what it is sent.
 * Usage: java stubserver.Server [--data DIR] [--port 8443] [code ACCOUNT]: with "code" it only issues a
 * sign-in code (server stopped); while it runs, a line "code ACCOUNT" on its console issues one.
 * At first start it makes a self-signed certificate for localhost (keystore.p12) and the trust
 * store the app is run with (trust.p12, password "changeit"), and prints the owner claim code.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {
    /** One area of the API: returns true when it answered the request. */
    public interface Module { boolean handle(Request r) throws Exception; }

    final Db db;
    final List<Module> modules = new ArrayList<>();

    Server(Db db) {
        this.db = db;
        modules.add(new BooksModule(db));
        modules.add(new CommunityModule(db));
        modules.add(new PressModule(db));
        modules.add(new OwnerModule(db));
    }

    public static void main(String[] args) throws Exception {
        File data = new File("stub-data");
        int port = 8443;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--data")) data = new File(args[++i]);
            else if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else if (args[i].equals("code")) {
                Db db = new Db(data);
                System.out.println(db.issueCode(args[++i]));
                return;
            }
        }
        Db db = start(data, port);
        System.out.println("Stand-in server on https://localhost:" + port + " (data " + data + "); type: code ACCOUNT");
        java.io.BufferedReader console = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+");
            if (words.length == 2 && words[0].equals("code")) System.out.println(db.issueCode(words[1]));
        }
    }

    /** Starts serving; returns the store, through which a caller in the same process issues codes. */
    public static Db start(File data, int port) throws Exception {
        data.mkdirs();
        Db db = new Db(data);
        File keystore = new File(data, "keystore.p12");
        if (!keystore.exists()) makeCertificate(data);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        Server server = new Server(db);
        http.createContext("/", server::serve);
        http.setExecutor(Executors.newFixedThreadPool(8));
        http.start();
        System.out.println("Owner claim code: " + db.ownerClaimCode());
        return db;
    }

    private static void makeCertificate(File data) throws Exception {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        run(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", new File(data, "keystore.p12").getPath(), "-storepass", "changeit");
        File cert = new File(data, "stub.crt");
        run(keytool, "-exportcert", "-alias", "stub", "-keystore", new File(data, "keystore.p12").getPath(),
            "-storepass", "changeit", "-file", cert.getPath());
        run(keytool, "-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(), "-storetype", "PKCS12",
            "-keystore", new File(data, "trust.p12").getPath(), "-storepass", "changeit");
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + String.join(" ", command));
    }

    private void serve(HttpExchange exchange) {
        Request r = null;
        try {
            r = new Request(exchange, db);
            for (Module m : modules) if (m.handle(r)) return;
            r.error(404, "Not found");
        } catch (Request.Failure f) {
            if (r != null) r.error(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            if (r != null) r.error(500, String.valueOf(e.getMessage()));
        } finally {
            exchange.close();
        }
    }
}
