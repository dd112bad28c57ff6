package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the backend's update check (not the real server): update/update.properties gives
 * the version, description and apk address of stubs/data/update.properties, the address pointing
 * back at this server (the request's Host); the apk it names is a small zip of that data, not
 * signed like the app.
 */
public class UpdateApi {
    private static volatile String version;

    /** Serves this version instead of the data file's; null serves the data file's again. */
    public static void setVersion(String v) {
        version = v;
    }

    static void register(HttpServer server) {
        server.createContext("/update/", UpdateApi::handle);
    }

    private static void handle(HttpExchange ex) throws IOException {
        byte[] data = StubServer.data("update.properties");
        Properties update = new Properties();
        update.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
        String path = ex.getRequestURI().getPath();
        if (path.equals("/update/update.properties")) {
            Properties info = new Properties();
            info.setProperty("version", version != null ? version : update.getProperty("version"));
            info.setProperty("description", update.getProperty("description"));
            info.setProperty("url", "http://" + ex.getRequestHeaders().getFirst("Host") + update.getProperty("apk"));
            StringWriter text = new StringWriter();
            info.store(text, null);
            StubServer.sendText(ex, text.toString());
        } else if (path.equals(update.getProperty("apk"))) {
            ByteArrayOutputStream apk = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(apk)) {
                zip.putNextEntry(new ZipEntry("update.properties"));
                zip.write(data);
            }
            StubServer.send(ex, 200, "application/vnd.android.package-archive", apk.toByteArray());
        } else {
            StubServer.notFound(ex);
        }
    }
}
