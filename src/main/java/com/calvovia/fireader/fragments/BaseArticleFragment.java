/*
 * Turns an article into a RecyclerView of typed content rows and keeps the list, the parallax
 * header and the loaded images in step. Subclasses supply the layout and the rows through
 * generateContent, often built with generateByText, which splits marked-up text into text, image
 * and video items. refreshContent hands each new row list to the inner ContentAdapter, which
 * carries known image heights over and, through applyContent, keeps the reader's scroll position.
 * Each ViewHolder shows one ContentType from a single shared item layout and loads pictures
 * through the drawable cache and Glide, or through a VideoPreviewLoader whose results come back
 * via videoPreviewReady and videoPreviewException. The hosting activity must implement both
 * container interfaces, because onAttach casts it, and init must run after onAttach and before any
 * video preview is requested.
 */
package com.calvovia.fireader.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Priority;
import com.calvovia.fireader.GalleryActivity;
import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.ArticleVideo;
import com.calvovia.fireader.classes.GlideHelper;
import com.calvovia.fireader.classes.ImageLink;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Smiles;
import com.calvovia.fireader.classes.SmilesFactory;
import com.calvovia.fireader.classes.UserLogin;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.Vars;
import com.calvovia.fireader.classes.Versions;
import com.calvovia.fireader.classes.VideoPreviewLoader;
import com.calvovia.fireader.dialogs.SignInDialog;
import com.calvovia.fireader.exceptions.EngineArticleException;
import com.calvovia.fireader.exceptions.EngineSignInException;
import com.calvovia.fireader.exceptions.EngineVideoException;
import com.calvovia.fireader.interfaces.ArticleContainer;
import com.calvovia.fireader.interfaces.ArticleFragmentContainer;
import com.calvovia.fireader.interfaces.IEngineArticleListener;
import com.calvovia.fireader.interfaces.IEngineSignInListener;
import com.calvovia.fireader.interfaces.IEngineVideoPreviewListener;
import com.calvovia.fireader.interfaces.ImageAndVideoContainer;
import com.calvovia.fireader.interfaces.OnSettingsChangedListener;
import com.calvovia.fireader.widgets.WithBackButton;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements the container interfaces itself so that rows and subclasses can call getArticle,
 * getImagesHeight, openInBrowser and similar; most of these calls just forward to the activity
 * captured in onAttach.
 */
public abstract class BaseArticleFragment extends BaseEngineFragment implements
        ArticleContainer, ArticleFragmentContainer, OnSettingsChangedListener, IEngineArticleListener, IEngineVideoPreviewListener, IEngineSignInListener {

    /**
     * Images in the order generateByText met them; openImage uses this order to give the gallery
     * the whole list together with the index of the tapped image.
     */
    protected final List<ArticleImage> mImages = new ArrayList<>();
    private View mStatusBar;
    private View mToolbarGradient;
    private RecyclerView mList;
    private LinearLayoutManager mLayoutManager;
    private RecyclerView.OnScrollListener mOnScrollListener;
    /**
     * mContainer and mFragmentContainer both hold the same activity, cast to two interfaces in
     * onAttach, and stay null until then.
     */
    private ArticleContainer mContainer;
    private ArticleFragmentContainer mFragmentContainer;
    /**
     * Created in init; video rows that have no preview image ask it for one, and it reports back
     * through videoPreviewReady or videoPreviewException.
     */
    private VideoPreviewLoader mPreviewLoader;
    /**
     * The row list from the last refreshContent, kept so that the next refresh can copy measured
     * image heights onto matching new rows.
     */
    private List<ContentItem> mContent;
    private ContentAdapter mAdapter;
    /**
     * The size of the list last handed to the adapter; isLastItemShowing compares the last visible
     * position against it.
     */
    private int mContentItemCount;
    /**
     * The minimum height a row reserves while its image loads and its real height is still
     * unknown; calcSizes sets it to one third of the images height.
     */
    private int mImagePlaceHeight;
    private int mHeaderImageHeight;
    /**
     * Set by loadArticle and cleared when the article is ready or fails, so articleLoadingStarted
     * can tell loads started here from loads started elsewhere.
     */
    private boolean mExpectToLoadArticle = false;
    /**
     * A one-shot hint for the next applyContent, which reads it and then resets it to NONE.
     */
    private ContentChangedMode mContentChangedMode = ContentChangedMode.NONE;

    /**
     * Adds a TEXT row only for non-empty text, so a marker at the start of the source or two
     * markers in a row produce no blank row.
     */
    private void addText(List<ContentItem> content, String text, int padding) {
        if (text.length() > 0) {
            ContentItem item = new ContentItem(ContentType.TEXT);
            item.text = text;
            item.padding = padding;
            content.add(item);
        }
    }

    /**
     * Gives the status bar placeholder the height of the system status bar. The params are changed
     * in place during onCreateView, before the first layout pass reads them.
     */
    private void initStatusBar() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mStatusBar.getLayoutParams();
        layoutParams.height = Utils.getStatusBarHeight(getActivity());
    }

    /**
     * Doubles the gradient's height from the layout; each onCreateView inflates a fresh view, so
     * the doubling happens once per inflation.
     */
    private void initToolbarGradient() {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mToolbarGradient.getLayoutParams();
        layoutParams.height = layoutParams.height * 2;
    }

    /**
     * Puts a loaded drawable, or null after a failure, into the row an ImageLink points to, found
     * through the view's tag. Header rows take the drawable as is. Other rows also get flags:
     * callers pass showError as false for video previews, so a failed preview shows no error icon.
     */
    private void joinImage(ImageLink imageLink, Drawable drawable, boolean showError, boolean animate) {
        View view = imageLink.getView();
        if (view != null) {
            ContentAdapter.ViewHolder viewHolder = (ContentAdapter.ViewHolder) view.getTag();
            ArticleImage image = imageLink.image;
            if (!viewHolder.isHeader()) {
                // The GIF badge appears when the image is animated and has no full version, or
                // when its full version is animated; the isSmall flag is passed along as well.
                viewHolder.setImageDrawable(drawable, showError, ((image != null && image.fullImage == null && image.isAnimated) || (image != null && image.isFullAnimated())), (image != null && image.isSmall), animate);
            } else {
                viewHolder.setHeaderImageDrawable(drawable, animate);
            }
        }
    }

    /**
     * Resolves the ImageLink to its row, shows the loading state on rows that are not headers, and
     * then fills the picture. A cached drawable is joined at once without animation; otherwise
     * Glide loads it and the result is cached and faded in. A link that carries only a video is
     * handed to the preview loader.
     */
    private void loadImage(ImageLink imageLink) {
        View view = imageLink.getView();
        if (view != null) {
            ContentAdapter.ViewHolder viewHolder = (ContentAdapter.ViewHolder) view.getTag();
            Context context = getContext();
            ContentItem item = viewHolder.mItem;
            boolean isHeader = viewHolder.isHeader();
            ArticleImage image = imageLink.image;
            ArticleVideo video = imageLink.video;
            boolean isVideo = (imageLink.video != null);
            if (!isHeader) {
                viewHolder.setImageLoading();
            }
            if (context != null) {
                if (image != null) {
                    final String url = "http://" + image.name;
                    Drawable drawable = RuntimeVars.DRAWABLE_CACHE.getDrawable(url);
                    if (drawable != null) {
                        joinImage(imageLink, drawable, !isVideo, false);
                    } else {
                        // The header image loads ahead of the body images so the top of the screen
                        // fills first.
                        Priority priority = isHeader ? Priority.IMMEDIATE : Priority.NORMAL;
                        GlideHelper.loadImage(context, url, priority, new GlideHelper.ImageLoaderListener() {
                            @Override
                            public void onLoadOk(Drawable drawable) {
                                // The holder may have been recycled for another row before Glide
                                // answers; the result is joined, and also cached, only while the
                                // holder still shows the same ContentItem.
                                if (viewHolder.mItem == item) {
                                    RuntimeVars.DRAWABLE_CACHE.putDrawable(url, drawable);
                                    joinImage(imageLink, drawable, !isVideo, true);
                                }
                            }

                            @Override
                            public void onLoadFailed() {
                                // A failed header load is ignored, so the header keeps whatever it
                                // already shows rather than an error icon.
                                if (viewHolder.mItem == item && !isHeader) {
                                    joinImage(imageLink, null, !isVideo, true);
                                }
                            }
                        });
                    }
                } else if (video != null) {
                    // A video row reaches this branch when it has no preview image yet; the loader
                    // answers later through videoPreviewReady or videoPreviewException.
                    mPreviewLoader.loadPreview(imageLink);
                }
            }
        }
    }

    /**
     * Opens the gallery. If the image is in mImages, the whole list goes along with the tapped
     * index; otherwise only this image is sent. Full versions replace previews where they exist.
     * Example: with mImages [a, b, c] and b tapped, the gallery gets the full versions of a, b and
     * c, or the images themselves where there is none, and index 1.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openImage(ArticleImage image, View view) {
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        int index = mImages.indexOf(image);
        if (index >= 0) {
            ArrayList<ArticleImage> images = new ArrayList<>();
            for (ArticleImage img : mImages) {
                images.add(img.fullImage != null ? img.fullImage : img);
            }
            intent.putExtra("articleImage", images);
            intent.putExtra("articleImageIndex", index);
        } else {
            intent.putExtra("articleImage", image.fullImage != null ? image.fullImage : image);
        }
        intent.putExtra("articleTitle", getArticle().title);
        intent.putExtra("articleImagePrefix", Utils.getArticleName(getArticle()));
        // A shared-element transition is used only when animations are enabled, the device runs
        // Lollipop or later and a source view was given; in every other case a plain start
        // follows.
        if (RuntimeVars.USE_ANIMATION && Versions.isLollipop() && view != null) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), view, "content:image");
            if (options != null) {
                getActivity().startActivity(intent, options.toBundle());
            } else {
                startActivity(intent);
            }
        } else {
            startActivity(intent);
        }
    }

    private void openVideo(ArticleVideo video) {
        String name = video.name;
        if (name != null && name.trim().length() > 0) {
            Uri uri = null;
            try {
                uri = Uri.parse("http://" + name.trim());
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            } catch (Exception e) {
                Log.e("FiReader", MessageFormat.format("Exception occured while opening video: {0}", uri));
                Toast.makeText(getActivity(), R.string.open_video_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Works out how far the header has scrolled out of view, from 0 at rest to 1 when it has
     * scrolled fully away, and applies that to the header, the container and the gradient. When
     * row 0 is not a header, or is not laid out because it has scrolled off, the value stays 1.0.
     * Example: a 600 px header with its top at -150 is shifted down by 75 (half of 150), the
     * fraction is 0.25 and the gradient alpha becomes 0.75.
     */
    private void refreshListHeader() {
        float headerParalax = 1.0f;
        ContentAdapter.ViewHolder viewHolder = (ContentAdapter.ViewHolder) mList.findViewHolderForAdapterPosition(0);
        if (viewHolder != null && viewHolder.isHeader()) {
            viewHolder.translateHeader(-viewHolder.itemView.getTop());
            headerParalax = viewHolder.itemView.getHeight() > 0 ? (float) -viewHolder.itemView.getTop() / (float) viewHolder.itemView.getHeight() : 0.0f;
        }
        if (hasHeader()) {
            mFragmentContainer.onArticleHeaderParalaxScroll(Math.min(headerParalax, 1.0f));
        }
        if (mToolbarGradient != null) {
            Utils.setAlpha(mToolbarGradient, 1.0f - Math.min(headerParalax, 1.0f));
        }
    }

    /**
     * A failed load ends the expected load, so the next unannounced start is reported again.
     */
    @Override
    public void articleException(Article article, EngineArticleException e) {
        mExpectToLoadArticle = false;
    }

    /**
     * Subclasses hear about loads they did not start through loadArticle.
     */
    @Override
    public void articleLoadingStarted() {
        if (!mExpectToLoadArticle) {
            onUnexpectedArticleLoadingStarted();
        }
    }

    @Override
    public void articleReady(Article article, boolean fromCache) {
        mExpectToLoadArticle = false;
    }

    /**
     * Example: an images height of 900 gives a placeholder of 300 and a header of 600; with 1000,
     * integer division gives 333 and rounding gives 667.
     */
    protected void calcSizes() {
        mImagePlaceHeight = getImagesHeight() / 3;
        mHeaderImageHeight = Math.round((float) getImagesHeight() * 2.0f / 3.0f);
    }

    /**
     * Splits the source into lines and trims each one. A line starting with "%img " or "%vd "
     * (case ignored) becomes an IMAGE or VIDEO row, looked up by the rest of the line; other lines
     * collect into one TEXT row joined by "<br><br>". Found images are also appended to mImages.
     * Unknown names add no row but still split the text. Example: "Hello\n%img a\nWorld\nagain"
     * gives TEXT "Hello", IMAGE a, and TEXT "World<br><br>again".
     */
    protected List<ContentItem> generateByText(ImageAndVideoContainer container, String source, int padding, boolean allowEmptyText) {
        List<ContentItem> content = new ArrayList<>();
        String text = "";
        String lines[] = source.split("\n");
        for (String line : lines) {
            line = line.trim();
            // The name is everything after the five-character prefix, so extra spaces after the
            // marker remain part of it; a bare "%img" is too short and is treated as text.
            if (line.length() > 5 && line.substring(0, 5).equalsIgnoreCase("%img ")) {
                addText(content, text, padding);
                text = "";
                ArticleImage image = container.getImageByName(line.substring(5));
                if (image != null) {
                    ContentItem item = new ContentItem(ContentType.IMAGE);
                    item.image = image;
                    item.padding = padding;
                    content.add(item);
                    mImages.add(image);
                }
            } else if (line.length() > 4 && line.substring(0, 4).equalsIgnoreCase("%vd ")) {
                addText(content, text, padding);
                text = "";
                ArticleVideo video = container.getVideoByName(line.substring(4));
                if (video != null) {
                    ContentItem item = new ContentItem(ContentType.VIDEO);
                    item.video = video;
                    item.padding = padding;
                    content.add(item);
                }
            } else if (allowEmptyText || line.length() > 0) {
                if (text.length() > 0) {
                    text = text + "<br><br>";
                }
                text = text + line;
            }
        }
        // Flushes the text that follows the last marker.
        addText(content, text, padding);
        return content;
    }

    /**
     * Builds the full row list for the current article state; refreshContent calls it on every
     * refresh.
     */
    protected abstract List<ContentItem> generateContent();

    @Override
    public Article getArticle() {
        return mContainer.getArticle();
    }

    protected RecyclerView getContentList() {
        return mList;
    }

    /**
     * The layout must contain a RecyclerView with id list; statusBar, actionBar and
     * toolbarGradient are optional.
     */
    protected abstract int getFragmentLayoutResId();

    @Override
    public int getImagesHeight() {
        return mFragmentContainer.getImagesHeight();
    }

    @Override
    public int getImagesWidth() {
        return mFragmentContainer.getImagesWidth();
    }

    /**
     * When true, each list scroll also reports the header's scroll fraction to the container.
     */
    protected abstract boolean hasHeader();

    /**
     * calcSizes asks the container for sizes, so this must run after onAttach. The preview loader
     * must exist before any video row without a preview is bound or any preview callback arrives.
     */
    protected void init() {
        calcSizes();
        mPreviewLoader = new VideoPreviewLoader(getEngine(), getEngineTag());
        Smiles.initSmiles();
    }

    @Override
    public boolean isArticleNeedsAuthorization() {
        return mContainer.isArticleNeedsAuthorization();
    }

    /**
     * Also true when nothing is laid out, where the layout manager returns NO_POSITION. Example:
     * with 20 rows, a last visible position of 19 gives true.
     */
    protected boolean isLastItemShowing() {
        int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
        return lastVisibleItem == RecyclerView.NO_POSITION || lastVisibleItem == mContentItemCount - 1;
    }

    /**
     * The flag is raised before delegating, so a start that the container reports during this call
     * already counts as expected.
     */
    @Override
    public void loadArticle(boolean refresh) {
        mExpectToLoadArticle = true;
        mContainer.loadArticle(refresh);
    }

    /**
     * This fragment receives no parallax from others; it only reports its own header to the
     * container.
     */
    @Override
    public void onArticleHeaderParalaxScroll(float headerParalax) {
    }

    /**
     * Captures the activity under both interfaces and rethrows a failed cast with a message that
     * names the missing interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mFragmentContainer = (ArticleFragmentContainer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ArticleFragmentContainer");
        }
        try {
            mContainer = (ArticleContainer) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement ArticleContainer");
        }
    }

    /**
     * A scroll hook for subclasses; an override that skips super leaves the header parallax and
     * the gradient unchanged during scrolls.
     */
    protected void onContentListScrolled(int dx, int dy) {
        refreshListHeader();
    }

    /**
     * Inflates the subclass layout and sizes the optional status bar and gradient. It hides the
     * status bar and toolbar at first, sets up the list with a scroll listener, and syncs the
     * header once before the first frame. The list view is required; the other views are checked
     * for null.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = layoutInflater.inflate(getFragmentLayoutResId(), container, false);
        mStatusBar = rootView.findViewById(R.id.statusBar);
        View toolbar = rootView.findViewById(R.id.actionBar);
        mToolbarGradient = rootView.findViewById(R.id.toolbarGradient);
        mList = (RecyclerView) rootView.findViewById(R.id.list);
        if (mStatusBar != null) {
            initStatusBar();
        }
        if (mToolbarGradient != null) {
            initToolbarGradient();
        }
        if (mStatusBar != null) {
            mStatusBar.setVisibility(View.INVISIBLE);
        }
        if (toolbar != null) {
            toolbar.setVisibility(View.INVISIBLE);
        }
        mOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onContentListScrolled(dx, dy);
            }
        };
        mLayoutManager = new LinearLayoutManager(getActivity());
        // The list's own size does not depend on its rows, so adapter changes need not trigger a
        // relayout of the list itself.
        mList.setHasFixedSize(true);
        mList.setLayoutManager(mLayoutManager);
        mList.addOnScrollListener(mOnScrollListener);
        // The listener removes itself so it runs only once, and returns true so the frame is
        // drawn.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                rootView.getViewTreeObserver().removeOnPreDrawListener(this);
                refreshListHeader();
                return true;
            }
        });
        return rootView;
    }

    /**
     * Clears the preview loader's pending work and detaches the scroll listener from the list of
     * the view being destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mPreviewLoader != null) {
            mPreviewLoader.clear();
        }
        if (mOnScrollListener != null) {
            mList.removeOnScrollListener(mOnScrollListener);
        }
    }

    /**
     * Recomputes image sizes and rebinds every row so new sizes and text settings show; nothing
     * happens while the activity is gone or finishing.
     */
    @Override
    public void onSettingsChanged() {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            calcSizes();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    protected abstract void onUnexpectedArticleLoadingStarted();

    @Override
    public void openInBrowser() {
        mFragmentContainer.openInBrowser();
    }

    @Override
    public void openInInnerBrowser() {
        mFragmentContainer.openInInnerBrowser();
    }

    /**
     * Regenerates the rows and copies measured heights onto matching new rows, so reserved space
     * does not jump. The rows are then applied to the adapter, and the header is synced after the
     * next layout. A leading PROBABLY_NEW_COMMENTS card on either side is skipped, so the
     * remaining rows line up by position. Example: old [card, header, text, image x] and new
     * [header, text, image x] pair header with header, text with text and image with image.
     */
    protected void refreshContent() {
        List<ContentItem> newContent = generateContent();
        if (mContent != null) {
            int oldOffset = 0;
            if (mContent.size() > 0 && mContent.get(0).type == ContentType.PROBABLY_NEW_COMMENTS) {
                oldOffset++;
            }
            int newOffset = 0;
            if (newContent.size() > 0 && newContent.get(0).type == ContentType.PROBABLY_NEW_COMMENTS) {
                newOffset++;
            }
            // Carry known image heights over to matching items of the new content
            for (int i = 0; mContent.size() > i + oldOffset && newContent.size() > i + newOffset; i++) {
                ContentItem oldItem = mContent.get(i + oldOffset);
                ContentItem newItem = newContent.get(i + newOffset);
                if (oldItem.type == newItem.type) {
                    // Headers always match; images and videos match by name. Text rows never copy
                    // a height, since only image rows use it.
                    boolean equals = (oldItem.type == ContentType.HEADER) ||
                            (oldItem.type == ContentType.IMAGE && TextUtils.equals(oldItem.image.name, newItem.image.name)) ||
                            (oldItem.type == ContentType.VIDEO && TextUtils.equals(oldItem.video.name, newItem.video.name));
                    if (equals) {
                        newItem.imageHeight = oldItem.imageHeight;
                    }
                }
            }
        }
        // The first refresh creates the adapter; later ones swap its data through applyContent.
        if (mAdapter == null) {
            mAdapter = new ContentAdapter(newContent);
            mList.setAdapter(mAdapter);
        } else {
            if (newContent != null) {
                mAdapter.applyContent(newContent);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
        mContentItemCount = (newContent != null) ? newContent.size() : 0;
        // The header state depends on the new layout, so it is refreshed just before the next
        // frame, once.
        mList.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                mList.getViewTreeObserver().removeOnPreDrawListener(this);
                refreshListHeader();
                return true;
            }
        });
        // Stored last, so the carry-over above still compared against the previous list.
        mContent = newContent;
    }

    /**
     * Must be set before the refresh it is meant for. FIRST_REMOVED announces only the removal of
     * row 0, so it fits only when the new list equals the old one without its first row.
     */
    protected void setContentChangedMode(ContentChangedMode mode) {
        mContentChangedMode = mode;
    }

    @Override
    public void showComments() {
        mFragmentContainer.showComments();
    }

    @Override
    public void showProfile(long userId) {
        mFragmentContainer.showProfile(userId);
    }

    /**
     * Passes Vars.SIGN_IN under "requestCode" and shows the dialog through the activity's fragment
     * manager, so an attached activity is required.
     */
    protected void showSignInDialog() {
        SignInDialog dialog = new SignInDialog();
        Bundle args = new Bundle(1);
        args.putInt("requestCode", Vars.SIGN_IN);
        dialog.setArguments(args);
        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void signInException(UserLogin userLogin, EngineSignInException e) {
    }

    /**
     * Rebuilds the rows because binding reads sign-in state; for example, comment titles show the
     * reply button only under RuntimeVars.HAS_AUTHORIZATION.
     */
    @Override
    public void signInReady(UserLogin userLogin) {
        refreshContent();
    }

    /**
     * Tells the loader this preview failed and clears every row still waiting for it, with no
     * error icon and no animation. It is skipped once the activity is gone or finishing.
     */
    @Override
    public void videoPreviewException(ArticleVideo video, EngineVideoException e) {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            List<ImageLink> loadedImageLinks = mPreviewLoader.previewLoaded(video, null);
            if (loadedImageLinks != null) {
                for (ImageLink imageLink : loadedImageLinks) {
                    joinImage(imageLink, null, false, false);
                }
            }
        }
    }

    /**
     * Rows still waiting for this video go through loadImage again. If none are waiting, for
     * example after they scrolled away, the preview is preloaded into Glide so a later bind is
     * quick.
     */
    @Override
    public void videoPreviewReady(ArticleVideo video, ArticleImage articleImage) {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            List<ImageLink> loadedImageLinks = mPreviewLoader.previewLoaded(video, articleImage);
            if (loadedImageLinks != null && loadedImageLinks.size() > 0) {
                for (ImageLink imageLink : loadedImageLinks) {
                    loadImage(imageLink);
                }
            } else {
                Context context = getContext();
                if (context != null && articleImage != null && articleImage.name != null) {
                    GlideHelper.preloadImage(context, "http://" + articleImage.name);
                }
            }
        }
    }

    /**
     * One list row. Which fields matter depends on type: text holds HTML for TEXT, the author for
     * COMMENT_TITLE, the message for ERROR, the label for NEXT and the title for HEADER, while
     * text2 is the header subtitle.
     */
    protected class ContentItem {
        public int padding = 0;
        /**
         * The left margin for the pre-Lollipop shadow under NEXT, SPACER and TAKE_THE_TEST rows;
         * padding is used for everything else.
         */
        public int lastPadding = 0;
        public boolean isLastInBlock = false;
        public ContentType type;
        public String text;
        /**
         * Caches the parsed HTML with smiles added, so each item is parsed only on its first bind.
         */
        public Spannable spannable;
        public ArticleImage image;
        public ArticleVideo video;
        /**
         * Zero until the image is first shown; setImageLoading reserves this height, and
         * refreshContent copies it to matching new rows.
         */
        public int imageHeight;
        /**
         * id and id2 let applyContent find the first visible row again after the data changes;
         * rows with a null id do not restore the scroll position.
         */
        public Long id;
        public int id2;
        public Date date;
        public int rating;
        public boolean isMine;
        public String buttonText;
        /**
         * The three listeners are wired per type: the main one for the header, Next, the error
         * button, the card's accept button, the test button and the comment author; Alt for the
         * card's decline and comment reply; AltExt for comment delete.
         */
        public View.OnClickListener buttonOnClickListener;
        public View.OnClickListener buttonOnAltClickListener;
        public View.OnClickListener buttonOnAltExtClickListener;
        public String text2;
        public boolean canDelete;

        public ContentItem(ContentType type) {
            this.type = type;
        }
    }

    /**
     * Uses one view type: every holder inflates the same layout with all parts, and each bind
     * hides everything before showing one part. Parts held in ViewStubs are inflated on first use.
     */
    private class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ViewHolder> {

        /**
         * Item ids for the image and video context menus.
         */
        private final static int ACTION_OPEN_IMAGE = 0;
        private final static int ACTION_SAVE = 1;
        private final static int ACTION_SHARE = 2;
        private final static int ACTION_OPEN_VIDEO = 3;

        private final static int ITEM_LAYOUT_RESOURCE_ID = R.layout.item_article_content;
        private final Spannable.Factory mSpannableFactory = Spannable.Factory.getInstance();
        private List<ContentItem> mDataset = new ArrayList<>();
        /**
         * Dimension and color values are read once, when the adapter is created.
         */
        private int progressHeight = (int) getResources().getDimension(R.dimen.item_progress_height);
        private int contentHorizontalMargin = (int) getResources().getDimension(R.dimen.content_horizontal_margin);
        private int lastInBlockVerticalMargin = (int) getResources().getDimension(R.dimen.item_vertical_margin);
        private int itemTextVerticalMargin = (int) getResources().getDimension(R.dimen.item_text_vertical_margin);
        private int itemPaddingForElevation = (int) getResources().getDimension(R.dimen.item_padding_for_elevation);
        private int itemSpacerHeight = (int) getResources().getDimension(R.dimen.item_spacer_height);
        private int itemSpacerEndHeight = (int) getResources().getDimension(R.dimen.item_spacer_end_with_fab_height);
        private int TEXT_COLOR_BODY2 = Utils.getStyleTextColor(getActivity(), R.style.TextAppearance_AppCompat_Body2);
        private int BRAND_COLOR1 = ContextCompat.getColor(getActivity(), R.color.brand_color1);

        @SuppressLint("PrivateResource")
        public ContentAdapter(List<ContentItem> dataset) {
            if (dataset != null) {
                mDataset.addAll(dataset);
            }
        }

        /**
         * In NONE mode it remembers the first visible row's id, id2 and pixel offset, swaps the
         * data, resets the adapter and scrolls back to that row. The search takes the first run of
         * rows with the same id and id2 no greater than the saved one. An exact id2 keeps the
         * pixel offset; otherwise the view goes to the row after the closest lower one. Example:
         * saved id 7, id2 3, with new rows at positions 10 to 12 having id2 0, 1 and 5, stops at
         * 12 and scrolls to position 12.
         */
        public void applyContent(List<ContentItem> content) {
            Long id = null;
            int id2 = 0;
            int offset = 0;
            if (mContentChangedMode == ContentChangedMode.NONE) {
                int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();
                if (firstVisibleItemPosition != RecyclerView.NO_POSITION && mDataset.size() > firstVisibleItemPosition) {
                    ContentItem firstVisibleItem = mDataset.get(firstVisibleItemPosition);
                    id = firstVisibleItem.id;
                    id2 = firstVisibleItem.id2;

                    View child = mLayoutManager.getChildAt(0);
                    // The offset is measured from the list's top padding, so
                    // scrollToPositionWithOffset puts the row back where it was.
                    offset = child == null ? 0 : child.getTop() - mLayoutManager.getPaddingTop();
                }
            }
            mDataset.clear();
            mDataset.addAll(content);
            switch (mContentChangedMode) {
                case FIRST_REMOVED:
                    notifyItemRemoved(0);
                    break;
                default:
                    notifyDataSetChanged();
                    if (id != null) {
                        Integer scrollTarget = null;
                        boolean exactMatch = false;
                        for (int i = 0; mDataset.size() > i; i++) {
                            ContentItem item = mDataset.get(i);
                            if ((id.equals(item.id)) && item.id2 <= id2) {
                                scrollTarget = i;
                                if (item.id2 == id2) {
                                    exactMatch = true;
                                    break;
                                }
                            } else if (scrollTarget != null) {
                                break;
                            }
                        }
                        if (scrollTarget != null) {
                            if (exactMatch) {
                                mLayoutManager.scrollToPositionWithOffset(scrollTarget, offset);
                            } else {
                                mLayoutManager.scrollToPosition(scrollTarget + 1);
                            }
                        }
                    }
                    break;
            }
            // The mode is reset after every apply, so each setContentChangedMode affects one
            // refresh only.
            mContentChangedMode = ContentChangedMode.NONE;
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // mItem is set first because setImageLoading and the image callbacks read it.
            ContentItem item = mDataset.get(position);
            holder.mItem = item;
            boolean hasBottomSpacing = false;
            // A row followed by NEXT, ERROR or SPACER gets extra bottom margin of
            // itemPaddingForElevation.
            if (position < mDataset.size() - 1 && (mDataset.get(position + 1).type == ContentType.NEXT || mDataset.get(position + 1).type == ContentType.ERROR || mDataset.get(position + 1).type == ContentType.SPACER)) {
                hasBottomSpacing = true;
            }
            switch (item.type) {
                case HEADER:
                    holder.showAsHeader(item);
                    break;
                case TEXT:
                    holder.showAsText(item, hasBottomSpacing);
                    break;
                case IMAGE:
                    holder.showAsImage(item, hasBottomSpacing);
                    break;
                case VIDEO:
                    holder.showAsVideo(item, hasBottomSpacing);
                    break;
                case PROGRESS:
                    holder.showAsProgress(item);
                    break;
                case ERROR:
                    holder.showAsError(item);
                    break;
                case NEXT:
                    holder.showAsNext(item);
                    break;
                case COMMENT_TITLE:
                    holder.showAsCommentTitle(item, hasBottomSpacing);
                    break;
                case SPACER:
                    holder.showAsSpacer(item);
                    break;
                case PROBABLY_NEW_COMMENTS:
                    holder.showAsProbablyNewComments(item);
                    break;
                case TAKE_THE_TEST:
                    holder.showAsTakeTheTest(item, hasBottomSpacing);
                    break;
            }
        }

        @Override
        public ContentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflating without a parent drops the root's layout attributes, so the RecyclerView
            // gives the item default layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(ITEM_LAYOUT_RESOURCE_ID, null);
            return new ViewHolder(view);
        }

        /**
         * Holds every part of the shared item layout. The item view's tag points back to the
         * holder, so ImageLink callbacks can find it, and clicks look up their row by adapter
         * position.
         */
        public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

            private ContentItem mItem;
            private View mProgress;
            private View mShadow;
            private View mSpacer;
            private View mDivider;
            private View mHeader;
            private ImageView mHeaderImage;
            private TextView mHeaderTitleMain;
            private TextView mHeaderTitleSecond;
            private View mImageOrVideo;
            private View mImageProgress;
            private ImageView mImage;
            private View mGif;
            private View mVideoFocus;
            private View mVideoPlay;
            private View mCommentTitle;
            private TextView mCommentAuthor;
            private TextView mCommentDate;
            private TextView mCommentRating;
            private ImageButton mCommentReply;
            private ImageButton mCommentDelete;
            private TextView mText;
            private View mError;
            private TextView mErrorText;
            private WithBackButton mErrorButton;
            private WithBackButton mNext;
            private View mCard;
            private TextView mCardText;
            private WithBackButton mCardButtonDecline;
            private WithBackButton mCardButtonAccept;
            private View mTakeTheTest;
            private Button mTakeTheTestButton;
            private View mBack;
            private boolean mIsHeader;

            /**
             * Finds the parts that are always present, leaving stubbed ones for later. It wires
             * clicks and context menus on the image container and the image, and gives the text
             * the custom movement method.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                this.mProgress = itemView.findViewById(R.id.progress);
                this.mShadow = itemView.findViewById(R.id.shadow);
                this.mSpacer = itemView.findViewById(R.id.spacer);
                this.mDivider = itemView.findViewById(R.id.divider);
                this.mHeader = itemView.findViewById(R.id.header);
                this.mImageOrVideo = itemView.findViewById(R.id.imageOrVideo);
                this.mImageProgress = itemView.findViewById(R.id.imageProgress);
                this.mImage = (ImageView) itemView.findViewById(R.id.image);
                this.mGif = itemView.findViewById(R.id.gif);
                this.mVideoFocus = itemView.findViewById(R.id.videoFocus);
                this.mVideoPlay = itemView.findViewById(R.id.videoPlay);
                this.mCommentTitle = itemView.findViewById(R.id.commentTitle);
                this.mText = (TextView) itemView.findViewById(R.id.text);
                this.mTakeTheTest = itemView.findViewById(R.id.takeTheTest);
                this.mError = itemView.findViewById(R.id.error);
                this.mNext = (WithBackButton) itemView.findViewById(R.id.next);
                this.mCard = itemView.findViewById(R.id.card);
                this.mBack = itemView.findViewById(R.id.back);
                this.mText.setMovementMethod(new EditableLinkMovementMethod());
                Utils.setBackground(mImageOrVideo, Utils.getSelectableItemBackgroundWithItemBackgroundColor(getActivity()));
                this.mImageOrVideo.setOnClickListener(this);
                this.mImage.setOnClickListener(this);
                this.mNext.setOnClickListener(this);
                this.mNext.setBackView(mBack);
                registerForContextMenu(mImageOrVideo);
                registerForContextMenu(mImage);
                this.mImageOrVideo.setOnCreateContextMenuListener(this);
                // joinImage and loadImage cast this tag back to the holder.
                itemView.setTag(this);
            }

            /**
             * Resets every part to gone before each show, since a recycled holder may have shown
             * another type; stubs that are not inflated yet draw nothing and are left alone.
             */
            private void hide() {
                mSpacer.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
                if (!(mHeader instanceof ViewStub)) {
                    mHeader.setVisibility(View.GONE);
                }
                mImageOrVideo.setVisibility(View.GONE);
                mImageProgress.setVisibility(View.GONE);
                mImage.setVisibility(View.GONE);
                mGif.setVisibility(View.GONE);
                mVideoFocus.setVisibility(View.GONE);
                mVideoPlay.setVisibility(View.GONE);
                if (!(mCommentTitle instanceof ViewStub)) {
                    mCommentTitle.setVisibility(View.GONE);
                }
                mText.setVisibility(View.GONE);
                if (!(mError instanceof ViewStub)) {
                    mError.setVisibility(View.GONE);
                }
                if (!(mCard instanceof ViewStub)) {
                    mCard.setVisibility(View.GONE);
                }
                mDivider.setVisibility(View.GONE);
                mNext.setVisibility(View.GONE);
                mBack.setVisibility(View.GONE);
                if (!(mShadow instanceof ViewStub)) {
                    mShadow.setVisibility(View.GONE);
                }
                if (!(mTakeTheTest instanceof ViewStub)) {
                    mTakeTheTest.setVisibility(View.GONE);
                }
                // Clears the old picture and reserved height, so a recycled row does not flash
                // another row's image.
                mImage.setImageDrawable(null);
                mImageOrVideo.setMinimumHeight(0);
                mIsHeader = false;
                if (mHeaderImage != null) {
                    Utils.setTransitionName(mHeaderImage, null);
                }
                if (mImageOrVideo != null) {
                    // Gives each image container a transition name built from the holder and its
                    // position, so no two rows share one; the header image's name is cleared just
                    // above and set again by showAsHeader.
                    Utils.setTransitionName(mImageOrVideo, String.format("%s:%s:%d", this.toString(), "content:image", getAdapterPosition()));
                }
            }

            /**
             * Each inflate helper swaps the stub field for the inflated view on first use and
             * looks up its children; later calls do nothing. Callers inflate before hide, so hide
             * sees the real view.
             */
            private void inflateCard() {
                if (mCard instanceof ViewStub) {
                    mCard = ((ViewStub) mCard).inflate();
                    mCardText = (TextView) mCard.findViewById(R.id.cardText);
                    mCardButtonDecline = (WithBackButton) mCard.findViewById(R.id.cardButtonDecline);
                    mCardButtonAccept = (WithBackButton) mCard.findViewById(R.id.cardButtonAccept);
                    mCardButtonDecline.setBackView(mBack);
                    mCardButtonAccept.setBackView(mBack);
                }
            }

            private void inflateCommentTitle() {
                if (mCommentTitle instanceof ViewStub) {
                    mCommentTitle = ((ViewStub) mCommentTitle).inflate();
                    mCommentDelete = (ImageButton) mCommentTitle.findViewById(R.id.commentDelete);
                    mCommentAuthor = (TextView) mCommentTitle.findViewById(R.id.commentAuthor);
                    mCommentDate = (TextView) mCommentTitle.findViewById(R.id.commentDate);
                    mCommentReply = (ImageButton) mCommentTitle.findViewById(R.id.commentReply);
                    mCommentRating = (TextView) mCommentTitle.findViewById(R.id.commentRating);
                }
            }

            /**
             * The error image is hidden once, at inflation, and is never shown by these rows.
             */
            private void inflateError() {
                if (mError instanceof ViewStub) {
                    mError = ((ViewStub) mError).inflate();
                    View errorImage = mError.findViewById(R.id.errorImage);
                    mErrorText = (TextView) mError.findViewById(R.id.errorText);
                    mErrorButton = (WithBackButton) mError.findViewById(R.id.errorButton);
                    errorImage.setVisibility(View.GONE);
                    mErrorButton.setBackView(mBack);
                }
            }

            /**
             * A tap on the subtitle goes to onClick, which runs the header item's
             * buttonOnClickListener.
             */
            private void inflateHeader() {
                if (mHeader instanceof ViewStub) {
                    mHeader = ((ViewStub) mHeader).inflate();
                    mHeaderImage = (ImageView) mHeader.findViewById(R.id.headerImage);
                    mHeaderTitleMain = (TextView) mHeader.findViewById(R.id.headerTitleMain);
                    mHeaderTitleSecond = (TextView) mHeader.findViewById(R.id.headerTitleSecond);
                    mHeaderTitleSecond.setOnClickListener(this);
                }
            }

            private void inflateShadow() {
                if (mShadow instanceof ViewStub) {
                    mShadow = ((ViewStub) mShadow).inflate();
                }
            }

            private void inflateTakeTheTest() {
                if (mTakeTheTest instanceof ViewStub) {
                    mTakeTheTest = ((ViewStub) mTakeTheTest).inflate();
                    mTakeTheTestButton = (Button) mTakeTheTest.findViewById(R.id.takeTheTestButton);
                }
            }

            /**
             * Sets the row margins, adds extra bottom padding for the last row of a block, and
             * adds the focus and play overlays for videos. The ImageLink carries itemView so
             * joinImage can reach this holder. For a video, the preview may still be null, which
             * sends loadImage to the preview loader.
             */
            private void showAsImageOrVideo(ContentItem item, boolean isVideo, boolean hasBottomSpacing) {
                this.hide();
                ((ViewGroup.MarginLayoutParams) this.mImageOrVideo.getLayoutParams()).setMargins(item.padding, 0, 0, !hasBottomSpacing ? 0 : itemPaddingForElevation);
                this.mImageOrVideo.setPadding(0, 0, 0, !item.isLastInBlock ? 0 : lastInBlockVerticalMargin);
                this.mImageOrVideo.setVisibility(View.VISIBLE);
                if (isVideo) {
                    this.mVideoFocus.setVisibility(View.VISIBLE);
                    this.mVideoPlay.setVisibility(View.VISIBLE);
                }
                ArticleImage image = !isVideo ? item.image : item.video.preview;
                ArticleVideo video = item.video;
                ImageLink imageLink = new ImageLink(image, video, itemView);
                setImageLink(imageLink);
                loadImage(imageLink);
            }

            public ImageLink getImageLink() {
                return (ImageLink) mImage.getTag();
            }

            public boolean isHeader() {
                return mIsHeader;
            }

            /**
             * IMAGE rows open the gallery with the image container as the shared element, VIDEO
             * rows open the video, and HEADER and NEXT rows run the item's listener. The header
             * subtitle and the Next button send their clicks here too.
             */
            @Override
            public void onClick(View v) {
                ContentItem item = mDataset.get(getAdapterPosition());
                if (item.type == ContentType.IMAGE) {
                    if (item.image != null) {
                        openImage(item.image, mImageOrVideo);
                    }
                } else if (item.type == ContentType.VIDEO) {
                    if (item.video != null) {
                        openVideo(item.video);
                    }
                } else if (item.type == ContentType.HEADER || item.type == ContentType.NEXT) {
                    if (item.buttonOnClickListener != null) {
                        item.buttonOnClickListener.onClick(v);
                    }
                }
            }

            /**
             * IMAGE rows offer open, save and share, and VIDEO rows offer open; save and share use
             * the full image where there is one. Other types get no menu items.
             */
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                final ContentItem item = mDataset.get(getAdapterPosition());
                if (item.type == ContentType.IMAGE) {
                    menu.setHeaderTitle(R.string.image_actions);
                    menu.add(0, ACTION_OPEN_IMAGE, 0, getResources().getString(R.string.action_open_image)).
                            setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    openImage(item.image, mImageOrVideo);
                                    return true;
                                }
                            });
                    menu.add(0, ACTION_SAVE, 0, getResources().getString(R.string.action_save)).
                            setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    saveImage(item.image.fullImage != null ? item.image.fullImage : item.image, Utils.getArticleName(getArticle()));
                                    return true;
                                }
                            });
                    menu.add(0, ACTION_SHARE, 0, getResources().getString(R.string.action_share)).
                            setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    shareImage(item.image.fullImage != null ? item.image.fullImage : item.image, getArticle().title);
                                    return true;
                                }
                            });
                } else if (item.type == ContentType.VIDEO) {
                    menu.setHeaderTitle(R.string.video_actions);
                    menu.add(0, ACTION_OPEN_VIDEO, 0, getResources().getString(R.string.action_open_video)).
                            setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem menuItem) {
                                    openVideo(item.video);
                                    return true;
                                }
                            });
                }
            }

            /**
             * Only fresh loads fade in; cached drawables appear at once.
             */
            public void setHeaderImageDrawable(Drawable drawable, boolean animate) {
                this.mHeaderImage.setImageDrawable(drawable);
                if (animate) {
                    this.mHeaderImage.setVisibility(View.INVISIBLE);
                    Utils.showAnimated(RuntimeVars.SHOW_IMAGE_ANIMATION_DURATION, false, this.mHeaderImage);
                }
            }

            /**
             * A null drawable shows the centered error icon when showError is set; otherwise the
             * image stays hidden, as when a video preview fails and only the play overlay remains.
             * A real drawable is wrapped in the selectable background when an activity is present.
             * After either case the progress is hidden and the reserved height is dropped.
             */
            public void setImageDrawable(Drawable drawable, boolean showError, boolean showGif, boolean isSmall, boolean animate) {
                if (drawable == null) {
                    if (showError) {
                        mImage.setScaleType(ImageView.ScaleType.CENTER);
                        mImage.setImageDrawable(RuntimeVars.DRAWABLE_ERROR_IMAGE);
                        if (!animate) {
                            mImage.setVisibility(View.VISIBLE);
                        } else {
                            Utils.showAnimated(RuntimeVars.SHOW_IMAGE_ANIMATION_DURATION, false, mImage);
                        }
                    }
                } else {
                    mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    int width = drawable.getIntrinsicWidth();
                    int height = drawable.getIntrinsicHeight();
                    // Records the height this image will occupy, scaled to the images width, so
                    // setImageLoading and refreshContent can reserve it later. Example: a 400x300
                    // drawable at an images width of 1080 gives 300 * 1080 / 400 = 810, plus
                    // Utils.dpToPixel(3.0f). A zero width keeps the raw height.
                    mItem.imageHeight = Math.round((width > 0 ? (float) height * ((float) getImagesWidth() / (float) width) : (float) height) + Utils.dpToPixel(3.0f));
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        drawable = Utils.getSelectableItemBackgroundWithDrawable(activity, drawable);
                    }
                    mImage.setImageDrawable(drawable);
                    if (!animate) {
                        mImage.setVisibility(View.VISIBLE);
                    } else {
                        Utils.showAnimated(RuntimeVars.SHOW_IMAGE_ANIMATION_DURATION, false, mImage);
                    }
                }
                mImageProgress.setVisibility(View.GONE);
                if (showGif) {
                    if (!animate) {
                        mGif.setVisibility(View.VISIBLE);
                    } else {
                        Utils.showAnimated(RuntimeVars.SHOW_IMAGE_ANIMATION_DURATION, false, mGif);
                    }
                }
                // The real picture now sets the row height, so the placeholder minimum is removed.
                mImageOrVideo.setMinimumHeight(0);
            }

            public void setImageLink(ImageLink imageLink) {
            }

            /**
             * Reserves the known image height, or the placeholder height when none is known yet,
             * so the list does not jump when the picture arrives.
             */
            public void setImageLoading() {
                mImageProgress.setVisibility(View.VISIBLE);
                mImage.setVisibility(View.GONE);
                mImage.setImageDrawable(null);
                mGif.setVisibility(View.GONE);
                mImageOrVideo.setMinimumHeight(this.mItem.imageHeight > 0 ? this.mItem.imageHeight : mImagePlaceHeight);
            }

            /**
             * Shows the divider for every row except the first. The rating appears as an absolute
             * number, colored by its sign, so -3 shows as "3" in the bad color. The author appears
             * in the brand color for your own comments. Reply shows only when signed in and delete
             * only when canDelete is set.
             */
            public void showAsCommentTitle(ContentItem item, boolean hasBottomSpacing) {
                this.inflateCommentTitle();
                this.hide();
                if (getAdapterPosition() > 0) {
                    ((ViewGroup.MarginLayoutParams) this.mDivider.getLayoutParams()).setMargins(item.padding, 0, 0, 0);
                    this.mDivider.setVisibility(View.VISIBLE);
                }
                ((ViewGroup.MarginLayoutParams) this.mCommentTitle.getLayoutParams()).setMargins(item.padding, 0, 0, !hasBottomSpacing ? 0 : itemPaddingForElevation);
                this.mCommentTitle.setPadding(contentHorizontalMargin, 0, contentHorizontalMargin, !item.isLastInBlock ? 0 : lastInBlockVerticalMargin);
                this.mCommentTitle.setVisibility(View.VISIBLE);
                this.mCommentAuthor.setVisibility(View.VISIBLE);
                this.mCommentDate.setVisibility(View.VISIBLE);
                this.mCommentRating.setVisibility(View.VISIBLE);
                this.mCommentAuthor.setText(item.text != null ? item.text : "");
                this.mCommentAuthor.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_BODY2);
                // Formats the date long and the time short in the default locale; a null date
                // shows empty.
                DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
                this.mCommentDate.setText(item.date != null ? dateFormat.format(item.date) : "");
                this.mCommentDate.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_CAPTION);
                this.mCommentRating.setText(String.format("%d", Math.abs(item.rating)));
                this.mCommentRating.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_SUBHEAD);
                this.mCommentAuthor.setTextColor(item.isMine ? BRAND_COLOR1 : TEXT_COLOR_BODY2);
                int ratingColor;
                if (item.rating > 0) {
                    ratingColor = RuntimeVars.RATING_GOOD_COLOR;
                } else if (item.rating < 0) {
                    ratingColor = RuntimeVars.RATING_BAD_COLOR;
                } else {
                    ratingColor = RuntimeVars.RATING_ZERO_COLOR;
                }
                this.mCommentRating.setTextColor(ratingColor);
                Utils.setTextIsSelectable(this.mCommentAuthor, RuntimeVars.ALLOW_TEXT_SELECTION);
                Utils.setTextIsSelectable(this.mCommentDate, RuntimeVars.ALLOW_TEXT_SELECTION);
                Utils.setTextIsSelectable(this.mCommentRating, RuntimeVars.ALLOW_TEXT_SELECTION);
                this.mCommentDelete.setVisibility(item.canDelete ? View.VISIBLE : View.GONE);
                this.mCommentReply.setVisibility(!RuntimeVars.HAS_AUTHORIZATION ? View.GONE : View.VISIBLE);
                this.mCommentAuthor.setOnClickListener(item.buttonOnClickListener);
                this.mCommentReply.setOnClickListener(item.buttonOnAltClickListener);
                this.mCommentDelete.setOnClickListener(item.buttonOnAltExtClickListener);
            }

            /**
             * The button shows only when buttonText is non-empty, and it then runs
             * buttonOnClickListener.
             */
            public void showAsError(ContentItem item) {
                this.inflateError();
                this.hide();
                this.mError.setVisibility(View.VISIBLE);
                this.mErrorText.setText(item.text);
                if (item.buttonText != null && !item.buttonText.isEmpty()) {
                    this.mErrorButton.setVisibility(View.VISIBLE);
                    this.mErrorButton.setText(item.buttonText);
                    this.mErrorButton.setOnClickListener(item.buttonOnClickListener);
                } else {
                    this.mErrorButton.setVisibility(View.GONE);
                }
                this.mErrorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_SUBHEAD);
                this.mErrorButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_BUTTON);
            }

            /**
             * mIsHeader is set before loadImage, so the header load gets top priority and no
             * loading placeholder. The header image gets a fixed height and the "article:image"
             * transition name; with no image, nothing is loaded.
             */
            public void showAsHeader(ContentItem item) {
                this.inflateHeader();
                this.hide();
                this.mIsHeader = true;
                Utils.setTransitionName(this.mHeaderImage, "article:image");
                this.mHeaderImage.getLayoutParams().height = mHeaderImageHeight;
                this.mHeaderImage.setMinimumHeight(mHeaderImageHeight);
                this.mHeaderImage.setMaxHeight(mHeaderImageHeight);
                ArticleImage image = item.image;
                if (image != null) {
                    ImageLink imageLink = new ImageLink(image, itemView);
                    setImageLink(imageLink);
                    loadImage(imageLink);
                }
                this.mHeaderTitleMain.setText(item.text);
                this.mHeaderTitleSecond.setText(item.text2);
                this.mHeader.setVisibility(View.VISIBLE);
                this.mHeaderTitleMain.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_DISPLAY1);
                this.mHeaderTitleSecond.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_SUBHEAD);
                Utils.setTextIsSelectable(this.mHeaderTitleMain, RuntimeVars.ALLOW_TEXT_SELECTION);
                Utils.setTextIsSelectable(this.mHeaderTitleSecond, RuntimeVars.ALLOW_TEXT_SELECTION);
            }

            public void showAsImage(ContentItem item, boolean hasBottomSpacing) {
                this.showAsImageOrVideo(item, false, hasBottomSpacing);
            }

            /**
             * Before Lollipop, a separate shadow view is shown under the button and indented by
             * lastPadding; the margins are written only when they differ.
             */
            public void showAsNext(ContentItem item) {
                this.hide();
                this.mNext.setVisibility(View.VISIBLE);
                this.mNext.setText(item.text);
                this.mNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_BUTTON);
                if (!Versions.isLollipop()) {
                    this.inflateShadow();
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mShadow.getLayoutParams();
                    if (params.leftMargin != item.lastPadding) {
                        params.leftMargin = item.lastPadding;
                    }
                    if (params.topMargin != 0) {
                        params.topMargin = 0;
                    }
                    mShadow.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Accept runs buttonOnClickListener and decline runs buttonOnAltClickListener.
             */
            public void showAsProbablyNewComments(ContentItem item) {
                this.inflateCard();
                this.hide();
                this.mCard.setVisibility(View.VISIBLE);
                this.mCardButtonAccept.setOnClickListener(item.buttonOnClickListener);
                this.mCardButtonDecline.setOnClickListener(item.buttonOnAltClickListener);
                this.mCardText.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_SUBHEAD);
                this.mCardButtonAccept.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_BUTTON);
                this.mCardButtonDecline.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_BUTTON);
            }

            /**
             * Shows the progress with a spacer of itemSpacerHeight below it. Before Lollipop, the
             * shadow sits progressHeight from the top, right under the progress.
             */
            public void showAsProgress(ContentItem item) {
                this.hide();
                this.mProgress.setVisibility(View.VISIBLE);
                this.mSpacer.setVisibility(View.VISIBLE);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mProgress.getLayoutParams();
                if (params.leftMargin != item.padding) {
                    params.leftMargin = item.padding;
                }
                ViewGroup.LayoutParams spacerParams = mSpacer.getLayoutParams();
                if (spacerParams.height != itemSpacerHeight) {
                    spacerParams.height = itemSpacerHeight;
                }
                if (!Versions.isLollipop()) {
                    this.inflateShadow();
                    params = (ViewGroup.MarginLayoutParams) mShadow.getLayoutParams();
                    if (params.leftMargin != item.padding) {
                        params.leftMargin = item.padding;
                    }
                    if (params.topMargin != progressHeight) {
                        params.topMargin = progressHeight;
                    }
                    mShadow.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Uses itemSpacerEndHeight rather than the progress spacer height; before Lollipop the
             * shadow is indented by lastPadding.
             */
            public void showAsSpacer(ContentItem item) {
                this.hide();
                this.mSpacer.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams params = mSpacer.getLayoutParams();
                if (params.height != itemSpacerEndHeight) {
                    params.height = itemSpacerEndHeight;
                }
                if (!Versions.isLollipop()) {
                    this.inflateShadow();
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) mShadow.getLayoutParams();
                    if (marginParams.leftMargin != item.lastPadding) {
                        marginParams.leftMargin = item.lastPadding;
                    }
                    if (marginParams.topMargin != 0) {
                        marginParams.topMargin = 0;
                    }
                    mShadow.setVisibility(View.VISIBLE);
                }
            }

            public void showAsTakeTheTest(ContentItem item, boolean hasBottomSpacing) {
                this.inflateTakeTheTest();
                this.hide();
                ((ViewGroup.MarginLayoutParams) this.mTakeTheTest.getLayoutParams()).setMargins(item.padding, 0, 0, !hasBottomSpacing ? 0 : itemPaddingForElevation);
                this.mTakeTheTest.setVisibility(View.VISIBLE);
                this.mTakeTheTestButton.setOnClickListener(item.buttonOnClickListener);
                this.mTakeTheTestButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_BUTTON);
                if (!Versions.isLollipop()) {
                    this.inflateShadow();
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mShadow.getLayoutParams();
                    if (params.leftMargin != item.lastPadding) {
                        params.leftMargin = item.lastPadding;
                    }
                    if (params.topMargin != 0) {
                        params.topMargin = 0;
                    }
                    mShadow.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Parses the HTML once and caches it with smiles added. The row stays hidden when the
             * text is empty or parses to nothing. Vertical padding grows by
             * lastInBlockVerticalMargin for the last row of a block.
             */
            public void showAsText(ContentItem item, boolean hasBottomSpacing) {
                this.hide();
                ((ViewGroup.MarginLayoutParams) mText.getLayoutParams()).setMargins(item.padding, 0, 0, !hasBottomSpacing ? 0 : itemPaddingForElevation);
                mText.setPadding(contentHorizontalMargin, itemTextVerticalMargin, contentHorizontalMargin, itemTextVerticalMargin + (!item.isLastInBlock ? 0 : lastInBlockVerticalMargin));
                if (item.text != null && item.text.length() != 0) {
                    if (item.spannable == null) {
                        Spannable spannable = mSpannableFactory.newSpannable(Html.fromHtml(item.text));
                        SmilesFactory.addSmiles(itemView.getContext(), spannable);
                        item.spannable = spannable;
                    }
                    if (item.spannable.length() != 0) {
                        mText.setVisibility(View.VISIBLE);
                        mText.setText(item.spannable);
                        mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_BODY1);
                        Utils.setTextIsSelectable(this.mText, RuntimeVars.ALLOW_TEXT_SELECTION);
                    }
                }
            }

            public void showAsVideo(ContentItem item, boolean hasBottomSpacing) {
                this.showAsImageOrVideo(item, true, hasBottomSpacing);
            }

            /**
             * Halving the offset moves the header at half the scroll speed; refreshListHeader
             * passes the header's negated top.
             */
            public void translateHeader(float value) {
                Utils.setTranslationY(this.mHeader, value * 0.5f);
            }

            /**
             * Keeps links tappable while allowing free text selection. A new text puts the cursor
             * at its end. Focus arriving from another direction also does, and focus arriving
             * forward or down does so only before the text has a layout.
             */
            public class EditableLinkMovementMethod extends LinkMovementMethod {
                @Override
                public boolean canSelectArbitrarily() {
                    return true;
                }

                @Override
                public void initialize(TextView widget, @NonNull Spannable text) {
                    Selection.setSelection(text, text.length());
                }

                @Override
                public void onTakeFocus(TextView widget, @NonNull Spannable text, int direction) {
                    if ((direction & (View.FOCUS_FORWARD | View.FOCUS_DOWN)) != 0) {
                        if (widget.getLayout() == null) {
                            Selection.setSelection(text, text.length());
                        }
                    } else {
                        Selection.setSelection(text, text.length());
                    }
                }
            }
        }
    }

    /**
     * NONE resets and restores the scroll position; FIRST_REMOVED announces only the removal of
     * row 0.
     */
    protected enum ContentChangedMode {
        NONE,
        FIRST_REMOVED
    }

    /**
     * One value per row kind; onBindViewHolder maps each value to its own showAs method.
     */
    protected enum ContentType {
        HEADER,
        TEXT,
        IMAGE,
        VIDEO,
        PROGRESS,
        ERROR,
        COMMENT_TITLE,
        NEXT,
        PROBABLY_NEW_COMMENTS,
        SPACER,
        TAKE_THE_TEST
    }
}
