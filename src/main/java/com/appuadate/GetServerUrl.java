package com.appuadate;

/**
 * The backend's base address ("http://host[:port]", no trailing slash). Runs and tests point it at
 * another server with the system property "listen.server.url"; the production address is the
 * default.
 */
public class GetServerUrl {
    public static final String PROPERTY = "listen.server.url";
    private static final String PRODUCTION_URL = "http://203.0.113.10";

    public static String getUrl() {
        return System.getProperty(PROPERTY, PRODUCTION_URL);
    }
}
