/*
 * Shows a list of articles in a vertical staggered grid, in one of three view modes, together with
 * an error panel, a progress indicator and pull-to-refresh. Subclasses push articles in through
 * applyArticles, switch panels with the show/hide methods, and react through hooks such as
 * onSwipeRefresh, onNextItemClick, onErrorButtonClick, isNextLoading and onResumeAfterArticle. The
 * inner adapter keeps its own copy of the articles and adds one trailing row. That row is a "next
 * page" button, a spinner or an end spacer. Preview images come from a drawable cache or
 * GlideHelper, and an ImageLink stored in each row makes sure a late result only lands on a row
 * still showing the same image. The view mode is read from the "viewMode" argument in
 * onCreateView, before calcSizes runs and before any row holder is built, because both depend on
 * it.
 */
package com.calvovia.fireader.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Priority;
import com.calvovia.fireader.ArticleActivity;
import com.calvovia.fireader.BaseActivity;
import com.calvovia.fireader.GalleryActivity;
import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.ArticleImage;
import com.calvovia.fireader.classes.GlideHelper;
import com.calvovia.fireader.classes.ImageLink;
import com.calvovia.fireader.classes.PrefManager;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.Vars;
import com.calvovia.fireader.classes.Versions;
import com.calvovia.fireader.interfaces.OnSettingsChangedListener;
import com.calvovia.fireader.widgets.ArticleImageView;
import com.calvovia.fireader.widgets.WithBackButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Базовый фрагмент для списка статей
 */
public abstract class BaseArticleListFragment extends BaseEngineFragment implements
        View.OnClickListener,
        OnSettingsChangedListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Picks the row layout for the whole list. STANDART shows title, short text and a small
     * preview. TEXT shows only the short text with share and comments buttons. IMAGE shows only
     * the preview image with the same buttons.
     */
    public enum ViewMode {STANDART, TEXT, IMAGE}

    /**
     * The swipe gesture is turned on only by showList, and only if mSwipeRefreshEnabled is true.
     * hideList turns it off again, so refreshing is never possible while the list is hidden.
     */
    private SwipeRefreshLayout mSwipeRefresh;
    private RecyclerView mList;
    /**
     * Its span count starts from the saved column preference and changes when the change-columns
     * menu item is picked. The bottom-spacing logic in the holders reads the same preference.
     */
    private StaggeredGridLayoutManager mLayoutManager;
    /**
     * The error panel root; hideError and showError switch its visibility, and mErrorImage,
     * mErrorText and mErrorButton inside it are filled by showError.
     */
    private View mError;
    private ImageView mErrorImage;
    private TextView mErrorText;
    private Button mErrorButton;
    private View mProgress;

    /**
     * Created in onCreate. It must exist before onCreateOptionsMenu and onCreateView, which both
     * read column counts from it.
     */
    protected PrefManager mPrefManager;
    protected ArticlesAdapter mAdapter;
    /**
     * Holds the previews of the current dataset in list order and is rebuilt by fillImages on
     * every dataset change. openArticleImage passes it as the gallery's image set.
     */
    protected final List<ArticleImage> mImages = new ArrayList<>();

    /**
     * Natural height of a standard-mode row, measured in calcSizes; it drives the preview size and
     * the height of the next-page button.
     */
    private int mArticleHeight;
    private int mImageWidth;
    private int mImageHeight;
    /**
     * One third of mImageHeight; in IMAGE mode it is the minimum row height while an image loads,
     * so empty rows do not collapse.
     */
    private int mImagePlaceHeight;
    private ViewMode mViewMode = ViewMode.STANDART;
    /**
     * Set when ArticleActivity is launched and cleared in the next onResume. That is how
     * onResumeAfterArticle runs only after returning from an article.
     */
    private boolean mArticleShowed = false;

    /**
     * These flags are set by subclasses and unboxed in conditions, so they must never be null.
     * mShowNextItem picks next/progress versus spacer for the trailing row, and
     * mSwipeRefreshEnabled gates the swipe in showList and onCreateView.
     */
    protected Boolean mShowNextItem = false;
    protected Boolean mSwipeRefreshEnabled = false;
    protected Boolean mHighlightVisitedArticles = false;

    /**
     * Расчитать, сохранить размеры
     */
    private void calcSizes() {
        // Runs from onCreateView and onSettingsChanged; without an attached activity nothing is
        // recalculated and the previous sizes stay in use.
        FragmentActivity activity = getActivity();
        if (activity == null) return;
        // размеры экрана
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        // Holds the display size in pixels. Non-standard modes size their images to the full
        // screen with it.
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // расчитаем размеры статей
        View article = activity.getLayoutInflater().inflate(R.layout.item_article_list, null);
        // A detached throwaway row is inflated only to be measured. The standard block is made
        // visible, while the preview, the text/image block and the next button are removed. The
        // measured height therefore comes from the title and short text alone.
        article.findViewById(R.id.articleStandartMode).setVisibility(View.VISIBLE);
        article.findViewById(R.id.image).setVisibility(View.GONE);
        article.findViewById(R.id.articleTextOrImageMode).setVisibility(View.GONE);
        article.findViewById(R.id.next).setVisibility(View.GONE);
        // The title and short text get the same text sizes that showAsArticle applies, so the
        // measured height matches real rows after a text-size setting change.
        View articleStandart = article.findViewById(R.id.articleStandartMode);
        ((TextView)articleStandart.findViewById(R.id.titleText)).setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_SUBHEAD);
        ((TextView)articleStandart.findViewById(R.id.shortText)).setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_BODY1);
        // Both measure specs are zero, which means UNSPECIFIED, so the block reports its natural
        // content size.
        articleStandart.measure(0, 0);
        // The measured height is stored, and the preview height in standard mode is later set to
        // this same value.
        mArticleHeight = articleStandart.getMeasuredHeight();
        // изменить размер текста ошибки
        mErrorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_SUBHEAD);
        // The button label gets the button text size, which is the same size showAsNext gives the
        // next-page button.
        mErrorButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_BUTTON);
        // размеры картинок
        if (mViewMode == ViewMode.STANDART) {
            // In standard mode the preview is square at most and never wider than a third of the
            // screen. For example, a 240 px row on a 1080 px wide screen gives min(240, 360) = 240
            // wide and 240 high.
            mImageWidth = Math.min(mArticleHeight, metrics.widthPixels / 3);
            mImageHeight = mArticleHeight;
        } else {
            // Text and image modes use the full screen size instead, e.g. 1080 by 1920 px.
            mImageWidth = metrics.widthPixels;
            mImageHeight = metrics.heightPixels;
        }
        // For example, 1920 / 3 = 640 px placeholder height in image mode, or 240 / 3 = 80 px in
        // standard mode.
        mImagePlaceHeight = mImageHeight / 3;
    }

    /**
     * Проверка автозагрузки картинок
     */
    private void checkAutoLoadImages(List<Article> articles) {
        //  если работает
        if (!RuntimeVars.CACHE_MANAGER.isActive()) return;
        // варианты загрузки
        PrefManager.AutoLoadImages autoLoadImages = mPrefManager.getAutoLoadImages();
        // Always falls through into OverWiFi. OverWiFi returns early when not on WiFi, and any
        // other setting starts no preload.
        switch (autoLoadImages) {
            // всегда
            case Always:
                // только через WiFi
            case OverWiFi:
                // только через WiFi
                if (autoLoadImages == PrefManager.AutoLoadImages.OverWiFi &&
                        !Utils.isWiFiConnected(getActivity())) return;
                // для загрузки
                final List<Article> articlesToPreload = new ArrayList<>(articles);
                // начать предзагрузку в параллельном потоке
                Thread thread = new Thread(new Runnable() {
                    // Runs on a new background thread per call. It walks a private copy of the
                    // list, because the adapter clears and refills its own dataset on the UI
                    // thread during applyArticles. Articles without a preview are skipped.
                    @Override
                    public void run() {
                        // имя потока
                        Thread.currentThread().setName("BaseArticleListFragment.CheckAutoLoadImages");
                        // начать предзагрузку
                        for (Article article : articlesToPreload) {
                            // если для preview есть ссылка
                            if (article.preview != null) {
                                // предзагрузка
                                preloadImage(article.preview);
                            }
                        }
                    }
                });
                // запустить
                thread.start();
                // Only the Always and OverWiFi cases reach this break, each after starting one
                // preload thread.
                break;
        }
    }

    /**
     * Связать изображение
     */
    private void joinImage(ImageLink imageLink, Drawable drawable, boolean animated) {
        // имеем ли сейчас эту вьюшку
        final View itemView = imageLink.getView();
        // не нужно
        if (itemView == null) return;
        // получить данные
        ArticlesAdapter.ViewHolder holder = (ArticlesAdapter.ViewHolder)itemView.getTag();
        // The row view's tag is the ViewHolder set in its constructor. The holder's current link
        // lives in its spacer's tag, because the row tag is taken. Comparing the ArticleImage by
        // identity drops a result that arrives after the row was rebound to another image.
        ImageLink currentImageLink = holder.getImageLink();
        // проверим, совпадает ли
        if (currentImageLink == null || currentImageLink.image != imageLink.image) return;
        // анимированное ли изображение
        ArticleImage image = imageLink.image;
        // The row is marked animated when the preview has no full image and is itself animated, or
        // when the full image is animated. In IMAGE mode this shows the gif badge.
        boolean gif = image != null && ((image.fullImage == null && image.isAnimated) || image.isFullAnimated());
        holder.setImageDrawable(drawable, gif, animated);
    }

    /**
     * Загрузить изображение
     */
    private void loadImage(ImageLink imageLink) {

        // получить данные
        View itemView = imageLink.getView();
        // A link whose view is gone means the row is no longer available, so nothing is loaded.
        if (itemView == null) return;
        final ArticlesAdapter.ViewHolder viewHolder = (ArticlesAdapter.ViewHolder)itemView.getTag();

        final Context context = getContext();
        final ImageLink link = imageLink;
        // The adapter position is captured now. The Glide callbacks compare it later to detect
        // that the holder was recycled for another row in the meantime.
        final int position = viewHolder.getAdapterPosition();
        ArticleImage articleImage = imageLink.image;

        // The loading state is shown even before the cache lookup, so a cache hit replaces it at
        // once, while a missing context or image leaves the row in this state.
        viewHolder.setImageLoading();

        if (context != null && articleImage != null) {
            final String imageName = "http://" + articleImage.name;
            // проверить кэш
            Drawable cacheDrawable = RuntimeVars.DRAWABLE_CACHE.getDrawable(imageName);
            // A cache hit is applied without the fade-in animation; only freshly downloaded images
            // animate.
            if (cacheDrawable != null)
                joinImage(imageLink, cacheDrawable, false);
            else {
                // через glide нарисовать на вьюшку
                GlideHelper.loadImage(context, imageName, Priority.NORMAL, new GlideHelper.ImageLoaderListener() {
                    // On failure a null drawable is passed, which makes setImageDrawable show the
                    // error image; a callback for a row that moved is ignored.
                    @Override
                    public void onLoadFailed() {
                        if (viewHolder.getAdapterPosition() != position) return;
                        joinImage(link, null, true);
                    }

                    @Override
                    public void onLoadOk(final Drawable loadedDrawable) {
                        // Only successful loads go into the drawable cache, so a failed image is
                        // retried on the next bind.
                        if (viewHolder.getAdapterPosition() != position) return;
                        // в кэш
                        RuntimeVars.DRAWABLE_CACHE.putDrawable(imageName, loadedDrawable);
                        joinImage(link, loadedDrawable, true);
                    }
                });
            }
        }
    }

    /**
     * Открыть статью
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openArticle(Article inArticle, View sharedElement) {
        // если реклама
        if (inArticle.isAdvertisementExternal) {
            // Articles marked as external ads open in the browser instead. mArticleShowed stays
            // false, so returning does not trigger onResumeAfterArticle.
            Utils.openArticleInBrowser(getActivity(), inArticle);
        } else { // если все ок
            Intent intent = new Intent(getActivity(), ArticleActivity.class);
            // The article is identified by name; text and image modes ask ArticleActivity to hide
            // the header and show only comments, since the list row already showed the content.
            intent.putExtra("articleName", inArticle.name);
            intent.putExtra("hideArticleHeader", mViewMode != ViewMode.STANDART);
            intent.putExtra("onlyComments", mViewMode != ViewMode.STANDART);
            // doNotTrack is true only when the engine's section equals "girls" ignoring case and
            // the matching preference is on.
            intent.putExtra("doNotTrack", getEngine().getSection().equalsIgnoreCase("girls") && mPrefManager.getDoNotTrackGirls());
            // A shared-element transition is used only when animations are enabled, the device is
            // Lollipop or newer and a shared view was given. The "article:image" name is the
            // target transition name.
            if (RuntimeVars.USE_ANIMATION && Versions.isLollipop() && sharedElement != null) {
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), sharedElement, "article:image");
                if (options != null)
                    getActivity().startActivityForResult(intent, 1, options.toBundle());
                else
                    startActivityForResult(intent, Vars.SHOW_ARTICLE);
            } else
                startActivityForResult(intent, Vars.SHOW_ARTICLE);

            // Consumed by onResume, which then calls onResumeAfterArticle once.
            mArticleShowed = true;
        }
    }

    /**
     * Открыть изображение статьи
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openArticleImage(Article inArticle, View sharedElement) {
        // если превью не нашли
        ArticleImage preview = inArticle.preview;
        // With no preview there is nothing to show, so the click does nothing.
        if (preview == null) return;
        // все ок
        Intent intent = new Intent(getActivity(), GalleryActivity.class);
        // поищем в списке, возможно уже есть
        int previewIndex = mImages.indexOf(preview);
        // If found, the whole list goes to the gallery with each entry swapped for its full image
        // when one exists. Order and size are kept, so the index still points to the tapped image.
        // For example, previews [a, b, c] with b tapped give index 1.
        if (previewIndex >= 0) {
            ArrayList<ArticleImage> images = new ArrayList<>();
            for (ArticleImage image : mImages) {
                // чтобы не отправлять ссылку на превьюху, а на полноразмерное изображение
                images.add(image.fullImage != null ? image.fullImage : image);
            }
            intent.putExtra("articleImage", images);
            intent.putExtra("articleImageIndex", previewIndex);
        } else {
            // If the preview is not in mImages, only that single image is passed, again preferring
            // its full version.
            intent.putExtra("articleImage", preview.fullImage != null ? preview.fullImage : preview);
        }
        intent.putExtra("articleTitle", inArticle.title);
        // Extra text for the gallery taken from Utils.getArticleName for the article.
        intent.putExtra("articleImagePrefix", Utils.getArticleName(inArticle));
        // Same transition rule as openArticle, with the "content:image" transition name used for
        // the image-mode container.
        if (RuntimeVars.USE_ANIMATION && Versions.isLollipop() && sharedElement != null) {
            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(), sharedElement, "content:image");
            if (options != null)
                getActivity().startActivity(intent, options.toBundle());
            else
                startActivity(intent);
        } else
            startActivity(intent);
    }

    /**
     * Предзагрузить изображение
     */
    private void preloadImage(ArticleImage articleImage) {

        // The cache key matches the one built in loadImage.
        final String imageName = "http://" + articleImage.name;
        // должно подгрузиться в кэш
        if (!RuntimeVars.DRAWABLE_CACHE.wasInCache(imageName)) {
            // This runs on the preload thread, and the fragment may have been detached meanwhile;
            // then the remaining preloads for this article stop silently.
            final FragmentActivity activity = getActivity();
            if (activity == null) return;
            // для UI потока !!!
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GlideHelper.preloadImage(activity, imageName);
                }
            });
        }
    }

    /**
     * Применить список статей
     */
    protected void applyArticles(List<Article> articles, boolean equal) {

        // наполним адаптер данными
        if (mAdapter == null) {
            // The first call creates the adapter, which copies the list, and attaches it to the
            // RecyclerView. Later calls reuse it so scroll position and holders are kept.
            mAdapter = new ArticlesAdapter(articles);
            mList.setAdapter(mAdapter);
        } else {
            // equal selects per-item insert, remove and change notifications instead of a full
            // data-set refresh.
            mAdapter.applyArticles(articles, equal);
        }
        // и возможно надо будет загрузить картинки автоматически
        checkAutoLoadImages(articles);
    }

    /**
     * Скрыть ошибку
     */
    protected void hideError(boolean animated) {

        // INVISIBLE keeps the panel's layout space, unlike GONE.
        if (!animated)
            mError.setVisibility(View.INVISIBLE);
        else
            Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, true, mError);
    }

    /**
     * Скрыть лист
     */
    protected void hideList(boolean animated) {
        // показ списка
        if (!animated)
            mList.setVisibility(View.INVISIBLE);
        else
            Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mList);
        // свайп
        mSwipeRefresh.setEnabled(false);
    }

    /**
     * Скрыть прогресс
     */
    protected void hideLoadProgress(boolean animated) {
        // The same call also stops the swipe-refresh spinner, so one call ends both loading
        // indicators.
        if (!animated)
            mProgress.setVisibility(View.INVISIBLE);
        else
            Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, true, mProgress);
        // свайп
        if (mSwipeRefresh.isRefreshing())
            mSwipeRefresh.setRefreshing(false);
    }

    /**
     * Грузится ли следующая страница
     */
    protected boolean isNextLoading() { return false; }

    /**
     * Нажали на следующую страницу
     */
    protected void onNextItemClick() { }

    /**
     * Нажали на кнопку ошибки
     */
    protected void onErrorButtonClick() { }

    /**
     * Возврат после открытие статьи
     */
    protected abstract void onResumeAfterArticle();

    /**
     * Свайп
     */
    protected void onSwipeRefresh() { }

    /**
     * Показ
     */
    protected void showError(String text, String button, Drawable image, boolean animated) {
        // изменим текст
        mErrorText.setText(text);
        // иконка
        if (image != null) {
            // A null image removes the icon from the layout (GONE) instead of leaving an empty
            // slot.
            mErrorImage.setImageDrawable(image);
            mErrorImage.setVisibility(View.VISIBLE);
        } else
            mErrorImage.setVisibility(View.GONE);
        // показ кнопки
        if (button != null) {
            // A null button label likewise removes the button, so an error can be text-only.
            mErrorButton.setText(button);
            mErrorButton.setVisibility(View.VISIBLE);
        } else
            mErrorButton.setVisibility(View.GONE);
        // покажем уведомление об ошибке
        if (!animated)
            mError.setVisibility(View.VISIBLE);
        else
            Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, true, mError);
    }

    /**
     * Показ список
     */
    protected void showList(boolean animated) {
        // показ списка
        if (!animated)
            mList.setVisibility(View.VISIBLE);
        else
            Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, mList);
        // свайп
        mSwipeRefresh.setEnabled(mSwipeRefreshEnabled);
    }

    /**
     * Показ прогресс, рефреш
     */
    protected void showLoadProgress(boolean progress, boolean refresh, boolean animated) {
        // прогрессбар
        if (progress) {
            // The centre progress and the swipe spinner are independent; either, both or neither
            // can be requested.
            if (!animated)
                mProgress.setVisibility(View.VISIBLE);
            else
                Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, true, mProgress);
        }
        // The spinner is only started when not already refreshing, so repeated calls cause no
        // restart.
        if (refresh && !mSwipeRefresh.isRefreshing())
            mSwipeRefresh.setRefreshing(true);
    }

    /**
     * Обновить адаптер
     */
    protected void refreshAdapter() {

        // Before the first applyArticles there is no adapter, and the call does nothing.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    /**
     * Скрол вверх
     */
    protected void scrollListToBegin(boolean now) {
        // список с данными есть
        if (mAdapter == null || mAdapter.getItemCount() == 0) return;
        // проскролим
        if (now)
            mList.scrollToPosition(0);
        else
            mList.smoothScrollToPosition(0);
    }

    /**
     * Срабатывает при нажатии на элемент управления
     *
     * @param v элемент управления
     */
    @Override
    public void onClick(View v) {

        // The error button is the only view registered with the fragment as click listener; row
        // clicks go to each ViewHolder instead.
        switch (v.getId()) {
            case R.id.errorButton: // Кнопка ошибки
                onErrorButtonClick();
                break;
        }
    }

    /**
     * Происходит при создании фрагмента
     *
     * @param savedInstanceState сохранённое состояние или null
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Created here so that onCreateOptionsMenu and onCreateView, which both run later, can
        // read column settings.
        super.onCreate(savedInstanceState);
        // внешние настройки
        mPrefManager = new PrefManager(getActivity());
    }

    /**
     * Создаёт главное меню
     *
     * @param menu меню
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // создать меню
        inflater.inflate(R.menu.custom_article_list, menu);
        // если стоит всего 1 столбец
        if (mPrefManager.getArticleListColumnsDefault() == 1
                && mPrefManager.getArticleListColumns() == 1) // одиночный режим
            menu.removeItem(R.id.action_change_cols);

        // The column toggle is removed only when both the default and the current column count are
        // 1.
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Создаёт View
     *
     * @param inflater           чтобы создать View из указанного xml-файла
     * @param container          контейнер, в который будет помещён наш фрагмент
     * @param savedInstanceState сохранённое состояние
     * @return созданный View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // создать view
        View view = inflater.inflate(R.layout.fragment_article_list, container, false);
        // основные вьюшки
        mSwipeRefresh = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefresh);
        // All panel views are bound before calcSizes runs, because it sets text sizes on the error
        // views.
        mList = (RecyclerView)view.findViewById(R.id.articleList);
        mError = view.findViewById(R.id.error);
        mErrorImage = (ImageView)view.findViewById(R.id.errorImage);
        mErrorText = (TextView)view.findViewById(R.id.errorText);
        mErrorButton = (Button)view.findViewById(R.id.errorButton);
        mProgress = view.findViewById(R.id.progress);

        Bundle arguments = getArguments();
        // Without a "viewMode" argument the mode stays STANDART. It must be set before calcSizes
        // and before any ViewHolder is created, since both read it.
        if (arguments != null && arguments.containsKey("viewMode")) {
            // режим отображения
            mViewMode = (ViewMode)arguments.getSerializable("viewMode");
        }
        // вариант расположения
        mLayoutManager = new StaggeredGridLayoutManager(mPrefManager.getArticleListColumns(), StaggeredGridLayoutManager.VERTICAL);
        // оптимизация
        mList.setHasFixedSize(true);
        // слушатели событий
        mSwipeRefresh.setOnRefreshListener(this);
        // The initial swipe state follows the flag, but hideList right below disables it again
        // until showList is called.
        mSwipeRefresh.setEnabled(mSwipeRefreshEnabled);
        Utils.customizeSwipeRefreshLayoutColors(mSwipeRefresh);
        // The staggered manager uses the saved column count as its span count.
        mList.setLayoutManager(mLayoutManager);
        // Routes the error button to onClick and so to the onErrorButtonClick hook.
        mErrorButton.setOnClickListener(this);
        // размеры для картинок
        calcSizes();
        // показ начальный
        hideList(false);
        // The list, the progress and the error panel all start hidden without animation, so the
        // subclass decides what appears first.
        hideLoadProgress(false);
        // The error panel ends hidden too, completing the blank initial state.
        hideError(false);
        // готово
        return view;
    }

    /**
     * Срабатывает при выборе элемента меню
     *
     * @param item элемент меню
     * @return если обработка успешна, то возвращает true, иначе false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Holds the answer returned to the menu system for this selection.
        boolean result;

        // Picking the change-columns item is consumed here; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.action_change_cols: {
                // changeArticleListColumns returns the new column count, which is applied as the
                // span count.
                int columns = mPrefManager.changeArticleListColumns();
                // вариант расположения
                mLayoutManager.setSpanCount(columns);
                // перерисовать
                refreshAdapter();
                // The adapter is fully rebound after the column change, because each row's bottom
                // spacing depends on the column count.
                result = true;
                break;
            } default:
                result = super.onOptionsItemSelected(item);
        }

        // True for the column toggle, otherwise whatever the superclass returned.
        return result;
    }

    /**
     * Свайп
     */
    @Override
    public void onRefresh() { onSwipeRefresh(); }

    /**
     * Срабатывает при возврате в начальную активность из дочерней.
     */
    @Override
    public void onResume() {

        // The flag is checked and then cleared on every resume, so the hook fires once per article
        // opened.
        super.onResume();
        // возврат после открытие статьи
        if (mArticleShowed)
            onResumeAfterArticle();

        mArticleShowed = false;
    }

    /**
     * Срабатывает при изменении настроек
     */
    @Override
    public void onSettingsChanged() {
        // если плохая активность
        FragmentActivity activity = getActivity();
        // Settings changes can arrive while the fragment is detached or its activity is closing;
        // then nothing is recalculated.
        if (activity == null || activity.isFinishing()) return;
        // сбросить размеры вьюшек
        calcSizes();
        // обновить адаптер
        refreshAdapter();
        // изменился режим автозагрузки
        if (mAdapter != null)
            mAdapter.checkDatasetAutoLoadImages();
    }

    /**
     * Адаптер для списка
     */
    protected class ArticlesAdapter extends RecyclerView.Adapter<ArticlesAdapter.ViewHolder> {
        // пункты контекстного меню
        private static final int ACTION_OPEN_IMAGE = 0;
        /**
         * These constants serve as item ids for the image context menu in IMAGE mode.
         */
        private static final int ACTION_SAVE = 1;
        private static final int ACTION_SHARE = 2;
        // сам список
        private List<Article> mDataset = new ArrayList<>();
        // высота прогресса и отступы
        private int progressHeight,
                    itemSpacerHeight,
                    itemSpacerEndHeight,
                    itemPaddingForElevation;
        // стандартные цвета
        private int TEXT_COLOR_SUBHEAD;
        /**
         * Default text colours read once in the constructor. Before Honeycomb they restore
         * non-visited rows, because a recycled row may still carry the visited colour.
         */
        private int TEXT_COLOR_BODY1;

        // тип вьюшки
        private static final int ITEM_LAYOUT_RESOURCE_ID = R.layout.item_article_list;

        /**
         * Контейнер элемента списка
         */
        public class ViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            // разделитель
            private View mDivider;
            // обыкновенное "распорочное" значение
            private View mSpacer;
            // прогресс
            private View mProgress;
            // тень
            private View mShadow;

            // для стандартного режима
            private View mArticleStandartMode;
            // заголовок
            private TextView mTitleText;
            // текст статьи
            private TextView mShortText;
            // превью
            private ArticleImageView mImage;

            // для режимов текст и изображение
            private View mArticleTextOrImageMode;
            // для режима текста
            private TextView mArticleText;
            // для режима изображения
            private View mArticleImageMode;
            // прогресс
            private View mImageProgress;
            // сами изображения
            private ImageView mArticleImage;
            // гифка
            private View mGif;
            // кнопка поделиться
            private Button mButtonShare;
            // кнопка комментариев
            private Button mButtonComments;

            // следующая страница
            private WithBackButton mNext;
            /**
             * Given to mNext through setBackView so the next-page button and its background view
             * are handled together.
             */
            private View mBack;

            /**
             * Создаёт контейнер
             */
            public ViewHolder(View view) {

                // Each holder is built for the current mViewMode. Only the block for that mode is
                // inflated from its ViewStub, and the other stays a ViewStub that hide() skips
                // with instanceof.
                super(view);
                // основные
                mDivider = view.findViewById(R.id.divider);
                mShadow = view.findViewById(R.id.shadow);
                mSpacer = view.findViewById(R.id.spacer);
                mProgress = view.findViewById(R.id.progress);

                // стандартный режим
                mArticleStandartMode = view.findViewById(R.id.articleStandartMode);
                // In standard mode the stub is replaced by its inflated layout, and the title,
                // text and preview views are taken from there.
                if (mViewMode == ViewMode.STANDART) {
                    mArticleStandartMode = ((ViewStub)mArticleStandartMode).inflate();
                    // для данных
                    mTitleText = (TextView)mArticleStandartMode.findViewById(R.id.titleText);
                    mShortText = (TextView)mArticleStandartMode.findViewById(R.id.shortText);
                    // The preview is disabled so taps go to the whole standard block, which owns
                    // the click listener.
                    mImage = (ArticleImageView)mArticleStandartMode.findViewById(R.id.image);
                    // отключаем кликабельность у картинки, будет весь контейнер
                    mImage.setEnabled(false);
                }

                // текстовый режим
                mArticleTextOrImageMode = view.findViewById(R.id.articleTextOrImageMode);
                // Text and image modes share one inflated block. In TEXT mode the image part and
                // in IMAGE mode the text part are simply left hidden by the show methods.
                if (mViewMode != ViewMode.STANDART) {
                    mArticleTextOrImageMode = ((ViewStub)mArticleTextOrImageMode).inflate();
                    // текст
                    mArticleText = (TextView)mArticleTextOrImageMode.findViewById(R.id.articleText);
                    // только изображение
                    mArticleImageMode = mArticleTextOrImageMode.findViewById(R.id.articleImageMode);
                    mImageProgress = mArticleTextOrImageMode.findViewById(R.id.imageProgress);
                    mArticleImage = (ImageView)mArticleTextOrImageMode.findViewById(R.id.articleImage);
                    mGif = mArticleTextOrImageMode.findViewById(R.id.gif);
                    // кнопка шары
                    mButtonShare = (Button)mArticleTextOrImageMode.findViewById(R.id.buttonShare);
                    // кнопка комментариев
                    mButtonComments = (Button)mArticleTextOrImageMode.findViewById(R.id.buttonComments);
                }

                // следующий
                mNext = (WithBackButton)view.findViewById(R.id.next);
                // Looked up from the whole row view, not from one mode block, so every mode has
                // it.
                mBack = view.findViewById(R.id.back);

                // Before Lollipop a shadow view is inflated and positioned by the show methods.
                // From Lollipop on, bottom margins leave room for elevation instead, and the
                // shadow stays an uninflated stub.
                if (!Versions.isLollipop())
                    mShadow = ((ViewStub)mShadow).inflate();

                // для кликов
                if (mViewMode == ViewMode.STANDART)
                    Utils.setBackground(mArticleStandartMode, Utils.getSelectableItemBackgroundWithItemBackgroundColor(getActivity()));
                else if (mViewMode == ViewMode.IMAGE)
                    Utils.setBackground(mArticleImageMode, Utils.getSelectableItemBackgroundWithItemBackgroundColor(getActivity()));

                // слушатели событий
                if (mViewMode == ViewMode.STANDART)
                    mArticleStandartMode.setOnClickListener(this);
                else {
                    // In IMAGE mode both the container and the image open the gallery. TEXT mode
                    // only has the share and comments buttons clickable.
                    if (mViewMode == ViewMode.IMAGE) {
                        mArticleImageMode.setOnClickListener(this);
                        mArticleImage.setOnClickListener(this);
                    }
                    mButtonShare.setOnClickListener(this);
                    mButtonComments.setOnClickListener(this);
                }
                // The next-page button is wired in every mode, because any holder may be bound as
                // the trailing row.
                mNext.setOnClickListener(this);
                mNext.setBackView(mBack);

                // registerForContextMenu makes the fragment the context-menu listener of both
                // views. The next line replaces that on the container with this holder, while the
                // image keeps the fragment as listener.
                if (mViewMode == ViewMode.IMAGE) { // контекстное меню
                    registerForContextMenu(mArticleImageMode);
                    registerForContextMenu(mArticleImage);
                    mArticleImageMode.setOnCreateContextMenuListener(this);
                }

                // Tag read by loadImage and joinImage to get back from a row view to its holder.
                view.setTag(this);
            }

            /**
             * Скрыть все
             */
            private void hide() {
                // начальные
                mProgress.setVisibility(View.GONE);
                // Each show method starts from this state, so a recycled holder carries nothing
                // over from its previous role.
                mSpacer.setVisibility(View.GONE);
                // режимы
                if (!(mArticleStandartMode instanceof ViewStub))
                    mArticleStandartMode.setVisibility(View.GONE);
                // для текста и изображений
                if (!(mArticleTextOrImageMode instanceof ViewStub)) {
                    // Only touched when the text/image block was inflated, which happens only in
                    // TEXT and IMAGE modes.
                    mArticleTextOrImageMode.setVisibility(View.GONE);
                    mArticleText.setVisibility(View.GONE);
                    mArticleImageMode.setVisibility(View.GONE);
                }
                // разделитель
                mDivider.setVisibility(View.GONE);
                // следующий
                mNext.setVisibility(View.GONE);
                // Hidden together with mNext, so a former next-page row drops both.
                mBack.setVisibility(View.GONE);
                // тень
                if (!(mShadow instanceof ViewStub))
                    mShadow.setVisibility(View.GONE);
                // трнзишн для картинок
                if (mImage != null)
                    Utils.setTransitionName(mImage, String.format("%s:%s:%d", toString(), "article:image", getAdapterPosition()));
                // Transition names combine the holder's toString, a kind label and the adapter
                // position, so each visible row gets a distinct name. They are renewed on each
                // bind.
                if (mArticleImageMode != null)
                    Utils.setTransitionName(mArticleImageMode, String.format("%s:%s:%d", toString(), "content:image", getAdapterPosition()));
            }

            /**
             * Получить данные по контексту
             */
            public ImageLink getImageLink() { return (ImageLink)mSpacer.getTag(); }

            /**
             * Нажатие
             */
            @Override
            public void onClick(View view) {
                // нажатие
                switch (view.getId()) {
                    // Tapping the standard block or the comments button opens the article. Only a
                    // standard row with a preview passes its image as the shared element.
                    case R.id.articleStandartMode:
                    case R.id.buttonComments: { // комментарии
                        Article article = mDataset.get(getAdapterPosition());
                        View shared = mViewMode == ViewMode.STANDART && article.preview != null
                                ? mImage : null;
                        openArticle(article, shared);
                        break;
                    }
                    // The container is used as shared element even when the image itself was
                    // tapped, matching the "content:image" transition.
                    case R.id.articleImageMode:
                    case R.id.articleImage: { // полноценное открытие изображения
                        Article article = mDataset.get(getAdapterPosition());
                        openArticleImage(article, mArticleImageMode);
                        break;
                    }
                    // IMAGE mode shares the full image when present, otherwise the preview.
                    case R.id.buttonShare: { // шара
                        final Article article = mDataset.get(getAdapterPosition());
                        if (mViewMode == ViewMode.IMAGE) {
                            ArticleImage image = article.preview != null && article.preview.fullImage != null
                                    ? article.preview.fullImage : article.preview;
                            shareImage(image, article.title);
                        } else if (mViewMode == ViewMode.TEXT) {
                            // In TEXT mode the share is tracked when the host is a BaseActivity;
                            // newlines become <br> so Html.fromHtml keeps line breaks, and
                            // toString drops markup to plain text.
                            FragmentActivity activity = getActivity();
                            if (activity != null && activity instanceof BaseActivity)
                                ((BaseActivity)activity).trackEventShareText();
                            // поделится текстом
                            String text = article.shortText != null
                                    ? article.shortText.trim().replace("\n", "<br>") : "";
                            // короткий текст
                            Spanned spanned = Html.fromHtml(text);
                            // поделится текстом
                            shareText(spanned.toString(), article.title);
                        }
                        break;
                    }
                    // The reveal animation plays first, and onNextItemClick runs after it through
                    // the posted Runnable.
                    case R.id.next: { // следующий
                        WithBackButton nextView = (WithBackButton)view;
                        Utils.revealAnimatedThenPost(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        onNextItemClick();
                                    }
                                }, nextView);
                        break;
                    }
                }
            }

            /**
             * Открыть контекстное меню
             */
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // получить данные
                final Article article = mDataset.get(getAdapterPosition());
                // Rows without a preview get no menu items, so nothing is shown for them.
                final ArticleImage image = article.preview;
                // проверим наличие
                if (image == null) return;
                // расчитан только для картинки контента
                menu.setHeaderTitle(R.string.image_actions);
                // Each item's action is bound directly with a click listener, so the ACTION ids
                // only tell the items apart.
                menu.add(0, ACTION_OPEN_IMAGE, 0, getResources().getString(R.string.action_open_image)).
                        setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // открыть
                                openArticleImage(article, mArticleImageMode);
                                return true;
                            }
                        });
                // Saving prefers the full image and names the file from Utils.getArticleName.
                menu.add(0, ACTION_SAVE, 0, getResources().getString(R.string.action_save)).
                        setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // сохранить
                                saveImage(image.fullImage != null ? image.fullImage : image, Utils.getArticleName(article));
                                return true;
                            }
                        });
                // Sharing likewise prefers the full image, with the article title as text.
                menu.add(0, ACTION_SHARE, 0, getResources().getString(R.string.action_share)).
                        setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // поделится
                                shareImage(image.fullImage != null ? image.fullImage : image, article.title);
                                return true;
                            }
                        });
            }

            /**
             * Установить изображение
             */
            public void setImageDrawable(Drawable drawable, boolean gif, boolean animated) {
                // TEXT mode has no image views, so a call in that mode changes nothing.
                if (mViewMode == ViewMode.STANDART) {
                    // если пусто
                    if (drawable == null) {
                        // A failed or missing image shows the error drawable at its original scale
                        // instead of stretched.
                        mImage.setScaleType(ArticleImageView.ScaleType.ORIGINAL);
                        mImage.setImageDrawable(RuntimeVars.DRAWABLE_ERROR_IMAGE);
                    } else { // Если что-то там было
                        mImage.setScaleType(ArticleImageView.ScaleType.SCALE_MAX);
                        mImage.setImageDrawable(drawable);
                    }
                    // убираем индикацию загрузки изображения
                    mImage.setProgressShowing(false);
                    // Only the fade-in is conditional; joinImage passes animated=false for cache
                    // hits.
                    if (animated)
                        mImage.showImageAnimated(RuntimeVars.SHOW_IMAGE_ANIMATION_DURATION);

                } else if (mViewMode == ViewMode.IMAGE) {
                    // если ошибка
                    if (drawable == null) {
                        // The error drawable is centred unscaled in image mode.
                        mArticleImage.setScaleType(ImageView.ScaleType.CENTER);
                        mArticleImage.setImageDrawable(RuntimeVars.DRAWABLE_ERROR_IMAGE);
                        if (!animated)
                            mArticleImage.setVisibility(View.VISIBLE);
                        else
                            Utils.showAnimated(RuntimeVars.SHOW_IMAGE_ANIMATION_DURATION, false, mArticleImage);
                    } else {
                        mArticleImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // With an activity present, the loaded image is wrapped with a selectable
                        // background so taps show feedback.
                        FragmentActivity activity = getActivity();
                        Drawable imageDrawable = activity != null
                                ? Utils.getSelectableItemBackgroundWithDrawable(activity, drawable)
                                : drawable;
                        mArticleImage.setImageDrawable(imageDrawable);
                        if (!animated)
                            mArticleImage.setVisibility(View.VISIBLE);
                        else
                            Utils.showAnimated(RuntimeVars.SHOW_IMAGE_ANIMATION_DURATION, false, mArticleImage);
                    }
                    // The progress is hidden in both the success and error branches.
                    mImageProgress.setVisibility(View.GONE);
                    // The gif badge is only ever shown here; showAsImage hides it at the start of
                    // each bind.
                    if (gif) {
                        if (!animated)
                            mGif.setVisibility(View.VISIBLE);
                        else
                            Utils.showAnimated(RuntimeVars.SHOW_IMAGE_ANIMATION_DURATION, false, mGif);
                    }
                    // Clears the placeholder height set by setImageLoading, so the row shrinks or
                    // grows to the real image.
                    mArticleImageMode.setMinimumHeight(0);
                }
            }

            /**
             * Установить изображение
             */
            public void setImageLink(ImageLink imageLink) {
                // храним в теге
                mSpacer.setTag(imageLink);
            }

            /**
             * Показать загрузку изображения
             */
            public void setImageLoading() {
                // Standard mode clears the old bitmap and shows the preview's own progress.
                if (mViewMode == ViewMode.STANDART) {
                    mImage.setImageDrawable(null);
                    mImage.setProgressShowing(true);
                } else if (mViewMode == ViewMode.IMAGE) {
                    // Image mode hides the image and shows the progress. The row is held at
                    // mImagePlaceHeight until setImageDrawable resets it.
                    mImageProgress.setVisibility(View.VISIBLE);
                    mArticleImage.setVisibility(View.GONE);
                    mArticleImage.setImageDrawable(null);
                    mArticleImageMode.setMinimumHeight(mImagePlaceHeight);
                }
            }

            /**
             * Показать как статью
             */
            public void showAsArticle(Article article) {
                // убираем все
                hide();

                // Every row except the first gets a divider above it.
                int position = getAdapterPosition();
                if (position > 0) // разделитель
                    mDivider.setVisibility(View.VISIBLE);
                // статья
                mArticleStandartMode.setVisibility(View.VISIBLE);
                // нужно ли
                if (mHighlightVisitedArticles) {
                    // если доступно
                    if (Versions.isHoneycomb()) {
                        // From Honeycomb on, visited articles are dimmed to half alpha, divider
                        // included; unvisited rows are reset to 1.0, since holders are recycled.
                        float alpha = !article.isVisited ? 1.0f : 0.5f;
                        Utils.setAlpha(mArticleStandartMode, alpha);
                        Utils.setAlpha(mDivider, alpha);
                    } else
                        if (!article.isVisited) {
                            // Before Honeycomb, colours are used instead: defaults for unvisited
                            // rows, the theme's visitedColor for visited ones.
                            mTitleText.setTextColor(TEXT_COLOR_SUBHEAD);
                            mShortText.setTextColor(TEXT_COLOR_BODY1);
                        } else {
                            int visitedColor = Utils.getAttrColor(getActivity(), R.attr.visitedColor);
                            mTitleText.setTextColor(visitedColor);
                            mShortText.setTextColor(visitedColor);
                        }
                }
                // заголовок
                String title = "";
                // The number is appended after the trimmed title. For example, "Title " and "12"
                // give "Title 12". An empty or null title leaves the row blank even when a number
                // exists.
                if (article.title != null && article.title.length() > 0)
                    title = article.num == null || article.num.length() == 0
                            ? article.title.trim() : String.format("%s %s", article.title.trim(), article.num.trim());
                // показ
                mTitleText.setText(title);

                // Non-empty trimmed lines are joined with single spaces into one paragraph. For
                // example, "  a\n\n b \n" becomes "a b".
                String shortText = "";
                if (article.shortText != null) {
                    // Если что-то там есть
                    String[] shortTextParagraphs = article.shortText.split("\n");
                    for (String paragraph : shortTextParagraphs) {
                        paragraph = paragraph.trim();
                        if (paragraph.length() > 0) {
                            if (shortText.length() > 0)
                                shortText += " ";
                            shortText += paragraph;
                        }
                    }
                }
                // короткий текст
                Spanned spanned = Html.fromHtml(shortText);
                // Html.fromHtml decodes markup and entities, and toString keeps only the plain
                // text.
                mShortText.setText(spanned.toString());

                // изображение
                ArticleImage previewImage = article.preview;
                // если есть
                if (previewImage != null) {
                    // связь изображения с вьюшкой
                    ImageLink imageLink = new ImageLink(previewImage, itemView);
                    // The link is stored before loading so that joinImage's identity check matches
                    // it.
                    setImageLink(imageLink);
                    // и показать
                    loadImage(imageLink);
                    // The preview is shown while it loads, with the progress set by
                    // setImageLoading.
                    mImage.setVisibility(View.VISIBLE);
                } else {
                    // Without a preview, the image is cleared and removed so the text takes the
                    // full width.
                    mImage.setImageDrawable(null);
                    mImage.setVisibility(View.GONE);
                }

                // размеры текстов
                mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_SUBHEAD);
                // Text sizes are applied on every bind so a changed setting reaches existing rows
                // after refreshAdapter.
                mShortText.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_BODY1);

                // задаем размеры для картинки
                ViewGroup.LayoutParams imageLayoutParams = mImage.getLayoutParams();
                // The sizes computed in calcSizes are written only when they differ from the
                // current layout params.
                if (imageLayoutParams.height != mImageHeight)
                    imageLayoutParams.height = mImageHeight;
                // The width follows the same rule, e.g. both end up 240 px for a 240 px standard
                // row.
                if (imageLayoutParams.width != mImageWidth)
                    imageLayoutParams.width = mImageWidth;

                // нужно ли отступить снизу
                int columns = mPrefManager.getArticleListColumns();
                // True for rows among the last `columns` positions, except position size minus
                // columns while the next page loads. For example, size 10 with 2 columns gives
                // true for 8 and 9, and only 9 while loading.
                boolean spaceBelow = mDataset.size() - columns <= position ?
                        position <= mDataset.size() - 1 && (!isNextLoading() || position != mDataset.size() - columns)
                        : false;

                // The bottom margin is only set from Lollipop on, where it leaves room for
                // elevation; older versions use the shadow view instead.
                if (Versions.isLollipop()) {
                    // высота
                    int bottomMargin = spaceBelow ? itemPaddingForElevation : 0;
                    // margins
                    ViewGroup.LayoutParams statLayoutParams = mArticleStandartMode.getLayoutParams();
                    // The margin is written only when it changed.
                    if (((ViewGroup.MarginLayoutParams)statLayoutParams).bottomMargin != bottomMargin)
                        ((ViewGroup.MarginLayoutParams)statLayoutParams).bottomMargin = bottomMargin;
                }
            }

            /**
             * Показать как изображение
             */
            public void showAsImage(Article article) {
                // убираем все
                hide();

                // Same divider rule as standard rows: none above position 0.
                int position = getAdapterPosition();
                if (position > 0)
                    mDivider.setVisibility(View.VISIBLE);

                // The block and its image part are shown here; the text part stays hidden from
                // hide().
                mArticleTextOrImageMode.setVisibility(View.VISIBLE);
                mArticleImageMode.setVisibility(View.VISIBLE);
                // The gif badge is hidden at the start of each bind; setImageDrawable shows it
                // again only for animated images.
                mGif.setVisibility(View.GONE);

                // Rows with a preview go through the same link and load path as standard rows.
                ArticleImage previewImage = article.preview;
                // изображения
                if (previewImage != null) {
                    // связь изображения с вьюшкой
                    ImageLink imageLink = new ImageLink(previewImage, itemView);
                    // The link is stored before loadImage so that joinImage's identity check can
                    // match it.
                    setImageLink(imageLink);
                    // и показать
                    loadImage(imageLink);
                } else {
                    // изображения нет
                    setImageDrawable(null, false, false);
                }

                // нужно ли отступить снизу
                int columns = mPrefManager.getArticleListColumns();
                // Same last-row rule as in showAsArticle.
                boolean spaceBelow = mDataset.size() - columns <= position ?
                        position <= mDataset.size() - 1 && (!isNextLoading() || position != mDataset.size() - columns)
                        : false;

                // Lollipop-only bottom margin for elevation, as in the other modes.
                if (Versions.isLollipop()) {
                    // высота
                    int bottomMargin = spaceBelow ? itemPaddingForElevation : 0;
                    // margins
                    ViewGroup.LayoutParams textLayoutParams = mArticleTextOrImageMode.getLayoutParams();
                    // The margin is written only when it changed.
                    if (((ViewGroup.MarginLayoutParams)textLayoutParams).bottomMargin != bottomMargin)
                        ((ViewGroup.MarginLayoutParams)textLayoutParams).bottomMargin = bottomMargin;
                }
            }

            /**
             * Показать как следующий
             */
            public void showAsNext() {
                // убираем все
                hide();

                // делаем следующий
                mNext.setVisibility(View.VISIBLE);
                // заодно размер текста
                mNext.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_BUTTON);
                // примерно половина
                mNext.setMinimumHeight(Math.round(mArticleHeight / 2f));

                // высота кнопки
                int height = mPrefManager.getArticleListColumns() == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : mArticleHeight;
                // With one column the button wraps its content; with more it takes mArticleHeight,
                // matching standard rows. Its minimum is about half that, e.g. round(241 / 2f) =
                // 121 px.
                ViewGroup.LayoutParams nextLayoutParams = mNext.getLayoutParams();
                if (nextLayoutParams.height != height)
                    nextLayoutParams.height = height;

                // Before Lollipop the shadow is placed directly under the button.
                if (!Versions.isLollipop()) {
                    // тень
                    ViewGroup.MarginLayoutParams shadowLayoutParams = (ViewGroup.MarginLayoutParams)mShadow.getLayoutParams();
                    if (shadowLayoutParams.topMargin != 0)
                        shadowLayoutParams.topMargin = 0;
                    mShadow.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Показать как прогресс
             */
            public void showAsProgress() {
                // убираем все
                hide();

                // крутилка
                mProgress.setVisibility(View.VISIBLE);
                // spacer
                mSpacer.setVisibility(View.VISIBLE);
                // высота спейсера
                ViewGroup.LayoutParams spacerLayoutParams = mSpacer.getLayoutParams();
                // The spacer gives the spinner row a fixed height from item_spacer_height.
                if (spacerLayoutParams.height != itemSpacerHeight)
                    spacerLayoutParams.height = itemSpacerHeight;

                if (!Versions.isLollipop()) {
                    // тень
                    ViewGroup.MarginLayoutParams spacerShadowParams = (ViewGroup.MarginLayoutParams)mShadow.getLayoutParams();
                    // Before Lollipop the shadow is pushed down by the progress height so it sits
                    // below the spinner.
                    if (spacerShadowParams.topMargin != progressHeight)
                        spacerShadowParams.topMargin = progressHeight;
                    mShadow.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Показать как разделитель
             */
            public void showAsSpacer() {
                // убираем все
                hide();

                // spacer
                mSpacer.setVisibility(View.VISIBLE);
                // высота спейсера
                ViewGroup.LayoutParams spacerLayoutParams = mSpacer.getLayoutParams();
                // The end spacer closes the list with item_spacer_end_height when no next page is
                // offered.
                if (spacerLayoutParams.height != itemSpacerEndHeight)
                    spacerLayoutParams.height = itemSpacerEndHeight;

                if (!Versions.isLollipop()) {
                    // тень
                    ViewGroup.MarginLayoutParams spacerShadowParams = (ViewGroup.MarginLayoutParams)mShadow.getLayoutParams();
                    // The shadow top margin is reset here, because a recycled holder may carry the
                    // progress offset.
                    if (spacerShadowParams.topMargin != 0)
                        spacerShadowParams.topMargin = 0;
                    mShadow.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Показать как текст
             */
            public void showAsText(Article article) {
                // убираем все
                hide();

                int position = getAdapterPosition();

                // Same divider rule as the other modes; this second call returns the same value as
                // position.
                if (getAdapterPosition() > 0)
                    mDivider.setVisibility(View.VISIBLE);

                mArticleTextOrImageMode.setVisibility(View.VISIBLE);
                mArticleText.setVisibility(View.VISIBLE);

                // Newlines are turned into <br> before HTML decoding, so line breaks survive into
                // the plain text.
                String shortText = article.shortText != null ?
                        article.shortText.trim().replace("\n", "<br>") : "";
                // короткий текст
                Spanned spanned = Html.fromHtml(shortText);
                // Only the plain text is kept after decoding.
                mArticleText.setText(spanned.toString());
                // размер текста
                mArticleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_BODY1);
                // возможность выделения текста
                Utils.setTextIsSelectable(mArticleText, RuntimeVars.ALLOW_TEXT_SELECTION);

                // нужно ли отступить снизу
                int columns = mPrefManager.getArticleListColumns();
                // Same last-row rule as in showAsArticle.
                boolean spaceBelow = mDataset.size() - columns <= position ?
                        position <= mDataset.size() - 1 && (!isNextLoading() || position != mDataset.size() - columns)
                        : false;

                // Lollipop-only bottom margin, as in the other modes.
                if (Versions.isLollipop()) {
                    // высота
                    int bottomMargin = spaceBelow ? itemPaddingForElevation : 0;
                    // margins
                    ViewGroup.LayoutParams layoutParams = mArticleTextOrImageMode.getLayoutParams();
                    // The margin is written only when it changed.
                    if (((ViewGroup.MarginLayoutParams)layoutParams).bottomMargin != bottomMargin)
                        ((ViewGroup.MarginLayoutParams)layoutParams).bottomMargin = bottomMargin;
                }
            }

        }

        /**
         * Создаёт адаптер и наполняет его данными
         */
        @SuppressLint("PrivateResource")
        public ArticlesAdapter(List<Article> articles) {
            // данные
            mDataset.addAll(articles);
            // картинки
            fillImages();
            // высота прогрессбара
            progressHeight = (int)getResources().getDimension(R.dimen.item_progress_height);
            // отступ для тени
            itemPaddingForElevation = (int)getResources().getDimension(R.dimen.item_padding_for_elevation);
            // высоты спейсеров
            itemSpacerHeight = (int)getResources().getDimension(R.dimen.item_spacer_height);
            // The dimensions are read once per adapter and cast to int, which truncates any
            // fractional pixels.
            itemSpacerEndHeight = (int)getResources().getDimension(R.dimen.item_spacer_end_height);
            // цвета
            TEXT_COLOR_SUBHEAD = Utils.getStyleTextColor(getActivity(), R.style.TextAppearance_AppCompat_Subhead);
            // Both default colours are read from AppCompat text appearances with the activity's
            // context.
            TEXT_COLOR_BODY1 = Utils.getStyleTextColor(getActivity(), R.style.TextAppearance_AppCompat_Body1);
        }

        /**
         * Наполнить картинки
         */
        private void fillImages() {
            // очистить
            mImages.clear();
            // наполним
            for (Article article : mDataset) {
                // Articles without a preview are skipped, so positions in mImages do not line up
                // with adapter positions.
                if (article.preview != null)
                    mImages.add(article.preview);
            }
        }

        /**
         * Пременить статьи
         */
        public void applyArticles(List<Article> articles, boolean equal) {
            // уведомлять по элементам или обычное уведомление
            if (equal) {
                // для списка
                List<List<Integer>> diff = Utils.getListChanges(mDataset, articles);
                // что удалить
                List<Integer> notContains = diff != null && diff.size() > 0 ? diff.get(0) : null;
                // что добавить
                List<Integer> notEquals = diff != null && diff.size() > 1 ? diff.get(1) : null;
                // можем ли уведомлять о добавлении \ удалении
                if (diff == null || notContains == null || notContains.size() == mDataset.size() ||
                        notEquals == null || notEquals.size() == articles.size()) {

                    // A full refresh is used when the diff is missing or partial, when every old
                    // item is removed or when every new item differs, because item-level
                    // notifications would not help then.
                    notifyDataSetChanged();
                } else {
                    // удаляем
                    for (Integer position : notContains) {
                        // Removals are notified at the positions the diff reported for the old
                        // list.
                        notifyItemRemoved(position);
                    }
                    // добавляем
                    for (Integer position : notEquals) {
                        // Insertions are notified at the positions the diff reported for the new
                        // list.
                        notifyItemInserted(position);
                    }
                    // обновим просто текущие
                    for (int i = 0; articles.size() > i; i++) {
                        // Every other position is notified as changed so its row is rebound with
                        // the new article.
                        if (!notContains.contains(i) && !notEquals.contains(i))
                            // и перерисовать
                            notifyItemChanged(i);
                    }
                }
            } else
                notifyDataSetChanged();

            // The list is swapped after the notify calls. RecyclerView rebinds on its next layout
            // pass, and by then mDataset holds the new articles.
            mDataset.clear();
            mDataset.addAll(articles);
            // картинки
            fillImages();
        }

        /**
         * Проверка автозагрузка
         */
        public void checkDatasetAutoLoadImages() {
            // Reruns the preload check for the current articles, used after a settings change.
            if (mDataset != null)
                checkAutoLoadImages(mDataset);
        }

        /**
         * Возвращает размер списка
         *
         * @return размер списка
         */
        @Override
        public int getItemCount() { return mDataset.size() + 1; }

        /**
         * Наполняет контейнер полученными данными
         *
         * @param viewHolder контейнер
         * @param position element's position
         */
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // если последний элемент
            if (position == mDataset.size()) {
                // нужно ли показывать следующий элемент
                if (mShowNextItem) {
                    // если грузится, показываем крутилку
                    if (!isNextLoading())
                        viewHolder.showAsNext();
                    else {
                        // Position mDataset.size() is the extra trailing row counted by
                        // getItemCount. For example, 10 articles give 11 rows, and row 10 shows
                        // the spinner while the next page loads.
                        viewHolder.showAsProgress();
                    }
                } else {
                    // When no next page is offered, the trailing row is just bottom padding.
                    viewHolder.showAsSpacer();
                }
            } else { // если статья
                // отображение
                if (mViewMode == ViewMode.STANDART)
                    viewHolder.showAsArticle(mDataset.get(position));
                else if (mViewMode == ViewMode.TEXT)
                    viewHolder.showAsText(mDataset.get(position));
                else if (mViewMode == ViewMode.IMAGE)
                    viewHolder.showAsImage(mDataset.get(position));
            }
        }

        /**
         * Создаёт контейнер
         *
         * @return новый contentholder
         */
        @Override
        public ArticlesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // создать вьюшку
            View view = LayoutInflater.from(parent.getContext()).inflate(ITEM_LAYOUT_RESOURCE_ID, null);
            // Inflated without a parent, so RecyclerView supplies default layout params. All rows
            // use this one layout and are built for the current mViewMode.
            return new ViewHolder(view);
        }

    }

}
