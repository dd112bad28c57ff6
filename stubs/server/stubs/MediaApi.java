package stubs;

import com.sun.net.httpserver.HttpServer;

class MediaApi {
    static void register(HttpServer server) {
        // TODO filled by its area
    }
}
