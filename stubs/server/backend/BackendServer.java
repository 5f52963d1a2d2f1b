// Stand-in for the app's PHP backend (the list, download, login, register and upload endpoints and
// the picture folders under its https hosts): an HTTPS server on 127.0.0.1:443 serving the
// catalogue in stubs/server/data/catalogue.json. The JVM's hosts file (stubs/server/hosts) points
// the app's host names here; the certificate comes from ${tls.dir}/server.p12, made by the build.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {

    /** Entries per page of every paged list; the "pages" header gives the page count. */
    static final int PAGE_SIZE = 10;

    /**
     * The running HttpsServer is kept in the system properties, so a second class loader (another
     * Robolectric sandbox) finds it instead of binding the port again.
     */
    private static final String RUNNING = "backend.BackendServer.running";
    /** The count of requests answered, kept beside the server for every class loader. */
    private static final String REQUESTS = "backend.BackendServer.requests";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static BackendServer instance;

    private final Catalogue catalogue;
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private BackendServer(Catalogue catalogue) {
        this.catalogue = catalogue;
    }

    /**
     * Starts the server once per JVM and returns it. Inside a Robolectric test call it after
     * Robolectric has set up (e.g. in @Before), so the TLS provider is the one Robolectric installed.
     */
    public static synchronized BackendServer start() {
        if (instance != null) {
            return instance;
        }
        synchronized (System.getProperties()) {
            Object running = System.getProperties().get(RUNNING);
            if (running != null) {
                // Started by another class loader; it serves the requests.
                instance = new BackendServer(null);
                return instance;
            }
            try {
                Catalogue catalogue = Catalogue.load(Path.of(
                        System.getProperty("backend.data", "stubs/server/data/catalogue.json")));
                BackendServer backend = new BackendServer(catalogue);
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
                    Thread thread = new Thread(runnable, "backend-server");
                    thread.setDaemon(true);
                    return thread;
                }));
                server.createContext("/", backend::handle);
                server.start();
                System.getProperties().put(REQUESTS, new AtomicInteger());
                System.getProperties().put(RUNNING, server);
                instance = backend;
                return instance;
            } catch (Exception e) {
                throw new IllegalStateException("backend server did not start", e);
            }
        }
    }

    private static SSLContext sslContext() throws Exception {
        String tlsDir = System.getProperty("tls.dir");
        if (tlsDir == null) {
            throw new IllegalStateException("system property tls.dir (folder of server.p12) is not set");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = java.nio.file.Files.newInputStream(Path.of(tlsDir, "server.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** How many requests the server has been sent so far. */
    public static int requestCount() {
        return ((AtomicInteger) System.getProperties().get(REQUESTS)).get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        ((AtomicInteger) System.getProperties().get(REQUESTS)).incrementAndGet();
        try {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            if (parts.length == 4 && parts[1].equals("WallPix") && parts[2].equals("Wusers")) {
                users(exchange, parts[3]);
            } else if (parts.length == 4 && parts[1].equals("WallPix")
                    && catalogue.panels.containsKey(parts[2])) {
                lists(exchange, catalogue.panels.get(parts[2]), parts[3]);
            } else if (parts.length == 5 && parts[1].equals("WallPix")
                    && catalogue.panelByCpanel(parts[2]) != null) {
                image(exchange, catalogue.panelByCpanel(parts[2]), parts[3], parts[4]);
            } else {
                sendJson(exchange, 404, error("not found"), -1);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, 500, error(String.valueOf(e)), -1);
        } finally {
            exchange.close();
        }
    }

    // ---- /WallPix/ImageListXA1/ and /WallPix/ImageListNote/ ----

    private void lists(HttpExchange exchange, Catalogue.Panel panel, String endpoint) throws IOException {
        Map<String, String> params = params(exchange);
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(params.getOrDefault("currentpage", "1").trim()));
        } catch (NumberFormatException e) {
            // not a number: the first page
        }
        JsonObject body = new JsonObject();
        synchronized (catalogue) {
            switch (endpoint) {
                case "categoryList.php": {
                    if (!keyOk(exchange, params, 1)) return;
                    JsonArray array = new JsonArray();
                    for (Catalogue.Category c : panel.categories) {
                        JsonObject o = new JsonObject();
                        o.addProperty("categoryname", c.categoryname);
                        o.addProperty("categoryimage", c.categoryimage);
                        array.add(o);
                    }
                    body.add("category", array);
                    sendJson(exchange, 200, body, -1);
                    return;
                }
                case "explore.php": {
                    if (!keyOk(exchange, params, 3)) return;
                    body.add("wall", wallpapers(panel.wall));
                    sendPage(exchange, body, "explore", panel.wallpapers, page);
                    return;
                }
                case "trending.php": {
                    if (!keyOk(exchange, params, 3)) return;
                    List<Catalogue.Wallpaper> trending = new ArrayList<>(panel.wallpapers);
                    trending.sort(Comparator.comparingInt((Catalogue.Wallpaper w) -> w.downloads).reversed());
                    sendPage(exchange, body, "trending", trending, page);
                    return;
                }
                case "live.php": {
                    if (!keyOk(exchange, params, 3)) return;
                    int pages = pages(panel.live.size());
                    JsonArray array = new JsonArray();
                    for (Catalogue.Live l : slice(panel.live, page)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", String.valueOf(l.id));
                        o.addProperty("img", l.img);
                        o.addProperty("thumb", l.thumb);
                        o.addProperty("category", l.category);
                        o.addProperty("size", l.size);
                        o.addProperty("res", l.res);
                        o.addProperty("downloads", String.valueOf(l.downloads));
                        o.addProperty("pro", l.pro);
                        array.add(o);
                    }
                    body.add("live", array);
                    sendJson(exchange, 200, body, pages);
                    return;
                }
                case "originalsx.php": {
                    if (!keyOk(exchange, params, 1)) return;
                    sendPage(exchange, body, "lists", panel.originals, page);
                    return;
                }
                case "category.php": {
                    if (!keyOk(exchange, params, 1)) return;
                    List<Catalogue.Wallpaper> found =
                            Catalogue.inCategory(panel, params.getOrDefault("name", ""));
                    sendPage(exchange, body, "lists", found, page);
                    return;
                }
                case "search.php": {
                    if (!keyOk(exchange, params, 2)) return;
                    List<Catalogue.Wallpaper> found =
                            Catalogue.search(panel, params.getOrDefault("query", ""));
                    sendPage(exchange, body, "search", found, page);
                    return;
                }
                case "downloads.php":
                case "downloadwall.php": {
                    String id = params.getOrDefault("id", "");
                    Integer count = countDownload(panel, endpoint.equals("downloadwall.php"), id);
                    if (count == null) {
                        sendJson(exchange, 404, error("no wallpaper with id " + id), -1);
                    } else {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", id);
                        o.addProperty("downloads", String.valueOf(count));
                        sendJson(exchange, 200, o, -1);
                    }
                    return;
                }
                default:
                    sendJson(exchange, 404, error("not found"), -1);
            }
        }
    }

    /** downloadwall.php counts the wallpaper of the day, downloads.php every other wallpaper. */
    private static Integer countDownload(Catalogue.Panel panel, boolean wall, String id) {
        List<List<Catalogue.Wallpaper>> lists =
                wall ? List.of(panel.wall) : List.of(panel.wallpapers, panel.originals);
        for (List<Catalogue.Wallpaper> list : lists) {
            for (Catalogue.Wallpaper w : list) {
                if (String.valueOf(w.id).equals(id)) {
                    return ++w.downloads;
                }
            }
        }
        if (!wall) {
            for (Catalogue.Live l : panel.live) {
                if (String.valueOf(l.id).equals(id)) {
                    return ++l.downloads;
                }
            }
        }
        return null;
    }

    private void sendPage(HttpExchange exchange, JsonObject body, String name,
                          List<Catalogue.Wallpaper> all, int page) throws IOException {
        body.add(name, wallpapers(slice(all, page)));
        sendJson(exchange, 200, body, pages(all.size()));
    }

    private static int pages(int count) {
        return (count + PAGE_SIZE - 1) / PAGE_SIZE;
    }

    private static <T> List<T> slice(List<T> all, int page) {
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
    }

    private static JsonArray wallpapers(List<Catalogue.Wallpaper> list) {
        JsonArray array = new JsonArray();
        for (Catalogue.Wallpaper w : list) {
            JsonObject o = new JsonObject();
            o.addProperty("id", String.valueOf(w.id));
            o.addProperty("img", w.img);
            o.addProperty("category", w.category);
            o.addProperty("description", w.description);
            o.addProperty("size", w.size);
            o.addProperty("res", w.res);
            o.addProperty("downloads", String.valueOf(w.downloads));
            o.addProperty("pro", w.pro);
            array.add(o);
        }
        return array;
    }

    // ---- /WallPix/Wusers/ ----

    private void users(HttpExchange exchange, String endpoint) throws IOException {
        if (endpoint.equals("e7upload.php")) {
            upload(exchange);
            return;
        }
        Map<String, String> params = params(exchange);
        JsonObject body = new JsonObject();
        JsonObject result = new JsonObject();
        JsonArray array = new JsonArray();
        array.add(result);
        synchronized (catalogue) {
            switch (endpoint) {
                case "e8login.php": {
                    if (!keyOk(exchange, params, 3)) return;
                    Catalogue.User user = catalogue.userByUid(params.getOrDefault("uid", ""));
                    if (user == null) {
                        result.addProperty("res", 0);
                    } else {
                        result.addProperty("res", 1);
                        result.addProperty("id", user.id);
                        result.addProperty("name", user.name);
                    }
                    body.add("login", array);
                    sendJson(exchange, 200, body, -1);
                    return;
                }
                case "e5register.php": {
                    if (!keyOk(exchange, params, 3)) return;
                    String username = params.getOrDefault("username", "");
                    if (catalogue.userByUsername(username) != null) {
                        result.addProperty("status", "Username " + username + " is already taken");
                        result.addProperty("res", 0);
                    } else {
                        Catalogue.User user = new Catalogue.User();
                        int id = 0;
                        for (Catalogue.User u : catalogue.users) {
                            id = Math.max(id, u.id);
                        }
                        user.id = id + 1;
                        user.uid = params.getOrDefault("uid", "");
                        user.name = params.getOrDefault("name", "");
                        user.username = username;
                        user.email = params.getOrDefault("email", "");
                        user.usertype = params.getOrDefault("usertype", "0");
                        catalogue.users.add(user);
                        result.addProperty("status", "Registered, user id ");
                        result.addProperty("res", 1);
                        result.addProperty("id", user.id);
                    }
                    body.add("register", array);
                    sendJson(exchange, 200, body, -1);
                    return;
                }
                default:
                    sendJson(exchange, 404, error("not found"), -1);
            }
        }
    }

    /** e7upload.php: multipart parts fileToUpload (the picture), file, title and uid. */
    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] data = exchange.getRequestBody().readAllBytes();
        JsonObject body = new JsonObject();
        int boundaryAt = type == null ? -1 : type.indexOf("boundary=");
        if (boundaryAt < 0 || !type.startsWith("multipart/form-data")) {
            body.addProperty("success", false);
            body.addProperty("message", "Expected a multipart upload");
            sendJson(exchange, 400, body, -1);
            return;
        }
        String boundary = type.substring(boundaryAt + "boundary=".length()).replace("\"", "").trim();
        Map<String, Part> parts = Part.parse(data, boundary);
        Part picture = parts.get("fileToUpload");
        String title = parts.containsKey("title") ? parts.get("title").text() : "";
        String uid = parts.containsKey("uid") ? parts.get("uid").text() : "";
        if (picture == null || picture.data.length == 0) {
            body.addProperty("success", false);
            body.addProperty("message", "No picture received");
        } else {
            synchronized (catalogue) {
                catalogue.uploads.add(new Catalogue.Upload(title, uid, picture.fileName, picture.data));
            }
            body.addProperty("success", true);
            body.addProperty("message", "Wallpaper \"" + title + "\" uploaded");
        }
        sendJson(exchange, 200, body, -1);
    }

    /** One part of a multipart/form-data body. */
    private static final class Part {
        String fileName;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }

        static Map<String, Part> parse(byte[] body, String boundary) {
            Map<String, Part> parts = new HashMap<>();
            byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int start = indexOf(body, delimiter, 0);
            while (start >= 0) {
                int headersAt = start + delimiter.length;
                if (headersAt + 1 < body.length && body[headersAt] == '-' && body[headersAt + 1] == '-') {
                    break; // closing delimiter
                }
                headersAt += 2; // CRLF after the delimiter
                int contentAt = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersAt);
                int next = indexOf(body, delimiter, headersAt);
                if (contentAt < 0 || next < 0) {
                    break;
                }
                String headers = new String(body, headersAt, contentAt - headersAt, StandardCharsets.UTF_8);
                Part part = new Part();
                String name = attribute(headers, "name");
                part.fileName = attribute(headers, "filename");
                int end = next - 2; // CRLF before the next delimiter
                part.data = java.util.Arrays.copyOfRange(body, contentAt + 4, Math.max(contentAt + 4, end));
                if (name != null) {
                    parts.put(name, part);
                }
                start = next;
            }
            return parts;
        }

        private static String attribute(String headers, String attribute) {
            for (String line : headers.split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:")) {
                    continue;
                }
                for (String item : line.split(";")) {
                    String[] kv = item.trim().split("=", 2);
                    if (kv.length == 2 && kv[0].equalsIgnoreCase(attribute)) {
                        return kv[1].replace("\"", "");
                    }
                }
            }
            return null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }
    }

    // ---- /WallPix/CpanelPix/ and /WallPix/CpanelPix1/ ----

    private void image(HttpExchange exchange, Catalogue.Panel panel, String folder, String name) throws IOException {
        String color = Catalogue.imageColor(panel, folder, name);
        if (color == null) {
            sendJson(exchange, 404, error("no image " + folder + "/" + name), -1);
            return;
        }
        byte[] png = images.computeIfAbsent(panel.cpanel + "/" + folder + "/" + name, k -> {
            switch (folder) {
                case "CatThumbnails":
                    return Png.solid(400, 200, color);
                case "Thumbnails":
                case "VideoThumb":
                    return Png.solid(180, 320, color);
                default: // ViewImage, Live
                    return Png.solid(540, 960, color);
            }
        });
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(png);
        }
    }

    // ---- requests and answers ----

    /**
     * The "key" parameter must equal the setting the app's native library hands out:
     * environment variable WALLPIX_API_KEY1, 2 or 3, "" when unset. A wrong key gets 403.
     */
    private static boolean keyOk(HttpExchange exchange, Map<String, String> params, int keyNumber)
            throws IOException {
        String expected = System.getenv("WALLPIX_API_KEY" + keyNumber);
        if (expected == null) {
            expected = "";
        }
        if (expected.equals(params.getOrDefault("key", ""))) {
            return true;
        }
        sendJson(exchange, 403, error("wrong key"), -1);
        return false;
    }

    /** Query parameters, then (for a form POST, as Volley sends getParams) the body's. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        decodeInto(params, exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decodeInto(params, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void decodeInto(Map<String, String> params, String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("error", message);
        return o;
    }

    /** Sends body as JSON; pages >= 0 adds the "pages" header that paged lists carry. */
    private static void sendJson(HttpExchange exchange, int status, JsonObject body, int pages)
            throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        if (pages >= 0) {
            exchange.getResponseHeaders().set("pages", String.valueOf(pages));
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
