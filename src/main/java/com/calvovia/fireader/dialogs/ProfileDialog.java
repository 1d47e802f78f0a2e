/*
 * Shows a user's profile in a dialog: avatar, name, rating with a star icon, and a city and
 * registration line, all loaded through the engine. createDialog stores the user id in the
 * arguments. onCreateDialog registers the dialog as a profile listener, restores a saved Profile
 * if there is one, and shows it or a spinner. It then asks the engine to load the profile, passing
 * whether one is already on screen. profileReady stores and renders results for this user and,
 * when a result is a pre-load, requests the profile again. profileException shows a toast, and
 * also closes the dialog when nothing is shown yet. Tapping the avatar opens it in
 * GalleryActivity.
 */
package com.calvovia.fireader.dialogs;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Priority;
import com.calvovia.fireader.GalleryActivity;
import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.GlideHelper;
import com.calvovia.fireader.classes.Profile;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.Versions;
import com.calvovia.fireader.exceptions.EngineProfileException;
import com.calvovia.fireader.interfaces.EngineContainer;
import com.calvovia.fireader.interfaces.IEngineProfileListener;

public class ProfileDialog extends DialogFragment implements IEngineProfileListener {

    /**
     * Bundle key under which the loaded Profile survives recreation.
     */
    private final String PROFILE = "profile";

    private EngineContainer mContainer;

    private Profile mProfile;

    private long mUserId;

    private View mProgress;
    private View mPanelProfile;
    private ImageView mAvatar;
    private View mAvatarProgress;
    private TextView mName;
    private TextView mRating;
    private TextView mCityAndRegDate;

    /**
     * Task key passed to every loadProfile call; it comes from this instance's toString().
     */
    private String mEngineTask;

    /**
     * Use this instead of the constructor so "userId" is in the arguments; onCreateDialog reads it
     * with getLong, which gives 0 if the key is missing.
     */
    public static ProfileDialog createDialog(long userId) {

        ProfileDialog dialog = new ProfileDialog();

        Bundle args = new Bundle();
        args.putLong("userId", userId);

        dialog.setArguments(args);

        return dialog;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openAvatar() {

        // The fragment may already be detached when the click is handled, so the avatar is not
        // opened then.
        final FragmentActivity activity = getActivity();

        if (activity == null)
            return;

        // The gallery receives an ArticleImage built from the avatar name, with isAnimated decided
        // from that name.
        final String imageName = Utils.getUserAvatarName(mProfile.id);

        final Intent intent = new Intent(activity, GalleryActivity.class);
        final ArticleImage image = new ArticleImage();

        image.name = imageName;
        image.isAnimated = Utils.isAnimatedImage(imageName);

        intent.putExtra("articleImage", image);

        // A shared-element transition from mAvatar under the name "content:image" is used only
        // when animations are on and the device is Lollipop or later. Otherwise, or if no options
        // come back, a plain start is used.
        if (RuntimeVars.USE_ANIMATION && Versions.isLollipop()) {

            final ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity, mAvatar, "content:image");

            if (options != null)
                getActivity().startActivity(intent, options.toBundle());
            else
                startActivity(intent);

        } else {

            startActivity(intent);
        }

    }

    private void showProfile() {

        final String imageURL = "http://" + Utils.getUserAvatarName(mProfile.id);
        final Drawable drawable = RuntimeVars.DRAWABLE_CACHE.getDrawable(imageURL);

        // A cached avatar is shown at once. Otherwise a spinner shows while Glide loads, and a
        // successful result is cached and faded in.
        if (drawable != null) {

            mAvatar.setImageDrawable(drawable);
            mAvatar.setVisibility(View.VISIBLE);
            mAvatarProgress.setVisibility(View.INVISIBLE);

        } else {

            mAvatar.setVisibility(View.INVISIBLE);
            mAvatarProgress.setVisibility(View.VISIBLE);

            GlideHelper.loadImage(getContext(), imageURL, Priority.IMMEDIATE, new GlideHelper.ImageLoaderListener() {

                @Override
                public void onLoadFailed() {

                    // On failure both the avatar and its spinner are hidden, leaving the slot
                    // empty.
                    mAvatar.setVisibility(View.INVISIBLE);
                    mAvatarProgress.setVisibility(View.INVISIBLE);

                }

                @Override
                public void onLoadOk(Drawable drawable) {

                    RuntimeVars.DRAWABLE_CACHE.putDrawable(imageURL, drawable);

                    mAvatar.setImageDrawable(drawable);
                    mAvatarProgress.setVisibility(View.INVISIBLE);

                    Utils.showAnimated(RuntimeVars.SHOW_IMAGE_ANIMATION_DURATION, false, mAvatar);

                }
            });
        }

        // Null name or rating hides its view with INVISIBLE, so the layout keeps its space.
        if (mProfile.name != null) {

            mName.setText(mProfile.name);
            mName.setVisibility(View.VISIBLE);

        } else {

            mName.setVisibility(View.INVISIBLE);

        }

        if (mProfile.rating != null) {

            mRating.setText(mProfile.rating);
            mRating.setVisibility(View.VISIBLE);

        } else {

            mRating.setVisibility(View.INVISIBLE);

        }

        // The default star is used unless the rating type is BIG.
        Drawable drawableStar = RuntimeVars.DRAWABLE_STAR;

        if (mProfile.ratingType == Profile.RatingType.BIG)
            drawableStar = RuntimeVars.DRAWABLE_STAR_BIG;

        mRating.setCompoundDrawablesWithIntrinsicBounds(drawableStar, null, null, null);

        // Joins the two fields with " ● ". For example, city "A" with date "B" gives "A ● B", date
        // only gives "B", and city only gives "A ● ". When both are null the result is empty and
        // the line is hidden.
        String cityAndRegDate = mProfile.city != null ? mProfile.city : "";

        if (!cityAndRegDate.isEmpty())
            cityAndRegDate += " ● ";

        cityAndRegDate += mProfile.regDate != null ? mProfile.regDate : "";

        if (!cityAndRegDate.isEmpty()) {

            mCityAndRegDate.setText(cityAndRegDate);
            mCityAndRegDate.setVisibility(View.VISIBLE);

        } else {

            mCityAndRegDate.setVisibility(View.INVISIBLE);

        }

        // The main spinner is swapped for the profile panel, which fades in.
        mProgress.setVisibility(View.INVISIBLE);

        Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mPanelProfile);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        FragmentActivity activity = getActivity();

        try {
            mContainer = (EngineContainer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement EngineContainer");
        }

        mEngineTask = toString();

        mUserId = getArguments().getLong("userId");

        final View customView = activity.getLayoutInflater().inflate(R.layout.dialog_profile, null);

        // The only button is Close, with a null listener, so it just dismisses.
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setView(customView)
                .setNegativeButton(R.string.close, null);

        mProgress = customView.findViewById(R.id.progress);
        mPanelProfile = customView.findViewById(R.id.panelProfile);
        mAvatar = (ImageView) customView.findViewById(R.id.avatar);
        mAvatarProgress = customView.findViewById(R.id.avatarProgress);
        mName = (TextView) customView.findViewById(R.id.name);
        mRating = (TextView) customView.findViewById(R.id.rating);
        mCityAndRegDate = (TextView) customView.findViewById(R.id.cityAndRegDate);

        // Registered before loadProfile is called, so its result can reach profileReady or
        // profileException.
        mContainer.getEngine().addListener(this);

        //для Lollipop код не нужен
        if (!Versions.isHoneycomb() && !RuntimeVars.USE_DARK_THEME) {

            int colorPrimary = Utils.getAttrColor(activity, android.R.attr.textColorPrimaryInverse);

            mName.setTextColor(colorPrimary);

            int colorSecondary = Utils.getAttrColor(activity, android.R.attr.textColorSecondaryInverse);

            mRating.setTextColor(colorSecondary);
            mCityAndRegDate.setTextColor(colorSecondary);

        }

        // Taps do nothing until a profile exists, because openAvatar reads mProfile.id.
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mProfile != null)
                    openAvatar();

            }
        });

        // A profile saved before recreation is shown immediately; without one, the spinner shows
        // and the panel stays hidden.
        if (savedInstanceState != null)
            if (savedInstanceState.containsKey(PROFILE))
                mProfile = (Profile) savedInstanceState.getSerializable(PROFILE);

        if (mProfile != null) {

            showProfile();

        } else {

            mProgress.setVisibility(View.VISIBLE);
            mPanelProfile.setVisibility(View.INVISIBLE);

        }

        // A load is always requested, even with a restored profile; the third argument tells the
        // engine whether one is already shown.
        mContainer.getEngine().loadProfile(mEngineTask, mUserId, mProfile != null);

        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The engine may be gone by now, so removal is skipped when getEngine() returns null.
        if (mContainer.getEngine() != null)
            mContainer.getEngine().removeListener(this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Only a loaded profile is saved; it is restored as a Serializable in onCreateDialog.
        if (mProfile != null)
            outState.putSerializable(PROFILE, mProfile);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void profileException(long userId, EngineProfileException exception) {

        // Events for any other user id are ignored.
        if (mUserId == userId) {

            if (mProfile != null) {

                // With a profile already visible, a failed refresh only shows a toast and the
                // dialog stays open. With nothing to show, a different toast appears and the
                // dialog closes. dismissAllowingStateLoss lets it close even after state has been
                // saved.
                Toast.makeText(getContext(), R.string.error_while_refreshing_profile, Toast.LENGTH_LONG).show();

            } else {

                Toast.makeText(getContext(), R.string.error_while_loading_profile, Toast.LENGTH_LONG).show();

                dismissAllowingStateLoss();

            }

        }

    }

    @Override
    public void profileReady(long userId, Profile profile, boolean isPreLoad) {

        if (mUserId == userId) {

            mProfile = profile;

            showProfile();

            // A pre-load result is shown at once, and then another load is requested with true, so
            // a further profileReady for this user can follow.
            if (isPreLoad)
                mContainer.getEngine().loadProfile(mEngineTask, userId, true);

        }

    }
}
