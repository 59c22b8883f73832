package de.melbetia.app;

import android.os.Looper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

/**
 * The network as the app meets it in a test: every HTTP request of this JVM (Volley, HttpHelper and Glide
 * all open java.net connections, which ask the default ProxySelector first) is noted, and goes out
 * directly, or, offline, to a closed port, so that none reaches anyone. Close it to restore the network.
 */
final class Requests extends ProxySelector implements AutoCloseable {

    final List<String> uris = new CopyOnWriteArrayList<>();
    private final ProxySelector previous = ProxySelector.getDefault();
    private final Proxy route;

    private Requests(Proxy route) {
        this.route = route;
        ProxySelector.setDefault(this);
    }

    static Requests noted() {
        return new Requests(Proxy.NO_PROXY);
    }

    static Requests offline() throws IOException {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        return new Requests(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", closedPort)));
    }

    @Override
    public List<Proxy> select(URI uri) {
        uris.add(uri.toString());
        return Collections.singletonList(route);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
    }

    /** Waits up to ten seconds (running the main looper, where the image loads start) for a request of the URL. */
    boolean made(String url) throws InterruptedException {
        for (int i = 0; i < 200 && !uris.contains(url); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return uris.contains(url);
    }

    @Override
    public void close() {
        ProxySelector.setDefault(previous);
    }
}
