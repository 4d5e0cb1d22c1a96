/*
 * A custom View that draws a rounded track with a thumb and keeps one boolean. Clicks and
 * setChecked share one path: the state changes only when it differs, and then the view redraws and
 * observers are told in registration order.
 */
package io.didomi.sdk.switchlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * An on/off switch; a click toggles it and its observers hear each change.
 */
public class RMSwitch extends View {

    public interface RMSwitchObserver {
        void onCheckStateChange(RMSwitch switchView, boolean isChecked);
    }

    private final List<RMSwitchObserver> observers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private boolean checked;
    private int animationDuration = 150;

    public RMSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> setChecked(!checked));
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean newChecked) {
        // Setting the current value again returns early with no redraw and no notification, so an
        // observer that sets the same value back does not trigger a loop.
        if (newChecked == checked) return;
        checked = newChecked;
        invalidate();
        // Iterates over a copy, so an observer can register another during the callback without a
        // ConcurrentModificationException; the new one hears only later changes.
        for (RMSwitchObserver observer : new ArrayList<>(observers)) {
            observer.onCheckStateChange(this, checked);
        }
    }

    public void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    public void addSwitchObserver(RMSwitchObserver observer) {
        observers.add(observer);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default is 40 by 20 dp scaled by density, so density 2 asks for 80 by 40 px;
        // resolveSize lets an exact or smaller parent size win.
        setMeasuredDimension(resolveSize((int) (40 * density), widthMeasureSpec), resolveSize((int) (20 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float radius = height / 2;
        track.set(0, 0, getWidth(), height);
        paint.setColor(checked ? Color.rgb(0x2E, 0x7D, 0x32) : Color.rgb(0x9E, 0x9E, 0x9E));
        canvas.drawRoundRect(track, radius, radius, paint);
        paint.setColor(isEnabled() ? Color.WHITE : Color.LTGRAY);
        // The thumb's centre sits one radius from the active end, and the thumb's radius is 0.8
        // times half the height; a disabled switch draws it light grey.
        canvas.drawCircle(checked ? getWidth() - radius : radius, radius, radius * 0.8f, paint);
    }
}
