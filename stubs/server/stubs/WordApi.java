package stubs;

import com.sun.net.httpserver.HttpServer;

class WordApi {
    static void register(HttpServer server) {
        // TODO filled by its area
    }
}
