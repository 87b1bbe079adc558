/*
 * A JobScheduler job that fetches the panel config on a new thread, since onStartJob runs on the
 * main thread. It stores the reply through AppState.
 */
package com.example.cocacalculator.net;

import android.app.job.JobParameters;
import android.app.job.JobService;

import org.json.JSONObject;

/** Trabajo periodico: pide la configuracion al panel y la guarda si trae ok. */
public class PingJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        new Thread(() -> {
            try {
                JSONObject res = PingClient.ping(this);
                AppState.applyServerConfig(this, res);
            } catch (Exception ignored) {
                // Se reintenta en el proximo periodo.
            }
            // Reached on both success and failure. false means no early retry, so the next
            // periodic run tries again.
            jobFinished(params, false);
        }, "ping-job").start();
        // true tells the system the work is still running on the thread.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks the system to reschedule the job if it is stopped early.
        return true;
    }
}
