package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for the backend's audio files (not the real server): /mp3/ID.mp3 answers, for a
 * chapter id listed in stubs/data/chapters.txt (the ids of the bundled database), a short silent
 * MP3 made here of MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz, all-zero audio data); any
 * other name gets 404.
 */
class MediaApi {
    private static final int FRAME_LENGTH = 417;
    private static final int FRAMES = 40;

    static void register(HttpServer server) {
        server.createContext("/mp3/", MediaApi::handle);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/mp3/".length());
        String[] ids = new String(StubServer.data("chapters.txt"), StandardCharsets.UTF_8).split("\\s+");
        if (!name.endsWith(".mp3") || !Arrays.asList(ids).contains(name.substring(0, name.length() - 4))) {
            StubServer.notFound(ex);
            return;
        }
        byte[] mp3 = new byte[FRAME_LENGTH * FRAMES];
        for (int i = 0; i < mp3.length; i += FRAME_LENGTH) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x90;
            mp3[i + 3] = (byte) 0x64;
        }
        StubServer.send(ex, 200, "audio/mpeg", mp3);
    }
}
