/*
 * A FrameLayout that stacks a full-size zoomable image view and a centered progress bar, building
 * both in code except in the layout editor. Gestures start disabled, and callers pick a fit with
 * setScaleType, turn gestures on with setGestureEnabled and link a ViewPager. While the view is
 * attached, a state listener takes the zoom of each freshly reset state as the base zoom. In
 * fill-viewport modes it caps zooming at twice that base, and raises the cap to four times once
 * the medium level is reached. Single taps are passed to the hosting Context when it implements
 * OnSingleTapConfirmedListener.
 */
package com.calvovia.fireader.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.Settings;
import com.alexvasilkov.gestures.State;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.GlideDrawableHelper;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.interfaces.OnSingleTapConfirmedListener;

public class ArticleImageView extends FrameLayout {
    /**
     * Tolerance used by compare, so zoom values closer than 0.0001 count as equal.
     */
    private static final float EPSILON = 0.0001f;
    /**
     * Medium zoom is twice the base zoom and the maximum is twice that; for example, a base of 1.5
     * gives 3.0 and 6.0.
     */
    private static final float MED_ZOOM = 2f;
    private static final float MAX_ZOOM = MED_ZOOM * 2f;
    /**
     * Converted to pixels by Utils.dpToPixel and applied to both the horizontal and vertical
     * overscroll.
     */
    private static final float OVERSCROLL_DISTANCE_DP = 16.0f;
    private Drawable mDrawable;
    private GestureImageView mImage;
    /**
     * Zoom of the last reset state; 0 means none is recorded, and zoom checks are skipped while it
     * stays 0.
     */
    private float mInitZoom;
    /**
     * Last requested play state, applied again each time a new drawable is set.
     */
    private boolean mIsPlaying;
    private GestureController.OnStateChangeListener mOnStateChangeListener;
    private ProgressBar mProgress;
    /**
     * Taken from the Context on attach, so taps are forwarded only when the Context implements the
     * interface.
     */
    private OnSingleTapConfirmedListener listener = null;

    public ArticleImageView(Context context) {
        this(context, null);
    }

    public ArticleImageView(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layout editor previews get an empty frame, with no child views.
        if (!isInEditMode()) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            // The attributes given to this layout are passed on to the image view as well.
            mImage = new NonTouchableGestureImageView(context, attrs);
            mImage.setId(R.id.image_view_image);
            mImage.setLayoutParams(params);
            addView(mImage);
            final GestureController controller = mImage.getController();
            final Settings settings = controller.getSettings();
            settings.setOverscrollDistance(Utils.dpToPixel(OVERSCROLL_DISTANCE_DP), Utils.dpToPixel(OVERSCROLL_DISTANCE_DP))
                    .setFitMethod(Settings.Fit.INSIDE);
            // Gestures start off, and setGestureEnabled turns them on.
            if (settings.isGesturesEnabled()) {
                settings.disableGestures();
            }
            controller.setOnGesturesListener(new GestureController.OnGestureListener() {

                @Override
                public void onDown(@NonNull MotionEvent event) {

                }

                @Override
                public boolean onSingleTapConfirmed(@NonNull MotionEvent event) {
                    // The tap counts as handled only when a listener received it.
                    boolean result = false;
                    if (listener != null) {
                        listener.onSingleTapConfirmed();
                        result = true;
                    }
                    return result;
                }

                @Override
                public boolean onSingleTapUp(@NonNull MotionEvent event) {
                    return false;
                }

                @Override
                public void onUpOrCancel(@NonNull MotionEvent event) {

                }

                @Override
                public void onLongPress(@NonNull MotionEvent event) {

                }

                @Override
                public boolean onDoubleTap(@NonNull MotionEvent event) {
                    return false;
                }
            });
            // Raise the zoom limit once the image has been zoomed to the medium level
            this.mOnStateChangeListener = new GestureController.OnStateChangeListener() {
                public void onStateChanged(State state) {
                    // Limits change only after onStateReset has stored a base zoom, and only in
                    // fill-viewport modes, so ORIGINAL keeps its max zoom of 1. With a base of
                    // 1.0, reaching zoom 2.0 lifts the cap to 4.0, and zooming back to 1.5 drops
                    // it to 2.0.
                    if (compare(mInitZoom, 0.0f) > 0 && settings.isFillViewport()) {
                        if (compare(state.getZoom(), mInitZoom * MED_ZOOM) >= 0) {
                            settings.setMaxZoom(mInitZoom * MAX_ZOOM);
                        } else {
                            settings.setMaxZoom(mInitZoom * MED_ZOOM);
                        }
                    }
                }

                public void onStateReset(State oldState, State newState) {
                    // The freshly reset zoom becomes the reference for every later medium and
                    // maximum limit.
                    mInitZoom = newState.getZoom();
                    if (settings.isFillViewport()) {
                        settings.setMaxZoom(mInitZoom * MED_ZOOM);
                    }
                }
            };
            LayoutParams progressParams = new LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            progressParams.gravity = Gravity.CENTER;
            mProgress = new ProgressBar(context, attrs);
            mProgress.setId(R.id.image_view_progress);
            mProgress.setLayoutParams(progressParams);
            addView(mProgress);
            // Clears the base zoom and resets the controller, so the base is then set by
            // onStateReset.
            resetState();
        }
    }

    /**
     * Returns 1, -1 or 0 using EPSILON; for example, compare(2.00005f, 2f) is 0.
     */
    private static int compare(float a, float b) {
        if (a > (b + EPSILON)) {
            return 1;
        }
        if (a < (b - EPSILON)) {
            return -1;
        }
        return 0;
    }

    public boolean isZoomed() {
        // False while no base zoom is recorded; otherwise true only when the current zoom exceeds
        // the base by more than EPSILON.
        return compare(mInitZoom, 0.0f) == 0 ? false : compare(mImage.getController().getState().getZoom(), mInitZoom) > 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added on attach and removed on detach, so the controller calls it only
        // while the view is in a window.
        this.mImage.getController().addOnStateChangeListener(this.mOnStateChangeListener);
        if (getContext() instanceof OnSingleTapConfirmedListener) {
            listener = (OnSingleTapConfirmedListener) getContext();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.mImage.getController().removeOnStateChangeListener(this.mOnStateChangeListener);
    }

    public void resetState() {
        // With the base cleared, the state listener leaves zoom limits alone until onStateReset
        // stores a new base.
        this.mInitZoom = 0.0f;
        this.mImage.getController().resetState();
    }

    public void resetStateAnim() {
        // The current state is copied and then changed, giving a target with no translation or
        // rotation at the base zoom.
        State end = this.mImage.getController().getState().copy();
        end.set(0.0f, 0.0f, mInitZoom, 0.0f);
        mImage.getController().animateStateTo(end);
    }

    public void setGestureEnabled(boolean enable) {
        final Settings settings = this.mImage.getController().getSettings();
        if (enable && !settings.isGesturesEnabled()) {
            settings.enableGestures();
        } else if (!enable && settings.isGesturesEnabled()) {
            settings.disableGestures();
        }
    }

    public void setImageDrawable(Drawable drawable) {
        mDrawable = drawable;
        mImage.setImageDrawable(drawable);
        // Applies the stored play state again, so a new animated drawable starts or stays stopped
        // to match.
        setImagePlaying(mIsPlaying);
        resetState();
    }

    public void setImagePlaying(boolean play) {
        mIsPlaying = play;
        // Only Glide drawables are started or stopped; for other drawables the flag is just
        // stored.
        if (mDrawable instanceof GlideDrawable) {
            GlideDrawable glideDrawable = ((GlideDrawable) mDrawable);
            if (play) {
                GlideDrawableHelper.startAnimation(glideDrawable);
            } else {
                GlideDrawableHelper.stopAnimation(glideDrawable);
            }
        }
    }

    public void setProgressShowing(boolean show) {
        // INVISIBLE keeps the bar's layout space, so the image layout does not shift.
        mProgress.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    public void setProgressType(@NonNull ProgressType type) {
        // A ProgressBar takes its style only in its constructor, so the bar is rebuilt; its id and
        // layout params are kept for the new one.
        ViewGroup.LayoutParams layoutParams = mProgress.getLayoutParams();
        int id = mProgress.getId();
        removeView(mProgress);
        @AttrRes int progressStyle = 0;
        switch (type) {
            case SMALL:
                progressStyle = android.R.attr.progressBarStyleSmall;
                break;
            case LARGE:
                progressStyle = android.R.attr.progressBarStyleLarge;
                break;
        }
        // DEFAULT leaves the style at 0, so the bar gets the platform default style. Visibility is
        // not copied, so the new bar starts visible.
        if (progressStyle > 0) {
            mProgress = new ProgressBar(getContext(), null, progressStyle);
        } else {
            mProgress = new ProgressBar(getContext());
        }
        mProgress.setId(id);
        mProgress.setLayoutParams(layoutParams);
        addView(mProgress);
    }

    public void setScaleType(@NonNull ScaleType type) {
        final Settings settings = this.mImage.getController().getSettings();
        // SCALE_VISIBLE fits the whole image inside the view and SCALE_MAX covers the view by
        // cropping, and both enable fill viewport for the zoom-limit logic. ORIGINAL caps zoom at
        // 1 and disables fill viewport, so the state listener leaves that limit alone.
        switch (type) {
            case SCALE_VISIBLE:
                settings.setFitMethod(Settings.Fit.INSIDE).setFillViewport(true);
                break;
            case SCALE_MAX:
                settings.setFitMethod(Settings.Fit.OUTSIDE).setFillViewport(true);
                break;
            default:
                settings.setFitMethod(Settings.Fit.INSIDE).setMaxZoom(1f).setFillViewport(false);
        }
    }

    public void setViewPager(ViewPager pager) {
        // Lets the gesture library coordinate image panning with the pager's page swipes.
        this.mImage.getController().enableScrollInViewPager(pager);
    }

    public void showImageAnimated(int duration) {
        // The image is hidden first so Utils.showAnimated reveals it over the given duration.
        mImage.setVisibility(View.INVISIBLE);
        Utils.showAnimated(duration, false, mImage);
    }

    public enum ProgressType {
        SMALL, DEFAULT, LARGE
    }

    public enum ScaleType {
        ORIGINAL, SCALE_VISIBLE, SCALE_MAX
    }

    // Handles touches only while the parent view is enabled
    class NonTouchableGestureImageView extends GestureImageView {
        public NonTouchableGestureImageView(Context context) {
            this(context, null, 0);
        }

        public NonTouchableGestureImageView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public NonTouchableGestureImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        @Override
        public boolean onTouchEvent(@NonNull MotionEvent event) {
            // Each condition must hold before gesture handling runs, so disabling the parent
            // ArticleImageView blocks zoom and pan without changing the gesture settings.
            return getParent() != null
                    && getParent() instanceof View
                    && ((View) getParent()).isEnabled()
                    && super.onTouchEvent(event);
        }

    }
}
