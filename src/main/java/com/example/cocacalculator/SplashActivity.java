package com.example.cocacalculator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.cocacalculator.net.AppState;
import com.example.cocacalculator.net.PingClient;
import com.example.cocacalculator.net.PingScheduler;
import com.example.cocacalculator.ui.BlockActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    private static final int SPLASH_DURATION = 3000;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Captured when the activity object is built, before onCreate, so the minimum splash time
     * counts from that moment.
     */
    private final long startedAt = System.currentTimeMillis();
    private static final long MIN_SPLASH_MS = 1400;

    private static final int CHECK_TIMEOUT_MS = 2500;
    /**
     * Both the ping path and the timeout call goNext(), and this flag lets only the first call
     * navigate.
     */
    private final AtomicBoolean navigated = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ImageView logoImage = findViewById(R.id.logoImage);
        TextView appName = findViewById(R.id.appName);
        TextView appSubtitle = findViewById(R.id.appSubtitle);
        TextView loadingText = findViewById(R.id.loadingText);

        setupAnimations(logoImage, appName, appSubtitle, loadingText);

        // Identidad + programación silenciosa
        AppState.installId(this);
        PingScheduler.schedulePeriodic(this);
        PingScheduler.pingNow(this, false);   // refresco al abrir

        // Flujo: splash + check con timeout
        checkServerThenContinue();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void checkServerThenContinue() {
        executor.execute(() -> {
            // Any failure leaves the stored state unchanged, and navigation still happens.
            try {
                JSONObject res = PingClient.ping(this);
                // si la respuesta es válida → aplicamos configuración del server
                if (res.optBoolean("ok", false)) {
                    AppState.applyServerConfig(this, res);
                }
            } catch (Exception ignored) {
                // 👇 fail-open: no hacemos nada, dejamos el splash normal hasta goNext()
            }

            // cumplir mínimo visual
            long elapsed = System.currentTimeMillis() - startedAt;
            // Holds the splash for at least 1400 ms. A 600 ms ping waits 800 ms more; a 2000 ms
            // ping waits 0.
            long wait = Math.max(0, MIN_SPLASH_MS - elapsed);

            // continuar cuando se cumpla el mínimo
            main.postDelayed(this::goNext, wait);
        });

        // timeout anti-colgado (si el ping “cuelga”, seguimos)
        main.postDelayed(this::goNext, Math.max(SPLASH_DURATION, CHECK_TIMEOUT_MS));
    }

    private void goNext() {
        // The later of the two posted calls returns here, after the activity has already finished,
        // and so does one that a ping still running posted after onDestroy.
        if (isDestroyed() || !navigated.compareAndSet(false, true)) return;

        // Chooses the next screen from whatever block state AppState holds at this moment, which
        // may come from the server config applied above.
        Intent next = AppState.isBlocked(this)
                ? new Intent(SplashActivity.this, BlockActivity.class)
                : new Intent(SplashActivity.this, MainActivity.class);

        startActivity(next);
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void setupAnimations(ImageView logo, TextView appName,
                                 TextView appSubtitle, TextView loadingText) {
        Animation zoomIn = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
        logo.startAnimation(zoomIn);

        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_delay);
        appName.startAnimation(fadeIn);

        Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        appSubtitle.startAnimation(slideUp);

        Animation blink = AnimationUtils.loadAnimation(this, R.anim.blink);
        loadingText.startAnimation(blink);
    }

    @Override
    public void onBackPressed() { /* bloquear back en splash */ }

    @Override
    protected void onDestroy() {
        // Interrupts a ping that is still running and drops the posted goNext calls, so a splash
        // recreated (e.g. rotated) opens the next screen only once.
        executor.shutdownNow();
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
