/*
 * Part of the stand-in server (stubs/server): the reader's own library area — sign-in exchange,
 * shelf, uploads, covers, chapters, progress, audio, export, tidy, support reports, Google stand-in.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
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
            .put("progress", p == null ? 0 : p.optDouble("progress", 0))
            .put("finished", p != null && p.optBoolean("finished"))
            .put("chapterIndex", p == null ? 0 : p.optInt("chapterIndex", 0))
            .put("scrollFraction", p == null ? 0 : p.optDouble("scrollFraction", 0))
            .put("lastReadAt", p == null ? JSONObject.NULL : p.opt("updatedAt"));
        if (p != null) out.put("position", p);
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

    // ---------------------------------------------------------------- endpoints

    @Override public boolean handle(Request r) throws Exception {
        return false;
    }
}
