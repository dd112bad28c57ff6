package stubs;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for sign-in, feedback and purchases (not the real services): users and suggestions are
 * kept in memory; nobody becomes VIP and nothing is bought.
 */
public class UserApi {
    /** name -> password of the registered users. */
    private static final Map<String, String> USERS = new ConcurrentHashMap<>();
    /** The posted suggestions (each the form that was sent). */
    public static final List<Map<String, String>> SUGGESTIONS = Collections.synchronizedList(new ArrayList<>());

    static void register(HttpServer server) {
        server.createContext("/moxieenglishlisten/userencryption.php", ex -> {
            Map<String, String> form = StubServer.form(ex);
            String name = decode(form.get("username"));
            String password = decode(form.get("password"));
            String cmd = String.valueOf(form.get("cmd"));
            String answer;
            switch (cmd) {
                case "register":
                    answer = USERS.putIfAbsent(name, password) == null ? "registerSuccess" : "oldUser";
                    break;
                case "login":
                    answer = password.equals(USERS.get(name)) ? "loginSuccess" : "loginFail";
                    break;
                case "getUser":
                    answer = password.equals(USERS.get(name))
                            ? "{\"userList\":[{\"user_name\":\"" + json(name) + "\",\"password\":\""
                                    + json(password) + "\",\"vip\":0}]}"
                            : "getUserFail";
                    break;
                case "updatePwd":
                    answer = USERS.replace(name, password, decode(form.get("newpassword")))
                            ? "updateSuccess" : "updateFail";
                    break;
                default:
                    answer = "unknownCmd";
            }
            StubServer.sendText(ex, answer);
        });
        server.createContext("/moxieenglishlisten/suggest.php", ex -> {
            Map<String, String> form = StubServer.form(ex);
            String suggest = form.get("suggest");
            if ("addSuggest".equals(form.get("cmd")) && suggest != null && !suggest.isEmpty()) {
                SUGGESTIONS.add(form);
                StubServer.sendText(ex, "addSuggestSuccess");
            } else {
                StubServer.sendText(ex, "addSuggestFail");
            }
        });
        // Billing stand-in: no book is ever bought.
        server.createContext("/bookstore/user.php", ex -> {
            String cmd = StubServer.form(ex).get("cmd");
            if ("getBuyHistory".equals(cmd)) {
                StubServer.sendText(ex, "getBuyHistoryFail");
            } else if ("updateBuy".equals(cmd)) {
                StubServer.sendText(ex, "buyFail");
            } else {
                StubServer.notFound(ex);
            }
        });
    }

    /** The plain text of a Base64 field ("" when absent or not Base64). */
    private static String decode(String value) {
        try {
            return new String(Base64.getMimeDecoder().decode(value == null ? "" : value), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static String json(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
