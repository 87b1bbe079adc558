/*
 * Each test copies the stub panel config and QR image into a temporary folder, starts PanelServer
 * on that copy, and points PingClient at it through BASE_URL_PROPERTY. Afterward the server stops
 * and the property is cleared. Because the panel rereads its file on every request, set() can
 * change the answer in the middle of a test. await() polls a condition while idling the main
 * looper, so callbacks posted by background work get to run. The tests check which server answers
 * AppState keeps and its defaults, PingClient's failure types, PingScheduler and PingJobService
 * applying answers, and the profile's donation text and cached QR.
 */
package com.example.cocacalculator.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.cocacalculator.ProfileDialog;
import com.example.cocacalculator.QrImage;
import com.example.cocacalculator.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.net.ConnectException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import panel.PanelServer;

/** Reglas de AppState/PingClient/PingScheduler, el trabajo periodico y el QR del perfil. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private PanelServer panel;
    private Path config;

    @Before
    public void startPanel() throws Exception {
        // Working on copies keeps the files under stubs/panel unchanged when tests edit or delete
        // them.
        config = tmp.getRoot().toPath().resolve("panel.properties");
        Files.copy(Paths.get("stubs/panel/panel.properties"), config);
        Files.copy(Paths.get("stubs/panel/qr.png"), config.resolveSibling("qr.png"));
        panel = PanelServer.start(config, 0);
        System.setProperty(PingClient.BASE_URL_PROPERTY, panel.baseUrl());
    }

    @After
    public void stopPanel() {
        panel.stop();
        System.clearProperty(PingClient.BASE_URL_PROPERTY);
    }

    /** Cambia una clave del archivo del panel (se relee en cada peticion). */
    static void set(Path config, String key, String value) throws IOException {
        // Loads every key, replaces one and rewrites the whole file.
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(config)) { p.load(r); }
        p.setProperty(key, value);
        try (Writer w = Files.newBufferedWriter(config)) { p.store(w, null); }
    }

    /** Espera acotada (5 s) a un hilo de fondo, corriendo el hilo principal. */
    static void await(BooleanSupplier done) {
        // At most 250 rounds of 20 ms, about 5 s. Each round runs the main looper before sleeping,
        // and one last check decides between passing and a "timeout" failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        if (!done.getAsBoolean()) fail("timeout");
    }

    @Test
    public void onlyAnOkAnswerIsStoredAndStringsAreNeverNull() throws Exception {
        // The install id must parse as a UUID and stay the same on a second call.
        String id = AppState.installId(ctx);
        UUID.fromString(id);
        assertEquals(id, AppState.installId(ctx));

        // One answer has no "ok" and the other has "ok": false, and neither is kept. State stays
        // at its defaults: no remote config, not blocked, "" and 0.
        AppState.applyServerConfig(ctx, new JSONObject("{\"blocked\":true,\"reason\":\"outdated\",\"min_version_code\":9}"));
        AppState.applyServerConfig(ctx, new JSONObject("{\"ok\":false,\"blocked\":true}"));
        assertFalse(AppState.hasRemoteConfig(ctx));
        assertFalse(AppState.isBlocked(ctx));
        assertEquals("", AppState.reason(ctx));
        assertEquals(0, AppState.minVersionCode(ctx));

        // With "ok": true everything is stored. The JSON null message and the missing phones both
        // read back as "".
        AppState.applyServerConfig(ctx, new JSONObject(
                "{\"ok\":true,\"blocked\":true,\"reason\":\"outdated\",\"min_version_code\":9,\"message\":null}"));
        assertTrue(AppState.hasRemoteConfig(ctx));
        assertTrue(AppState.isBlocked(ctx));
        assertEquals("outdated", AppState.reason(ctx));
        assertEquals(9, AppState.minVersionCode(ctx));
        assertEquals("", AppState.message(ctx));
        assertEquals("", AppState.donatePhones(ctx));

        // Una respuesta ok posterior reemplaza todo, tambien lo que ya no trae.
        AppState.applyServerConfig(ctx, PingClient.ping(ctx));
        assertFalse(AppState.isBlocked(ctx));
        assertEquals(0, AppState.minVersionCode(ctx));
        assertEquals("Banco de Ejemplo", AppState.donateBank(ctx));
    }

    @Test
    public void pingThrowsOnNetworkErrorBadStatusAndBadJson() {
        // A closed port, a 404 path and a path that serves a PNG must fail as ConnectException,
        // IOException and JSONException.
        assertThrows(ConnectException.class, "http://127.0.0.1:9");
        assertThrows(IOException.class, panel.baseUrl() + "/nada");      // 404
        assertThrows(JSONException.class, panel.baseUrl() + "/qr.png");  // responde un PNG
    }

    private void assertThrows(Class<? extends Exception> type, String base) {
        System.setProperty(PingClient.BASE_URL_PROPERTY, base);
        try {
            // isInstance also accepts subclasses. fail() throws an AssertionError, which is an
            // Error, so the catch below does not absorb it.
            PingClient.ping(ctx);
            fail("sin excepcion: " + base);
        } catch (Exception e) {
            assertTrue(e.toString(), type.isInstance(e));
        }
    }

    @Test
    public void pingNowAppliesTheAnswerAndForceRepeatsItAtOnce() throws Exception {
        // A plain pingNow must store a config. Then the panel blocks this install's id, and a
        // forced pingNow must apply the block.
        PingScheduler.pingNow(ctx, false);
        await(() -> AppState.hasRemoteConfig(ctx));

        set(config, "blocked_install_ids", AppState.installId(ctx));
        PingScheduler.pingNow(ctx, true);
        await(() -> AppState.isBlocked(ctx));
    }

    @Test
    public void periodicJobAppliesAFreshAnswer() throws Exception {
        set(config, "min_version_code", "99");
        // Raising min_version_code to 99 on the panel must leave the app blocked as "outdated".
        // onStartJob returning true means the job goes on in the background, so the test waits
        // until the shadow reports it finished.
        PingJobService service = Robolectric.setupService(PingJobService.class);
        assertTrue(service.onStartJob(null));
        await(() -> shadowOf(service).getIsJobFinished());
        assertTrue(AppState.isBlocked(ctx));
        assertEquals("outdated", AppState.reason(ctx));
        assertEquals(99, AppState.minVersionCode(ctx));
    }

    @Test
    public void profileShowsDonationDataAndThePanelsQr() throws Exception {
        // A bare Activity given the app theme hosts the dialog.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.Theme_CocaCalculator);
        ProfileDialog.show(activity, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView info = dialog.findViewById(R.id.tvDonateInfo);
        ImageView qr = dialog.findViewById(R.id.ivDonationQr);
        // The donation text and the QR bitmap fill in asynchronously, so both are awaited before
        // the exact text and the visible QR section are checked.
        await(() -> info.getText().toString().contains("Banco: Banco de Ejemplo")
                && qr.getDrawable() instanceof BitmapDrawable);
        assertEquals("Banco: Banco de Ejemplo\nTitular: Titular de Ejemplo\nCuenta: 10000012345\n"
                + "Telefonos: 70000000", info.getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.qrSection).getVisibility());
        assertEquals(64, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void qrIsDownloadedOnceKeptAndDroppedWhenThePanelClearsIt() throws Exception {
        // The QR is kept as qr_perfil.png in the app's files directory.
        File saved = new File(ctx.getFilesDir(), "qr_perfil.png");
        AppState.applyServerConfig(ctx, PingClient.ping(ctx));
        assertNotNull(loadQr());
        assertTrue(saved.isFile());

        // El panel ya no puede servir la imagen, pero la URL es la misma: queda la copia.
        Files.delete(config.resolveSibling("qr.png"));
        assertNotNull(loadQr());

        set(config, "qr_image", "");
        AppState.applyServerConfig(ctx, PingClient.ping(ctx));
        assertNull(loadQr());
        assertFalse(saved.exists());
    }

    private Bitmap loadQr() {
        // A null bitmap is a valid result, so the separate `called` flag, not the reference, marks
        // that the callback ran. The one-element array lets the lambda change it.
        AtomicReference<Bitmap> out = new AtomicReference<>();
        boolean[] called = {false};
        QrImage.loadAsync(ctx, b -> { out.set(b); called[0] = true; });
        await(() -> called[0]);
        return out.get();
    }
}
