/*
 * Draws a translucent scrim over the parts of a ScrollView that lie under the system bars.
 * fitSystemWindows stores the insets and asks for a redraw, and draw then paints the four edge
 * strips after the normal content. Any registered callback is told the new insets.
 */
package com.calvovia.fireader.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView for a drawer laid out under the translucent system bars (fitsSystemWindows). It keeps
 * the system window insets, draws a translucent scrim over them and reports them to the callback.
 */
public class ScrimInsetsScrollView extends ScrollView {

    private static final int SCRIM_COLOR = 0x44000000;

    /**
     * A single drawable is reused for all four strips, with its bounds reset before each draw.
     */
    private final Drawable mInsetForeground = new ColorDrawable(SCRIM_COLOR);
    private Rect mInsets;
    private OnInsetsCallback mOnInsetsCallback;

    public ScrimInsetsScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Makes sure this view's draw runs, since the scrim is painted there rather than by a
        // child.
        setWillNotDraw(false);
    }

    public ScrimInsetsScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * Called on every API level: from 20 the default onApplyWindowInsets ends here too. The insets
     * are consumed, so the content is not padded by them.
     */
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Copied, because the caller may reuse or change the Rect it passed in.
        mInsets = new Rect(insets);
        ViewCompat.postInvalidateOnAnimation(this);
        if (mOnInsetsCallback != null) {
            mOnInsetsCallback.onInsetsChanged(insets);
        }
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        if (mInsets != null) {
            int width = getWidth();
            int height = getHeight();
            // The canvas is scrolled with the content; the scrim stays on the view's edges.
            int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());

            // Top
            mInsetForeground.setBounds(0, 0, width, mInsets.top);
            mInsetForeground.draw(canvas);

            // Bottom
            mInsetForeground.setBounds(0, height - mInsets.bottom, width, height);
            mInsetForeground.draw(canvas);

            // Left
            mInsetForeground.setBounds(0, mInsets.top, mInsets.left, height - mInsets.bottom);
            mInsetForeground.draw(canvas);

            // Right
            mInsetForeground.setBounds(width - mInsets.right, mInsets.top, width, height - mInsets.bottom);
            mInsetForeground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        mOnInsetsCallback = onInsetsCallback;
    }

    /**
     * Receives the raw insets each time the system applies them, so a layout can pad its own
     * content to match.
     */
    public interface OnInsetsCallback {
        void onInsetsChanged(Rect insets);
    }
}
