/*
 * Shows the blocked-app screen, fills its text from the values stored in AppState, and lets the
 * user retry, download, open the block page or quit. onCreate binds the views, renders the stored
 * state and asks PingScheduler for an immediate ping. onResume re-renders unless a check is
 * running. A retry runs PingClient.ping on a background thread and saves any successful response
 * into AppState. It then sorts the result into ok, blocked, offline or error and posts it to the
 * main thread, where onCheckFinished opens MainActivity or updates the status line. The progress
 * bar's visibility serves as the shared "check running" flag.
 */
package com.example.cocacalculator.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.example.cocacalculator.MainActivity;
import com.example.cocacalculator.R;
import com.example.cocacalculator.net.AppState;
import com.example.cocacalculator.net.PingClient;
import com.example.cocacalculator.net.PingScheduler;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Screen shown while the app is blocked (blocked device, outdated client or
 * any other server-side reason).
 *
 * It always reads the freshest block state/message/download link from
 * {@link AppState}.
 */
public class BlockActivity extends AppCompatActivity {

    private TextView tvTitle;
    private TextView tvReasonLabel;
    private TextView tvMessage;
    private TextView tvVersion;
    private TextView tvStatus;
    private TextView btnExit;
    private TextView tvWebsite;
    private Button btnDownload;
    private Button btnRetry;
    private ProgressBar progress;

    /**
     * One worker thread, so retry checks run one at a time; onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so results computed on the executor thread are applied to views on
     * the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block);

        tvReasonLabel = findViewById(R.id.tvReasonLabel);
        tvTitle = findViewById(R.id.tvTitle);
        tvMessage = findViewById(R.id.tvMessage);
        tvVersion = findViewById(R.id.tvVersion);
        tvStatus = findViewById(R.id.tvStatus);
        btnExit = findViewById(R.id.btnExit);
        tvWebsite = findViewById(R.id.tvWebsite);
        btnDownload = findViewById(R.id.btnDownload);
        btnRetry = findViewById(R.id.btnRetry);
        progress = findViewById(R.id.progress);

        // Renders whatever AppState already holds. A result from pingNow is not shown until
        // onResume or a retry that ends blocked re-reads AppState.
        render(AppState.isBlocked(this),
                AppState.message(this),
                AppState.reason(this));

        btnDownload.setOnClickListener(v -> openDownload());
        btnRetry.setOnClickListener(v -> checkServer());
        btnExit.setOnClickListener(v -> finishAffinity());
        tvWebsite.setOnClickListener(v -> openUrl(getString(R.string.url_block_page)));

        // Re-ask the server immediately so a stale block doesn't linger.
        PingScheduler.pingNow(this, true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While a check is running, its own result arrives through onCheckFinished, so resuming
        // leaves the screen as it is.
        if (!isChecking()) {
            render(AppState.isBlocked(this),
                    AppState.message(this),
                    AppState.reason(this));
        }
    }

    /** True while a live server re-check is in progress. */
    private boolean isChecking() {
        // This holds as long as showChecking is the only code here that changes the progress bar's
        // visibility.
        return progress.getVisibility() == View.VISIBLE;
    }

    private void render(boolean blocked, String message, String reason) {
        String appVer = AppState.appVersionName(this);
        int appCode = AppState.appVersionCode(this);
        int minCode = AppState.minVersionCode(this);

        // A null, empty or whitespace-only message, such as "  ", falls back to the default block
        // text.
        tvMessage.setText(message == null || message.trim().isEmpty()
                ? getString(R.string.block_default_message) : message);

        // Pick the title (and the eyebrow label) from the server's reason.
        if ("outdated".equals(reason)) {
            tvReasonLabel.setText(R.string.block_label);
            tvTitle.setText(R.string.block_title_update);
        } else if ("device_blocked".equals(reason)) {
            tvReasonLabel.setText(R.string.block_label);
            tvTitle.setText(R.string.block_title_blocked);
        } else {
            tvReasonLabel.setText(R.string.block_label);
            tvTitle.setText(R.string.block_title);
        }

        // A minCode of 0 or less means no minimum applies. For example, minCode 12 with appCode 10
        // shows the version plus the minimum, while appCode 12 shows the version alone.
        if (minCode > 0 && appCode < minCode) {
            tvVersion.setText(getString(R.string.block_version, appVer) + "  ·  "
                    + getString(R.string.block_version_min, String.valueOf(minCode)));
        } else {
            tvVersion.setText(getString(R.string.block_version, appVer));
        }

        // Restore the download button to full opacity.
        btnDownload.setAlpha(1f);
    }

    // ------------------------------------------------------------------
    // Live re-check
    // ------------------------------------------------------------------
    private void checkServer() {
        if (isChecking()) return;
        showChecking(true);
        tvStatus.setText(R.string.block_status_checking);
        // The network call and the AppState update happen off the UI thread; the views are touched
        // only after the result is posted back.
        executor.execute(() -> {
            String outcome;
            try {
                JSONObject res = PingClient.ping(this);
                // A missing or false "ok" field counts as an error and leaves AppState untouched,
                // so the stored block state stays as it was.
                boolean ok = res.optBoolean("ok", false);
                if (ok) {
                    AppState.applyServerConfig(this, res);
                    // The outcome is taken from AppState after the config is applied, not read
                    // straight from the response.
                    outcome = AppState.isBlocked(this) ? "blocked" : "ok";
                } else {
                    outcome = "error";
                }
            } catch (Exception e) {
                // Unknown host, refused connection and timeout count as offline. Any other
                // exception, including JSON or server failures, counts as a generic error.
                outcome = (e instanceof UnknownHostException
                        || e instanceof ConnectException
                        || e instanceof SocketTimeoutException) ? "offline" : "error";
            }
            // A lambda needs an effectively final copy, because outcome is assigned on more than
            // one path.
            String finalOutcome = outcome;
            main.post(() -> onCheckFinished(finalOutcome));
        });
    }

    private void onCheckFinished(String outcome) {
        // The progress bar is hidden first so isChecking() is false before any re-render or
        // navigation.
        showChecking(false);
        switch (outcome) {
            case "ok":
                tvStatus.setText(R.string.block_status_unblocked);
                // The block is cleared: MainActivity opens with a fade and this screen finishes,
                // so Back does not return to it.
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
                break;
            case "blocked":
                tvStatus.setText(R.string.block_status_still_blocked);
                // Refresh the message/version shown for the new block state.
                render(AppState.isBlocked(this),
                        AppState.message(this),
                        AppState.reason(this));
                break;
            case "offline":
                tvStatus.setText(R.string.block_status_no_connection);
                break;
            // This covers "error" and any other string.
            default:
                tvStatus.setText(R.string.block_status_failed);
                break;
        }
    }

    private void showChecking(boolean checking) {
        progress.setVisibility(checking ? View.VISIBLE : View.GONE);
        btnRetry.setEnabled(!checking);
        // The status line is made visible when a check ends and is not hidden again here.
        if (!checking) tvStatus.setVisibility(View.VISIBLE);
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------
    private void openDownload() {
        String url = AppState.downloadUrl(this);
        // A null or blank download link falls back to the block page URL.
        if (url == null || url.trim().isEmpty()) {
            // Fall back to the block page URL.
            url = getString(R.string.url_block_page);
        }
        openUrl(url);
    }

    private void openUrl(String url) {
        // This is reached when the fallback URL is also blank, so the user gets a toast instead of
        // an empty intent.
        if (url == null || url.trim().isEmpty()) {
            Toast.makeText(this, R.string.block_no_download, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task instead of stacking it on
            // this screen.
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.block_no_browser, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * super is not called, so Back never closes this screen; the exit button's finishAffinity is
     * the way out.
     */
    @Override
    public void onBackPressed() {
        // Blocked — back only shows a toast. Exit is an explicit choice.
        Toast.makeText(this, R.string.block_default_message, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued checks and interrupts a running one, so no result is posted to
        // a destroyed activity's views through a new check.
        executor.shutdownNow();
        super.onDestroy();
    }
}
