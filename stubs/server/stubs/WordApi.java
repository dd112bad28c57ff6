package stubs;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the backend's dictionary (not the real service), answered from the word list
 * stubs/data/words.txt (word TAB phonetic TAB meanings):
 * /dict/word.php?w=WORD gives the word as JSON {word, phonetic, meanings}, 404 for an unknown word;
 * /dict/translate.php (q=TEXT) gives the text with each known English word replaced by its first
 * meaning.
 */
class WordApi {
    private static final Pattern WORD = Pattern.compile("[A-Za-z]+");

    static void register(HttpServer server) {
        server.createContext("/dict/word.php", ex -> {
            String[] entry = words().get(String.valueOf(StubServer.form(ex).get("w")).toLowerCase(Locale.ROOT));
            if (entry == null) {
                StubServer.notFound(ex);
                return;
            }
            JsonObject json = new JsonObject();
            json.addProperty("word", entry[0]);
            json.addProperty("phonetic", entry[1]);
            json.addProperty("meanings", entry[2]);
            StubServer.send(ex, 200, "application/json; charset=utf-8",
                    json.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/dict/translate.php", ex -> {
            Map<String, String[]> words = words();
            String text = StubServer.form(ex).getOrDefault("q", "");
            Matcher m = WORD.matcher(text);
            StringBuffer out = new StringBuffer();
            while (m.find()) {
                String[] entry = words.get(m.group().toLowerCase(Locale.ROOT));
                m.appendReplacement(out, Matcher.quoteReplacement(entry == null ? m.group() : firstMeaning(entry[2])));
            }
            m.appendTail(out);
            StubServer.sendText(ex, out.toString());
        });
    }

    /** "n. 书；书籍；v. 预订" -> "书" */
    private static String firstMeaning(String meanings) {
        String first = meanings.split("；")[0];
        return first.substring(first.indexOf(' ') + 1);
    }

    private static Map<String, String[]> words() throws IOException {
        Map<String, String[]> words = new HashMap<>();
        for (String line : new String(StubServer.data("words.txt"), StandardCharsets.UTF_8).split("\n")) {
            String[] entry = line.split("\t");
            if (entry.length == 3) {
                words.put(entry[0], entry);
            }
        }
        return words;
    }
}
