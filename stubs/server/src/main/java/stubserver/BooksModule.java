/*
 * Part of the stand-in server (stubs/server): the reader's own library area — sign-in exchange,
 * shelf, uploads, covers, chapters, progress, audio, export, tidy, support reports, Google stand-in.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves the signed-in reader's library over HTTP: handle matches each Request by method and path,
 * runs the sign-in code exchange and token revoke first, and returns false for paths outside
 * /api/books, /api/export and /api/support (and for from-url and clean-files) so that another
 * module can take them. Routes that address one book look it up by the id in the path and answer
 * 404 unless its accountId is the caller's. Records live in the shared Db, and the code
 * synchronizes on that object while changing them and saves afterwards. Uploads go through
 * addBook, which tells EPUB, DOCX, PDF, audio and text apart by zip entries, magic bytes or the
 * extension, takes title and author from embedded metadata or an "Author - Title" file name, and
 * writes the bytes under book-<id> names. Chapters are parsed from the stored file once and kept
 * in a static map keyed by that file name, and manifest and chapterHtml build their answers from
 * that list.
 */
final class BooksModule implements Server.Module {
    private final Db db;
    BooksModule(Db db) { this.db = db; }

    // ---------------------------------------------------------------- shared helpers (used by other modules)

    /** Stores the file (and optional JPEG cover), works out format/title/author, returns the stored record. */
    public static JSONObject addBook(Db db, JSONObject account, String filename, byte[] data, byte[] cover) {
        if (data == null || data.length == 0) throw new Request.Failure(400, "The file is empty");
        String name = filename == null || filename.isBlank() ? "book" : new File(filename.replace('\\', '/')).getName();
        Map<String, byte[]> zip = isZip(data) ? unzip(data) : null;
        String format = formatOf(name, data, zip);
        if (format == null) throw new Request.Failure(400, "Unsupported file type: " + name);
        String[] meta = metadata(format, name, data, zip);
        if ((cover == null || cover.length == 0) && format.equals("epub")) cover = epubCover(zip);
        synchronized (db) {
            long id = db.nextId();
            String ext = format.equals("audio") ? extension(name, "mp3") : format;
            String file = "book-" + id + "." + ext;
            write(db, file, data);
            String coverFile = null;
            if (cover != null && cover.length > 0) { coverFile = "cover-" + id + ".jpg"; write(db, coverFile, cover); }
            JSONObject book = new JSONObject().put("id", id).put("accountId", account.optLong("id"))
                .put("title", meta[0]).put("author", meta[1]).put("format", format).put("file", file)
                .put("cover", coverFile == null ? JSONObject.NULL : coverFile).put("size", data.length)
                .put("originalName", name).put("createdAt", System.currentTimeMillis());
            db.list("books").put(book);
            db.save();
            return book;
        }
    }

    /** A book record as the shelf reads it. */
    public static JSONObject bookJson(Db db, JSONObject book) {
        long id = book.optLong("id");
        JSONObject p = book.optJSONObject("progress");
        boolean hasFile = !book.isNull("file") && !book.optString("file").isEmpty();
        boolean hasCover = !book.isNull("cover") && !book.optString("cover").isEmpty();
        JSONObject out = new JSONObject().put("id", id).put("title", book.optString("title"))
            .put("author", book.optString("author")).put("format", book.optString("format"))
            .put("hasFile", hasFile).put("hasCover", hasCover)
            .put("coverUrl", hasCover ? "/api/books/" + id + "/cover?v=" + book.optString("cover").hashCode() : JSONObject.NULL)
            .put("fileUrl", hasFile ? "/api/books/" + id + "/file" : JSONObject.NULL)
            .put("size", book.optLong("size")).put("createdAt", book.optLong("createdAt"))
            .put("progress", p == null ? new JSONObject() : p)
            .put("finished", p != null && p.optBoolean("finished"))
            .put("chapterIndex", p == null ? 0 : p.optInt("chapterIndex", 0))
            .put("scrollFraction", p == null ? 0 : p.optDouble("scrollFraction", 0))
            .put("lastReadAt", p == null ? JSONObject.NULL : p.opt("updatedAt"));
        if (book.has("authorId")) out.put("authorId", book.opt("authorId"));
        if (book.has("penName")) out.put("penName", book.opt("penName"));
        return out;
    }

    /** The chapter list plus the saved reading position, as ReaderActivity reads it. */
    public static JSONObject manifest(Db db, JSONObject book) {
        List<String[]> chapters = chapters(db, book);
        JSONArray rows = new JSONArray();
        for (int i = 0; i < chapters.size(); i++) rows.put(new JSONObject().put("index", i).put("title", chapters.get(i)[0]));
        JSONObject p = book.optJSONObject("progress");
        return new JSONObject().put("id", book.optLong("id")).put("title", book.optString("title"))
            .put("author", book.optString("author")).put("format", book.optString("format"))
            .put("chapters", rows).put("count", rows.length())
            .put("chapterIndex", p == null ? 0 : Math.min(Math.max(0, p.optInt("chapterIndex", 0)), Math.max(0, rows.length() - 1)))
            .put("scrollFraction", p == null ? 0 : p.optDouble("scrollFraction", 0))
            .put("progress", p == null ? 0 : p.optDouble("progress", 0));
    }

    /** One chapter as an XHTML document; theme/scale/width from the query only style the head. */
    public static String chapterHtml(Db db, JSONObject book, int n, Map<String, String> query) {
        List<String[]> chapters = chapters(db, book);
        if (n < 0 || n >= chapters.size()) throw new Request.Failure(404, "No chapter " + n);
        Map<String, String> q = query == null ? Map.of() : query;
        boolean dark = q.getOrDefault("theme", "").matches("(?i).*(dark|night|black).*");
        double scale = 1;
        try { scale = Math.max(0.5, Math.min(3, Double.parseDouble(q.getOrDefault("scale", "1")))); } catch (NumberFormatException ignored) {}
        String width = "wide".equals(q.get("width")) ? "100%" : "40em";
        String[] c = chapters.get(n);
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!DOCTYPE html>\n<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta charset=\"utf-8\"/>"
            + "<title>" + esc(c[0]) + "</title><style>body{font-size:" + Math.round(scale * 100) + "%;max-width:" + width
            + ";margin:auto;color:" + (dark ? "#e8e2d6;background:#16131c" : "#221d18;background:#fbf7ee") + "}"
            + ("1".equals(q.get("paged")) ? "img{max-height:95vh}" : "") + "</style></head>\n<body>" + c[1] + "</body></html>";
    }

    // ---------------------------------------------------------------- formats and parsing

    private static final Map<String, List<String[]>> CHAPTERS = new ConcurrentHashMap<>();

    static File fileOf(Db db, String name) { return name == null || name.isEmpty() ? null : new File(db.files, new File(name).getName()); }
    static void write(Db db, String name, byte[] data) {
        try { Files.write(fileOf(db, name).toPath(), data); } catch (Exception e) { throw new IllegalStateException(e); }
    }
    static byte[] read(Db db, String name) {
        File f = fileOf(db, name);
        if (f == null || !f.exists()) throw new Request.Failure(404, "File not found");
        try { return Files.readAllBytes(f.toPath()); } catch (Exception e) { throw new IllegalStateException(e); }
    }
    private static String extension(String name, String fallback) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? fallback : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }
    private static boolean isZip(byte[] d) { return d.length > 4 && d[0] == 'P' && d[1] == 'K' && d[2] == 3 && d[3] == 4; }
    private static Map<String, byte[]> unzip(byte[] data) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) if (!e.isDirectory()) out.put(e.getName(), in.readAllBytes());
        } catch (Exception e) { throw new Request.Failure(400, "The zip file could not be read"); }
        return out;
    }
    static final Pattern AUDIO = Pattern.compile("(?i).*\\.(mp3|m4a|m4b|aac|ogg|oga|opus|wav|flac)$");

    private static String formatOf(String name, byte[] d, Map<String, byte[]> zip) {
        String ext = extension(name, "");
        if (zip != null) {
            if (ext.equals("epub") || zip.containsKey("META-INF/container.xml")) return "epub";
            if (ext.equals("docx") || zip.containsKey("word/document.xml")) return "docx";
            for (String entry : zip.keySet()) if (AUDIO.matcher(entry).matches()) return "audio";
            return null;
        }
        if (ext.equals("pdf") || (d.length > 4 && new String(d, 0, 5, StandardCharsets.ISO_8859_1).equals("%PDF-"))) return "pdf";
        if (AUDIO.matcher(name).matches() || startsWith(d, "ID3") || startsWith(d, "OggS") || startsWith(d, "fLaC")
            || (startsWith(d, "RIFF") && d.length > 12 && new String(d, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE"))
            || (d.length > 8 && new String(d, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp"))
            || (d.length > 1 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xE0) == 0xE0)) return "audio";
        if (ext.equals("txt") || ext.equals("text") || ext.equals("md") || decodeText(d, true) != null) return "txt";
        return null;
    }
    private static boolean startsWith(byte[] d, String magic) {
        return d.length >= magic.length() && new String(d, 0, magic.length(), StandardCharsets.ISO_8859_1).equals(magic);
    }
    /** UTF-8 text (BOM dropped), else Latin-1 unless strict; null when strict and the bytes are not text. */
    private static String decodeText(byte[] d, boolean strict) {
        try {
            String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(java.nio.ByteBuffer.wrap(d)).toString();
            if (strict && s.indexOf('\0') >= 0) return null;
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        } catch (CharacterCodingException e) { return strict ? null : new String(d, StandardCharsets.ISO_8859_1); }
    }

    /** {title, author} from the file's own metadata, falling back to "Author - Title" in the file name. */
    private static String[] metadata(String format, String name, byte[] data, Map<String, byte[]> zip) {
        String stem = name.replaceAll("\\.[A-Za-z0-9]{1,5}$", "").replace('_', ' ').trim();
        String title = stem, author = "";
        Matcher m = Pattern.compile("^(.+?)\\s+-\\s+(.+)$").matcher(stem);
        if (m.matches()) { author = m.group(1).trim(); title = m.group(2).trim(); }
        try {
            if (format.equals("epub")) {
                Document opf = xml(zip.get(opfPath(zip)));
                String t = firstText(opf, "title"), a = firstText(opf, "creator");
                if (!t.isEmpty()) title = t;
                if (!a.isEmpty()) author = a;
            } else if (format.equals("pdf")) {
                try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.Loader.loadPDF(data)) {
                    org.apache.pdfbox.pdmodel.PDDocumentInformation info = pdf.getDocumentInformation();
                    if (info.getTitle() != null && !info.getTitle().isBlank()) title = info.getTitle().trim();
                    if (info.getAuthor() != null && !info.getAuthor().isBlank()) author = info.getAuthor().trim();
                }
            } else if (format.equals("docx") && zip.containsKey("docProps/core.xml")) {
                Document core = xml(zip.get("docProps/core.xml"));
                String t = firstText(core, "title"), a = firstText(core, "creator");
                if (!t.isEmpty()) title = t;
                if (!a.isEmpty()) author = a;
            }
        } catch (Request.Failure f) { throw f; } catch (Exception ignored) { /* keep the file-name guess */ }
        return new String[]{title.isEmpty() ? "Untitled" : title, author};
    }

    private static Document xml(byte[] data) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
        f.setExpandEntityReferences(false);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(data));
    }
    private static String firstText(Document d, String localName) {
        NodeList l = d.getElementsByTagNameNS("*", localName);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim().replaceAll("\\s+", " ");
    }
    private static String opfPath(Map<String, byte[]> zip) throws Exception {
        byte[] container = zip.get("META-INF/container.xml");
        if (container == null) throw new Request.Failure(400, "The EPUB has no META-INF/container.xml");
        NodeList roots = xml(container).getElementsByTagNameNS("*", "rootfile");
        if (roots.getLength() == 0) throw new Request.Failure(400, "The EPUB names no rootfile");
        String path = ((Element) roots.item(0)).getAttribute("full-path");
        if (!zip.containsKey(path)) throw new Request.Failure(400, "The EPUB's package file is missing");
        return path;
    }
    private static String resolve(String base, String href) {
        href = java.net.URLDecoder.decode(href.replaceAll("#.*", "").replace("+", "%2B"), StandardCharsets.UTF_8);
        String dir = base.contains("/") ? base.substring(0, base.lastIndexOf('/') + 1) : "";
        List<String> out = new ArrayList<>();
        for (String part : (dir + href).split("/")) {
            if (part.equals("..")) { if (!out.isEmpty()) out.remove(out.size() - 1); }
            else if (!part.isEmpty() && !part.equals(".")) out.add(part);
        }
        return String.join("/", out);
    }

    /** The book's chapters as {title, body HTML}, parsed once per stored file. */
    static List<String[]> chapters(Db db, JSONObject book) {
        String file = book.isNull("file") ? null : book.optString("file", null);
        if (file == null || file.isEmpty()) throw new Request.Failure(404, "This book has no file");
        return CHAPTERS.computeIfAbsent(file, f -> {
            byte[] data = read(db, f);
            try {
                switch (book.optString("format")) {
                    case "epub": return epubChapters(unzip(data));
                    case "txt": return textChapters(decodeText(data, false));
                    case "docx": return textChapters(docxText(unzip(data)));
                    case "pdf": return pdfChapters(data);
                    default: return List.of();
                }
            } catch (Request.Failure e) { throw e; } catch (Exception e) { throw new Request.Failure(422, "The book could not be read: " + e.getMessage()); }
        });
    }

    /** The image that the OPF names as the cover: the item with properties="cover-image", else the one <meta name="cover"> points to. */
    private static byte[] epubCover(Map<String, byte[]> zip) {
        try {
            String opfPath = opfPath(zip), coverId = "";
            Document opf = xml(zip.get(opfPath));
            NodeList metas = opf.getElementsByTagNameNS("*", "meta"), items = opf.getElementsByTagNameNS("*", "item");
            for (int i = 0; i < metas.getLength(); i++) if ("cover".equals(((Element) metas.item(i)).getAttribute("name"))) coverId = ((Element) metas.item(i)).getAttribute("content");
            String href = null;
            for (int i = 0; i < items.getLength(); i++) {
                Element e = (Element) items.item(i);
                if (Arrays.asList(e.getAttribute("properties").split("\\s+")).contains("cover-image")) { href = e.getAttribute("href"); break; }
                if (href == null && !coverId.isEmpty() && coverId.equals(e.getAttribute("id"))) href = e.getAttribute("href");
            }
            return href == null ? null : zip.get(resolve(opfPath, href));
        } catch (Exception noCover) { return null; }
    }

    private static List<String[]> epubChapters(Map<String, byte[]> zip) throws Exception {
        String opfPath = opfPath(zip);
        Document opf = xml(zip.get(opfPath));
        Map<String, String> hrefs = new LinkedHashMap<>();
        NodeList items = opf.getElementsByTagNameNS("*", "item");
        for (int i = 0; i < items.getLength(); i++) {
            Element e = (Element) items.item(i);
            hrefs.put(e.getAttribute("id"), resolve(opfPath, e.getAttribute("href")));
        }
        List<String[]> out = new ArrayList<>();
        NodeList spine = opf.getElementsByTagNameNS("*", "itemref");
        for (int i = 0; i < spine.getLength(); i++) {
            Element ref = (Element) spine.item(i);
            String path = hrefs.get(ref.getAttribute("idref"));
            if (path == null || !zip.containsKey(path)) continue;
            String doc = decodeText(zip.get(path), false);
            Matcher b = Pattern.compile("(?is)<body\\b[^>]*>(.*)</body>").matcher(doc);
            String body = b.find() ? b.group(1) : doc;
            body = inlineImages(zip, path, body.replaceAll("(?is)<script\\b[^>]*>.*?</script>", ""));
            if (body.replaceAll("(?s)<(?!img|image)[^>]*>", "").isBlank() && !body.matches("(?is).*<(img|image)\\b.*")) continue;
            String title = firstMatch(body, "(?is)<h[1-3]\\b[^>]*>(.*?)</h[1-3]>");
            if (title.isEmpty()) title = firstMatch(doc, "(?is)<title\\b[^>]*>(.*?)</title>");
            out.add(new String[]{title.isEmpty() ? "Section " + (out.size() + 1) : title, body});
        }
        return out;
    }
    private static String firstMatch(String html, String regex) {
        Matcher m = Pattern.compile(regex).matcher(html);
        return m.find() ? unesc(m.group(1).replaceAll("<[^>]*>", " ")).replaceAll("\\s+", " ").trim() : "";
    }
    /** Images inside the EPUB become data: URIs, so the reader needs no further requests for them. */
    private static String inlineImages(Map<String, byte[]> zip, String chapterPath, String body) {
        Matcher m = Pattern.compile("(?i)(<img\\b[^>]*?\\bsrc|<image\\b[^>]*?\\bhref)\\s*=\\s*([\"'])([^\"']+)\\2").matcher(body);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String src = m.group(3), replacement = m.group(0);
            if (!src.startsWith("data:") && !src.matches("(?i)https?:.*")) {
                byte[] image = zip.get(resolve(chapterPath, src));
                String ext = extension(src, "");
                String type = ext.equals("png") ? "png" : ext.equals("gif") ? "gif" : ext.equals("webp") ? "webp" : "jpeg";
                if (image != null) replacement = m.group(1) + "=" + m.group(2) + "data:image/" + type + ";base64,"
                    + Base64.getEncoder().encodeToString(image) + m.group(2);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(replacement.replaceFirst("(?i)^<image\\b", "<img").replaceFirst("(?i)\\b(xlink:)?href=", "src=")));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static final Pattern HEADING = Pattern.compile(
        "(?i)^(chapter|part|book|prologue|epilogue|preface|introduction|section|act)\\b.{0,70}$|^[IVXLC]{1,7}\\.?$|^\\d{1,3}\\.?$");
    private static final int CHUNK = 20000;

    /** Chapters from plain text: headings alone between blank lines, else pieces of about 20k characters. */
    static List<String[]> textChapters(String text) {
        String[] paragraphs = text.replace("\r\n", "\n").replace('\r', '\n').split("\n\\s*\n");
        List<String[]> out = new ArrayList<>();
        int headings = 0;
        for (String p : paragraphs) if (HEADING.matcher(p.trim()).matches()) headings++;
        String title = null;
        StringBuilder body = new StringBuilder();
        for (String raw : paragraphs) {
            String p = raw.trim();
            if (p.isEmpty()) continue;
            boolean heading = headings >= 2 && HEADING.matcher(p).matches();
            if (heading || (headings < 2 && body.length() > CHUNK)) {
                if (body.length() > 0 || title != null) out.add(new String[]{title == null ? "Section " + (out.size() + 1) : title, body.toString()});
                body.setLength(0);
                title = heading ? p.replaceAll("\\s+", " ") : null;
                if (heading) { body.append("<h2>").append(esc(title)).append("</h2>\n"); continue; }
            }
            body.append("<p>").append(esc(p).replace("\n", "<br/>")).append("</p>\n");
        }
        if (body.length() > 0) out.add(new String[]{title == null ? "Section " + (out.size() + 1) : title, body.toString()});
        return out;
    }
    private static String docxText(Map<String, byte[]> zip) throws Exception {
        byte[] doc = zip.get("word/document.xml");
        if (doc == null) throw new Request.Failure(422, "The document has no text");
        NodeList ps = xml(doc).getElementsByTagNameNS("*", "p");
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ps.getLength(); i++) out.append(ps.item(i).getTextContent().trim()).append("\n\n");
        return out.toString();
    }
    private static List<String[]> pdfChapters(byte[] data) throws Exception {
        List<String[]> out = new ArrayList<>();
        try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.Loader.loadPDF(data)) {
            org.apache.pdfbox.text.PDFTextStripper strip = new org.apache.pdfbox.text.PDFTextStripper();
            int pages = pdf.getNumberOfPages();
            for (int first = 1; first <= pages; first += 10) {
                int last = Math.min(pages, first + 9);
                strip.setStartPage(first); strip.setEndPage(last);
                StringBuilder body = new StringBuilder();
                for (String p : strip.getText(pdf).split("\\n\\s*\\n")) if (!p.isBlank()) body.append("<p>").append(esc(p.trim())).append("</p>\n");
                out.add(new String[]{first == last ? "Page " + first : "Pages " + first + "–" + last, body.toString()});
            }
        }
        return out;
    }
    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
    private static String unesc(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
    }

    /** A copy of a stored support report, with the owner's latest reply as its ownerNote. */
    static JSONObject report(JSONObject s) {
        JSONArray replies = s.optJSONArray("replies");
        JSONObject last = replies == null || replies.isEmpty() ? null : replies.optJSONObject(replies.length() - 1);
        return new JSONObject(s.toString()).put("ownerNote", last == null ? "" : last.optString("text"));
    }

    // ---------------------------------------------------------------- endpoints

    @Override public boolean handle(Request r) throws Exception {
        if (r.is("POST", "/api/native/exchange")) return exchange(r);
        if (r.is("POST", "/api/native/revoke")) {
            synchronized (db) { if (r.token() != null && db.map("tokens").remove(r.token()) != null) db.save(); }
            return r.ok();
        }
        if (!r.path.matches("/api/(books|export|support)(/.*)?") || r.path.matches("/api/books/(from-url|clean-files)")) return false;
        JSONObject acc = r.account();
        if (r.is("GET", "/api/books")) {
            JSONArray out = new JSONArray();
            synchronized (db) {
                for (JSONObject b : mine(acc)) {
                    JSONObject j = bookJson(db, b);
                    if (!"files".equals(r.query.get("filter")) || j.optBoolean("hasFile")) out.put(j);
                }
            }
            return r.json(new JSONObject().put("books", out));
        }
        if (r.is("POST", "/api/books")) {
            Map<String, Request.Part> parts = r.multipart();
            Request.Part file = parts.get("file"), cover = parts.get("generatedCover");
            if (file == null) throw new Request.Failure(400, "No file was sent");
            JSONObject b = addBook(db, acc, file.filename, file.data, cover == null ? null : cover.data);
            synchronized (db) { return r.json(new JSONObject().put("ok", true).put("book", bookJson(db, b))); }
        }
        if (r.is("POST", "/api/books/import-batch")) return importBatch(r, acc);
        if (r.is("POST", "/api/books/tidy")) return tidy(r, acc);
        if (r.is("GET", "/api/export")) return export(r, acc);
        if (r.is("GET", "/api/export/summary")) return summary(r, acc);
        if (r.is("POST", "/api/support")) {
            JSONObject in = r.json();
            String message = in.optString("message").trim();
            if (message.isEmpty()) throw new Request.Failure(400, "Tell us what went wrong first");
            synchronized (db) {
                JSONObject b = null;
                try { b = db.find("books", Long.parseLong(in.optString("bookId").trim())); } catch (NumberFormatException ignored) {}
                JSONObject s = new JSONObject(in.toString()).put("id", db.nextId()).put("accountId", acc.optLong("id"))
                    .put("email", acc.optString("email")).put("message", message)
                    .put("bookTitle", b != null && b.optLong("accountId") == acc.optLong("id") ? b.optString("title") : "")
                    .put("createdAt", System.currentTimeMillis()).put("status", "open").put("replies", new JSONArray());
                db.list("supportReports").put(s);
                db.save();
                return r.json(new JSONObject().put("ok", true).put("report", s));
            }
        }
        if (r.is("GET", "/api/support/mine")) {
            JSONArray out = new JSONArray();
            synchronized (db) {
                JSONArray all = db.list("supportReports");
                for (int i = all.length() - 1; i >= 0; i--) {
                    JSONObject s = all.getJSONObject(i);
                    if (s.optLong("accountId") == acc.optLong("id")) out.put(report(s));
                }
            }
            return r.json(new JSONObject().put("reports", out));
        }
        if (r.parts.length < 3 || !r.parts[1].equals("books")) return false;
        JSONObject book;
        synchronized (db) {
            book = db.find("books", r.id(2));
            if (book == null || book.optLong("accountId") != acc.optLong("id")) throw new Request.Failure(404, "Book not found");
        }
        if (r.is("PATCH", "/api/books/*")) {
            JSONObject in = r.json();
            synchronized (db) {
                if (in.has("author")) book.put("author", in.optString("author").trim());
                db.save();
                return r.json(new JSONObject().put("ok", true).put("book", bookJson(db, book)));
            }
        }
        if (r.is("GET", "/api/books/*/file")) return r.bytes(mime(book.optString("file")), read(db, book.optString("file")));
        if (r.is("GET", "/api/books/*/cover")) return image(r, read(db, book.optString("cover")));
        if (r.is("GET", "/api/books/*/tracks")) {
            JSONArray out = new JSONArray();
            List<Object[]> tracks = tracks(book);
            for (int i = 0; i < tracks.size(); i++)
                out.put(new JSONObject().put("index", i).put("title", tracks.get(i)[0]).put("seconds", seconds((byte[]) tracks.get(i)[1]))
                    .put("url", "/api/books/" + book.optLong("id") + "/audio" + (tracks.size() > 1 ? "/" + i : "")));
            JSONObject p = book.optJSONObject("progress");
            return r.json(new JSONObject().put("tracks", out).put("trackIndex", p == null ? 0 : p.optInt("audioTrackIndex", 0))
                .put("position", p == null ? 0 : p.optDouble("audioPosition", 0)));
        }
        if (r.is("GET", "/api/books/*/audio") || r.is("GET", "/api/books/*/audio/*")) {
            List<Object[]> tracks = tracks(book);
            int n = r.parts.length > 4 ? (int) r.id(4) : 0;
            if (n >= tracks.size()) throw new Request.Failure(404, "No track " + n);
            return r.bytes(mime((String) tracks.get(n)[2]), (byte[]) tracks.get(n)[1]);
        }
        if (r.is("POST", "/api/books/*/cover/recover")) {
            Map<String, Request.Part> parts = r.multipart();
            String kind = parts.containsKey("kind") ? parts.get("kind").text().trim() : "";
            byte[] art = null;
            if (kind.equals("pdf")) {
                Request.Part c = parts.get("generatedCover");
                if (c == null || c.data.length == 0) throw new Request.Failure(400, "No cover was sent");
                art = c.data;
            } else if (kind.equals("audio-embedded")) {
                List<Object[]> tracks = tracks(book);
                byte[] data = read(db, book.optString("file"));
                if (isZip(data)) for (Map.Entry<String, byte[]> e : unzip(data).entrySet()) if (art == null && e.getKey().matches("(?i).*\\.(jpe?g|png)$")) art = e.getValue();
                for (Object[] t : tracks) if (art == null) art = embeddedArt((byte[]) t[1]);
            } else throw new Request.Failure(400, "Unknown cover kind: " + kind);
            if (art == null) return r.json(new JSONObject().put("status", "no-artwork"));
            synchronized (db) {
                String old = book.optString("cover"), name = "cover-" + book.optLong("id") + "-" + System.currentTimeMillis() + ".jpg";
                write(db, name, art);
                if (!old.isEmpty()) fileOf(db, old).delete();
                book.put("cover", name);
                db.save();
                return r.json(new JSONObject().put("status", "recovered").put("book", bookJson(db, book)));
            }
        }
        if (r.is("PUT", "/api/books/*/progress")) {
            JSONObject in = r.json();
            synchronized (db) {
                JSONObject p = book.optJSONObject("progress");
                if (p == null) book.put("progress", p = new JSONObject());
                for (String k : new String[]{"chapterIndex", "scrollFraction", "progress", "finished", "audioTrackIndex", "audioPosition"})
                    if (in.has(k)) p.put(k, in.get(k));
                p.put("updatedAt", System.currentTimeMillis());
                db.save();
                return r.json(new JSONObject().put("ok", true).put("progress", p));
            }
        }
        if (r.is("GET", "/api/books/*/manifest")) return r.json(manifest(db, book));
        if (r.is("GET", "/api/books/*/chapter/*")) return r.text("application/xhtml+xml; charset=utf-8", chapterHtml(db, book, (int) r.id(4), r.query));
        return false;
    }

    private boolean exchange(Request r) {
        String code = r.json().optString("code").trim();
        synchronized (db) {
            String email = code.isEmpty() ? null : db.map("codes").optString(code, null);
            if (email == null) throw new Request.Failure(400, "That sign-in code is not valid or has already been used");
            db.map("codes").remove(code);
            String token = UUID.randomUUID() + "-" + Db.random(16);
            db.map("tokens").put(token, email);
            JSONObject a = db.accountNamed(email);
            db.save();
            return r.json(new JSONObject().put("token", token).put("user", new JSONObject()
                .put("sub", String.valueOf(a.optLong("id"))).put("email", email).put("name", a.optString("name"))));
        }
    }

    /** The account's books, newest first. Callers hold the Db lock. */
    private List<JSONObject> mine(JSONObject acc) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = db.list("books");
        for (int i = a.length() - 1; i >= 0; i--) if (a.getJSONObject(i).optLong("accountId") == acc.optLong("id")) out.add(a.getJSONObject(i));
        return out;
    }
    private static boolean image(Request r, byte[] d) { return r.bytes(d.length > 3 && (d[0] & 0xFF) == 0x89 ? "image/png" : "image/jpeg", d); }
    private static String mime(String name) {
        String e = extension(name, "");
        if (AUDIO.matcher(name).matches()) return "audio/" + (e.equals("mp3") ? "mpeg" : e.matches("m4a|m4b|aac") ? "mp4" : e.equals("oga") ? "ogg" : e);
        return Map.of("epub", "application/epub+zip", "pdf", "application/pdf", "txt", "text/plain; charset=utf-8", "zip", "application/zip",
            "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document").getOrDefault(e, "application/octet-stream");
    }

    /** An audiobook's tracks as {title, bytes, file name}: the file itself, or the audio entries of its zip by name. */
    private List<Object[]> tracks(JSONObject book) {
        if (!"audio".equals(book.optString("format"))) throw new Request.Failure(404, "This book is not an audiobook");
        byte[] data = read(db, book.optString("file"));
        List<Object[]> out = new ArrayList<>();
        if (!isZip(data)) { out.add(new Object[]{book.optString("title"), data, book.optString("file")}); return out; }
        unzip(data).entrySet().stream().filter(e -> AUDIO.matcher(e.getKey()).matches()).sorted(Map.Entry.comparingByKey())
            .forEach(e -> out.add(new Object[]{new File(e.getKey()).getName().replaceAll("\\.[^.]+$", ""), e.getValue(), e.getKey()}));
        return out;
    }
    private static int syncsafe(byte[] d, int p) { return (d[p] & 0x7F) << 21 | (d[p + 1] & 0x7F) << 14 | (d[p + 2] & 0x7F) << 7 | d[p + 3] & 0x7F; }
    private static long be(byte[] d, int p, int n) { long v = 0; for (int i = 0; i < n; i++) v = v << 8 | d[p + i] & 0xFF; return v; }
    private static int find(byte[] d, String s, int from, int to) {
        byte[] n = s.getBytes(StandardCharsets.ISO_8859_1);
        outer:
        for (int i = Math.max(0, from); i <= Math.min(to, d.length) - n.length; i++) {
            for (int j = 0; j < n.length; j++) if (d[i + j] != n[j]) continue outer;
            return i;
        }
        return -1;
    }
    private static final int[] KBPS1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}, KBPS2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /** Playing time from the MP4 movie header, the WAV byte rate or the first MP3 frame's bit rate; 0 when unknown. */
    private static double seconds(byte[] d) {
        try {
            int mvhd = find(d, "mvhd", 0, d.length);
            if (mvhd > 0 && (d.length > 8 && new String(d, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp"))) {
                boolean v1 = d[mvhd + 4] == 1;
                return be(d, mvhd + (v1 ? 28 : 20), v1 ? 8 : 4) / (double) be(d, mvhd + (v1 ? 24 : 16), 4);
            }
            if (startsWith(d, "RIFF") && d.length > 44) return (d.length - 44) / (double) Integer.reverseBytes((int) be(d, 28, 4));
            for (int p = startsWith(d, "ID3") && d.length > 10 ? 10 + syncsafe(d, 6) : 0, end = Math.min(d.length - 3, p + 65536); p < end; p++) {
                int idx = (d[p + 2] >> 4) & 15;
                if ((d[p] & 0xFF) != 0xFF || (d[p + 1] & 0xE6) != 0xE2 || idx == 0 || idx == 15) continue;
                return (d.length - p) * 8.0 / (1000 * ((d[p + 1] & 0x18) == 0x18 ? KBPS1 : KBPS2)[idx]);
            }
        } catch (RuntimeException ignored) {}
        return 0;
    }
    /** The picture in an ID3v2.3/2.4 APIC frame or an MP4 "covr" atom, or null. */
    private static byte[] embeddedArt(byte[] d) {
        try {
            if (startsWith(d, "ID3") && d.length > 10) {
                int at = find(d, "APIC", 10, 10 + syncsafe(d, 6));
                if (at < 0) return null;
                int end = Math.min(d.length, at + 10 + (d[3] >= 4 ? syncsafe(d, at + 4) : (int) be(d, at + 4, 4)));
                int jpeg = find(d, "\u00FF\u00D8\u00FF", at + 10, end), png = find(d, "\u0089PNG", at + 10, end);
                int start = jpeg < 0 ? png : png < 0 ? jpeg : Math.min(jpeg, png);
                return start < 0 ? null : Arrays.copyOfRange(d, start, end);
            }
            int at = find(d, "covr", 0, d.length);
            if (at < 0 || find(d, "data", at + 8, at + 12) < 0) return null;
            return Arrays.copyOfRange(d, at + 20, Math.min(d.length, at + 4 + (int) be(d, at + 4, 4)));
        } catch (RuntimeException e) { return null; }
    }

    /** Each line: a link, or "title | author | series | link". Each link is fetched and shelved unless already there. */
    private boolean importBatch(Request r, JSONObject acc) {
        JSONArray lines = r.json().optJSONArray("lines"), added = new JSONArray(), skipped = new JSONArray(), failed = new JSONArray();
        int filed = 0;
        for (int i = 0; lines != null && i < lines.length(); i++) {
            String line = lines.optString(i).trim();
            String[] f = line.split("\\s*\\|\\s*");
            String url = f[f.length - 1], title = f.length > 1 ? f[0] : "", author = f.length > 2 ? f[1] : "", series = f.length > 3 ? f[2] : "";
            if (line.isEmpty()) continue;
            if (!url.matches("(?i)https?://\\S+")) { failed.put(new JSONObject().put("entry", line).put("reason", "No http:// or https:// link on this line")); continue; }
            JSONObject have = null;
            synchronized (db) {
                for (JSONObject b : mine(acc))
                    if (have == null && (url.equals(b.optString("sourceUrl")) || !title.isEmpty() && title.equalsIgnoreCase(b.optString("title")))) have = b;
                if (have != null) {
                    boolean fill = false;
                    if (have.optString("author").isEmpty() && !author.isEmpty()) { have.put("author", author); fill = true; }
                    if (have.optString("series").isEmpty() && !series.isEmpty()) { have.put("series", series); fill = true; }
                    if (fill) { filed++; db.save(); }
                    skipped.put(have.optString("title"));
                    continue;
                }
            }
            try {
                Object[] got = fetch(url);
                JSONObject b = addBook(db, acc, (String) got[0], (byte[]) got[1], null);
                synchronized (db) {
                    if (!title.isEmpty()) b.put("title", title);
                    if (!author.isEmpty()) b.put("author", author);
                    if (!series.isEmpty()) b.put("series", series);
                    b.put("source", "import").put("sourceUrl", url);
                    db.save();
                }
                added.put(b.optString("title"));
            } catch (Exception e) {
                failed.put(new JSONObject().put("entry", line).put("reason", e instanceof Request.Failure ? e.getMessage() : "Could not fetch it: " + e));
            }
        }
        return r.json(new JSONObject().put("added", added).put("skipped", skipped).put("filed", filed).put("failed", failed));
    }
    private static Object[] fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URI(url).toURL().openConnection();
        c.setConnectTimeout(15000); c.setReadTimeout(60000);
        try {
            if (c.getResponseCode() != 200) throw new Request.Failure(400, "The link answered HTTP " + c.getResponseCode());
            if (String.valueOf(c.getContentType()).toLowerCase(Locale.ROOT).startsWith("text/html")) throw new Request.Failure(400, "The link leads to a web page, not a book file");
            byte[] data;
            try (InputStream in = c.getInputStream()) { data = in.readNBytes((int) PressModule.MAX_IMPORT + 1); }
            if (data.length > PressModule.MAX_IMPORT) throw new Request.Failure(413, "That file is too large");
            Matcher m = Pattern.compile("filename=\"?([^\";]+)").matcher(String.valueOf(c.getHeaderField("Content-Disposition")));
            String path = c.getURL().getPath();
            return new Object[]{m.find() ? m.group(1) : URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8), data};
        } finally { c.disconnect(); }
    }

    private static final Pattern SERIES = Pattern.compile("^(.+?)\\s*[(\\[](.+?),?\\s*(?:#|Book\\s+|Vol\\.?\\s*)(\\d+(?:\\.\\d+)?)[)\\]]$");
    /** Proposed fixes: file-name leftovers out of titles, "Author - Title" split, "(Series #n)" taken out. Applies up to 50 a time. */
    private boolean tidy(Request r, JSONObject acc) {
        boolean apply = "1".equals(r.query.get("apply"));
        synchronized (db) {
            JSONArray changes = new JSONArray();
            int count = 0, remaining = 0, withoutAuthor = 0;
            for (JSONObject b : mine(acc)) {
                String before = b.optString("title"), author = b.optString("author").trim(), series = null, number = null;
                String title = before.replaceAll("(?i)\\.(epub|pdf|txt|docx|mp3|m4b|m4a|zip)$", "").replace('_', ' ').replaceAll("\\s+", " ").trim();
                Matcher m = Pattern.compile("^(.+?)\\s+-\\s+(.+)$").matcher(title);
                if (author.isEmpty() && m.matches()) { author = m.group(1); title = m.group(2); }
                if ((m = SERIES.matcher(title)).matches()) { title = m.group(1); series = m.group(2).trim(); number = m.group(3); }
                if (title.isEmpty() || title.equals(before) && author.equals(b.optString("author")) && series == null) {
                    if (b.optString("author").isEmpty()) withoutAuthor++;
                    continue;
                }
                changes.put(new JSONObject().put("id", b.optLong("id")).put("before", before).put("title", title).put("author", author)
                    .put("series", series == null ? JSONObject.NULL : series).put("number", number == null ? JSONObject.NULL : number));
                if (!apply) continue;
                if (count == 50) { remaining++; if (b.optString("author").isEmpty()) withoutAuthor++; continue; }
                b.put("title", title).put("author", author);
                if (series != null) b.put("series", series).put("seriesNumber", number);
                count++;
                if (author.isEmpty()) withoutAuthor++;
            }
            if (!apply) return r.json(new JSONObject().put("changes", changes));
            db.save();
            return r.json(new JSONObject().put("count", count).put("remaining", remaining).put("withoutAuthor", withoutAuthor));
        }
    }

    /** A zip of the account's book files and covers plus library.json listing them. */
    private boolean export(Request r, JSONObject acc) throws Exception {
        JSONArray listing = new JSONArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            synchronized (db) {
                for (JSONObject b : mine(acc)) {
                    JSONObject j = bookJson(db, b).put("originalName", b.optString("originalName")).put("series", b.optString("series"));
                    for (String k : new String[]{"file", "cover"}) {
                        File f = fileOf(db, b.optString(k));
                        if (f == null || !f.isFile()) continue;
                        String entry = k.equals("file") ? "books/" + b.optLong("id") + " - " + b.optString("originalName", f.getName()).replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_") : "covers/" + f.getName();
                        zip.putNextEntry(new ZipEntry(entry));
                        zip.write(Files.readAllBytes(f.toPath()));
                        zip.closeEntry();
                        j.put(k + "Path", entry);
                    }
                    listing.put(j);
                }
            }
            zip.putNextEntry(new ZipEntry("library.json"));
            zip.write(new JSONObject().put("account", acc.optString("email")).put("exportedAt", System.currentTimeMillis())
                .put("books", listing).toString(1).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return r.bytes("application/zip", out.toByteArray());
    }
    private boolean summary(Request r, JSONObject acc) {
        synchronized (db) {
            List<JSONObject> books = mine(acc);
            int files = 0, published = 0;
            long bytes = 0;
            for (JSONObject b : books) {
                File f = fileOf(db, b.optString("file")), c = fileOf(db, b.optString("cover"));
                if (f != null && f.isFile()) { files++; bytes += f.length(); }
                if (c != null && c.isFile()) bytes += c.length();
            }
            JSONArray works = db.list("works"), ents = acc.optJSONArray("entitlements");
            for (int i = 0; i < works.length(); i++)
                if (works.getJSONObject(i).optLong("accountId") == acc.optLong("id") && "published".equals(works.getJSONObject(i).optString("status"))) published++;
            return r.json(new JSONObject().put("books", books.size()).put("files", files).put("bytes", bytes)
                .put("purchases", ents == null ? 0 : ents.length()).put("published", published));
        }
    }
}
