package stubs;

import com.sun.net.httpserver.HttpServer;

class UpdateApi {
    static void register(HttpServer server) {
        // TODO filled by its area
    }
}
