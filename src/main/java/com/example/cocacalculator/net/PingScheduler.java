/*
 * Starts pings to the panel in two ways. pingNow makes an immediate ping on a background thread,
 * throttled to once a minute through a stored timestamp unless forced. schedulePeriodic registers
 * PingJobService with JobScheduler to run every 15 minutes while any network is available. Both
 * paths send the reply to AppState.applyServerConfig, which ignores replies without ok=true.
 */
package com.example.cocacalculator.net;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** Pings al panel: uno inmediato en segundo plano y uno periodico con JobScheduler. */
public final class PingScheduler {

    /**
     * This id lets getPendingJob find the existing job so it is not scheduled twice.
     */
    public static final int JOB_ID = 4101;
    private static final long PERIOD_MS = 15 * 60 * 1000L;
    /** Sin force, no se repite un ping hecho hace menos de esto. */
    private static final long MIN_GAP_MS = 60 * 1000L;
    private static final String PREFS = "coca_ping";
    private static final String KEY_LAST = "last_ping_at";

    private PingScheduler() {}

    /** Ping fuera del hilo principal; aplica la respuesta si trae ok. */
    public static void pingNow(Context ctx, boolean force) {
        final Context app = ctx.getApplicationContext();
        long now = System.currentTimeMillis();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // abs() also counts a stored time up to a minute ahead of the clock as recent. A ping 30 s
        // ago is skipped; force skips the check.
        if (!force && Math.abs(now - prefs.getLong(KEY_LAST, 0)) < MIN_GAP_MS) return;
        // The time is saved before the ping, so a failed ping still blocks another for a minute.
        prefs.edit().putLong(KEY_LAST, now).apply();

        new Thread(() -> {
            try {
                JSONObject res = PingClient.ping(app);
                AppState.applyServerConfig(app, res);
            } catch (Exception ignored) {
                // Sin conexion: queda el estado guardado.
            }
        }, "ping-now").start();
    }

    /** Programa el ping periodico (cada 15 min, con red) si no esta ya programado. */
    public static void schedulePeriodic(Context ctx) {
        JobScheduler js = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // An already pending job keeps its schedule and is not replaced.
        if (js == null || js.getPendingJob(JOB_ID) != null) return;
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(ctx, PingJobService.class))
                .setPeriodic(PERIOD_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        js.schedule(job);
    }
}
