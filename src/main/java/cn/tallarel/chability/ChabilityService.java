/*
 * Shows the charge readout as an overlay window and keeps it running as a sticky started service.
 * onStartCommand calls showFloating, which builds one ChabilityView, sets it up from stored
 * preferences, attaches a drag listener and adds it through the WindowManager; later start
 * commands find windowManager set and do nothing. The drag listener pauses the view's updates
 * while a finger is down and saves the final offset, which showFloating reads back the next time
 * it runs. onDestroy removes the window and stops the view's polling timer.
 */
package cn.tallarel.chability;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;

import cn.tallarel.chability.uevent.UEventDescriptor;

import static cn.tallarel.chability.Constants.*;

public class ChabilityService extends Service {

    private ChabilityView chabilityView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    @Override
    public void onCreate() {
        super.onCreate();
        // A sticky restart brings the service up in a new process, without MainActivity.
        PrefsUtils.init(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showFloating();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and this method again, so the overlay comes back.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // windowManager is only set once showFloating gets past the permission check, so a service
        // that never had overlay permission skips removeView.
        if (windowManager != null) {
            windowManager.removeView(chabilityView);
        }
        if (chabilityView != null) {
            chabilityView.destroy();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void showFloating() {
        // Without overlay permission on API 23 and later nothing is created and windowManager
        // stays null, so a later start command tries again.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.canDrawOverlays(this)) {
                return;
            }
        }
        // Keeps repeated onStartCommand calls on the same service instance from adding a second
        // view.
        if (windowManager != null) {
            return;
        }
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        chabilityView = new ChabilityView(this);
        // Each enabled source replaces the previous descriptor, so BATTERY wins over BMS and BMS
        // over USB; with none enabled the descriptor stays null and the view's timer skips every
        // round.
        if (PrefsUtils.getBoolean(KEY_CHARGE_SOURCE_USB, true)) {
            chabilityView.setUEventDescriptor(UEventDescriptor.create(UEventDescriptor.UEventType.USB));
        }
        if (PrefsUtils.getBoolean(KEY_CHARGE_SOURCE_BMS, false)) {
            chabilityView.setUEventDescriptor(UEventDescriptor.create(UEventDescriptor.UEventType.BMS));
        }
        if (PrefsUtils.getBoolean(KEY_CHARGE_SOURCE_BATTERY, false)) {
            chabilityView.setUEventDescriptor(UEventDescriptor.create(UEventDescriptor.UEventType.BATTERY));
        }
        chabilityView.setTextColor(PrefsUtils.getInt(KEY_FONT_COLOR, DEFAULT_FONT_COLOR));
        chabilityView.setBackgroundColor(PrefsUtils.getInt(KEY_BACK_COLOR, DEFAULT_BACK_COLOR));
        // The stored fraction becomes a 0 to 255 alpha, e.g. the default 0.8 gives 204.
        chabilityView.getBackground().setAlpha((int) (255 * PrefsUtils.getFloat(KEY_ALPHA, 0.8f)));
        chabilityView.setTextSize(PrefsUtils.getInt(KEY_FONT_SIZE, 14));
        chabilityView.setTextHorizontal(PrefsUtils.getBoolean(KEY_TEXT_IS_HORIZONTAL, true));
        // Touches only reach this listener when the final flags leave out FLAG_NOT_TOUCHABLE, that
        // is when none of top, bottom or fixed is set.
        chabilityView.setOnTouchListener(new View.OnTouchListener() {
            private float downX = 0, downY = 0;
            private int oldOffsetX = 0, oldOffsetY = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Down records the touch point and the window offset and pauses the view,
                        // so onStdout ignores shell output while dragging.
                        downX = event.getX();
                        downY = event.getY();
                        oldOffsetX = layoutParams.x;
                        oldOffsetY = layoutParams.y;
                        chabilityView.setPaused(true);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (chabilityView.isPaused()) {
                            chabilityView.setPaused(true);
                            float offsetX = event.getX();
                            float offsetY = event.getY();
                            // Each move event adds a quarter of the finger's distance from the
                            // down point to the current offset, e.g. 40 px to the right adds 10 to
                            // x on that event.
                            int nowX = (int) (layoutParams.x + (offsetX - downX) / 4);
                            int nowY = (int) (layoutParams.y + (offsetY - downY) / 4);
                            layoutParams.x = nowX;
                            layoutParams.y = nowY;
                            int touchSlop = ViewConfiguration.get(ChabilityService.this)
                                    .getScaledTouchSlop();
                            // The window is only laid out again once the finger is farther than
                            // the touch slop from the down point; smaller moves still change
                            // layoutParams.
                            if (Math.abs(offsetX - downX) > touchSlop
                                    || Math.abs(offsetY - downY) > touchSlop) {
                                windowManager.updateViewLayout(chabilityView, layoutParams);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Resumes parsing, so the next full batch from the shell refreshes the
                        // text.
                        chabilityView.setPaused(false);

                        int newOffsetX = layoutParams.x;
                        int newOffsetY = layoutParams.y;

                        if (Math.abs(newOffsetX - oldOffsetX) <= 20
                                || Math.abs(newOffsetY - oldOffsetY) <= 20) {
                            windowManager.updateViewLayout(chabilityView, layoutParams);
                        }
                        // The saved offset is read back by showFloating on the next start.
                        PrefsUtils.edit().putInt(KEY_LAST_X, layoutParams.x)
                                .putInt(KEY_LAST_Y, layoutParams.y).apply();
                        break;
                }
                // Returning true consumes every event, so the view gets no click or long-press
                // handling.
                return true;
            }
        });
        layoutParams = new WindowManager.LayoutParams();
        // Overlays need TYPE_APPLICATION_OVERLAY from API 26; older releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        layoutParams.x = PrefsUtils.getInt(KEY_LAST_X, 0);
        layoutParams.y = PrefsUtils.getInt(KEY_LAST_Y, 0);

        Rect rect = new Rect();
        Display defaultDisplay = windowManager.getDefaultDisplay();
        defaultDisplay.getRectSize(rect);
        // Display size plus status bar height, e.g. 2000 + 80 gives 2080, sets the vertical offset
        // used by the top and bottom modes.
        int windowHeight = rect.height() + getStatusBarHeight();
        // By default the window takes neither focus nor touches; only the free mode below drops
        // FLAG_NOT_TOUCHABLE so the view can be dragged.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;

        if (PrefsUtils.getBoolean(KEY_WINDOW_IS_TOP, false)) {
            // Top and bottom modes override the saved y with half the height, e.g. -1040 or 1040
            // for a height of 2080.
            layoutParams.y = -windowHeight / 2;
            makeCenter(windowHeight);
        } else if (PrefsUtils.getBoolean(KEY_WINDOW_IS_BOTTOM, false)) {
            layoutParams.y = windowHeight / 2;
            makeCenter(windowHeight);
        } else if (!PrefsUtils.getBoolean(KEY_WINDOW_FIXED, false)) {
            // The free mode replaces all flags, leaving the window touchable but not focusable; a
            // fixed window keeps the flags above and its saved position.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Only horizontal gravity is set, so x is an offset from the horizontal center.
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        windowManager.addView(chabilityView, layoutParams);
    }

    /**
     * Proceeds only when wholeW is 0; then, a second later, once the view has been laid out, it
     * applies the current layoutParams to the window again.
     */
    private void makeCenter(final int wholeW) {
        if (wholeW != 0)
            return;
        chabilityView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int centerX = (wholeW - chabilityView.getWidth()) / 2;
                windowManager.updateViewLayout(chabilityView, layoutParams);
            }
        }, 1000);
    }

    private int getStatusBarHeight() {
        // Looks up the framework's status bar dimension by name; getIdentifier returns 0 when it
        // is absent, and the height then counts as 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? getResources().getDimensionPixelSize(resourceId) : 0;
    }

}
