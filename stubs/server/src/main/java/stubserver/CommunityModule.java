/*
 * Part of the stand-in server (not the app's real server): the community lending area under
 * /api/community — author profiles, listings of shelf books, 14-day loans and reading a loan.
 */
package stubserver;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes requests whose path begins with /api/community/ and returns false for any other path, so
 * that another module can take them; it calls r.account() for the caller's id before matching any
 * route. Lookups and changes to the shared Db happen inside synchronized (db) blocks, and every
 * route that changes a profile, listing or loan calls db.save() before replying, while BooksModule
 * manifest and chapter rendering run after the lock is released. Loans store ISO instant strings,
 * and expire() turns an active loan past its expiresAt into expired as loans are examined, so no
 * timer is needed. A listing copies the book's title, author and series when it is listed, but
 * cover and chapter content are still read from the book record.
 */
final class CommunityModule implements Server.Module {
    private static final String ROOT = "/api/community";
    private static final Duration LOAN = Duration.ofDays(14);
    private final Db db;

    CommunityModule(Db db) { this.db = db; }

    @Override
    public boolean handle(Request r) throws Exception {
        if (!r.path.startsWith(ROOT + "/")) return false;
        JSONObject me = r.account();
        long myId = me.getLong("id");
        // Browse, authors
        if (r.is("GET", ROOT + "/books")) {
            String q = query(r);
            JSONArray out = new JSONArray();
            synchronized (db) {
                for (JSONObject l : db.objects("listings")) {
                    if (!"listed".equals(l.optString("status"))) continue;
                    JSONObject p = profileOf(l.getLong("accountId"));
                    if (matches(q, l.optString("title"), l.optString("author"), l.optString("series"),
                            l.optString("description"), p == null ? "" : p.optString("displayName"))) out.put(bookJson(l));
                }
            }
            return r.json(new JSONObject().put("books", out));
        }
        if (r.is("GET", ROOT + "/authors")) {
            String q = query(r);
            JSONArray out = new JSONArray();
            synchronized (db) {
                for (JSONObject p : db.objects("communityProfiles"))
                    if (listedCount(p.getLong("accountId")) > 0 && matches(q, p.optString("displayName"), p.optString("bio")))
                        out.put(new JSONObject().put("id", p.getLong("id")).put("displayName", p.optString("displayName")));
            }
            return r.json(new JSONObject().put("authors", out));
        }
        if (r.is("GET", ROOT + "/authors/*")) {
            synchronized (db) {
                JSONObject p = db.find("communityProfiles", r.id(3));
                if (p == null) throw new Request.Failure(404, "Author not found");
                JSONArray books = new JSONArray();
                for (JSONObject l : db.objects("listings"))
                    if (l.getLong("accountId") == p.getLong("accountId") && "listed".equals(l.optString("status"))) books.put(bookJson(l));
                return r.json(new JSONObject().put("profile", profileJson(p)).put("books", books));
            }
        }
        // The author's own profile and listings
        if (r.is("GET", ROOT + "/me/profile")) {
            synchronized (db) {
                JSONObject p = profileOf(myId);
                return r.json(new JSONObject().put("profile", p == null ? JSONObject.NULL : profileJson(p)));
            }
        }
        if (r.is("PUT", ROOT + "/me/profile")) {
            JSONObject b = r.json();
            String name = text(b, "displayName", 80);
            if (name.isEmpty()) throw new Request.Failure(400, "A pen name is required");
            String bio = text(b, "bio", 2000), note = text(b, "readerNoteText", 2000);
            String site = https(b, "websiteUrl"), letter = https(b, "readerNoteUrl");
            synchronized (db) {
                for (JSONObject other : db.objects("communityProfiles"))
                    if (other.getLong("accountId") != myId && other.optString("displayName").equalsIgnoreCase(name))
                        throw new Request.Failure(409, "That pen name is already in use");
                JSONObject p = profileOf(myId);
                if (p == null) {
                    p = new JSONObject().put("id", db.nextId()).put("accountId", myId).put("createdAt", System.currentTimeMillis());
                    db.list("communityProfiles").put(p);
                }
                p.put("displayName", name).put("bio", bio).put("websiteUrl", site).put("readerNoteUrl", letter)
                    .put("readerNoteText", note).put("updatedAt", System.currentTimeMillis());
                db.save();
                return r.json(new JSONObject().put("profile", profileJson(p)));
            }
        }
        if (r.is("GET", ROOT + "/me/listings")) {
            JSONArray out = new JSONArray();
            synchronized (db) {
                for (JSONObject l : db.objects("listings")) if (l.getLong("accountId") == myId) {
                    int active = 0;
                    for (JSONObject loan : db.objects("loans")) if (loan.getLong("listingId") == l.getLong("id") && "active".equals(expire(loan).optString("status"))) active++;
                    out.put(bookJson(l).put("bookId", l.getLong("bookId")).put("status", l.optString("status"))
                        .put("activeLoans", active).put("createdAt", l.optLong("createdAt")));
                }
                db.save();
            }
            return r.json(new JSONObject().put("listings", out));
        }
        // Listing, relisting, unlisting, removing, owner takedown
        if (r.is("POST", ROOT + "/listings")) {
            JSONObject b = r.json();
            if (!b.optBoolean("confirmRights")) throw new Request.Failure(400, "Confirm that you hold the rights to lend this edition");
            long bookId;
            try { bookId = Long.parseLong(b.optString("bookId", "").trim()); } catch (NumberFormatException e) { throw new Request.Failure(400, "bookId is required"); }
            String description = text(b, "description", 4000), free = https(b, "freeDownloadUrl");
            synchronized (db) {
                if (profileOf(myId) == null) throw new Request.Failure(400, "Save your author profile first");
                JSONObject book = db.find("books", bookId);
                if (book == null) throw new Request.Failure(404, "Book not found");
                if (book.optLong("accountId") != myId) throw new Request.Failure(403, "You can only list books on your own shelf");
                if (book.isNull("file") || !book.optString("format").matches("epub|docx|txt"))
                    throw new Request.Failure(400, "Only EPUB, DOCX or TXT books with a file can be listed");
                JSONObject l = null;
                for (JSONObject x : db.objects("listings")) if (x.getLong("accountId") == myId && x.getLong("bookId") == bookId) l = x;
                if (l != null && l.optBoolean("takenDown")) throw new Request.Failure(403, "This listing was taken down: " + l.optString("takedownReason"));
                if (l == null) {
                    l = new JSONObject().put("id", db.nextId()).put("accountId", myId).put("bookId", bookId).put("createdAt", System.currentTimeMillis());
                    db.list("listings").put(l);
                }
                String series = b.optBoolean("includeSeries") && !book.isNull("series") ? book.optString("series") : "";
                l.put("title", book.optString("title")).put("author", book.optString("author")).put("series", series)
                    .put("description", description).put("freeDownloadUrl", free).put("status", "listed")
                    .put("updatedAt", System.currentTimeMillis());
                db.save();
                return r.json(new JSONObject().put("listing", bookJson(l).put("bookId", bookId).put("status", "listed")));
            }
        }
        if (r.is("PATCH", ROOT + "/listings/*") || r.is("DELETE", ROOT + "/listings/*")) {
            boolean remove = r.method.equals("DELETE");
            String status = remove ? "removed" : r.json().optString("status");
            if (!status.matches("listed|unlisted|removed")) throw new Request.Failure(400, "status must be listed or unlisted");
            synchronized (db) {
                JSONObject l = db.find("listings", r.id(3));
                if (l == null) throw new Request.Failure(404, "Listing not found");
                if (l.getLong("accountId") != myId) throw new Request.Failure(403, "Not your listing");
                if ("listed".equals(status) && l.optBoolean("takenDown")) throw new Request.Failure(403, "This listing was taken down");
                l.put("status", status).put("updatedAt", System.currentTimeMillis());
                db.save();
                return r.json(new JSONObject().put("ok", true).put("listing", bookJson(l).put("bookId", l.getLong("bookId")).put("status", status)));
            }
        }
        if (r.is("POST", ROOT + "/listings/*/revoke")) {
            JSONObject owner = r.owner(), b = r.json();
            String reason = text(b, "reason", 1000);
            if (reason.isEmpty()) throw new Request.Failure(400, "A reason is required");
            if (!b.optBoolean("confirm")) throw new Request.Failure(400, "Confirmation required");
            synchronized (db) {
                JSONObject l = db.find("listings", r.id(3));
                if (l == null) throw new Request.Failure(404, "Listing not found");
                int revoked = 0;
                for (JSONObject loan : db.objects("loans"))
                    if (loan.getLong("listingId") == l.getLong("id") && "active".equals(expire(loan).optString("status"))) {
                        loan.put("status", "revoked").put("revokedReason", reason).put("endedAt", now());
                        revoked++;
                    }
                l.put("status", "removed").put("takenDown", true).put("takedownReason", reason).put("updatedAt", System.currentTimeMillis());
                db.list("audit").put(new JSONObject().put("at", now()).put("action", "Community takedown: " + reason)
                    .put("actor", owner.optString("email")).put("target", "listing " + l.getLong("id") + " (" + l.optString("title") + ")"));
                db.save();
                return r.json(new JSONObject().put("ok", true).put("revokedLoans", revoked).put("listing", bookJson(l).put("status", "removed")));
            }
        }
        if (r.is("GET", ROOT + "/listings/*/cover")) {
            File f;
            synchronized (db) {
                JSONObject l = db.find("listings", r.id(3));
                boolean visible = l != null && ("listed".equals(l.optString("status")) || l.getLong("accountId") == myId || hasActiveLoan(myId, l));
                JSONObject book = visible ? db.find("books", l.getLong("bookId")) : null;
                if (book == null || book.isNull("cover")) throw new Request.Failure(404, "No cover");
                f = new File(db.files, new File(book.getString("cover")).getName());
            }
            if (!f.isFile()) throw new Request.Failure(404, "No cover");
            byte[] data = Files.readAllBytes(f.toPath());
            return r.bytes(imageType(data), data);
        }
        // Borrowing and loans
        if (r.is("POST", ROOT + "/listings/*/borrow")) {
            synchronized (db) {
                JSONObject l = db.find("listings", r.id(3));
                if (l == null) throw new Request.Failure(404, "Listing not found");
                if (!"listed".equals(l.optString("status"))) throw new Request.Failure(409, "This book is no longer listed");
                if (l.getLong("accountId") == myId) throw new Request.Failure(400, "This is your own book");
                if (db.find("books", l.getLong("bookId")) == null) throw new Request.Failure(404, "This book is no longer available");
                for (JSONObject loan : db.objects("loans"))
                    if (loan.getLong("borrowerId") == myId && loan.getLong("listingId") == l.getLong("id") && "active".equals(expire(loan).optString("status")))
                        return r.json(new JSONObject().put("loan", loanJson(loan)));
                Instant start = Instant.now().truncatedTo(ChronoUnit.SECONDS);
                JSONObject loan = new JSONObject().put("id", db.nextId()).put("listingId", l.getLong("id")).put("bookId", l.getLong("bookId"))
                    .put("borrowerId", myId).put("status", "active").put("title", l.optString("title")).put("author", l.optString("author"))
                    .put("borrowedAt", start.toString()).put("expiresAt", start.plus(LOAN).toString()).put("progress", 0.0);
                db.list("loans").put(loan);
                db.save();
                return r.json(new JSONObject().put("loan", loanJson(loan)));
            }
        }
        if (r.is("GET", ROOT + "/loans")) {
            JSONArray out = new JSONArray();
            synchronized (db) {
                JSONArray all = db.list("loans");
                for (int i = all.length() - 1; i >= 0; i--) {
                    JSONObject loan = all.getJSONObject(i);
                    if (loan.getLong("borrowerId") == myId) out.put(loanJson(expire(loan)));
                }
                db.save();
            }
            return r.json(new JSONObject().put("loans", out));
        }
        if (r.is("POST", ROOT + "/loans/*/return")) {
            synchronized (db) {
                JSONObject loan = activeLoan(r.id(3), myId);
                loan.put("status", "returned").put("endedAt", now());
                db.save();
                return r.json(new JSONObject().put("ok", true).put("loan", loanJson(loan)));
            }
        }
        // Reading a loan
        if (r.is("GET", ROOT + "/loans/*/manifest")) {
            JSONObject loan, book;
            synchronized (db) { loan = activeLoan(r.id(3), myId); book = lentBook(loan); }
            JSONObject m = BooksModule.manifest(db, book);
            return r.json(m.put("loanId", loan.getLong("id")).put("expiresAt", loan.optString("expiresAt")).put("title", loan.optString("title")).put("chapterIndex", loan.optInt("chapterIndex", 0))
                .put("scrollFraction", loan.optDouble("scrollFraction", 0)).put("progress", loan.optDouble("progress", 0)));
        }
        if (r.is("GET", ROOT + "/loans/*/chapter/*")) {
            JSONObject book;
            synchronized (db) { book = lentBook(activeLoan(r.id(3), myId)); }
            int n = (int) r.id(5);
            return r.text("text/html; charset=utf-8", BooksModule.chapterHtml(db, book, n, r.query));
        }
        if (r.is("PUT", ROOT + "/loans/*/progress") || r.is("POST", ROOT + "/loans/*/progress")) {
            JSONObject b = r.json();
            int chapter = b.optInt("chapterIndex", b.optInt("chapter", -1));
            double fraction = b.optDouble("scrollFraction", b.optDouble("fraction", 0));
            if (chapter < 0 || Double.isNaN(fraction)) throw new Request.Failure(400, "chapterIndex is required");
            fraction = Math.max(0, Math.min(1, fraction));
            JSONObject loan, book;
            synchronized (db) { loan = activeLoan(r.id(3), myId); book = lentBook(loan); }
            double progress = b.optDouble("progress", Double.NaN);
            if (Double.isNaN(progress)) {
                JSONArray chapters = BooksModule.manifest(db, book).optJSONArray("chapters");
                int count = chapters == null ? 0 : chapters.length();
                progress = count == 0 ? 0 : (chapter + fraction) / count;
            }
            if (b.optBoolean("finished")) progress = 1;
            synchronized (db) {
                loan.put("chapterIndex", chapter).put("scrollFraction", fraction).put("progress", Math.max(0, Math.min(1, progress)))
                    .put("progressAt", now());
                db.save();
                return r.json(new JSONObject().put("ok", true).put("loan", loanJson(loan)));
            }
        }
        return false;
    }

    private JSONObject profileOf(long accountId) {
        for (JSONObject p : db.objects("communityProfiles")) if (p.getLong("accountId") == accountId) return p;
        return null;
    }
    private int listedCount(long accountId) {
        int n = 0;
        for (JSONObject l : db.objects("listings")) if (l.getLong("accountId") == accountId && "listed".equals(l.optString("status"))) n++;
        return n;
    }
    private boolean hasActiveLoan(long accountId, JSONObject listing) {
        for (JSONObject loan : db.objects("loans"))
            if (loan.getLong("borrowerId") == accountId && loan.getLong("listingId") == listing.getLong("id") && "active".equals(expire(loan).optString("status"))) return true;
        return false;
    }
    /** Marks an active loan past its expiry as expired (the caller saves). */
    private static JSONObject expire(JSONObject loan) {
        if ("active".equals(loan.optString("status")) && Instant.now().isAfter(Instant.parse(loan.getString("expiresAt"))))
            loan.put("status", "expired");
        return loan;
    }
    /** The signed-in borrower's loan, which must still be active. */
    private JSONObject activeLoan(long id, long myId) {
        JSONObject loan = db.find("loans", id);
        if (loan == null) throw new Request.Failure(404, "Loan not found");
        if (loan.getLong("borrowerId") != myId) throw new Request.Failure(403, "Not your loan");
        String status = expire(loan).optString("status");
        if (!"active".equals(status)) {
            db.save();
            throw new Request.Failure(403, "revoked".equals(status) ? "This loan was revoked" + (loan.has("revokedReason") ? ": " + loan.getString("revokedReason") : "")
                : "expired".equals(status) ? "This loan has expired" : "This loan was returned");
        }
        return loan;
    }
    private JSONObject lentBook(JSONObject loan) {
        JSONObject book = db.find("books", loan.getLong("bookId"));
        if (book == null) throw new Request.Failure(404, "This book is no longer available");
        return book;
    }
    private JSONObject bookJson(JSONObject l) {
        JSONObject p = profileOf(l.getLong("accountId"));
        JSONObject book = db.find("books", l.getLong("bookId"));
        JSONObject out = new JSONObject().put("id", l.getLong("id")).put("title", l.optString("title"))
            .put("author", l.optString("author").isEmpty() && p != null ? p.optString("displayName") : l.optString("author"))
            .put("series", l.optString("series")).put("description", l.optString("description"))
            .put("freeDownloadUrl", l.optString("freeDownloadUrl"));
        if (p != null) out.put("authorId", p.getLong("id")).put("authorName", p.optString("displayName"));
        if (book != null && !book.isNull("cover")) out.put("coverUrl", ROOT + "/listings/" + l.getLong("id") + "/cover");
        return out;
    }
    private JSONObject loanJson(JSONObject loan) {
        JSONObject l = db.find("listings", loan.getLong("listingId"));
        return new JSONObject().put("id", loan.getLong("id")).put("listingId", loan.getLong("listingId")).put("bookId", loan.getLong("bookId"))
            .put("borrowerId", loan.getLong("borrowerId")).put("status", loan.optString("status")).put("title", loan.optString("title"))
            .put("author", loan.optString("author")).put("borrowedAt", loan.optString("borrowedAt")).put("expiresAt", loan.optString("expiresAt"))
            .put("dueAt", loan.optString("expiresAt")).put("progress", loan.optDouble("progress", 0))
            .put("freeDownloadUrl", l == null ? "" : l.optString("freeDownloadUrl"));
    }
    private static JSONObject profileJson(JSONObject p) {
        return new JSONObject().put("id", p.getLong("id")).put("displayName", p.optString("displayName")).put("bio", p.optString("bio"))
            .put("websiteUrl", p.optString("websiteUrl")).put("readerNoteUrl", p.optString("readerNoteUrl"))
            .put("readerNoteText", p.optString("readerNoteText"));
    }
    private static String query(Request r) { return r.query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT); }
    private static boolean matches(String q, String... fields) {
        if (q.isEmpty()) return true;
        for (String f : fields) if (f.toLowerCase(Locale.ROOT).contains(q)) return true;
        return false;
    }
    private static String text(JSONObject b, String key, int max) {
        String v = b.isNull(key) ? "" : b.optString(key, "").trim();
        if (v.length() > max) throw new Request.Failure(400, key + " is longer than " + max + " characters");
        return v;
    }
    /** An optional field that must be empty or an https URL with a host. */
    private static String https(JSONObject b, String key) {
        String v = text(b, key, 2000);
        if (v.isEmpty()) return v;
        try {
            URI u = new URI(v);
            if ("https".equalsIgnoreCase(u.getScheme()) && u.getHost() != null) return v;
        } catch (Exception ignored) {}
        throw new Request.Failure(400, key + " must be an https:// address");
    }
    private static String imageType(byte[] d) {
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P') return "image/png";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I') return "image/gif";
        if (d.length > 11 && d[8] == 'W' && d[9] == 'E') return "image/webp";
        return "application/octet-stream";
    }
    private static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }
}
