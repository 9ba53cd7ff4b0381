/*
 * Draws a left-to-right gradient through eight fixed colours, rebuilt on each size change, and on
 * every touch maps the finger's x position onto that gradient and reports the blended colour to
 * the listener, if one is set.
 */
package com.divyanshu.colorseekbar;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the ColorSeekBar library, which no registry here serves: a bar showing a colour
 * spectrum; a touch along it picks the colour under the finger and reports it to the listener.
 */
public class ColorSeekBar extends View {
    private static final int[] SPECTRUM = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN,
            Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};
    private final Paint paint = new Paint();
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        paint.setShader(new LinearGradient(0, 0, w, 0, SPECTRUM, null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float position = Math.max(0, Math.min(1, event.getX() / getWidth())) * (SPECTRUM.length - 1);
        int index = Math.min((int) position, SPECTRUM.length - 2);
        int color = (Integer) new ArgbEvaluator().evaluate(position - index, SPECTRUM[index], SPECTRUM[index + 1]);
        if (listener != null) {
            listener.onColorChangeListener(color);
        }
        return true;
    }

    public interface OnColorChangeListener {
        void onColorChangeListener(int color);
    }
}
