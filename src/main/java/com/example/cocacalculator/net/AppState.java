/*
 * Stores app state in a private SharedPreferences file: the install id and the fields of the last
 * panel reply that carried ok=true. PingClient reads installId to identify the device.
 * applyServerConfig writes the reply fields, and the getters read them back. Before any accepted
 * reply, the getters return false, 0 or "", so callers can read state without checking
 * hasRemoteConfig first.
 */
package com.example.cocacalculator.net;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.cocacalculator.BuildConfig;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Estado guardado en el telefono: el id de instalacion y la ultima respuesta ok del panel
 * (bloqueo, mensaje, version minima, enlaces y datos de donacion). Los textos nunca son null.
 */
public final class AppState {

    /**
     * All methods share this one preferences file.
     */
    private static final String PREFS = "coca_app_state";
    private static final String KEY_INSTALL_ID = "install_id";
    private static final String KEY_HAS_CONFIG = "has_remote_config";
    private static final String KEY_BLOCKED = "blocked";
    private static final String KEY_MIN_VERSION = "min_version_code";

    /** Campos de texto de la respuesta, guardados con el mismo nombre. */
    private static final String[] STRING_FIELDS = {
            "reason", "message", "download_url", "qr_url", "qr_fallback",
            "donate_bank", "donate_holder", "donate_account", "donate_phones"
    };

    private AppState() {}

    private static SharedPreferences prefs(Context ctx) {
        // It always goes through the application context, so any Context passed in reaches the
        // same file.
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** UUID creado una sola vez y guardado. */
    public static synchronized String installId(Context ctx) {
        SharedPreferences p = prefs(ctx);
        String id = p.getString(KEY_INSTALL_ID, "");
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            p.edit().putString(KEY_INSTALL_ID, id).commit();
        }
        return id;
    }

    /** Guarda la respuesta del panel solo si trae ok=true; si no, no cambia nada. */
    public static void applyServerConfig(Context ctx, JSONObject res) {
        // A null reply, or one where ok is missing or false, leaves every stored value as it was.
        if (res == null || !res.optBoolean("ok", false)) return;
        SharedPreferences.Editor e = prefs(ctx).edit()
                .putBoolean(KEY_HAS_CONFIG, true)
                .putBoolean(KEY_BLOCKED, res.optBoolean("blocked", false))
                .putInt(KEY_MIN_VERSION, res.optInt("min_version_code", 0));
        for (String field : STRING_FIELDS) {
            // isNull is true for both a missing key and a JSON null, and either case is stored as
            // "".
            e.putString(field, res.isNull(field) ? "" : res.optString(field, ""));
        }
        // apply() writes in the background, but the new values are readable at once through the
        // same preferences.
        e.apply();
    }

    private static String str(Context ctx, String key) {
        String v = prefs(ctx).getString(key, "");
        // This check backs the promise that the text getters never return null.
        return v == null ? "" : v;
    }

    /**
     * With no accepted reply yet, these return false, false and 0.
     */
    public static boolean hasRemoteConfig(Context ctx) { return prefs(ctx).getBoolean(KEY_HAS_CONFIG, false); }
    public static boolean isBlocked(Context ctx) { return prefs(ctx).getBoolean(KEY_BLOCKED, false); }
    public static int minVersionCode(Context ctx) { return prefs(ctx).getInt(KEY_MIN_VERSION, 0); }
    public static String reason(Context ctx) { return str(ctx, "reason"); }
    public static String message(Context ctx) { return str(ctx, "message"); }
    public static String downloadUrl(Context ctx) { return str(ctx, "download_url"); }
    public static String qrUrl(Context ctx) { return str(ctx, "qr_url"); }
    public static String qrFallback(Context ctx) { return str(ctx, "qr_fallback"); }
    public static String donateBank(Context ctx) { return str(ctx, "donate_bank"); }
    public static String donateHolder(Context ctx) { return str(ctx, "donate_holder"); }
    public static String donateAccount(Context ctx) { return str(ctx, "donate_account"); }
    public static String donatePhones(Context ctx) { return str(ctx, "donate_phones"); }

    /**
     * The Context is not used; both values come from the build configuration.
     */
    public static String appVersionName(Context ctx) { return BuildConfig.VERSION_NAME; }
    public static int appVersionCode(Context ctx) { return BuildConfig.VERSION_CODE; }
}
