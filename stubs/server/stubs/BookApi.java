package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the online bookstore (not the real server): the book lists of each class, the
 * search, the covers and the book zips, all computed from the catalogue stubs/data/books.json.
 * Covers are plain coloured placeholders drawn here.
 */
class BookApi {
    private static final Pattern CLASS_PAGE = Pattern.compile("bookclass(\\d+)\\.php");

    static void register(HttpServer server) {
        for (String folder : new String[] {"/moxieenglishbook/", "/englishbook/", "/bookstore/"}) {
            server.createContext(folder, ex -> handle(ex, folder));
        }
    }

    private static void handle(HttpExchange ex, String folder) throws IOException {
        String name = ex.getRequestURI().getPath().substring(folder.length());
        Matcher classPage = CLASS_PAGE.matcher(name);
        if (classPage.matches()) {
            JsonArray list = new JsonArray();
            for (JsonElement book : books()) {
                if (book.getAsJsonObject().get("class_id").getAsString().equals(classPage.group(1))) {
                    list.add(listing(book.getAsJsonObject()));
                }
            }
            sendBooks(ex, null, list);
        } else if (name.startsWith("images/") && name.endsWith(".jpg")) {
            JsonObject book = find(name.substring("images/".length(), name.length() - ".jpg".length()));
            if (book == null) {
                StubServer.notFound(ex);
            } else {
                StubServer.send(ex, 200, "image/jpeg", cover(book.get("book_id").getAsInt()));
            }
        } else if (folder.equals("/bookstore/") && name.equals("searchbook.php")) {
            String key = String.valueOf(StubServer.form(ex).get("keyname"));
            JsonArray list = new JsonArray();
            for (JsonElement book : books()) {
                if (book.getAsJsonObject().get("book_name").getAsString().contains(key)) {
                    list.add(listing(book.getAsJsonObject()));
                }
            }
            sendBooks(ex, "success", list);
        } else if (folder.equals("/bookstore/") && name.startsWith("books/") && name.endsWith(".zip")) {
            JsonObject book = find(name.substring("books/".length(), name.length() - ".zip".length()));
            if (book == null) {
                StubServer.notFound(ex);
            } else {
                StubServer.send(ex, 200, "application/zip", zip(book));
            }
        } else {
            StubServer.notFound(ex);
        }
    }

    private static JsonArray books() throws IOException {
        return JsonParser.parseString(new String(StubServer.data("books.json"), StandardCharsets.UTF_8))
                .getAsJsonArray();
    }

    private static JsonObject find(String bookFile) throws IOException {
        for (JsonElement book : books()) {
            if (book.getAsJsonObject().get("book_file").getAsString().equals(bookFile)) {
                return book.getAsJsonObject();
            }
        }
        return null;
    }

    /** The fields a list row carries: book_id, book_name, book_class, book_price, book_file. */
    private static JsonObject listing(JsonObject book) {
        JsonObject row = book.deepCopy();
        row.remove("class_id");
        row.remove("text");
        return row;
    }

    private static void sendBooks(HttpExchange ex, String result, JsonArray list) throws IOException {
        JsonObject answer = new JsonObject();
        if (result != null) {
            answer.addProperty("result", result);
        }
        answer.add("book", list);
        StubServer.send(ex, 200, "application/json; charset=utf-8",
                answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A plain cover: one colour per book, with a lighter band where a title would be. */
    private static byte[] cover(int bookId) throws IOException {
        BufferedImage image = new BufferedImage(60, 80, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((bookId * 0.13f) % 1f, 0.5f, 0.7f));
        g.fillRect(0, 0, 60, 80);
        g.setColor(Color.WHITE);
        g.fillRect(8, 20, 44, 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** A zip holding <book_file>/<book_file>.txt with the book's text. */
    private static byte[] zip(JsonObject book) throws IOException {
        String file = book.get("book_file").getAsString();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(file + "/" + file + ".txt"));
            zip.write(book.get("text").getAsString().getBytes(StandardCharsets.US_ASCII));
            zip.closeEntry();
        }
        return out.toByteArray();
    }
}
