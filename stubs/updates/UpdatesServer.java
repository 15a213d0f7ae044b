/*
 * Stand-in for the updates server (updates.vendor.example/android-solitaire.php), which can't be
 * had here: a small HTTP server on 127.0.0.1 written with the JDK alone. The app reaches it through
 * the JVM's proxy settings (http.proxyHost/http.proxyPort), so the app's addresses stay as they are.
 * Its catalogue answers as for an unpaid device, it serves placeholder bytes for a module (a
 * module's content is opaque here), and its licence side always refuses.
 *
 * Run: java stubs/updates/UpdatesServer.java PORT NEWEST_VERSION [LIST_FILE]
 */
package updates;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdatesServer {
    final HttpServer server;
    final int newestVersion;
    final File listFile;

    public UpdatesServer(int port, int newestVersion, File listFile) throws IOException {
        this.newestVersion = newestVersion;
        this.listFile = listFile;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/android-solitaire.php", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) q.put(pair.substring(0, eq), pair.substring(eq + 1));
            else q.put(pair, "");
        }
        return q;
    }

    void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String cmd = q.getOrDefault("cmd", "");
        String list = new String(Files.readAllBytes(listFile.toPath()), "UTF-8");
        switch (cmd) {
        case "getlist":
            if (q.get("deviceid") == null) reply(ex, 400, "No device id");
            else reply(ex, 200, list);
            break;
        case "getversion":
            int version = Integer.parseInt(q.getOrDefault("version", "0"));
            reply(ex, 200, version >= newestVersion ? ""
                  : "Version " + newestVersion + " of Solitaires Arena is available. Download it now?");
            break;
        case "download":
            // an entry of the list: placeholder bytes while it is available, an error otherwise
            String id = q.getOrDefault("id", "");
            Matcher m = Pattern.compile("<component name=\"" + Pattern.quote(id)
                                        + "\"[^>]*available=\"1\"").matcher(list);
            if (id.isEmpty() || q.get("deviceid") == null) reply(ex, 400, "Bad request");
            else if (m.find()) reply(ex, 200, "module placeholder: " + id + "\n");
            else reply(ex, 403, "Not purchased: " + id);
            break;
        case "setorder":
            reply(ex, 403, "Order " + q.get("oid") + " is not known for this device");
            break;
        default:
            reply(ex, 404, "Unknown command");
        }
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        File list = new File(args.length > 2 ? args[2] : "src/main/res/raw/default_list.xml");
        UpdatesServer s = new UpdatesServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), list);
        System.out.println("updates stand-in on 127.0.0.1:" + s.port());
    }
}
