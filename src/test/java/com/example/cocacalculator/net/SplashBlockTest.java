/*
 * Runs the splash and block screens under Robolectric against a local panel server. Each test gets
 * its own copy of panel.properties, and the server rereads it on every ping, so a test can edit it
 * partway through and change the next answer. The app finds the server through the base-URL system
 * property. That property is set before each test and cleared after it. The tests check which
 * screen the splash opens next, the periodic ping job it schedules, and what the block screen
 * shows and does as the panel's answer changes.
 */
package com.example.cocacalculator.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.example.cocacalculator.MainActivity;
import com.example.cocacalculator.R;
import com.example.cocacalculator.SplashActivity;
import com.example.cocacalculator.ui.BlockActivity;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;

import panel.PanelServer;

/** Apertura (splash) y pantalla de bloqueo contra el sustituto del panel. */
@RunWith(RobolectricTestRunner.class)
public class SplashBlockTest {

    /**
     * Gives each test a fresh folder for its editable copy of the panel config.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private PanelServer panel;
    private Path config;

    @Before
    public void startPanel() throws Exception {
        // The shared file is copied so that PanelTest.set edits only this test's copy and never
        // leaks into other tests.
        config = tmp.getRoot().toPath().resolve("panel.properties");
        Files.copy(Paths.get("stubs/panel/panel.properties"), config);
        // Port 0 lets the server take any free loopback port, and baseUrl reports the port it
        // picked.
        panel = PanelServer.start(config, 0);
        // Must be set before any activity is built, because the client reads this property to find
        // the panel.
        System.setProperty(PingClient.BASE_URL_PROPERTY, panel.baseUrl());
    }

    @After
    public void stopPanel() {
        panel.stop();
        // Cleared so that later tests do not reach a server that has already stopped.
        System.clearProperty(PingClient.BASE_URL_PROPERTY);
    }

    @Test
    public void splashPingsSchedulesAndGoesToHarvestScreen() {
        // setup drives the activity through create, start and resume, so the splash has already
        // scheduled its job and started its ping.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        List<JobInfo> jobs = ctx.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        JobInfo job = jobs.get(0);
        assertEquals(PingJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        // The job must repeat every 15 min, that is 15 × 60 × 1000 = 900000 ms, and run on any
        // network.
        assertEquals(15 * 60 * 1000L, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());

        // Waits for the stored panel config before checking navigation.
        PanelTest.await(() -> AppState.hasRemoteConfig(ctx));
        assertNext(splash, MainActivity.class);
    }

    @Test
    public void splashGoesToBlockScreenWhenPanelBlocksThisInstall() throws Exception {
        // The list starts with another id and has a space after the comma. The match only works if
        // the server splits on commas and trims each entry, so this install is still found as the
        // second one.
        PanelTest.set(config, "blocked_install_ids", "otro-id, " + AppState.installId(ctx));
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        PanelTest.await(() -> AppState.isBlocked(ctx));
        assertNext(splash, BlockActivity.class);
    }

    @Test
    public void splashGoesOnWithoutPanel() {
        // Points the client away from the running panel so the ping cannot reach it. The splash
        // must still go on to the main screen.
        System.setProperty(PingClient.BASE_URL_PROPERTY, "http://127.0.0.1:9");
        assertNext(Robolectric.buildActivity(SplashActivity.class).setup().get(), MainActivity.class);
    }

    @Test
    public void blockScreenRetriesUntilThePanelLiftsTheBlock() throws Exception {
        // With a minimum of 99 and the app's version code below it, the panel answers reason
        // "outdated" and blocked true.
        PanelTest.set(config, "min_version_code", "99");
        PanelTest.set(config, "message", "Descarga la version nueva");
        // The panel answer is applied directly, before the screen is built, so the block screen
        // opens with that config already stored.
        AppState.applyServerConfig(ctx, PingClient.ping(ctx));
        BlockActivity block = Robolectric.buildActivity(BlockActivity.class).setup().get();
        assertEquals(block.getString(R.string.block_label), text(block, R.id.tvReasonLabel));
        assertEquals(block.getString(R.string.block_title_update), text(block, R.id.tvTitle));
        assertEquals("Descarga la version nueva", text(block, R.id.tvMessage));
        // Version line format: the version name, then "  ·  Mínima: " and the minimum code, which
        // appears only for the outdated case.
        assertEquals("Versión 1.0  ·  Mínima: 99", text(block, R.id.tvVersion));

        retry(block, R.string.block_status_still_blocked);

        // A minimum of 0 fails the server's minCode > 0 test, so the reason is empty and blocked
        // becomes false on the next retry.
        PanelTest.set(config, "min_version_code", "0");
        retry(block, R.string.block_status_unblocked);
        assertEquals(MainActivity.class.getName(),
                shadowOf(block).getNextStartedActivity().getComponent().getClassName());
        // The second read being null shows that MainActivity was the only screen started.
        assertNull(shadowOf(block).getNextStartedActivity());
        assertTrue(block.isFinishing());
    }

    @Test
    public void blockScreenOfflineDownloadBackAndExit() throws Exception {
        PanelTest.set(config, "blocked_install_ids", AppState.installId(ctx));
        AppState.applyServerConfig(ctx, PingClient.ping(ctx));
        // The block is stored first, then the panel is made unreachable, so the retry below
        // reports no connection instead of lifting the block.
        System.setProperty(PingClient.BASE_URL_PROPERTY, "http://127.0.0.1:9");
        ActivityController<BlockActivity> ctl = Robolectric.buildActivity(BlockActivity.class).setup();
        BlockActivity block = ctl.get();
        assertEquals(block.getString(R.string.block_title_blocked), text(block, R.id.tvTitle));
        assertEquals("Versión 1.0", text(block, R.id.tvVersion));
        retry(block, R.string.block_status_no_connection);

        block.findViewById(R.id.btnDownload).performClick();
        Intent view = shadowOf(block).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The link comes from download_url in the copied properties file.
        assertEquals("https://example.com/descargar", view.getDataString());

        // Otro motivo, sin mensaje ni enlace: textos por defecto y la pagina de bloqueo.
        AppState.applyServerConfig(ctx, new JSONObject("{\"ok\":true,\"blocked\":true,\"reason\":\"otro\"}"));
        // Pausing and resuming makes the screen show the config just applied.
        ctl.pause().resume();
        assertEquals(block.getString(R.string.block_title), text(block, R.id.tvTitle));
        assertEquals(block.getString(R.string.block_default_message), text(block, R.id.tvMessage));
        block.findViewById(R.id.btnDownload).performClick();
        assertEquals(block.getString(R.string.url_block_page),
                shadowOf(block).getNextStartedActivity().getDataString());

        // Back does not leave the block screen. It only shows the message as a toast, and only the
        // exit button finishes the screen.
        block.onBackPressed();
        assertEquals(block.getString(R.string.block_default_message), ShadowToast.getTextOfLatestToast());
        assertFalse(block.isFinishing());
        block.findViewById(R.id.btnExit).performClick();
        assertTrue(block.isFinishing());
    }

    private static void assertNext(Activity splash, Class<?> screen) {
        // Advances the paused main looper by three seconds, so any navigation the splash posted
        // with a delay in that window runs before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(screen.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private static void retry(Activity block, int status) {
        // The click shows the checking status at once. The final status arrives later, so the test
        // waits for it instead of reading it right away.
        block.findViewById(R.id.btnRetry).performClick();
        assertEquals(block.getString(R.string.block_status_checking), text(block, R.id.tvStatus));
        PanelTest.await(() -> block.getString(status).equals(text(block, R.id.tvStatus)));
    }

    private static String text(Activity a, int id) {
        // Fails with ClassCastException if the id does not belong to a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
