// Stand-in for Firebase Storage: keeps each upload as a file under java.io.tmpdir and serves it back over http on 127.0.0.1.
package com.google.firebase.storage;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Uploads and their URLs last only while this process runs, unlike Firebase Storage, which keeps
 * them until deleted.
 */
public final class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    /** The stored files by their URL path ("/" + storage path). */
    private final Map<String, File> files = new ConcurrentHashMap<>();
    private File folder;
    private HttpServer server;

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** Keeps bytes as the file at path, replacing an earlier one, and gives its download URL. */
    synchronized Uri store(String path, byte[] bytes) throws IOException {
        if (server == null) {
            folder = Files.createTempDirectory("storage").toFile();
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            server.start();
        }
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        files.put("/" + path, file);
        // The port is chosen anew in each process, so a URL saved in an earlier run stops working,
        // unlike Firebase download URLs, which stay valid.
        return Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/" + Uri.encode(path, "/"));
    }

    private void serve(HttpExchange exchange) throws IOException {
        File file = files.get(exchange.getRequestURI().getPath());
        if (file == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
