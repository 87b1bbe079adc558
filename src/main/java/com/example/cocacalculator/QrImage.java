package com.example.cocacalculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.cocacalculator.net.AppState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Carga el QR de donaciones del panel (campo qr_url).
 *
 * Estrategia: si hay qr_url y no hay copia guardada o la URL cambio, baja la
 * imagen del servidor y la guarda en el telefono. Si no se puede bajar, usa la
 * copia guardada. Si se borra qr_url en el panel, tambien se borra la copia local.
 */
public final class QrImage {

    /**
     * Called on the main thread, or synchronously on the caller's thread when the in-memory copy
     * is reused.
     */
    public interface Callback {
        /** Puede recibir null si no hay QR en el panel y no hay copia local. */
        void onReady(Bitmap bitmap);
    }

    private static final String TAG = "CocaQr";
    private static final String FILE_NAME = "qr_perfil.png";
    private static final String PREFS = "coca_qr_cache";
    private static final String KEY_URL = "cached_url";
    /**
     * 8 * 1024 * 1024 = 8,388,608 bytes. Larger downloads are discarded.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;

    private static final Object LOCK = new Object();
    private static Bitmap cachedBitmap;
    private static String cachedUrl = "";

    private QrImage() {
    }

    /** Bitmap en memoria si ya se cargo. */
    @Nullable
    public static Bitmap cached() {
        synchronized (LOCK) {
            return cachedBitmap;
        }
    }

    /**
     * Carga el QR de forma asincrona (callback en el hilo principal, o directo
     * si ya esta en memoria). Si hay qr_url y no coincide con la copia guardada,
     * intenta descargar la imagen; guarda PNG y URL en el telefono; si qr_url se
     * borro en el panel, borra la copia local y no muestra bitmap (callback null).
     */
    public static void loadAsync(@NonNull Context context, @NonNull Callback callback) {
        final Context app = context.getApplicationContext();
        final String url = AppState.qrUrl(app);
        // An empty qr_url only counts as a deletion once remote config exists. Without it, the
        // saved copy is still used.
        final boolean serverCleared = url.isEmpty() && AppState.hasRemoteConfig(app);

        synchronized (LOCK) {
            // Fast path: reuse memory only if the panel did not clear the QR, and the URL is empty
            // or matches the one the bitmap came from.
            if (!serverCleared && cachedBitmap != null
                    && !cachedBitmap.isRecycled()
                    && (url.isEmpty() || url.equals(cachedUrl))) {
                callback.onReady(cachedBitmap);
                return;
            }
        }

        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Bitmap result = null;
            String usedUrl = "";

            if (serverCleared) {
                clearDisk(app);
            } else {
                // The image and its URL are read and written as one pair, so two loads at once
                // never leave one load's image under the other's URL.
                synchronized (QrImage.class) {
                    result = readDisk(app);
                    usedUrl = readDiskUrl(app);
                }

                // Download only when there is a URL and either no saved image or a different saved
                // URL.
                if (!url.isEmpty() && (result == null || !url.equals(usedUrl))) {
                    Bitmap downloaded = download(url);
                    // A failed download keeps the older saved image and its old URL. The next call
                    // sees the mismatch and tries again.
                    if (downloaded != null) {
                        result = downloaded;
                        usedUrl = url;
                        synchronized (QrImage.class) {
                            saveDisk(app, downloaded);
                            saveDiskUrl(app, url);
                        }
                    } else if (result == null) {
                        Log.w(TAG, "No hay QR del panel y no hay copia local.");
                    }
                }
            }

            synchronized (LOCK) {
                cachedBitmap = result;
                // With no bitmap the URL is reset to "", so the fast path cannot match a stale
                // entry.
                cachedUrl = result == null ? "" : usedUrl;
            }

            final Bitmap out = result;
            main.post(() -> callback.onReady(out));
        }, "qr-load").start();
    }

    @NonNull
    private static File diskFile(@NonNull Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    @Nullable
    private static Bitmap readDisk(@NonNull Context context) {
        try {
            File file = diskFile(context);
            if (file.isFile()) {
                return BitmapFactory.decodeFile(file.getAbsolutePath());
            }
        } catch (Exception e) {
            Log.w(TAG, "No se pudo leer el QR guardado: " + e.getMessage());
        }
        return null;
    }

    private static void saveDisk(@NonNull Context context, @NonNull Bitmap bitmap) {
        try (OutputStream out = new FileOutputStream(diskFile(context))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            Log.w(TAG, "No se pudo guardar el QR en el telefono: " + e.getMessage());
        }
    }

    @NonNull
    private static String readDiskUrl(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        return prefs.getString(KEY_URL, "");
    }

    private static void saveDiskUrl(@NonNull Context context, @NonNull String url) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_URL, url).apply();
    }

    private static void clearDisk(@NonNull Context context) {
        File file = diskFile(context);
        if (file.isFile() && !file.delete()) {
            Log.w(TAG, "No se pudo borrar el QR guardado.");
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_URL).apply();
    }

    @Nullable
    private static Bitmap download(@NonNull String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(8_000);
            conn.setReadTimeout(8_000);
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Accept", "image/*");

            int code = conn.getResponseCode();
            // Only 2xx responses are decoded.
            if (code < 200 || code >= 300) {
                return null;
            }

            try (InputStream in = conn.getInputStream()) {
                byte[] bytes = readAll(in, MAX_BYTES);
                if (bytes == null || bytes.length == 0) {
                    return null;
                }
                // May still return null if the bytes are not a decodable image.
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            Log.w(TAG, "Error descargando el QR: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /** Lee todo el stream; devuelve null si supera maxBytes. */
    @Nullable
    private static byte[] readAll(@NonNull InputStream in, int maxBytes) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        byte[] chunk = new byte[16 * 1024];
        int n;
        while ((n = in.read(chunk)) != -1) {
            out.write(chunk, 0, n);
            // Checked after each write, so up to one 16 KiB chunk beyond maxBytes is buffered
            // before giving up.
            if (out.size() > maxBytes) {
                return null;
            }
        }
        return out.toByteArray();
    }
}
