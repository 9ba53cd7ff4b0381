/*
 * A settings screen for a floating overlay service. It checks for root on a worker thread, asks
 * for overlay permission, and then starts ChabilityService. Each control is loaded from PrefsUtils
 * and writes its value back when it changes, so every setting lives in preferences. onCreate must
 * initialise LitePal and PrefsUtils before initView reads any preference, and the Handler must
 * exist before checkRoot's thread posts its result. The root result arrives in handleMessage,
 * which either goes on to startService or shows a dialog that closes the task. Apply restarts the
 * service, and Stop stops it and closes the task.
 */
package cn.tallarel.chability;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSeekBar;

import cn.tallarel.donatedialog.DonateToMe;
import cn.tallarel.shelldaemon.ShellDaemon;

import com.divyanshu.colorseekbar.ColorSeekBar;

import org.litepal.LitePal;

import java.util.List;

import static cn.tallarel.chability.Constants.*;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, Handler.Callback {
    private AppCompatCheckBox cbVoltage;
    private AppCompatCheckBox cbCurrent;
    private AppCompatCheckBox cbPower;
    private AppCompatCheckBox cbTemp;
    private AppCompatCheckBox cbType;
    private AppCompatSeekBar sbAlpha;
    private AppCompatButton btnApply;
    private AppCompatButton btnStop;
    private AppCompatRadioButton rbTextHorizontal;
    private AppCompatRadioButton rbTextVertical;
    private AppCompatRadioButton rbWindowAuto;
    private AppCompatRadioButton rbWindowTop;
    private AppCompatRadioButton rbWindowBottom;
    private AppCompatRadioButton rbChargeSourceUSB;
    private AppCompatRadioButton rbChargeSourceBattery;
    private AppCompatRadioButton rbChargeSourceBMS;
    private AppCompatSeekBar sbFontSize;
    private View colorPreviewFont;
    private View colorPreviewBack;
    private ColorSeekBar sbFontColor;
    private ColorSeekBar sbBackColor;
    private AppCompatRadioButton rbFixedLocation;
    private Handler mHandler;

    /**
     * One listener serves all five display checkboxes. It uses the view's tag, set by
     * initCompoundButton, as the preference key, so each box stores its own boolean.
     */
    private CompoundButton.OnCheckedChangeListener onShowItemsChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            PrefsUtils.edit().putBoolean(buttonView.getTag().toString(), isChecked).apply();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LitePal.initialize(this);
        PrefsUtils.init(this);
        setContentView(R.layout.activity_main);
        // Handler(Callback) binds to the looper of the thread it is built on, here the main
        // thread. Messages from checkRoot's worker thread are therefore handled on the UI thread,
        // where dialogs can be shown.
        mHandler = new Handler(this);
        initView();
        checkRoot();
    }

    private void checkRoot() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on a worker thread because the shell call blocks. The command's exit
                // code serves as the root test and is sent as the message's what, so 0 means the
                // command succeeded.
                int exitCode = ShellDaemon.executeForExitCode(true, "ls /data/data/");
                mHandler.sendEmptyMessage(exitCode);
            }
        }).start();
    }

    private void startService() {
        // From API 23, drawing overlays needs the user's grant. Without it, a dialog that cannot
        // be cancelled sends the user to this app's overlay settings with request code 0, and the
        // service is not started here; onActivityResult retries.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && !Settings.canDrawOverlays(this)) {
            new AlertDialog.Builder(this)
                    .setTitle("警告")
                    .setMessage("需要获取【悬浮窗权限】才可运行,请允许显示在其他应用上层")
                    .setCancelable(false)
                    .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivityForResult(new Intent(
                                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName())
                            ), 0);
                        }
                    })
                    .show();
            return;
        }
        // Starting is skipped when an instance is already listed as running, so a repeated call
        // does not send another start request.
        if (!isServiceRunning(this, ChabilityService.class.getCanonicalName())) {
            startService(new Intent(this, ChabilityService.class));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the overlay settings screen. If the grant is still missing the app
        // closes; otherwise the service is stopped and started again through startService, which
        // now passes the permission check.
        if (requestCode == 0) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    && !Settings.canDrawOverlays(this)) {
                finishAndRemoveTask();
                return;
            } else {
                stopService(new Intent(this, ChabilityService.class));
                startService();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    private void initListener() {
        sbFontColor.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int color) {
                PrefsUtils.edit().putInt(KEY_FONT_COLOR, color).apply();
                colorPreviewFont.setBackgroundColor(color);
            }
        });
        sbBackColor.setOnColorChangeListener(new ColorSeekBar.OnColorChangeListener() {
            @Override
            public void onColorChangeListener(int color) {
                PrefsUtils.edit().putInt(KEY_BACK_COLOR, color).apply();
                colorPreviewBack.setBackgroundColor(color);
            }
        });

        // Each control is set from preferences before its listener is attached, so loading stored
        // values writes nothing back. Font size defaults to 14.
        sbFontSize.setProgress(PrefsUtils.getInt(KEY_FONT_SIZE, 14));
        sbFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                PrefsUtils.edit().putInt(KEY_FONT_SIZE, progress).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Alpha is stored as a float and shown as a percentage. A stored 0.8 gives
        // Math.round(80.0) = 80, and moving the bar to 37 stores 37 * 1.0f / 100 = 0.37.
        sbAlpha.setProgress(Math.round(100 * PrefsUtils.getFloat(KEY_ALPHA, 0.8f)));
        sbAlpha.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float alpha = sbAlpha.getProgress() * 1.0f / 100;
                PrefsUtils.edit().putFloat(KEY_ALPHA, alpha).apply();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        initCompoundButton(cbVoltage, KEY_SHOW_VOLTAGE);
        initCompoundButton(cbCurrent, KEY_SHOW_CURRENT);
        initCompoundButton(cbPower, KEY_SHOW_POWER);
        initCompoundButton(cbTemp, KEY_SHOW_TEMP);
        initCompoundButton(cbType, KEY_SHOW_TYPE);
        // Auto is checked first as the fallback, then a stored flag overrides it in the order
        // fixed, top, bottom. Auto has no key of its own and is saved as all three flags false.
        rbWindowAuto.setChecked(true);
        if (PrefsUtils.getBoolean(KEY_WINDOW_FIXED, false)) {
            rbFixedLocation.setChecked(true);
        } else if (PrefsUtils.getBoolean(KEY_WINDOW_IS_TOP, false)) {
            rbWindowTop.setChecked(true);
        } else if (PrefsUtils.getBoolean(KEY_WINDOW_IS_BOTTOM, false)) {
            rbWindowBottom.setChecked(true);
        }
        // USB is the default. BMS and then battery are checked if their flags are stored, so if
        // both were true the battery button, checked last, stays selected in the radio group.
        rbChargeSourceUSB.setChecked(true);
        if (PrefsUtils.getBoolean(KEY_CHARGE_SOURCE_BMS, false)){
            rbChargeSourceBMS.setChecked(true);
        }
        if (PrefsUtils.getBoolean(KEY_CHARGE_SOURCE_BATTERY, false)){
            rbChargeSourceBattery.setChecked(true);
        }
        // Horizontal is the default, and vertical is chosen only when the stored flag is false.
        rbTextHorizontal.setChecked(true);
        if (!PrefsUtils.getBoolean(KEY_TEXT_IS_HORIZONTAL, true)) {
            rbTextVertical.setChecked(true);
        }
        ((RadioGroup) rbWindowAuto.getParent()).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // All three flags are written on any change, so the button just deselected is
                // cleared and at most one flag stays true.
                PrefsUtils.edit().putBoolean(KEY_WINDOW_IS_TOP, rbWindowTop.isChecked())
                        .putBoolean(KEY_WINDOW_IS_BOTTOM, rbWindowBottom.isChecked())
                        .putBoolean(KEY_WINDOW_FIXED, rbFixedLocation.isChecked())
                        .apply();
            }
        });

        ((RadioGroup) rbTextHorizontal.getParent()).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                PrefsUtils.edit().putBoolean(KEY_TEXT_IS_HORIZONTAL, rbTextHorizontal.isChecked()).apply();
            }
        });

        ((RadioGroup) rbChargeSourceUSB.getParent()).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Unlike the window group, USB has its own key here, so all three source flags are
                // stored.
                PrefsUtils.edit()
                        .putBoolean(KEY_CHARGE_SOURCE_USB, rbChargeSourceUSB.isChecked())
                        .putBoolean(KEY_CHARGE_SOURCE_BMS, rbChargeSourceBMS.isChecked())
                        .putBoolean(KEY_CHARGE_SOURCE_BATTERY, rbChargeSourceBattery.isChecked())
                        .apply();
            }
        });

    }

    private void initView() {

        findViewById(R.id.btnDonate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DonateToMe.show(v.getContext());
            }
        });

        cbVoltage = findViewById(R.id.cbVoltage);
        cbCurrent = findViewById(R.id.cbCurrent);
        cbPower = findViewById(R.id.cbPower);
        cbTemp = findViewById(R.id.cbTemp);
        cbType = findViewById(R.id.cbType);
        sbAlpha = findViewById(R.id.sbAlpha);
        btnApply = findViewById(R.id.btnApply);
        btnStop = findViewById(R.id.btnStop);
        btnApply.setOnClickListener(this);
        btnStop.setOnClickListener(this);
        rbTextHorizontal = findViewById(R.id.rbTextHorizontal);
        rbTextVertical = findViewById(R.id.rbTextVertical);
        rbWindowAuto = findViewById(R.id.rbWindowAuto);
        rbWindowTop = findViewById(R.id.rbWindowTop);
        rbWindowBottom = findViewById(R.id.rbWindowBottom);
        rbFixedLocation = findViewById(R.id.rbFixedLocation);
        rbChargeSourceBattery = findViewById(R.id.rbChargeSourceBattery);
        rbChargeSourceBMS = findViewById(R.id.rbChargeSourceBMS);
        rbChargeSourceUSB = findViewById(R.id.rbChargeSourceUSB);
        sbFontSize = findViewById(R.id.sbFontSize);
        colorPreviewFont = findViewById(R.id.colorPreviewFont);
        colorPreviewBack = findViewById(R.id.colorPreviewBack);
        sbFontColor = findViewById(R.id.sbFontColor);
        sbBackColor = findViewById(R.id.sbBackColor);
        // The preview swatches show the stored colours, black for the background and white for the
        // font by default.
        colorPreviewBack.setBackgroundColor(PrefsUtils.getInt(KEY_BACK_COLOR, Color.BLACK));
        colorPreviewFont.setBackgroundColor(PrefsUtils.getInt(KEY_FONT_COLOR, Color.WHITE));
        // initListener runs last because it uses every field assigned above.
        initListener();
    }

    private void initCompoundButton(CompoundButton compoundButton, String tag) {
        // The state is loaded before the listener is attached, so this setChecked does not write
        // back. The tag is set before any user tap can happen, since the listener reads it as the
        // preference key.
        compoundButton.setChecked(PrefsUtils.getBoolean(tag));
        compoundButton.setOnCheckedChangeListener(onShowItemsChanged);
        compoundButton.setTag(tag);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnApply:
                // Stopping first matters because startService skips starting when the service is
                // already running; without it, a running instance would not be replaced.
                stopService(new Intent(this, ChabilityService.class));
                startService();
                break;
            case R.id.btnStop:
                stopService(new Intent(this, ChabilityService.class));
                finishAndRemoveTask();
                break;
        }
    }

    /**
     * Returns true when a running service's class name equals className exactly.
     * ChabilityService.class.getCanonicalName() is passed, which matches the binary name for a
     * top-level class. An empty list, or any exception during the lookup, gives false.
     */
    public static boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;
        try {
            ActivityManager activityManager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> serviceList = activityManager
                    .getRunningServices(Integer.MAX_VALUE);
            if (!(serviceList.size() > 0)) {
                return false;
            }
            for (int i = 0; i < serviceList.size(); i++) {
                if (serviceList.get(i).service.getClassName().equals(className)) {
                    isRunning = true;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return isRunning;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A what of 0 is the root check's zero exit code. Any other code shows a dialog that
        // cannot be cancelled, and its only button closes the task.
        if (msg.what == 0){
            startService();
        }else{
            new AlertDialog.Builder(this)
                    .setTitle("警告")
                    .setMessage("未获取到【ROOT】权限，本程序需要获取【ROOT】才可运行，且不保证兼容所有设备")
                    .setCancelable(false)
                    .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                          finishAndRemoveTask();
                        }
                    })
                    .show();
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    }
}
