/*
 * Posts the install id and app version as JSON to the panel's /ping endpoint and returns the
 * parsed JSON reply. The base URL is read from a system property on every call, falling back to
 * the build configuration. The call blocks, which is why PingScheduler and PingJobService only
 * call it from a background thread.
 */
package com.example.cocacalculator.net;

import android.content.Context;

import com.example.cocacalculator.BuildConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Consulta al panel: POST {install_id, version_code, version_name} a {base}/ping.
 * Lanza excepcion ante error de red, respuesta no 2xx o JSON invalido.
 */
public final class PingClient {

    /** Propiedad de sistema que apunta la app a otro servidor (p. ej. el sustituto local). */
    public static final String BASE_URL_PROPERTY = "cocacalculator.api_base_url";
    /**
     * Applied separately to connecting and to each read, so one slow step fails after 5 s.
     */
    private static final int TIMEOUT_MS = 5_000;

    private PingClient() {}

    public static JSONObject ping(Context ctx) throws Exception {
        JSONObject body = new JSONObject()
                .put("install_id", AppState.installId(ctx))
                .put("version_code", AppState.appVersionCode(ctx))
                .put("version_name", AppState.appVersionName(ctx));
        // Because the property is read on every ping, a change takes effect on the next call.
        String base = System.getProperty(BASE_URL_PROPERTY, BuildConfig.API_BASE_URL);

        HttpURLConnection conn = (HttpURLConnection) new URL(base + "/ping").openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setUseCaches(false);
            // setDoOutput(true) is needed before a request body can be written.
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            // Closing the stream ends the body before the response code is requested.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // This waits for the server's reply. Any code outside 200–299, such as 404 or 500,
            // becomes an IOException.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8 * 1024];
                int n;
                while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
                // JSONException si no es un objeto JSON.
                return new JSONObject(buf.toString("UTF-8"));
            }
        } finally {
            // Runs on success and on every exception path, so the connection is always released.
            conn.disconnect();
        }
    }
}
