package cn.tallarel.chability;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The start (README): the host's part of running the app on the stand-in rooted phone. Launches
 * the manifest's launcher, lets the root check answer, grants the overlay permission in the system
 * settings, starts the service that the activity asked for, and prints the floating window's text
 * after two readings. Not a test: Surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
public class ChabilityStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher)
                .setup().get();
        // The user ticks the five items to show.
        for (int id : new int[]{R.id.cbVoltage, R.id.cbCurrent, R.id.cbPower, R.id.cbTemp, R.id.cbType}) {
            activity.findViewById(id).performClick();
        }
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        if (settings == null) {
            return; // no root: the app has closed
        }
        System.out.println("system settings: " + settings.intent.getAction() + " -> granted");
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        Intent service = shadowOf(app).getNextStartedService();
        ServiceController<? extends Service> controller = Robolectric.buildService(
                Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                .create().startCommand(0, 1);
        TextView window = Host.floatingWindow();
        final AtomicInteger readings = new AtomicInteger();
        window.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                readings.incrementAndGet();
            }
        });
        Host.runUntil(() -> readings.get() >= 2);
        System.out.println("floating window: " + window.getText());
        controller.destroy();
    }
}
