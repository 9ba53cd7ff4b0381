/*
 * Runs Robolectric tests of MainActivity. The tests cover how it shows and saves each setting
 * through PrefsUtils and how it handles the overlay permission. They also cover how its apply and
 * stop buttons drive ChabilityService, the no-root warning and the donation dialogs. Some dialogs
 * come from background work, so awaitDialog idles the main looper until one appears. Started and
 * stopped services are read from the application's shadow queues in the order they were issued.
 */
package cn.tallarel.chability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static MainActivity launch() {
        // setup drives the activity through create, start and resume, so its views already show
        // the saved settings.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        // Fails the test if no dialog appears within the 15 s that runUntil allows.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the click handler posted to the main looper before the test checks the
        // result.
        ShadowLooper.idleMainLooper();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void launchShowsSavedSettings() {
        // PrefsUtils keeps a static store that is only set by init, so init must come before edit
        // here.
        PrefsUtils.init(app);
        PrefsUtils.edit().putBoolean("show_current", true).putInt("font_size", 20)
                .putFloat("window_alpha", 0.29f).putBoolean("is_window_bottom", true)
                .putBoolean("is_text_horizontal", false).putBoolean("is_charge_souce_usb", false)
                .putBoolean("is_charge_souce_battery", true).putInt("font_color", Color.RED).commit();
        MainActivity activity = launch();
        assertTrue(checked(activity, R.id.cbCurrent));
        assertFalse(checked(activity, R.id.cbVoltage));
        assertEquals(20, ((SeekBar) activity.findViewById(R.id.sbFontSize)).getProgress());
        // The stored alpha is a fraction and the bar shows a percentage, so 0.29 gives progress
        // 29. The font size of 20 is shown unchanged.
        assertEquals(29, ((SeekBar) activity.findViewById(R.id.sbAlpha)).getProgress());
        assertTrue(checked(activity, R.id.rbWindowBottom));
        assertTrue(checked(activity, R.id.rbTextVertical));
        assertTrue(checked(activity, R.id.rbChargeSourceBattery));
        assertEquals(Color.RED, ((ColorDrawable) activity.findViewById(R.id.colorPreviewFont).getBackground()).getColor());
        // No background_color was saved, so the preview shows the default of black.
        assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.colorPreviewBack).getBackground()).getColor());
    }

    @Test
    public void eachControlSavesItsKey() {
        MainActivity activity = launch();
        for (int id : new int[]{R.id.cbVoltage, R.id.cbCurrent, R.id.cbPower, R.id.cbTemp, R.id.cbType}) {
            // Each box starts unchecked, so one click checks it and saves true under its key.
            activity.findViewById(id).performClick();
        }
        for (String key : new String[]{"show_voltage", "show_current", "show_power", "show_temp", "show_type"}) {
            assertTrue(key, PrefsUtils.getBoolean(key));
        }
        ((SeekBar) activity.findViewById(R.id.sbFontSize)).setProgress(30);
        ((SeekBar) activity.findViewById(R.id.sbAlpha)).setProgress(40);
        assertEquals(30, PrefsUtils.getInt("font_size", 0));
        // A progress of 40 is saved as the fraction 0.4.
        assertEquals(0.4f, PrefsUtils.getFloat("window_alpha", 0), 0);

        View bar = activity.findViewById(R.id.sbBackColor);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, 1, 0));
        int color = PrefsUtils.getInt("background_color", Color.BLACK);
        // the middle of the spectrum lies between green and cyan
        assertEquals(0xff00ff00, color & 0xffffff00);
        assertEquals(color, ((ColorDrawable) activity.findViewById(R.id.colorPreviewBack).getBackground()).getColor());

        activity.findViewById(R.id.rbFixedLocation).performClick();
        activity.findViewById(R.id.rbTextVertical).performClick();
        activity.findViewById(R.id.rbChargeSourceBMS).performClick();
        assertTrue(PrefsUtils.getBoolean("is_window_fixed"));
        assertFalse(PrefsUtils.getBoolean("is_window_top"));
        // These keys are read with a default of true, so an unsaved key would fail the check
        // instead of passing by default.
        assertFalse(PrefsUtils.getBoolean("is_text_horizontal", true));
        assertTrue(PrefsUtils.getBoolean("is_charge_souce_bms"));
        assertFalse(PrefsUtils.getBoolean("is_charge_souce_usb", true));
    }

    @Test
    public void overlayPermissionComesFromSettingsOrTheAppCloses() throws InterruptedException {
        MainActivity denied = launch();
        clickPositive(awaitDialog());
        ShadowActivity.IntentForResult request = shadowOf(denied).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The permission screen is requested with request code 0.
        assertEquals(0, request.requestCode);
        shadowOf(denied).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        // The permission is still off when the result comes back, so the activity closes and
        // starts no service.
        assertTrue(denied.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedService());

        // Clears the first activity's dialog, so awaitDialog waits for the second activity's own
        // dialog.
        ShadowDialog.reset();
        MainActivity granted = launch();
        clickPositive(awaitDialog());
        request = shadowOf(granted).getNextStartedActivityForResult();
        ShadowSettings.setCanDrawOverlays(true);
        // The result code is still CANCELED, yet the app stays open, because the activity checks
        // the permission itself rather than the result code.
        shadowOf(granted).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(granted.isFinishing());
        assertEquals(ChabilityService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void rootCheckStartsServiceThenApplyRestartsItAndStopCloses() throws InterruptedException {
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity activity = launch();
        // The permission is already granted, so no dialog needs a click. The service start comes
        // from background work, so it is awaited.
        assertTrue(Host.runUntil(() -> shadowOf(app).peekNextStartedService() != null));
        assertEquals(ChabilityService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.btnApply).performClick();
        assertEquals(ChabilityService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Apply stops the running service and then starts it again, in that order.
        assertEquals(ChabilityService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.btnStop).performClick();
        assertEquals(ChabilityService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutRootTheWarningClosesTheApp() throws InterruptedException {
        // Hiding this directory makes the root check fail. The finally block renames it back so
        // later tests keep root.
        File data = new File("stubs/device/data");
        File hidden = new File("stubs/device/data.hidden");
        assertTrue(data.renameTo(hidden));
        try {
            MainActivity activity = launch();
            AlertDialog dialog = awaitDialog();
            assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("ROOT"));
            clickPositive(dialog);
            assertTrue(activity.isFinishing());
            assertEquals(null, shadowOf(app).getNextStartedService());
        } finally {
            hidden.renameTo(data);
        }
    }

    @Test
    public void donateShowsTheChosenQrCodeAndSavesIt() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btnDonate).performClick();
        // The donation dialog opens synchronously on the click, so no waiting is needed here.
        AlertDialog donation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title_donate_dialog_donation),
                ((TextView) donation.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        clickPositive(donation);
        AlertDialog methods = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 1 picks the WeChat entry, whose drawable is checked below.
        methods.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        AlertDialog qrCode = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageView image = (ImageView) ((ViewGroup) qrCode.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals(R.drawable.wechat_money_revised, shadowOf(image.getDrawable()).getCreatedFromResId());
        clickPositive(qrCode);
        // The file name comes from the drawable's resource entry name plus ".png".
        File saved = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "wechat_money_revised.png");
        assertTrue(saved.length() > 0);
        assertEquals(app.getString(R.string.text_donate_dialog_qr_code_saved), ShadowToast.getTextOfLatestToast());
    }
}
