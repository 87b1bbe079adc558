package com.example.cocacalculator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import panel.PanelServer;

/**
 * El arranque: hace la parte del sistema (el "host") y nada más. Levanta el sustituto del panel
 * (stubs/panel, o el archivo de -Dcocacalculator.panel_config), apunta la app a él, lanza la
 * actividad LAUNCHER del manifiesto, deja pasar el splash e imprime la pantalla a la que llegó.
 * mvn -q -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        PanelServer panel = PanelServer.start(Paths.get(
                System.getProperty("cocacalculator.panel_config", "stubs/panel/panel.properties")), 0);
        try {
            System.setProperty("cocacalculator.api_base_url", panel.baseUrl());
            Context ctx = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
            // Resolving the implicit MAIN/LAUNCHER intent finds the launcher activity.
            // setClassName makes the intent explicit so buildActivity can instantiate it.
            ResolveInfo launcher = ctx.getPackageManager().resolveActivity(launch, 0);
            launch.setClassName(ctx, launcher.activityInfo.name);
            Activity splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get();

            // El splash hace ping en su hilo y luego navega con temporizadores del hilo principal:
            // el reloj del hilo principal avanza al paso del tiempo real.
            Intent next = null;
            // Up to 100 rounds of 100 ms, about 10 s. The real sleep lets the ping thread
            // progress, and advancing the main looper by the same 100 ms fires the splash's
            // timers. If nothing starts in that time, next stays null and the following line
            // fails.
            for (int i = 0; i < 100 && next == null; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                next = shadowOf(splash).getNextStartedActivity();
            }
            Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
            System.out.println("Pantalla: " + screen.getClass().getSimpleName());
            printTexts(screen.getWindow().getDecorView());
        } finally {
            panel.stop();
        }
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws Exception {
        // Loads the component's class by name. asSubclass throws ClassCastException if it is not
        // an Activity.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    /**
     * Depth-first walk that drops any non-visible view together with its whole subtree. An empty
     * EditText prints its hint instead, and empty texts are not printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() == 0 && view instanceof EditText ? tv.getHint() : tv.getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
