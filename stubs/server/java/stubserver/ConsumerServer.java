// A small stand-in for the consumer app's server, not the real one: an HTTP server on
// 127.0.0.1 answering the app's JSON commands at /service from an in-memory Store, plus
// placeholder images at /images/ and the update file at /files/update.apk.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;
import javax.imageio.ImageIO;

public final class ConsumerServer {
    /** The server's data; lock it while changing it from a test. */
    public final Store store;
    private final HttpServer http;
    private final Commands commands;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private byte[] placeholder;

    private ConsumerServer(Store store, HttpServer http) {
        this.store = store;
        this.http = http;
        this.commands = new Commands(store, "http://127.0.0.1:" + port());
    }

    /** Loads dataFile and listens on 127.0.0.1:port (0 = any free port). */
    public static ConsumerServer start(int port, String dataFile) throws IOException {
        Store store = Store.load(dataFile);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ConsumerServer s = new ConsumerServer(store, http);
        http.createContext("/", s::handle);
        http.start();
        return s;
    }

    public int port() { return http.getAddress().getPort(); }

    /** The URL the app must POST its commands to. */
    public String serviceUrl() { return "http://127.0.0.1:" + port() + "/service"; }

    public void stop() { http.stop(0); }

    /** The last verification code the SMS stand-in "sent" to phone, or null. */
    public String lastVerCode(String phone) {
        synchronized (store) {
            return store.verCodes.get(phone);
        }
    }

    public static void main(String[] args) throws IOException {
        ConsumerServer s = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/server/data.json");
        System.out.println("Stand-in consumer server listening on " + s.serviceUrl());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean get = ex.getRequestMethod().equals("GET");
            if (ex.getRequestMethod().equals("POST") && path.equals("/service")) service(ex);
            else if (get && path.startsWith("/images/")) send(ex, 200, "image/png", placeholder(), false);
            else if (get && path.equals("/files/update.apk")) {
                byte[] file;
                synchronized (store) { file = store.updateFile; }
                send(ex, 200, "application/vnd.android.package-archive", file, false);
            } else send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8), false);
        } finally {
            ex.close();
        }
    }

    /** One command: {"cmd", "params", "signature"} in, {"result", "cmd", "note", paging, "detail"} out. */
    private void service(HttpExchange ex) throws IOException {
        Map<String, Object> resp = new LinkedHashMap<>();
        String cmd = null;
        try {
            JsonObject req = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement c = req.get("cmd"), params = req.get("params");
            cmd = c == null || c.isJsonNull() ? "" : c.getAsString();
            Object detail;
            synchronized (store) {
                detail = commands.run(cmd, params != null && params.isJsonObject() ? params.getAsJsonObject() : new JsonObject());
            }
            resp.put("result", 0);
            resp.put("cmd", cmd);
            resp.put("note", "成功");
            if (detail instanceof Commands.Page page) {
                resp.put("pageNo", page.pageNo());
                resp.put("pages", page.pages());
                resp.put("records", page.records());
                detail = Commands.obj("dataList", page.rows());
            }
            resp.put("detail", detail);
        } catch (Commands.Fail f) {
            resp = Commands.obj("result", -1, "cmd", cmd, "note", f.getMessage());
        } catch (RuntimeException e) {
            resp = Commands.obj("result", -1, "cmd", cmd, "note", "请求参数错误");
        }
        String enc = ex.getRequestHeaders().getFirst("Accept-Encoding");
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(resp).getBytes(StandardCharsets.UTF_8),
                enc != null && enc.contains("gzip"));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body, boolean gzip) throws IOException {
        if (gzip) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream z = new GZIPOutputStream(out)) {
                z.write(body);
            }
            body = out.toByteArray();
            ex.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }

    /** A 64x64 PNG of one colour, made once. */
    private synchronized byte[] placeholder() {
        if (placeholder == null) {
            System.setProperty("java.awt.headless", "true");
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, 0xF0A050);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            placeholder = out.toByteArray();
        }
        return placeholder;
    }
}
