/*
 * Part of the stand-in server (stubs/server): the owner console (/api/owner/*) and the stand-in
 * for Google sign-in and Play Books (/api/google/*).
 */
package stubserver;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers owner console routes under /api/owner/ and, for /api/google/, links an account through a
 * one-time ticket and shelves a fixed list of three public-domain titles. This differs from Google
 * sign-in and Google Play Books: those authenticate the user at Google and return that user's own
 * library.
 */
final class OwnerModule implements Server.Module {
    private static final int PAGE = 20;
    /** The stand-in's Play Books purchases, all public domain: {volume id, author, title}. */
    private static final String[][] PLAY_BOOKS = {
        {"pd-austen-pride", "Jane Austen", "Pride and Prejudice"},
        {"pd-melville-moby", "Herman Melville", "Moby-Dick"},
        {"pd-wells-time", "H. G. Wells", "The Time Machine"}};
    private final Db db;
    OwnerModule(Db db) { this.db = db; }

    @Override public boolean handle(Request r) throws Exception {
        if (r.path.startsWith("/api/google/")) return google(r);
        if (!r.path.startsWith("/api/owner/")) return false;
        if (r.is("GET", "/api/owner/status")) {
            JSONObject me = r.account();
            synchronized (db) {
                return r.json(new JSONObject().put("email", me.optString("email")).put("accountId", id(me))
                    .put("isOwner", me.optBoolean("owner")).put("emailOnList", false).put("claimAvailable", !hasOwner()));
            }
        }
        if (r.is("POST", "/api/owner/claim")) {
            JSONObject me = r.account();
            String code = r.json().optString("code").trim();
            synchronized (db) {
                if (!code.equalsIgnoreCase(db.ownerClaimCode())) throw new Request.Failure(403, "That claim code is not right");
                if (hasOwner()) throw new Request.Failure(409, "This deployment already has an owner");
                owner(me, "Claimed with the claim code", "claim code");
                audit(me, "Owner access claimed", me.optString("email"));
                db.save();
            }
            return r.ok();
        }
        JSONObject me = r.owner();
        synchronized (db) {
            if (r.is("GET", "/api/owner/overview")) return r.json(overview(r));
            if (r.is("GET", "/api/owner/dashboard")) return r.json(dashboard());
            if (r.is("GET", "/api/owner/press-release")) return r.json(release());
            if (r.is("POST", "/api/owner/press-release")) {
                JSONObject b = r.json(), p = db.map("pressRelease");
                if (!b.optBoolean("confirm")) throw new Request.Failure(400, "Confirmation required");
                if (b.optLong("revision", -1) != p.optLong("revision")) throw new Request.Failure(409, "The release settings have changed; refresh and try again");
                boolean pub = b.optBoolean("publishingOpen"), co = b.optBoolean("checkoutOpen");
                if (co) throw new Request.Failure(409, "Checkout needs payment delivery, which this server does not have");
                p.put("publishingOpen", pub).put("checkoutOpen", false).put("revision", p.optLong("revision") + 1);
                audit(me, "Press release: publishing " + (pub ? "open" : "closed") + ", checkout closed", "Press");
                db.save();
                return r.json(release());
            }
            if (r.is("GET", "/api/owner/support")) {
                JSONArray out = new JSONArray();
                List<JSONObject> all = db.objects("supportReports");
                for (int i = all.size() - 1; i >= 0; i--) out.put(report(all.get(i)));
                return r.json(new JSONObject().put("reports", out));
            }
            if (r.is("PATCH", "/api/owner/support/*")) {
                JSONObject s = db.find("supportReports", r.id(3)), b = r.json();
                if (s == null) throw new Request.Failure(404, "Report not found");
                String status = b.optString("status", s.optString("status")), note = b.optString("note").trim();
                if (!status.matches("open|handled")) throw new Request.Failure(400, "status must be open or handled");
                JSONArray replies = s.has("replies") ? s.getJSONArray("replies") : new JSONArray();
                if (!note.isEmpty()) replies.put(new JSONObject().put("text", note).put("at", now()).put("by", me.optString("email")));
                s.put("status", status).put("replies", replies);
                audit(me, note.isEmpty() ? "Reader report marked " + status : "Replied to a reader report", "report " + s.optLong("id"));
                db.save();
                return r.json(new JSONObject().put("ok", true).put("report", report(s)));
            }
            if (r.is("GET", "/api/owner/accounts")) {
                String q = r.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT), after = r.query.getOrDefault("after", "");
                long from = after.matches("\\d+") ? Long.parseLong(after) : 0;
                JSONArray out = new JSONArray();
                Object next = JSONObject.NULL;
                for (JSONObject a : db.objects("accounts")) {
                    if (a.optLong("id") <= from || !q.isEmpty() && !a.optString("name").toLowerCase(Locale.ROOT).contains(q)
                        && !a.optString("email").equalsIgnoreCase(q) && !id(a).equals(q)) continue;
                    if (out.length() == PAGE) { next = out.getJSONObject(PAGE - 1).getString("user_id"); break; }
                    out.put(new JSONObject().put("user_id", id(a)).put("name", a.optString("name")).put("email", a.optString("email"))
                        .put("is_owner", a.optBoolean("owner") ? 1 : 0).put("shelf_count", count("books", b -> b.optLong("accountId") == a.optLong("id")))
                        .put("entitlement_count", entitlements(a).length())
                        .put("open_reports", count("supportReports", s -> s.optLong("accountId") == a.optLong("id") && open(s))));
                }
                return r.json(new JSONObject().put("accounts", out).put("next", next));
            }
            if (r.is("GET", "/api/owner/lookup")) {
                JSONObject a = account(r.query.getOrDefault("q", ""));
                if (a == null) return r.json(new JSONObject().put("account", JSONObject.NULL));
                JSONArray ents = new JSONArray(entitlements(a).toString()), imports = new JSONArray();
                for (Object e : ents) ((JSONObject) e).put("on_shelf", shelfCopy(a, ((JSONObject) e).optLong("workId")) != null ? 1 : 0);
                List<JSONObject> books = db.objects("books");
                for (int i = books.size() - 1; i >= 0 && imports.length() < 5; i--) {
                    JSONObject b = books.get(i);
                    if (b.optLong("accountId") == a.optLong("id") && imported(b))
                        imports.put(new JSONObject().put("file_name", b.optString("originalName")).put("source", b.optString("source", "upload"))
                            .put("detail", "Shelved as " + b.optString("title") + " (" + b.optString("format") + ")"));
                }
                return r.json(new JSONObject().put("account", new JSONObject().put("user_id", id(a)).put("name", a.optString("name"))
                    .put("email", a.optString("email"))).put("entitlements", ents).put("imports", imports));
            }
            if (r.is("POST", "/api/owner/entitlements")) return r.json(entitle(me, r.json()));
            if (r.is("POST", "/api/owner/grant") || r.is("POST", "/api/owner/revoke")) {
                boolean grant = r.path.endsWith("/grant");
                JSONObject b = r.json(), a = account(b.optString("userId"));
                if (a == null) throw new Request.Failure(404, "No account with that id");
                if (grant) owner(a, b.optString("note").trim(), me.optString("email"));
                else if (a.optLong("id") == me.optLong("id")) throw new Request.Failure(400, "You cannot revoke your own owner access");
                else { a.put("owner", false); a.remove("ownerNote"); a.remove("ownerGrantedAt"); a.remove("ownerGrantedBy"); }
                audit(me, grant ? "Owner access granted" : "Owner access revoked", a.optString("email") + " (" + id(a) + ")");
                db.save();
                return r.ok();
            }
        }
        return false;
    }

    /** A book that came as an upload or an import, not as an owner's gift. */
    private static boolean imported(JSONObject b) { return b.has("originalName") && !"owner grant".equals(b.optString("source")); }

    private JSONObject overview(Request r) {
        List<JSONObject> accounts = db.objects("accounts"), books = db.objects("books");
        JSONArray owners = new JSONArray(), recent = new JSONArray();
        for (JSONObject a : accounts) if (a.optBoolean("owner")) owners.put(new JSONObject().put("userId", id(a)).put("note", a.optString("ownerNote"))
            .put("grantedAt", a.optString("ownerGrantedAt")).put("grantedBy", a.optString("ownerGrantedBy")));
        List<JSONObject> newest = new ArrayList<>(accounts); newest.sort((x, y) -> Long.compare(y.optLong("createdAt"), x.optLong("createdAt")));
        for (JSONObject a : newest.subList(0, Math.min(5, newest.size())))
            recent.put(new JSONObject().put("who", a.optString("email")).put("user_id", id(a)).put("created_at", iso(a.opt("createdAt"))));
        JSONObject counts = new JSONObject().put("accounts", accounts.size()).put("books", books.size())
            .put("readable", count("books", b -> !b.isNull("file") && !b.optString("file").isEmpty()))
            .put("listed", count("works", w -> "published".equals(w.optString("status")))).put("works", db.objects("works").size())
            .put("storedBytes", books.stream().mapToLong(b -> b.optLong("size")).sum()).put("ingestEvents", count("books", OwnerModule::imported))
            .put("googleConnections", count("accounts", a -> a.has("google")));
        JSONObject config = new JSONObject().put("origin", "https://" + r.exchange.getRequestHeaders().getFirst("Host"))
            .put("termsVersion", PressModule.TERMS_VERSION).put("checkoutOpen", db.map("pressRelease").optBoolean("checkoutOpen"))
            .put("googleConfigured", true).put("inboxDomain", JSONObject.NULL).put("ownerEmailsConfigured", false).put("ownerSubsConfigured", false);
        return new JSONObject().put("counts", counts).put("owners", owners).put("config", config).put("recentAccounts", recent);
    }

    private JSONObject dashboard() {
        long ents = 0, missing = 0;
        for (JSONObject a : db.objects("accounts")) for (Object e : entitlements(a)) { ents++; if (shelfCopy(a, ((JSONObject) e).optLong("workId")) == null) missing++; }
        List<JSONObject> audit = db.objects("audit");
        JSONArray events = new JSONArray();
        for (int i = audit.size() - 1; i >= 0 && events.length() < 50; i--) events.put(audit.get(i));
        JSONObject health = new JSONObject().put("database", new File(db.dir, "db.json").isFile() ? "ok" : "not saved yet")
            .put("storage", db.files.canWrite() ? String.format(Locale.US, "ok, %.1f GiB free", db.files.getUsableSpace() / 1073741824d) : "not writable")
            .put("integrations", "Google Play Books: stand-in sign-in | Payments: not configured, checkout answers unpaid");
        JSONObject counts = new JSONObject().put("audiobooks", count("books", b -> "audio".equals(b.optString("format"))))
            .put("missingCovers", count("books", b -> b.isNull("cover") || b.optString("cover").isEmpty()))
            .put("openReports", count("supportReports", this::open)).put("reports", db.objects("supportReports").size())
            .put("entitlements", ents).put("missingEntitlementBooks", missing)
            .put("communityListings", count("listings", l -> "listed".equals(l.optString("status"))))
            .put("activeLoans", count("loans", l -> "active".equals(l.optString("status")) && l.optString("expiresAt").compareTo(now()) > 0));
        return new JSONObject().put("health", health).put("checkedAt", now()).put("counts", counts).put("audit", events);
    }

    private JSONObject release() {
        JSONObject p = db.map("pressRelease");
        boolean pub = p.optBoolean("publishingOpen"), co = p.optBoolean("checkoutOpen");
        return new JSONObject().put("publishingOpen", pub).put("checkoutOpen", co).put("publishingRequested", pub).put("checkoutRequested", co)
            .put("publishingLocked", false).put("checkoutLocked", false).put("paymentReady", false).put("revision", p.optLong("revision"));
    }

    /** A free owner grant of a published work: a copy of its manuscript goes on the reader's shelf. */
    private JSONObject entitle(JSONObject me, JSONObject b) throws Exception {
        String note = b.optString("note").trim();
        if (!b.optBoolean("confirm")) throw new Request.Failure(400, "Confirmation required");
        if (note.isEmpty()) throw new Request.Failure(400, "A support reason is required");
        JSONObject a = account(b.optString("accountId"));
        if (a == null) throw new Request.Failure(404, "No account with that id");
        JSONObject w = b.optString("workId").matches("\\d+") ? db.find("works", Long.parseLong(b.optString("workId"))) : null;
        JSONObject src = w == null ? null : db.find("books", w.optLong("bookId"));
        if (src == null || !"published".equals(w.optString("status"))) throw new Request.Failure(404, "No such published work");
        JSONObject reply = new JSONObject().put("workId", w.optLong("id")).put("title", w.optString("title")).put("alreadyOwned", false);
        if (shelfCopy(a, w.optLong("id")) != null) return reply.put("alreadyOwned", true);
        File cover = src.isNull("cover") || src.optString("cover").isEmpty() ? null : new File(db.files, src.optString("cover"));
        JSONObject author = db.find("authors", w.optLong("authorId"));
        String pen = author == null ? "" : author.optString("penName");
        JSONObject book = BooksModule.addBook(db, a, "work-" + w.optLong("id") + "." + src.optString("format"),
            Files.readAllBytes(new File(db.files, src.optString("file")).toPath()), cover != null && cover.isFile() ? Files.readAllBytes(cover.toPath()) : null);
        book.put("title", w.optString("title")).put("author", pen).put("workId", w.optLong("id")).put("authorId", w.optLong("authorId")).put("penName", pen).put("source", "owner grant");
        JSONObject e = null;
        for (Object o : entitlements(a)) if (((JSONObject) o).optLong("workId") == w.optLong("id")) e = (JSONObject) o;
        if (e == null) a.put("entitlements", entitlements(a).put(e = new JSONObject().put("workId", w.optLong("id"))));
        e.put("title", w.optString("title")).put("source", "Owner grant: " + note).put("grantedAt", now()).put("grantedBy", me.optString("email"));
        audit(me, "Work given: " + w.optString("title") + " (" + note + ")", a.optString("email") + " (" + id(a) + ")");
        db.save();
        return reply.put("bookId", book.optLong("id"));
    }

    private boolean google(Request r) {
        // A connection needs only an unused ticket issued by connect-ticket, and the ticket is
        // removed on first use. No Google account is asked for, unlike Google sign-in, where the
        // user signs in and consents at Google before the app receives a token.
        if (r.is("GET", "/api/google/start")) {
            synchronized (db) {
                String email = db.map("googleTickets").optString(r.query.getOrDefault("ticket", ""), null);
                if (email == null) { r.send(404, "text/html; charset=utf-8", page("This connection link is unknown or was already used.").getBytes(StandardCharsets.UTF_8)); return true; }
                db.map("googleTickets").remove(r.query.get("ticket"));
                db.accountNamed(email).put("google", new JSONObject().put("connectedAt", now()));
                db.save();
            }
            return r.text("text/html; charset=utf-8", page("Your shelf account is now connected to the stand-in Play Books library. Return to the app and sync."));
        }
        JSONObject me = r.account();
        synchronized (db) {
            JSONObject g = me.optJSONObject("google");
            if (r.is("GET", "/api/google/status"))
                return r.json(new JSONObject().put("configured", true).put("connected", g != null).put("syncedAt", g == null ? "" : g.optString("syncedAt")));
            if (r.is("POST", "/api/google/connect-ticket")) {
                String ticket = UUID.randomUUID() + "" + UUID.randomUUID();
                db.map("googleTickets").put(ticket, me.optString("email"));
                db.save();
                return r.json(new JSONObject().put("path", "/api/google/start?ticket=" + ticket));
            }
            if (r.is("POST", "/api/google/disconnect")) { me.remove("google"); db.save(); return r.ok(); }
            if (r.is("POST", "/api/google/sync")) {
                if (g == null) throw new Request.Failure(409, "Connect Google Play Books first");
                int created = 0, updated = 0;
                // Each sync offers the same three PLAY_BOOKS entries as short generated texts.
                // Titles this account already has, matched by googleId, are counted as updated but
                // left unchanged. The Google Play Books service instead returns the volumes the
                // user actually holds, with their real content.
                for (String[] v : PLAY_BOOKS) {
                    boolean have = false;
                    for (JSONObject b : db.objects("books")) have |= b.optLong("accountId") == me.optLong("id") && v[0].equals(b.optString("googleId"));
                    if (have) { updated++; continue; }
                    String text = v[2] + "\nby " + v[1] + "\n\nChapter 1\n\nThis is " + v[2] + " by " + v[1]
                        + ", placed on your shelf by the stand-in for Google Play Books.\n\nThe end of " + v[2] + ".\n";
                    BooksModule.addBook(db, me, v[1] + " - " + v[2] + ".txt", text.getBytes(StandardCharsets.UTF_8), null)
                        .put("googleId", v[0]).put("source", "google");
                    created++;
                }
                g.put("syncedAt", now());
                db.save();
                return r.json(new JSONObject().put("created", created).put("updated", updated).put("syncedAt", g.optString("syncedAt")));
            }
        }
        return false;
    }

    private static String page(String message) {
        return "<!doctype html><html><head><meta charset=\"utf-8\"><title>Google sign-in (stand-in)</title></head><body>"
            + "<h1>Stand-in for Google sign-in</h1><p>This test server has no Google account access; it stands in for Google sign-in.</p><p>"
            + message + "</p></body></html>";
    }
    private long count(String name, Predicate<JSONObject> test) { return db.objects(name).stream().filter(test).count(); }
    private boolean open(JSONObject report) { return "open".equals(report.optString("status")); }
    private boolean hasOwner() { return count("accounts", a -> a.optBoolean("owner")) > 0; }
    /** The account with this id or (any case) email, or null. */
    private JSONObject account(String q) {
        for (JSONObject a : db.objects("accounts")) if (id(a).equals(q.trim()) || a.optString("email").equalsIgnoreCase(q.trim())) return a;
        return null;
    }
    private static JSONArray entitlements(JSONObject a) { return a.has("entitlements") ? a.getJSONArray("entitlements") : new JSONArray(); }
    /** The account's shelf copy of the work, or null. */
    private JSONObject shelfCopy(JSONObject a, long workId) {
        for (JSONObject b : db.objects("books")) if (b.optLong("accountId") == a.optLong("id") && b.has("workId") && b.optLong("workId") == workId) return b;
        return null;
    }
    private JSONObject report(JSONObject s) {
        return BooksModule.report(s).put("createdAt", iso(s.opt("createdAt")));
    }
    private static void owner(JSONObject a, String note, String by) {
        a.put("owner", true).put("ownerNote", note).put("ownerGrantedAt", now()).put("ownerGrantedBy", by);
    }
    private void audit(JSONObject actor, String action, String target) {
        db.list("audit").put(new JSONObject().put("at", now()).put("action", action).put("actor", actor.optString("email")).put("target", target));
    }
    private static String id(JSONObject a) { return String.valueOf(a.optLong("id")); }
    private static String iso(Object v) {
        return v instanceof Number ? Instant.ofEpochMilli(((Number) v).longValue()).truncatedTo(ChronoUnit.SECONDS).toString() : v == null || v == JSONObject.NULL ? "" : v.toString();
    }
    private static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }
}
