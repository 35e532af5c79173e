/*
 * Part of the stand-in server: the press (PressActivity) and author pages (AuthorActivity).
 * Authors, terms, works listed from shelf manuscripts, PDF typesetting, imports from a link,
 * Word-metadata cleaning, and a checkout stand-in that never takes payment nor grants a work.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;

final class PressModule implements Server.Module {
    static final String TERMS_VERSION = "1";
    static final long MAX_IMPORT = 200L << 20;
    private final Db db;

    PressModule(Db db) { this.db = db; }

    public boolean handle(Request r) throws Exception {
        if (r.is("GET", "/api/press")) {
            r.account();
            JSONObject release = release();
            JSONArray works = new JSONArray();
            synchronized (db) { if (release.optBoolean("publishingOpen")) for (JSONObject w : works()) if (isPublic(w)) works.put(workJson(w)); }
            return r.json(new JSONObject().put("publishingOpen", release.optBoolean("publishingOpen"))
                .put("checkoutOpen", release.optBoolean("checkoutOpen")).put("works", works));
        }
        if (r.is("GET", "/api/author")) return r.json(authorPage(gate(r.account())));
        if (r.is("PUT", "/api/author")) return saveAuthor(r, gate(r.account()));
        if (r.is("POST", "/api/author/terms")) {
            JSONObject acc = gate(r.account());
            if (!TERMS_VERSION.equals(r.json().optString("version"))) throw new Request.Failure(409, "Those terms have changed; reload and read them again");
            synchronized (db) {
                JSONObject a = authorOrNew(acc).put("termsVersion", TERMS_VERSION).put("termsAcceptedAt", System.currentTimeMillis());
                db.save();
                return r.json(new JSONObject().put("ok", true).put("author", a));
            }
        }
        if (r.is("POST", "/api/works")) return createWork(r, gate(r.account()));
        if (r.is("PATCH", "/api/works/*")) return patchWork(r, gate(r.account()));
        if (r.is("DELETE", "/api/works/*")) {
            JSONObject acc = r.account();
            synchronized (db) {
                JSONObject w = ownWork(r, acc);
                JSONObject book = db.find("books", w.optLong("bookId"));
                if (book != null && book.optLong("workId") == w.optLong("id")) { book.remove("workId"); book.remove("authorId"); book.remove("penName"); }
                db.remove("works", w.optLong("id"));
                db.save();
            }
            return r.ok();
        }
        if (r.is("GET", "/api/works/*/pdf")) return pdf(r);
        if (r.is("GET", "/api/works/*/cover")) {
            JSONObject acc = r.token() == null ? null : r.account();
            File f;
            synchronized (db) {
                JSONObject w = db.find("works", r.id(2));
                boolean mine = w != null && acc != null && w.optLong("accountId") == acc.optLong("id");
                if (w == null || !(mine || isPublic(w) && release().optBoolean("publishingOpen"))) throw new Request.Failure(404, "Not found");
                JSONObject book = db.find("books", w.optLong("bookId"));
                String cover = book == null ? null : book.optString("cover", null);
                if (cover == null || cover.isEmpty()) throw new Request.Failure(404, "No cover");
                f = new File(db.files, cover);
            }
            if (!f.isFile()) throw new Request.Failure(404, "No cover");
            byte[] data = Files.readAllBytes(f.toPath());
            return r.bytes(data.length > 3 && (data[0] & 0xff) == 0x89 ? "image/png" : "image/jpeg", data);
        }
        if (r.is("POST", "/api/works/*/checkout")) return checkout(r);
        if (r.is("GET", "/api/authors/*")) {
            JSONObject acc = r.token() == null ? null : r.account();
            synchronized (db) {
                JSONObject a = db.find("authors", r.id(2));
                if (a == null || a.optString("penName").isEmpty()) throw new Request.Failure(404, "No such author");
                boolean open = release().optBoolean("publishingOpen");
                JSONArray works = new JSONArray();
                for (JSONObject w : works()) if (open && w.optLong("authorId") == a.optLong("id") && isPublic(w)) works.put(workJson(w));
                JSONObject pub = new JSONObject().put("id", a.optLong("id")).put("penName", a.optString("penName"))
                    .put("bio", a.optString("bio")).put("website", a.optString("website"));
                return r.json(new JSONObject().put("author", pub).put("works", works)
                    .put("mine", acc != null && a.optLong("accountId") == acc.optLong("id")));
            }
        }
        if (r.is("POST", "/api/books/from-url")) return fromUrl(r, r.account());
        if (r.is("POST", "/api/books/clean-files")) return cleanFiles(r, r.account());
        return false;
    }

    // ---- authors and terms ----

    /** The owner's press release switches (written by the owner console). */
    private JSONObject release() { synchronized (db) { return new JSONObject(db.map("pressRelease").toString()); } }

    /** Before the press opens, only owners may use the author side. */
    private JSONObject gate(JSONObject acc) {
        if (!release().optBoolean("publishingOpen") && !acc.optBoolean("owner")) throw new Request.Failure(403, "The press is not open yet");
        return acc;
    }

    private List<JSONObject> works() { return db.objects("works"); }

    private JSONObject authorOf(JSONObject acc) {
        for (JSONObject a : db.objects("authors")) if (a.optLong("accountId") == acc.optLong("id")) return a;
        return null;
    }
    private JSONObject authorOrNew(JSONObject acc) {
        JSONObject a = authorOf(acc);
        if (a == null) {
            a = new JSONObject().put("id", db.nextId()).put("accountId", acc.optLong("id")).put("penName", "").put("bio", "")
                .put("contact", "").put("website", "").put("termsVersion", "").put("createdAt", System.currentTimeMillis());
            db.list("authors").put(a);
        }
        return a;
    }
    private static boolean ready(JSONObject author) {
        return author != null && !author.optString("penName").isEmpty() && TERMS_VERSION.equals(author.optString("termsVersion"));
    }

    private JSONObject authorPage(JSONObject acc) {
        synchronized (db) {
            JSONObject author = authorOf(acc);
            JSONArray candidates = new JSONArray(), mine = new JSONArray();
            for (JSONObject b : db.objects("books")) {
                if (b.optLong("accountId") != acc.optLong("id") || !b.has("file") || b.isNull("file")) continue;
                if (!List.of("txt", "epub", "pdf").contains(b.optString("format"))) continue;
                if (b.has("authorId") && (author == null || b.optLong("authorId") != author.optLong("id"))) continue;
                if (workForBook(b.optLong("id")) == null) candidates.put(BooksModule.bookJson(db, b));
            }
            for (JSONObject w : works()) if (w.optLong("accountId") == acc.optLong("id")) mine.put(workJson(w));
            JSONObject terms = new JSONObject().put("version", TERMS_VERSION).put("title", "Press publishing terms")
                .put("summary", "Non-exclusive: you keep your rights and can sell the same book anywhere. You confirm you hold the rights to what you list.");
            return new JSONObject().put("author", author == null ? JSONObject.NULL : author).put("terms", terms)
                .put("candidates", candidates).put("works", mine);
        }
    }

    private boolean saveAuthor(Request r, JSONObject acc) {
        JSONObject in = r.json();
        String pen = clip(in.optString("penName"), 80, "Pen name"), bio = clip(in.optString("bio"), 2000, "Bio");
        String contact = clip(in.optString("contact"), 200, "Contact"), site = clip(in.optString("website"), 300, "Website");
        if (pen.isEmpty()) throw new Request.Failure(400, "A pen name is required");
        if (!site.isEmpty()) {
            if (!site.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) site = "https://" + site;
            if (!site.matches("(?i)^https?://[^\\s/]+\\.[^\\s]+$")) throw new Request.Failure(400, "That website does not look like a web address");
        }
        synchronized (db) {
            JSONObject a = authorOrNew(acc);
            for (JSONObject other : db.objects("authors"))
                if (other != a && other.optString("penName").equalsIgnoreCase(pen)) throw new Request.Failure(409, "Another author already uses that pen name");
            a.put("penName", pen).put("bio", bio).put("contact", contact).put("website", site).put("updatedAt", System.currentTimeMillis());
            for (JSONObject b : db.objects("books")) if (b.has("authorId") && b.optLong("authorId") == a.optLong("id")) b.put("penName", pen);
            db.save();
            return r.json(new JSONObject().put("ok", true).put("author", a));
        }
    }

    private static String clip(String s, int max, String what) {
        s = s == null ? "" : s.trim();
        if (s.length() > max) throw new Request.Failure(400, what + " is too long (at most " + max + " characters)");
        return s;
    }

    // ---- works ----

    private JSONObject workForBook(long bookId) {
        for (JSONObject w : works()) if (w.optLong("bookId") == bookId) return w;
        return null;
    }
    /** Published and its manuscript still on the author's shelf. */
    private boolean isPublic(JSONObject w) {
        return "published".equals(w.optString("status")) && db.find("books", w.optLong("bookId")) != null;
    }
    private JSONObject workJson(JSONObject w) {
        JSONObject a = db.find("authors", w.optLong("authorId")), book = db.find("books", w.optLong("bookId"));
        JSONObject out = new JSONObject(w.toString()).put("penName", a == null ? "" : a.optString("penName"))
            .put("format", book == null ? "" : book.optString("format")).put("available", book != null);
        out.remove("accountId");
        if (book != null && !book.optString("cover").isEmpty() && !book.isNull("cover")) out.put("coverUrl", "/api/works/" + w.optLong("id") + "/cover");
        return out;
    }
    private JSONObject ownWork(Request r, JSONObject acc) {
        JSONObject w = db.find("works", r.id(2));
        if (w == null) throw new Request.Failure(404, "No such work");
        if (w.optLong("accountId") != acc.optLong("id")) throw new Request.Failure(403, "That is another author's work");
        return w;
    }
    private static int cents(Object v) {
        if (!(v instanceof Number)) throw new Request.Failure(400, "priceCents must be a number");
        double d = ((Number) v).doubleValue();
        if (d != Math.rint(d)) throw new Request.Failure(400, "priceCents must be a whole number of cents");
        if (d < 0 || d > 99999) throw new Request.Failure(400, "The price must be between $0 and $999.99");
        return (int) d;
    }
    private void checkPublish(JSONObject author) {
        if (!release().optBoolean("publishingOpen")) throw new Request.Failure(403, "The press is not open for publishing yet");
        if (!ready(author)) throw new Request.Failure(403, "Save a pen name and accept the terms before publishing");
    }

    private boolean createWork(Request r, JSONObject acc) {
        JSONObject in = r.json();
        long bookId;
        try { bookId = Long.parseLong(in.optString("bookId").trim()); } catch (NumberFormatException e) { throw new Request.Failure(400, "Choose a manuscript first"); }
        String blurb = clip(in.optString("blurb"), 4000, "Blurb");
        int price = in.has("priceCents") ? cents(in.get("priceCents")) : 0;
        boolean publish = in.optBoolean("publish");
        synchronized (db) {
            JSONObject author = authorOf(acc);
            if (!ready(author)) throw new Request.Failure(403, "Save a pen name and accept the terms before listing anything");
            if (publish) checkPublish(author);
            JSONObject book = db.find("books", bookId);
            if (book == null) throw new Request.Failure(404, "That book is not on your shelf");
            if (book.optLong("accountId") != acc.optLong("id")) throw new Request.Failure(403, "That book is not yours");
            if (!List.of("txt", "epub", "pdf").contains(book.optString("format")) || book.optString("file").isEmpty())
                throw new Request.Failure(400, "Only text, EPUB or PDF manuscripts can be listed");
            if (book.has("authorId") && book.optLong("authorId") != author.optLong("id")) throw new Request.Failure(403, "That book is another author's work");
            if (workForBook(bookId) != null) throw new Request.Failure(409, "That manuscript is already listed");
            long now = System.currentTimeMillis();
            JSONObject w = new JSONObject().put("id", db.nextId()).put("accountId", acc.optLong("id")).put("authorId", author.optLong("id"))
                .put("bookId", bookId).put("title", book.optString("title", "Untitled")).put("blurb", blurb).put("priceCents", price)
                .put("status", publish ? "published" : "draft").put("createdAt", now).put("updatedAt", now);
            db.list("works").put(w);
            book.put("authorId", author.optLong("id")).put("penName", author.optString("penName")).put("workId", w.optLong("id"));
            db.save();
            return r.json(new JSONObject().put("ok", true).put("work", workJson(w)));
        }
    }

    private boolean patchWork(Request r, JSONObject acc) {
        JSONObject in = r.json();
        synchronized (db) {
            JSONObject w = ownWork(r, acc);
            JSONObject change = new JSONObject();
            if (in.has("title")) {
                String t = clip(in.optString("title"), 200, "Title");
                if (t.isEmpty()) throw new Request.Failure(400, "A listing needs a title");
                change.put("title", t);
            }
            if (in.has("blurb")) change.put("blurb", clip(in.optString("blurb"), 4000, "Blurb"));
            if (in.has("priceCents")) change.put("priceCents", cents(in.get("priceCents")));
            if (in.has("status")) {
                String s = in.optString("status");
                if (!List.of("published", "unlisted", "draft").contains(s)) throw new Request.Failure(400, "Status must be published, unlisted or draft");
                if (s.equals("published") && !s.equals(w.optString("status"))) {
                    checkPublish(authorOf(acc));
                    if (db.find("books", w.optLong("bookId")) == null) throw new Request.Failure(409, "Its manuscript is no longer on your shelf");
                }
                change.put("status", s);
            }
            if (change.isEmpty()) throw new Request.Failure(400, "Nothing to change");
            for (String k : change.keySet()) w.put(k, change.get(k));
            w.put("updatedAt", System.currentTimeMillis());
            db.save();
            return r.json(new JSONObject().put("ok", true).put("work", workJson(w)));
        }
    }

    /** Billing stand-in: never takes payment and never grants the work to anyone else. */
    private boolean checkout(Request r) {
        JSONObject acc = r.account();
        synchronized (db) {
            JSONObject w = db.find("works", r.id(2));
            boolean mine = w != null && w.optLong("accountId") == acc.optLong("id");
            if (w == null || !mine && !(isPublic(w) && release().optBoolean("publishingOpen"))) throw new Request.Failure(404, "No such work");
            JSONObject reply = new JSONObject().put("paid", false).put("free", false).put("alreadyOwned", false).put("workId", w.optLong("id"));
            for (JSONObject b : db.objects("books"))
                if (b.optLong("accountId") == acc.optLong("id") && (b.optLong("workId") == w.optLong("id")
                        || b.has("authorId") && b.optLong("authorId") == w.optLong("authorId") && b.optString("title").equalsIgnoreCase(w.optString("title"))))
                    return r.json(reply.put("alreadyOwned", true).put("bookId", b.optLong("id")));
            if (mine) throw new Request.Failure(409, "Its manuscript is no longer on your shelf");
            String why = release().optBoolean("checkoutOpen") ? "Payments are not available on this server" : "Checkout is not open yet";
            return r.json(reply.put("message", why + "; nothing was charged and nothing was added to your shelf."));
        }
    }

    private boolean pdf(Request r) throws Exception {
        JSONObject acc = r.account();
        JSONObject book;
        String title, pen;
        synchronized (db) {
            JSONObject w = ownWork(r, acc);
            book = db.find("books", w.optLong("bookId"));
            if (book == null || book.optString("file").isEmpty()) throw new Request.Failure(409, "Its manuscript is no longer on your shelf");
            book = new JSONObject(book.toString());
            title = w.optString("title", "Untitled");
            JSONObject a = db.find("authors", w.optLong("authorId"));
            pen = a == null ? "" : a.optString("penName");
        }
        File f = new File(db.files, book.optString("file"));
        if (!f.isFile()) throw new Request.Failure(409, "The manuscript file is missing");
        String text = manuscriptText(book.optString("format"), Files.readAllBytes(f.toPath()));
        if (text.isBlank()) throw new Request.Failure(400, "The manuscript has no text to typeset");
        byte[] out = typeset(title, pen, text);
        String slug = title.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", "");
        r.exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + (slug.isEmpty() ? "manuscript" : slug) + ".pdf\"");
        return r.bytes("application/pdf", out);
    }

    // ---- manuscript text and typesetting ----

    static String manuscriptText(String format, byte[] data) throws Exception {
        switch (format) {
            case "txt": return new String(data, StandardCharsets.UTF_8).replace("\uFEFF", "").replace("\r\n", "\n");
            case "pdf": try (PDDocument d = Loader.loadPDF(data)) { return new PDFTextStripper().getText(d); }
            case "epub": {
                Map<String, byte[]> zip = unzip(data);
                String container = str(zip.get("META-INF/container.xml"));
                Matcher m = Pattern.compile("full-path=\"([^\"]+)\"").matcher(container);
                String opfPath = m.find() ? m.group(1) : null, opf = str(zip.get(opfPath)), dir = opfPath == null || !opfPath.contains("/") ? "" : opfPath.substring(0, opfPath.lastIndexOf('/') + 1);
                Map<String, String> hrefs = new HashMap<>();
                Matcher item = Pattern.compile("<(?:\\w+:)?item\\s[^>]*>").matcher(opf);
                while (item.find()) {
                    Matcher id = Pattern.compile("\\sid=\"([^\"]*)\"").matcher(item.group()), href = Pattern.compile("href=\"([^\"]*)\"").matcher(item.group());
                    if (id.find() && href.find()) hrefs.put(id.group(1), dir + URLDecoder.decode(href.group(1), StandardCharsets.UTF_8));
                }
                StringBuilder b = new StringBuilder();
                Matcher ref = Pattern.compile("<(?:\\w+:)?itemref\\s[^>]*idref=\"([^\"]*)\"").matcher(opf);
                while (ref.find()) if (zip.containsKey(hrefs.get(ref.group(1)))) b.append(htmlText(str(zip.get(hrefs.get(ref.group(1)))))).append("\n\n");
                if (b.length() == 0) for (String k : zip.keySet()) if (k.matches("(?i).*\\.x?html?")) b.append(htmlText(str(zip.get(k)))).append("\n\n");
                return b.toString();
            }
            default: throw new Request.Failure(400, "Only text, EPUB or PDF manuscripts can be typeset");
        }
    }
    private static String str(byte[] b) { return b == null ? "" : new String(b, StandardCharsets.UTF_8); }
    static String htmlText(String html) {
        String s = html.replaceAll("(?is)<(head|script|style)\\b.*?</\\1>", "")
            .replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</(p|div|h[1-6]|li|blockquote|tr)>", "\n\n").replaceAll("<[^>]*>", "");
        Matcher m = Pattern.compile("&(#x?[0-9a-fA-F]+|amp|lt|gt|quot|apos|nbsp);").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String e = m.group(1), rep;
            if (e.startsWith("#x") || e.startsWith("#X")) rep = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
            else if (e.startsWith("#")) rep = new String(Character.toChars(Integer.parseInt(e.substring(1))));
            else rep = Map.of("amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", " ").get(e);
            m.appendReplacement(b, Matcher.quoteReplacement(rep));
        }
        m.appendTail(b);
        return b.toString().replaceAll("[ \\t]+", " ").replaceAll("\\n[ ]+", "\n").replaceAll("\\n{3,}", "\n\n").trim();
    }

    /** A5 book: a title page, then the text in 11pt serif with page numbers. */
    static byte[] typeset(String title, String pen, String text) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Page p = new Page(doc);
            PDDocumentInformation info = doc.getDocumentInformation();
            info.setTitle(title);
            if (!pen.isEmpty()) info.setAuthor(pen);
            p.newPage(false);
            p.y = p.h * 0.62f;
            for (String l : p.wrap(title, p.bold, 20)) p.line(l, p.bold, 20, 26, true);
            if (!pen.isEmpty()) { p.y -= 14; p.line(pen, p.font, 13, 18, true); }
            p.newPage(true);
            for (String para : text.replace("\r", "").split("\\n\\s*\\n|\\n")) {
                String t = para.replaceAll("\\s+", " ").trim();
                if (t.isEmpty()) continue;
                for (String l : p.wrap(t, p.font, 11)) p.line(l, p.font, 11, 15, false);
                p.y -= 6;
            }
            p.close();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static final class Page {
        final PDDocument doc; final PDFont font, bold; final float w = PDRectangle.A5.getWidth(), h = PDRectangle.A5.getHeight(), m = 48;
        PDPageContentStream cs; float y; int number;
        final Map<Integer, Boolean> shown = new HashMap<>();
        Page(PDDocument doc) {
            this.doc = doc;
            font = load(doc, "DejaVuSerif.ttf", Standard14Fonts.FontName.TIMES_ROMAN);
            bold = load(doc, "DejaVuSerif-Bold.ttf", Standard14Fonts.FontName.TIMES_BOLD);
        }
        static PDFont load(PDDocument doc, String file, Standard14Fonts.FontName fallback) {
            for (String dir : new String[] {"/usr/share/fonts/truetype/dejavu/", "/usr/share/fonts/dejavu/"}) {
                try { File f = new File(dir + file); if (f.isFile()) return PDType0Font.load(doc, f); } catch (Exception ignored) { }
            }
            return new PDType1Font(fallback);
        }
        void newPage(boolean numbered) throws Exception {
            close();
            PDPage page = new PDPage(PDRectangle.A5);
            doc.addPage(page);
            cs = new PDPageContentStream(doc, page);
            y = h - m;
            if (numbered) {
                String n = String.valueOf(++number);
                show(n, font, 9, (w - font.getStringWidth(n) / 1000 * 9) / 2, m / 2);
            }
        }
        void close() throws Exception { if (cs != null) cs.close(); cs = null; }
        /** Replaces characters the font cannot draw. */
        String safe(String s, PDFont f) {
            StringBuilder b = new StringBuilder();
            s.codePoints().forEach(c -> {
                String ch = Character.isISOControl(c) ? " " : new String(Character.toChars(c));
                boolean ok = shown.computeIfAbsent(c * 2 + (f == bold ? 1 : 0), k -> { try { f.encode(ch); return f.getStringWidth(ch) >= 0; } catch (Exception e) { return false; } });
                b.append(ok ? ch : "?");
            });
            return b.toString();
        }
        List<String> wrap(String text, PDFont f, float size) throws Exception {
            List<String> lines = new ArrayList<>();
            String line = "";
            for (String word : safe(text, f).split(" ")) {
                String next = line.isEmpty() ? word : line + " " + word;
                if (f.getStringWidth(next) / 1000 * size <= w - 2 * m) { line = next; continue; }
                if (!line.isEmpty()) lines.add(line);
                line = word;
                while (f.getStringWidth(line) / 1000 * size > w - 2 * m && line.length() > 1) {
                    int cut = line.length() - 1;
                    while (cut > 1 && f.getStringWidth(line.substring(0, cut)) / 1000 * size > w - 2 * m) cut--;
                    lines.add(line.substring(0, cut));
                    line = line.substring(cut);
                }
            }
            if (!line.isEmpty()) lines.add(line);
            return lines;
        }
        void line(String s, PDFont f, float size, float leading, boolean centre) throws Exception {
            if (y - leading < m) newPage(true);
            y -= leading;
            show(s, f, size, centre ? (w - f.getStringWidth(s) / 1000 * size) / 2 : m, y);
        }
        void show(String s, PDFont f, float size, float x, float at) throws Exception {
            cs.beginText(); cs.setFont(f, size); cs.newLineAtOffset(x, at); cs.showText(s); cs.endText();
        }
    }

    // ---- import from a link ----

    private boolean fromUrl(Request r, JSONObject acc) throws Exception {
        String url = r.json().optString("url").trim();
        URI uri;
        try { uri = new URI(url); } catch (Exception e) { throw new Request.Failure(400, "That is not a link"); }
        if (uri.getScheme() == null || !uri.getScheme().matches("(?i)https?") || uri.getHost() == null)
            throw new Request.Failure(400, "Only http:// or https:// links can be imported");
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(60000);
        c.setRequestProperty("User-Agent", "stand-in-server");
        byte[] data;
        String type, name = null;
        try {
            int code;
            try { code = c.getResponseCode(); } catch (Exception e) { throw new Request.Failure(400, "Could not reach that link: " + e.getMessage()); }
            if (code != 200) throw new Request.Failure(400, "That link answered HTTP " + code);
            type = String.valueOf(c.getContentType()).toLowerCase();
            if (type.startsWith("text/html")) throw new Request.Failure(400, "That link leads to a web page, not a book file");
            if (c.getContentLengthLong() > MAX_IMPORT) throw new Request.Failure(413, "That file is too large");
            try (InputStream in = c.getInputStream()) { data = in.readNBytes((int) MAX_IMPORT + 1); }
            if (data.length > MAX_IMPORT) throw new Request.Failure(413, "That file is too large");
            if (data.length == 0) throw new Request.Failure(400, "That link gave an empty file");
            Matcher m = Pattern.compile("filename=\"?([^\";]+)").matcher(String.valueOf(c.getHeaderField("Content-Disposition")));
            if (m.find()) name = m.group(1);
            else {
                String path = c.getURL().getPath();
                name = URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8);
            }
        } finally { c.disconnect(); }
        name = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_").trim();
        if (name.isEmpty()) name = "download";
        if (!name.contains(".")) {
            Map<String, String> ext = new LinkedHashMap<>();
            ext.put("epub", ".epub"); ext.put("pdf", ".pdf"); ext.put("text/plain", ".txt"); ext.put("mpeg", ".mp3"); ext.put("mp4", ".m4b");
            for (Map.Entry<String, String> e : ext.entrySet()) if (type.contains(e.getKey())) { name += e.getValue(); break; }
        }
        JSONObject book = BooksModule.addBook(db, acc, name, data, null);
        synchronized (db) { return r.json(new JSONObject().put("ok", true).put("book", BooksModule.bookJson(db, book))); }
    }

    // ---- Word metadata cleaning ----

    /**
     * Word documents on the user's shelf (a .docx, or a PDF made by Word) get their author fields
     * set to the pen name; books showing one of the removed names as author get the pen name.
     */
    private boolean cleanFiles(Request r, JSONObject acc) {
        String pen;
        List<JSONObject> books = new ArrayList<>();
        synchronized (db) {
            JSONObject author = authorOf(acc);
            pen = author == null ? "" : author.optString("penName");
            if (pen.isEmpty()) throw new Request.Failure(400, "Save a pen name first");
            for (JSONObject b : db.objects("books")) if (b.optLong("accountId") == acc.optLong("id") && !b.optString("file").isEmpty() && !b.isNull("file")) books.add(b);
        }
        int scanned = 0, cleaned = 0, renamed = 0, failed = 0;
        List<String> names = new ArrayList<>();
        for (JSONObject b : books) {
            File f = new File(db.files, b.optString("file"));
            try {
                byte[] data = Files.readAllBytes(f.toPath());
                byte[] out;
                if (data.length > 4 && data[0] == 'P' && data[1] == 'K') {
                    Map<String, byte[]> zip = unzip(data);
                    if (!zip.containsKey("word/document.xml")) continue;
                    scanned++;
                    out = cleanDocx(zip, pen, names);
                } else if (data.length > 4 && new String(data, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-")) {
                    try (PDDocument d = Loader.loadPDF(data)) {
                        PDDocumentInformation info = d.getDocumentInformation();
                        if (!(String.valueOf(info.getCreator()) + info.getProducer()).contains("Word")) continue;
                        scanned++;
                        String was = info.getAuthor();
                        boolean change = was != null && !was.isBlank() && !was.equals(pen) || d.getDocumentCatalog().getMetadata() != null;
                        if (was != null && !was.isBlank() && !was.equals(pen)) names.add(was.trim());
                        if (!change) { out = null; }
                        else {
                            info.setAuthor(pen);
                            d.getDocumentCatalog().setMetadata(null);
                            ByteArrayOutputStream o = new ByteArrayOutputStream();
                            d.save(o);
                            out = o.toByteArray();
                        }
                    }
                } else continue;
                if (out != null) {
                    synchronized (db) {
                        Files.write(f.toPath(), out);
                        b.put("size", out.length);
                        db.save();
                    }
                    cleaned++;
                }
            } catch (Exception e) { failed++; }
        }
        synchronized (db) {
            for (JSONObject b : db.objects("books")) {
                if (b.optLong("accountId") != acc.optLong("id")) continue;
                for (String n : names) if (b.optString("author").trim().equalsIgnoreCase(n)) { b.put("author", pen); renamed++; break; }
            }
            db.save();
        }
        return r.json(new JSONObject().put("scanned", scanned).put("cleaned", cleaned).put("renamed", renamed).put("failed", failed));
    }

    /** Rewrites a .docx with its creator, last editor and comment/revision authors set to the pen name; null when already clean. */
    private static byte[] cleanDocx(Map<String, byte[]> zip, String pen, List<String> names) throws Exception {
        String core = str(zip.get("docProps/core.xml"));
        Matcher m = Pattern.compile("<(dc:creator|cp:lastModifiedBy)>([^<]*)</\\1>").matcher(core);
        List<String> found = new ArrayList<>();
        while (m.find()) if (!m.group(2).isBlank() && !m.group(2).equals(esc(pen))) found.add(m.group(2));
        for (Map.Entry<String, byte[]> e : zip.entrySet())
            if (e.getKey().startsWith("word/") && e.getKey().endsWith(".xml")) {
                Matcher a = Pattern.compile("w:author=\"([^\"]*)\"").matcher(str(e.getValue()));
                while (a.find()) if (!a.group(1).equals(esc(pen)) && !found.contains(a.group(1))) found.add(a.group(1));
            }
        if (found.isEmpty()) return null;
        for (String n : found) if (!names.contains(unesc(n))) names.add(unesc(n));
        zip.put("docProps/core.xml", core.replaceAll("<(dc:creator|cp:lastModifiedBy)>[^<]*</\\1>", "<$1>" + Matcher.quoteReplacement(esc(pen)) + "</$1>").getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, byte[]> e : zip.entrySet())
            if (e.getKey().startsWith("word/") && e.getKey().endsWith(".xml"))
                e.setValue(str(e.getValue()).replaceAll("w:author=\"[^\"]*\"", "w:author=\"" + Matcher.quoteReplacement(esc(pen)) + "\"").getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : zip.entrySet()) { z.putNextEntry(new ZipEntry(e.getKey())); z.write(e.getValue()); z.closeEntry(); }
        }
        return out.toByteArray();
    }
    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    private static String unesc(String s) { return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"); }

    private static Map<String, byte[]> unzip(byte[] data) throws Exception {
        Map<String, byte[]> out = new LinkedHashMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) if (!e.isDirectory()) out.put(e.getName(), z.readAllBytes());
        }
        return out;
    }
}
