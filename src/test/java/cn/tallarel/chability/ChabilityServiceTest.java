/*
 * Runs Robolectric tests of ChabilityService's floating window. Before each test, overlay drawing
 * is granted and all five readout items are turned on in the "settings" preferences. Each test
 * then starts the service and inspects the ChabilityView that Host finds in the window manager.
 * Readouts are awaited by idling the main looper until the window text matches. The service is
 * destroyed before the final assertion, so it stops whether or not that assertion passes. Some
 * tests rename a device file and restore it in a finally block.
 */
package cn.tallarel.chability;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ChabilityServiceTest {

    @Before
    public void showAllItems() {
        // Lets the service add its window. With all five items turned on, each expected readout
        // has five parts unless a test turns one off.
        ShadowSettings.setCanDrawOverlays(true);
        settings().putBoolean("show_voltage", true).putBoolean("show_current", true)
                .putBoolean("show_power", true).putBoolean("show_temp", true)
                .putBoolean("show_type", true).commit();
    }

    /** The settings as MainActivity leaves them; the service reads them without it. */
    private static SharedPreferences.Editor settings() {
        // Writes to the same "settings" store that PrefsUtils.init opens, so the service sees
        // these values without the test calling PrefsUtils.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
    }

    private static void assertReading(String expected, ServiceController<ChabilityService> service)
            throws InterruptedException {
        final ChabilityView window = Host.floatingWindow();
        // The result of runUntil is ignored. If the text never matches within 15 s, the failure
        // shows up in the assertEquals below instead.
        Host.runUntil(() -> expected.equals(window.getText().toString()));
        service.destroy();
        assertEquals(expected, window.getText().toString());
    }

    private static ServiceController<ChabilityService> start() {
        // Flags 0 and start id 1. The window exists once this returns, since the tests read it
        // right away.
        return Robolectric.buildService(ChabilityService.class).create().startCommand(0, 1);
    }

    @Test
    public void windowShowsTheUsbReadout() throws InterruptedException {
        // With the key is_text_horizontal unset, items are joined by "|". The power is the product
        // of the other two values: 5.000 × 1.500 = 7.500 W.
        assertReading("5.000V|1.500A|7.500W|32.5°C|USB_PD", start());
    }

    @Test
    public void bmsAndBatteryReadTheirOwnFilesAndKeys() throws InterruptedException {
        settings().putBoolean("is_charge_souce_usb", false).putBoolean("is_charge_souce_bms", true)
                .putBoolean("is_text_horizontal", false).commit();
        // Vertical text puts each item on its own line. For the BMS source, 4.200 V × 1.200 A
        // gives 5.040 W.
        assertReading("4.200V\n1.200A\n5.040W\n32.5°C\nbms", start());
        settings().putBoolean("is_charge_souce_bms", false).putBoolean("is_charge_souce_battery", true)
                .putBoolean("is_text_horizontal", true).putBoolean("show_power", false).commit();
        // Turning show_power off drops the watt item, so the battery readout has four parts.
        assertReading("4.100V|1.000A|32.5°C|Fast", start());
    }

    @Test
    public void missingTemperatureFileReadsAsZero() throws InterruptedException {
        File temp = new File("stubs/device/sys/class/power_supply/battery/temp");
        File hidden = new File(temp.getPath() + ".hidden");
        // Hides the temperature file. The finally block renames it back even when the assertion
        // fails, so later tests still read 32.5°C.
        assertTrue(temp.renameTo(hidden));
        try {
            assertReading("5.000V|1.500A|7.500W|0.0°C|USB_PD", start());
        } finally {
            hidden.renameTo(temp);
        }
    }

    @Test
    public void windowTakesTheSavedLookAndPlace() {
        settings().putInt("font_color", Color.RED).putInt("background_color", Color.BLUE)
                .putFloat("window_alpha", 0.6f).putInt("font_size", 20).putBoolean("is_window_top", true).commit();
        ServiceController<ChabilityService> service = start();
        ChabilityView window = Host.floatingWindow();
        assertEquals(Color.RED, window.getCurrentTextColor());
        // A window_alpha of 0.6 becomes the background alpha 0.6 × 255 = 153.
        assertEquals(153, ((ColorDrawable) window.getBackground()).getAlpha());
        // Only the RGB bits are compared, because the alpha byte now holds the window alpha.
        assertEquals(Color.BLUE & 0xffffff, ((ColorDrawable) window.getBackground()).getColor() & 0xffffff);
        // The font size is stored in sp, so the expected pixel size is 20 × scaledDensity.
        assertEquals(20 * window.getResources().getDisplayMetrics().scaledDensity, window.getTextSize(), 0.01);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // Setting is_window_top is expected to give a negative y and a window that lets touches
        // pass through.
        assertTrue(params.y < 0);
        assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        service.destroy();
    }

    @Test
    public void freeWindowIsDraggedAndKeepsItsPlaceUntilStopped() {
        ServiceController<ChabilityService> service = start();
        ChabilityView window = Host.floatingWindow();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 200, 100, 0));
        // A drag of (200, 100) is expected to be saved as (50, 25), which is a quarter of the
        // finger's travel on each axis.
        assertEquals(50, PrefsUtils.getInt("window_x", 0));
        assertEquals(25, PrefsUtils.getInt("window_y", 0));
        assertEquals(50, ((WindowManager.LayoutParams) window.getLayoutParams()).x);
        service.destroy();
        // Destroying the service removes the window from the window manager.
        assertNull(Host.floatingWindow());
    }
}
