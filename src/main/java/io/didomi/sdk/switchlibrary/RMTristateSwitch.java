/*
 * A custom View holding one of three int states and drawing a coloured track with the thumb at the
 * matching spot. setState is the single path for taps and code, and it redraws and notifies
 * observers only on a real change.
 */
package io.didomi.sdk.switchlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * A switch with three positions: left (off), middle (no choice yet) and right (on). A tap moves
 * it to the right, or to the left when it is on the right; observers hear each change.
 */
public class RMTristateSwitch extends View {

    public static final int STATE_LEFT = 0;
    public static final int STATE_MIDDLE = 1;
    public static final int STATE_RIGHT = 2;

    /**
     * Checked by lint only: setState does no range check, and onDraw indexes TRACK_COLORS by
     * state, so values must stay between 0 and 2.
     */
    @IntDef({STATE_LEFT, STATE_MIDDLE, STATE_RIGHT})
    @Retention(RetentionPolicy.SOURCE)
    public @interface RMTristateSwitchState {
    }

    public interface RMTristateSwitchObserver {
        void onCheckStateChange(RMTristateSwitch switchButton, @RMTristateSwitchState int state);
    }

    /**
     * Indexed by state, so the order must match the constants: left, middle, right.
     */
    private static final int[] TRACK_COLORS = {Color.rgb(0xC6, 0x28, 0x28), Color.rgb(0x9E, 0x9E, 0x9E), Color.rgb(0x2E, 0x7D, 0x32)};

    private final List<RMTristateSwitchObserver> observers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    /**
     * Starts in the middle, the no-choice position.
     */
    private int state = STATE_MIDDLE;
    private int animationDuration = 150;

    public RMTristateSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        // A tap never reaches the middle; only setState can put the switch there.
        setOnClickListener(v -> setState(state == STATE_RIGHT ? STATE_LEFT : STATE_RIGHT));
    }

    @RMTristateSwitchState
    public int getState() {
        return state;
    }

    public void setState(@RMTristateSwitchState int newState) {
        if (newState == state) return;
        state = newState;
        invalidate();
        // Iterates over a copy, so observers may add others during the callback.
        for (RMTristateSwitchObserver observer : new ArrayList<>(observers)) {
            observer.onCheckStateChange(this, state);
        }
    }

    public void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    public void addSwitchObserver(RMTristateSwitchObserver observer) {
        observers.add(observer);
    }

    /**
     * Drops every observer; later changes notify no one until an observer is added again.
     */
    public void removeSwitchObservers() {
        observers.clear();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // The default is 54 by 24 dp, before the parent's constraints apply.
        setMeasuredDimension(resolveSize((int) (54 * density), widthMeasureSpec), resolveSize((int) (24 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = getHeight();
        float radius = height / 2;
        track.set(0, 0, getWidth(), height);
        paint.setColor(TRACK_COLORS[state]);
        canvas.drawRoundRect(track, radius, radius, paint);
        // The thumb moves across the width minus the height, half of it per step. With width 108
        // and height 48 the radius is 24, so states 0, 1 and 2 put x at 24, 54 and 84, one radius
        // in from each end.
        float x = radius + (getWidth() - height) * state / 2f;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(x, radius, radius * 0.8f, paint);
    }
}
