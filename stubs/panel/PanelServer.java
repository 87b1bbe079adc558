// Sustituto del panel (el servidor propio de la app), que aqui no se puede tener: un pequeno
// servidor HTTP en 127.0.0.1 que responde POST /ping desde panel.properties (releido en cada
// peticion, asi una corrida puede poner o quitar un bloqueo) y sirve GET /qr.png.
// La app lo usa con la propiedad de sistema cocacalculator.api_base_url = baseUrl().
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

public final class PanelServer {

    private final HttpServer server;
    private final Path config;

    private PanelServer(HttpServer server, Path config) {
        this.server = server;
        this.config = config;
    }

    /** Arranca en 127.0.0.1; port 0 elige un puerto libre. */
    public static PanelServer start(Path config, int port) throws IOException {
        HttpServer http = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        PanelServer panel = new PanelServer(http, config);
        http.createContext("/ping", panel::ping);
        http.createContext("/qr.png", panel::qr);
        http.start();
        return panel;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Properties readConfig() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(config, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    private void ping(HttpExchange ex) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 405, "text/plain", new byte[0]);
            return;
        }
        JSONObject req;
        try (InputStream in = ex.getRequestBody()) {
            req = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Properties p = readConfig();
        int minCode = Integer.parseInt(p.getProperty("min_version_code", "0").trim());
        boolean listed = Arrays.stream(p.getProperty("blocked_install_ids", "").split(","))
                .map(String::trim).anyMatch(id -> !id.isEmpty() && id.equals(req.optString("install_id")));
        String reason = listed ? "device_blocked"
                : minCode > 0 && req.optInt("version_code", 0) < minCode ? "outdated" : "";
        String qrImage = p.getProperty("qr_image", "").trim();
        try {
            JSONObject res = new JSONObject()
                    .put("ok", true)
                    .put("blocked", !reason.isEmpty())
                    .put("reason", reason)
                    .put("message", p.getProperty("message", ""))
                    .put("min_version_code", minCode)
                    .put("download_url", p.getProperty("download_url", ""))
                    .put("qr_url", qrImage.isEmpty() ? "" : baseUrl() + "/qr.png")
                    .put("qr_fallback", p.getProperty("qr_fallback", ""))
                    .put("donate_bank", p.getProperty("donate_bank", ""))
                    .put("donate_holder", p.getProperty("donate_holder", ""))
                    .put("donate_account", p.getProperty("donate_account", ""))
                    .put("donate_phones", p.getProperty("donate_phones", ""));
            send(ex, 200, "application/json; charset=utf-8", res.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private void qr(HttpExchange ex) throws IOException {
        String name = readConfig().getProperty("qr_image", "").trim();
        Path file = config.resolveSibling(name);
        if (name.isEmpty() || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "image/png", Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
