/*
 * A Button that remembers where its last click landed and holds a separate back view for callers.
 * It registers itself as its own click listener and keeps the caller's listener aside. Touch-up
 * events store the position and time, and onClick uses the button's center when no touch ended
 * within 200 ms, for example on clicks from a key, before forwarding to the caller's listener.
 */
package com.calvovia.fireader.widgets;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class WithBackButton extends Button implements View.OnClickListener {
    /**
     * 200,000,000 ns equals 200 ms, matching the units of the System.nanoTime differences in
     * onClick.
     */
    private static final int CLICK_AFTER_TOUCH_DELAY = 200000000;
    private View mBackView;
    private float mClickX;
    private float mClickY;
    private long mLastActionUp = 0;
    private View.OnClickListener mOnClickListener;

    public WithBackButton(Context context) {
        this(context, null);
    }

    public WithBackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Calls super directly because the override below only stores the caller's listener.
        super.setOnClickListener(this);
    }

    public View getBackView() {
        return mBackView;
    }

    public float getClickX() {
        return mClickX;
    }

    public float getClickY() {
        return mClickY;
    }

    @Override
    public boolean hasOnClickListeners() {
        // Reports only the caller's listener and ignores the internal self-registration.
        return mOnClickListener != null;
    }

    @Override
    public void onClick(View v) {
        // Click not caused by a recent touch: use the button center as click point
        if (System.nanoTime() - mLastActionUp > CLICK_AFTER_TOUCH_DELAY) {
            mClickX = getWidth() / 2f;
            mClickY = getHeight() / 2f;
        }
        if (hasOnClickListeners()) {
            mOnClickListener.onClick(v);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Coordinates are relative to this button, and onClick keeps them when the click
            // follows within 200 ms.
            mClickX = event.getX();
            mClickY = event.getY();
            mLastActionUp = System.nanoTime();
        }
        return super.onTouchEvent(event);
    }

    public void setBackView(View view) {
        mBackView = view;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // Not passed to super, so the internal listener stays registered and null only stops the
        // forwarding.
        mOnClickListener = l;
    }
}
