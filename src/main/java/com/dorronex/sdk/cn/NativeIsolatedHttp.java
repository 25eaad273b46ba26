package com.dorronex.sdk.cn;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

/**
 * Opens a connection that bypasses the app's proxy and cache settings. It is returned unconnected,
 * for the caller to set up.
 */
final class NativeIsolatedHttp {
    private NativeIsolatedHttp() {}

    static HttpURLConnection open(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        return connection;
    }
}
