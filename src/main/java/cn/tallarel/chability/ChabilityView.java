/*
 * Turns readings from a root shell into the text of a floating TextView. A Timer started in init
 * sends a batch every 2 seconds: a clear marker, the uevent file named by the descriptor, a
 * battery temperature line and an end marker. ShellDaemon hands stdout back to onStdout, which
 * parses KEY=VALUE lines into mPowerData and, on the end marker, posts display() to the UI thread
 * to rebuild the text from the fields enabled in preferences. setPaused stops parsing while the
 * view is dragged, destroy cancels the timer, and no batch is sent until setUEventDescriptor has
 * been called.
 */
package cn.tallarel.chability;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

import cn.tallarel.chability.uevent.UEventDescriptor;
import cn.tallarel.shelldaemon.IOutputWatcher;
import cn.tallarel.shelldaemon.ShellDaemon;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChabilityView extends AppCompatTextView implements IOutputWatcher {


    private static final String TAG = "Chability";

    // 充电类型
    public final static String POWER_SUPPLY_REAL_TYPE = "POWER_SUPPLY_REAL_TYPE";
    //实时输出电压
    public final static String POWER_SUPPLY_VOLTAGE_NOW = "POWER_SUPPLY_VOLTAGE_NOW";
    //实时输入电流
    public final static String POWER_SUPPLY_INPUT_CURRENT_NOW = "POWER_SUPPLY_INPUT_CURRENT_NOW";
    // 电池温度
    public final static String POWER_BATTERY_TEMP = "POWER_BATTERY_TEMP";
    /**
     * Echoed last in each batch; onStdout treats a line equal to it as the end of one reading.
     */
    public final static String FLAG_END = "chability_GVf89a&YF&*S_end";
    /**
     * Echoed first in each batch; it contains no '=', so the parser passes over it.
     */
    public static final String FLAG_CLEAR_CONTENT = "chability_GVf89a&YF&*S_clear_content";

    /**
     * Group 1 is greedy, so a line splits at its last '=': "A=B=C" gives key "A=B" and value "C";
     * a line without '=' does not match.
     */
    private Pattern pattern;

    private PowerData mPowerData;
    private ShellDaemon shellDaemon;
    private Timer timer;
    private UEventDescriptor mUEventDescriptor;
    /**
     * Set by the drag listener; while true, onStdout drops whole output chunks, so the readings
     * from those rounds are lost rather than queued.
     */
    private boolean paused;
    private boolean isTextHorizontal=true;

    public void setUEventDescriptor(UEventDescriptor uEventDescriptor) {
        mUEventDescriptor = uEventDescriptor;
    }

    public void setTextHorizontal(boolean textHorizontal) {
        isTextHorizontal = textHorizontal;
    }

    public ChabilityView(Context context) {
        super(context);
        init();
    }

    public ChabilityView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChabilityView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void destroy() {
        if (timer != null) {
            timer.cancel();
        }
    }

    private void init() {
        pattern = Pattern.compile("(.*)(=)(.*)");
        mPowerData = new PowerData();
        setGravity(Gravity.CENTER);
        setTypeface(Typeface.MONOSPACE);
        setPadding(3, 3, 3, 3);
        // Stderr is kept apart from stdout, so shell errors go to onStderr and are only logged,
        // never parsed.
        shellDaemon = new ShellDaemon.Builder()
                .setMergeErrorOutput(false)
                .setRootShell(true)
                .addWatcher(this)
                .build();
        timer = new Timer();
        // Runs at once and then every 2000 ms on the timer's own thread; results come back through
        // onStdout.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The first round can come before setUEventDescriptor: it is skipped, as an
                // exception here would end the timer.
                if (mUEventDescriptor == null) {
                    return;
                }
                shellDaemon.execute(String.format(Locale.CHINESE, "echo '%s'",
                        FLAG_CLEAR_CONTENT));
                shellDaemon.execute(String.format("cat '%s'",mUEventDescriptor.getUeventPath()));
                // If the temp file cannot be read, the echo still prints the key with an empty
                // value, which parses as 0.
                shellDaemon.execute(String.format(Locale.CHINESE,
                        "echo %s=`cat /sys/class/power_supply/battery/temp`",
                        POWER_BATTERY_TEMP));
                shellDaemon.execute(String.format(Locale.CHINESE, "echo '%s'", FLAG_END));
            }
        }, 0, 2000);
    }

    public PowerData getPowerData() {
        return mPowerData;
    }


    /**
     * Scales a raw reading down by one million, e.g. 4350000 gives 4.35.
     */
    private float getFormattedValue(String value) {
        return convert2Float(value) / 1000000F;
    }

    /**
     * Negative readings lose their sign, e.g. -1500000 becomes 1500000 before scaling.
     */
    private float convert2Float(String value) {
        // An empty value, as echoed for a missing file, reads as 0 like a null one.
        if (value == null || value.isEmpty())
            return 0;
        // A non-numeric value throws NumberFormatException.
        return Math.abs(Long.parseLong(value));
    }

    /**
     * Builds the text in a fixed order: voltage, current, power, temperature, type. Each enabled
     * field after the first is preceded by '|' in horizontal mode or a newline in vertical mode,
     * e.g. voltage and current give "v|c"; with nothing enabled the text becomes empty. It is only
     * called through post from onStdout, so setText runs on the UI thread.
     */
    private void display() {
        StringBuilder sb = new StringBuilder();

        if (PrefsUtils.getBoolean(Constants.KEY_SHOW_VOLTAGE)) {
            sb.append(mPowerData.getVoltage());
        }

        if (PrefsUtils.getBoolean(Constants.KEY_SHOW_CURRENT)) {
            if (sb.length() > 0) {
                if (!isTextHorizontal) {
                    sb.append("\n");
                } else {
                    sb.append("|");
                }
            }
            sb.append(mPowerData.getCurrent());
        }

        if (PrefsUtils.getBoolean(Constants.KEY_SHOW_POWER)) {
            if (sb.length() > 0) {
                if (!isTextHorizontal) {
                    sb.append("\n");
                } else {
                    sb.append("|");
                }
            }
            sb.append(mPowerData.getPower());
        }

        if (PrefsUtils.getBoolean(Constants.KEY_SHOW_TEMP)) {
            if (sb.length() > 0) {
                if (!isTextHorizontal) {
                    sb.append("\n");
                } else {
                    sb.append("|");
                }
            }
            sb.append(mPowerData.getTemp());
        }

        if (PrefsUtils.getBoolean(Constants.KEY_SHOW_TYPE)) {
            if (sb.length() > 0) {
                if (!isTextHorizontal) {
                    sb.append("\n");
                } else {
                    sb.append("|");
                }
            }
            sb.append(mPowerData.getType());
        }

        setText(sb);
    }

    @Override
    public void onStdout(String tag, final String text) {
        if (paused) {
            return;
        }
        // One chunk may hold many lines; parsing stops at the end marker and the rest of that
        // chunk is ignored, while lines parsed before a marker that arrives in a later chunk have
        // already updated mPowerData.
        String[] lines = text.split("\n");
        for (String line : lines) {
            if (FLAG_END.equals(line)) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        display();
                    }
                });
                return;
            }
            Matcher matcher = pattern.matcher(line);
            if (matcher.find()) {
                String key = matcher.group(1);
                String value = matcher.group(3);
                if (POWER_BATTERY_TEMP.equals(key)) {
                    // the kernel reports the temperature in tenths of a degree
                    float temp = convert2Float(value);
                    mPowerData.temp = temp / 10;
                } else if (mUEventDescriptor.getCurrentNowKey().equals(key)) {
                    mPowerData.current = getFormattedValue(value);
                } else if (mUEventDescriptor.getVoltageNowKey().equals(key)) {
                    mPowerData.voltage = getFormattedValue(value);
                } else if (mUEventDescriptor.getChargeTypeKey().equals(key)) {
                    mPowerData.type = value;
                }
            }
        }
    }

    @Override
    public void onStderr(String tag, String text) {
        // Errors are only logged; the last parsed values stay on screen.
        Log.d(TAG, "onStderr() called with: tag = [" + tag + "], text = [" + text + "]");

    }

    @Override
    public void onCommand(String tag, String command) {

    }

    @Override
    public void onFinish(String tag, int resultCode) {
        Log.d(TAG, "onFinish() called with: tag = [" + tag + "], resultCode = [" + resultCode + "]");
    }
}
