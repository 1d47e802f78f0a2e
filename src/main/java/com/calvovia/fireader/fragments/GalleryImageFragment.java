/*
 * Shows one image of an article gallery, taking it from the shared drawable cache or loading it
 * through Glide, and tracks whether it is loading, loaded or failed. The host activity must
 * implement GalleryImageFragmentContainer, which onAttach enforces; it supplies the prefix used
 * for saving and the title used for sharing. A ViewPager or a playback request can arrive before
 * the view exists, so it is held in fields and applied in onCreateView or onResume.
 * mSavingAutoStartAnimation keeps the last requested playback state so it survives recreation
 * through the instance state.
 */
package com.calvovia.fireader.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Priority;
import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.GlideHelper;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.interfaces.GalleryImageFragmentContainer;
import com.calvovia.fireader.interfaces.OnSingleTapConfirmedListener;
import com.calvovia.fireader.widgets.ArticleImageView;

// изображение в галерее
public class GalleryImageFragment extends BaseEngineFragment implements OnSingleTapConfirmedListener {
    private final String AUTO_START_ANIMATION = "autoStartAnimation";

    private ArticleImage mImage;

    /**
     * mAutoStartAnimation is a one-shot request applied in onResume; mSavingAutoStartAnimation is
     * the value written to and read from the saved state.
     */
    private boolean mAutoStartAnimation = false;
    private boolean mSavingAutoStartAnimation = false;

    private ArticleImageView mImageView;

    /**
     * loadImage sets LOADING as soon as the view is created; LOADED is only the value before that.
     */
    private LoadedStatus mLoadedStatus = LoadedStatus.LOADED;

    private ViewPager mViewPager;

    private GalleryImageFragmentContainer mFragmentContainer;

    private void copyImageToGallery() {
        saveImage(mImage, mFragmentContainer.getImagesPrefix());
    }

    /**
     * A null drawable means failure: the error placeholder is shown at original scale with
     * gestures off. In both cases the progress indicator is hidden, and the fade-in runs only when
     * animate is true.
     */
    private void joinImage(Drawable image, boolean animate) {
        if (image == null) {
            mImageView.setScaleType(ArticleImageView.ScaleType.ORIGINAL);
            mImageView.setImageDrawable(RuntimeVars.DRAWABLE_ERROR_IMAGE);
            mImageView.setGestureEnabled(false);

            mLoadedStatus = LoadedStatus.ERROR;
        } else {
            mImageView.setScaleType(ArticleImageView.ScaleType.SCALE_VISIBLE);
            mImageView.setImageDrawable(image);
            mImageView.setGestureEnabled(true);

            mLoadedStatus = LoadedStatus.LOADED;
        }

        mImageView.setProgressShowing(false);

        if (animate) {
            mImageView.showImageAnimated(RuntimeVars.SHOW_IMAGE_ANIMATION_DURATION);
        }
    }

    private void loadImage() {
        mLoadedStatus = LoadedStatus.LOADING;

        // The view is cleared before the context check; with no context the method returns with
        // the progress showing and the status left at LOADING.
        mImageView.setImageDrawable(null);
        mImageView.setGestureEnabled(false);
        mImageView.setProgressShowing(true);

        Context context = getContext();
        if (context == null) {
            return;
        }

        // The same URL string is the cache key and the Glide address, so a later cache lookup
        // matches what onLoadOk stores.
        final String url = "http://" + mImage.name;

        Drawable drawable = RuntimeVars.DRAWABLE_CACHE.getDrawable(url);
        if (drawable != null) {
            // A cache hit is shown without the fade-in animation.
            joinImage(drawable, false);
            return;
        }

        GlideHelper.loadImage(context, url, Priority.HIGH, new GlideHelper.ImageLoaderListener() {
            @Override
            public void onLoadFailed() {
                joinImage(null, true);
            }

            @Override
            public void onLoadOk(Drawable drawable) {
                RuntimeVars.DRAWABLE_CACHE.putDrawable(url, drawable);
                joinImage(drawable, true);
            }
        });
    }

    private void restoreInstanceState(Bundle savedInstanceState) {
        // The restored value goes into both fields: onResume then starts playback, and the next
        // save writes the same value again.
        mAutoStartAnimation = mSavingAutoStartAnimation = savedInstanceState.getBoolean(AUTO_START_ANIMATION);
    }

    private void saveInstanceState(Bundle outState) {
        outState.putBoolean(AUTO_START_ANIMATION, mSavingAutoStartAnimation);
    }

    private void share() {
        shareImage(mImage, mFragmentContainer.getArticleTitle());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host without the interface fails at once with a clearer message than a later cast
        // would give.
        try {
            mFragmentContainer = (GalleryImageFragmentContainer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement GalleryImageContainer");
        }
    }

    public boolean onBackPressed() {
        // Back is consumed only to reset a zoomed, loaded image; otherwise false lets the caller
        // handle it.
        if (mLoadedStatus == LoadedStatus.LOADED && mImageView.isZoomed()) {
            mImageView.resetStateAnim();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_gallery_image, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentLayout = inflater.inflate(R.layout.fragment_gallery_image, container, false);

        // The arguments must contain "articleImage"; there is no null check.
        mImage = (ArticleImage) getArguments().getSerializable("articleImage");

        mImageView = (ArticleImageView) fragmentLayout.findViewById(R.id.image);
        mImageView.setProgressType(ArticleImageView.ProgressType.LARGE);

        // Applies a pager that was passed in through setViewPager before the view existed.
        if (mViewPager != null) {
            mImageView.setViewPager(mViewPager);
        }

        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }

        // The image is loaded on every view creation, including after a restore.
        loadImage();

        return fragmentLayout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mViewPager = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_refresh:
            loadImage();
            return true;
        case R.id.action_share:
            share();
            return true;
        case R.id.action_save:
            copyImageToGallery();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The request is cleared after use so a later resume does not restart playback.
        if (mAutoStartAnimation) {
            mImageView.setImagePlaying(true);
            mAutoStartAnimation = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSingleTapConfirmed() {
        // Taps are forwarded only to a live activity that implements the listener.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (getActivity() instanceof OnSingleTapConfirmedListener) {
                ((OnSingleTapConfirmedListener) getActivity()).onSingleTapConfirmed();
            }
        }
    }

    public void resetState() {
        if (mImageView != null) {
            mImageView.resetState();
            // After the reset, ERROR keeps the placeholder at ORIGINAL scale; LOADING and LOADED
            // both use SCALE_VISIBLE.
            mImageView.setScaleType(mLoadedStatus != LoadedStatus.ERROR ? ArticleImageView.ScaleType.SCALE_VISIBLE : ArticleImageView.ScaleType.ORIGINAL);
        }
    }

    public void setViewPager(ViewPager viewPager) {
        // Once the view exists the pager goes straight to it and mViewPager is left unchanged.
        if (mImageView != null) {
            mImageView.setViewPager(viewPager);
        } else {
            mViewPager = viewPager;
        }
    }

    public void startAnimation() {
        if (mImageView != null) {
            mImageView.setImagePlaying(true);
        } else {
            mAutoStartAnimation = true;
        }

        // The saved state records the request whether it was applied now or deferred to onResume.
        mSavingAutoStartAnimation = true;
    }

    public void stopAnimation() {
        if (mImageView != null) {
            mImageView.setImagePlaying(false);
        } else {
            mAutoStartAnimation = false;
        }

        // Clears the saved request as well, so a recreated page does not resume playback.
        mSavingAutoStartAnimation = false;
    }

    private enum LoadedStatus {
        LOADING,
        LOADED,
        ERROR
    }
}
