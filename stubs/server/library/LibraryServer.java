/*
 * Replacement for the library's web API (www.library.example, library.example and
 * www.readers-room.example), which cannot be had here. It answers from the files of a data folder:
 * news.tsv and anounces.tsv (vid, nid, time in seconds, title, body HTML), books.tsv (format_num,
 * cipher, author_mark, book_name, author, publ_place, publisher, year, pages, doctype) and the
 * image files under files/. Orders are kept in memory and numbered from 1.
 *
 *   java stubs/server/library/LibraryServer.java [data folder]   (default stubs/data, port 80)
 */
package library;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class LibraryServer {
    private static final String[] BOOK_TAGS = {"format_num", "cipher", "author_mark", "book_name",
            "author", "publ_place", "publisher", "year", "pages", "doctype"};

    private final Path data;
    private final List<String> orders = new ArrayList<String>();
    private HttpServer http;

    private LibraryServer(Path data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        LibraryServer server = start(Paths.get(args.length > 0 ? args[0] : "stubs/data"), 80);
        System.out.println("Library server on " + server.http.getAddress());
    }

    public static LibraryServer start(Path data, int port) throws IOException {
        LibraryServer library = new LibraryServer(data);
        library.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        library.http.createContext("/api/client", library::nodes);
        library.http.createContext("/api/client.php", library::post);
        library.http.createContext("/files/", library::file);
        library.http.start();
        return library;
    }

    public void stop() {
        http.stop(0);
    }

    /** The orders taken so far; order number n is entry n - 1. */
    public synchronized List<String> orders() {
        return new ArrayList<String>(orders);
    }

    private void nodes(HttpExchange ex) throws IOException {
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        String table = "true".equals(q.get("news")) ? "news.tsv"
                : "true".equals(q.get("anounce")) ? "anounces.tsv" : null;
        if (table == null) {
            send(ex, 400, "text/plain", "news=true or anounce=true".getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><nodes>");
        for (String[] n : rows(table)) {
            // Only vids above the one asked for; a vid that is not a number is always sent.
            if (q.containsKey("vid") && n[0].matches("\\d+")
                    && Long.parseLong(n[0]) <= Long.parseLong(q.get("vid"))) continue;
            sb.append("<node>").append(tag("node_vid", n[0])).append(tag("node_nid", n[1]))
                    .append(tag("node_title", n[3])).append(tag("node_body", n[4]))
                    .append(tag("node_html", "/node/" + n[1])).append(tag("node_time", n[2]))
                    .append("</node>");
        }
        sendXml(ex, sb.append("</nodes>"));
    }

    private void post(HttpExchange ex) throws IOException {
        Map<String, String> form = params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if ("true".equals(form.get("books"))) {
            search(ex, form);
        } else if (form.containsKey("xmlData")) {
            send(ex, 200, "text/plain", String.valueOf(order(form.get("xmlData"))).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 400, "text/plain", "books=true or xmlData".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void search(HttpExchange ex, Map<String, String> form) throws IOException {
        String author = lower(form.get("author"));
        String name = lower(form.get("book_name"));
        String keyword = lower(form.get("keyword"));
        String year = form.getOrDefault("year", "-1");
        String doctype = form.getOrDefault("doctype", "0");
        List<String[]> found = new ArrayList<String[]>();
        for (String[] b : rows("books.tsv")) {
            if (lower(b[4]).contains(author) && lower(b[3]).contains(name)
                    && ("-1".equals(year) || year.equals(b[7]))
                    && ("0".equals(doctype) || doctype.equals(b[9]))
                    && lower(String.join("\t", b)).contains(keyword)) {
                found.add(b);
            }
        }
        int start = Math.max(0, Integer.parseInt(form.getOrDefault("start_index", "0")));
        int end = Math.min(found.size(), Integer.parseInt(form.getOrDefault("end_index", "30")));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><books>");
        sb.append(tag("ammount", String.valueOf(found.size())));
        for (int i = start; i < end; i++) {
            sb.append("<book>");
            for (int t = 0; t < BOOK_TAGS.length; t++) sb.append(tag(BOOK_TAGS[t], found.get(i)[t]));
            sb.append("</book>");
        }
        sendXml(ex, sb.append("</books>"));
    }

    /** The new order's number, or -1 for an order that is not well-formed, has no book or no name. */
    private synchronized int order(String xml) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
            if (doc.getElementsByTagName("book").getLength() == 0
                    || doc.getElementsByTagName("order_name").getLength() == 0
                    || doc.getElementsByTagName("order_name").item(0).getTextContent().trim().isEmpty()) {
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
        orders.add(xml);
        return orders.size();
    }

    private void file(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Path file = data.resolve("files").resolve(path.substring(path.lastIndexOf('/') + 1));
        if (Files.isRegularFile(file)) {
            send(ex, 200, "image/png", Files.readAllBytes(file));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private List<String[]> rows(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(data.resolve(name), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) rows.add(line.split("\t", -1));
        }
        return rows;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String lower(String s) {
        return s == null ? "" : s.trim().toLowerCase(Locale.ROOT);
    }

    private static String tag(String name, String text) {
        String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    private static void sendXml(HttpExchange ex, StringBuilder xml) throws IOException {
        send(ex, 200, "text/xml; charset=utf-8", xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
