/*
 * Shows an article's comment tree as a flat list of content items, framed by an error panel, a
 * centre progress view, swipe-to-refresh and a floating add-comment button. A few state fields
 * drive the output: the current load action, the error type, where the data came from, and which
 * parent's next page is loading. generateContent and the recursive generateByComments read those
 * fields to decide between the list, the error panel or a progress row. Engine callbacks
 * (articleReady, articleException, moreCommentsReady, commentException, newCommentAdded,
 * commentDeleted) update the state and then call refreshContent. onCreateView wires the views,
 * starts the engine, restores the saved state and then resumes a pending load or renders at once.
 */
package com.calvovia.fireader.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calvovia.fireader.BaseActivity;
import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.ArticleComment;
import com.calvovia.fireader.classes.ArticleCommentList;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.Vars;
import com.calvovia.fireader.dialogs.AddCommentDialog;
import com.calvovia.fireader.dialogs.DeleteCommentDialog;
import com.calvovia.fireader.exceptions.EngineArticleException;
import com.calvovia.fireader.exceptions.EngineArticleHasUnsupportedElements;
import com.calvovia.fireader.exceptions.EngineArticleLoadNotFoundException;
import com.calvovia.fireader.exceptions.EngineArticleParseException;
import com.calvovia.fireader.exceptions.EngineArticleParseNeedsAuthorization;
import com.calvovia.fireader.exceptions.EngineCommentAddException;
import com.calvovia.fireader.exceptions.EngineCommentDeleteException;
import com.calvovia.fireader.exceptions.EngineCommentException;
import com.calvovia.fireader.exceptions.EngineCommentMessagedException;
import com.calvovia.fireader.interfaces.IEngineCommentsFullListener;
import com.calvovia.fireader.widgets.WithBackButton;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class CommentsArticleFragment extends BaseArticleFragment implements IEngineCommentsFullListener, OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Scroll deltas at or below this many pixels (4dp converted) never show or hide the FAB, so
     * small jitters are ignored.
     */
    private final float CONTENT_LIST_SCROLL_THRESHOLD = Utils.dpToPixel(4);

    /**
     * Bundle keys shared by saveInstanceState and restoreInstanceState; both must use the same key
     * for each field.
     */
    private final String LOAD_ACTION = "loadAction";
    private final String LOAD_SENDER = "loadSender";
    private final String ERROR_TYPE = "errorType";
    private final String LOADED_SOURCE = "loadedSource";
    private final String PARENT_COMMENT_ID_TO_NEXT = "parentCommentIdToNext";

    /**
     * NONE when idle, INTERNET during a full reload, NEXT while a page of extra comments loads,
     * UNEXPECTED when the base class starts loading on its own. Any value other than NONE
     * suppresses the empty and error panels and hides the FAB.
     */
    private LoadAction mLoadAction = LoadAction.NONE;
    /**
     * Records which trigger started the last loadArticle call; it is saved and restored with the
     * rest of the state.
     */
    private LoadSender mLoadSender;
    private ErrorType mErrorType = ErrorType.NONE;
    /**
     * CACHE makes the top-level list open with a "probably new comments" prompt.
     * CACHE_BUT_DONT_REQUEST_REFRESH is set when the user dismisses that prompt, and INTERNET is
     * set after a network load.
     */
    private LoadedSource mLoadedSource = LoadedSource.CACHE;
    /**
     * Id of the comment whose answers are being paged in, or 0 for the top-level list.
     * createNextCommentsItem compares it to put a progress row where that list's "more" button
     * would be.
     */
    private long mParentCommentIdToNext;

    private SwipeRefreshLayout mSwipeRefresh;
    private FloatingActionButton mFAB;

    private View mError;
    private View mErrorImage;
    private TextView mErrorText;
    private Button mErrorButton;
    private View mProgress;

    private enum LoadSender {
        START, ERROR_BUTTON, SWIPE_REFRESH
    }

    private enum LoadAction {
        NONE, INTERNET, NEXT, UNEXPECTED
    }

    private enum LoadedSource {
        CACHE, CACHE_BUT_DONT_REQUEST_REFRESH, INTERNET
    }

    private enum ErrorType {
        NONE, LOAD, NOT_FOUND, PARSE, HAS_UNSUPPORTED_ELEMENTS, NEEDS_AUTHORIZATION, EMPTY
    }

    /**
     * True only when the article is loaded and has at least one top-level comment; nested answers
     * are not consulted.
     */
    private boolean hasComments() {
        Article article = getArticle();
        return article.isLoaded && article.comments.size() > 0;
    }

    /**
     * The FAB may appear only for a loaded article with no recorded error and no load in progress.
     */
    private boolean canShowFAB() {
        return getArticle().isLoaded && mErrorType == ErrorType.NONE && mLoadAction == LoadAction.NONE;
    }

    /**
     * Builds the items for one comment list and recurses into answers with nestedLevel + 1. Each
     * comment contributes a title row, its text blocks, its answers and possibly a "more" row. It
     * returns null when the article has no comments, and it also toggles list and error visibility
     * as a side effect.
     */
    private List<ContentItem> generateByComments(final ArticleComment parentComment, ArticleCommentList comments, int nestedLevel) {
        List<ContentItem> items = null;

        // hasComments looks at the article's top-level list, not the comments argument. Recursive
        // calls happen only from the else branch, so they always take the else branch too. The
        // empty panel appears only when idle, so a running load does not flash "no comments".
        if (!hasComments()) {
            if (mLoadAction == LoadAction.NONE) {
                mErrorType = ErrorType.EMPTY;
                showError(mErrorType, true);
            }
            hideList(true);
        } else {
            showList(true);
            hideError(true);
            items = new ArrayList<>();
            // The refresh prompt goes first, only at top level, only while idle, and only for
            // cache data the user has not dismissed.
            if (nestedLevel == 0 && mLoadAction == LoadAction.NONE && mLoadedSource == LoadedSource.CACHE) {
                final ContentItem item = new ContentItem(ContentType.PROBABLY_NEW_COMMENTS);
                items.add(item);

                // Confirming plays the reveal animation, marks the first item as removed, and
                // reloads from the internet with the swipe-refresh sender so the refresh spinner
                // is shown.
                item.buttonOnClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final WithBackButton button = (WithBackButton) view;
                        Utils.revealAnimatedThenPost(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, new Runnable() {
                            @Override
                            public void run() {
                                setContentChangedMode(ContentChangedMode.FIRST_REMOVED);
                                loadArticle(LoadAction.INTERNET, LoadSender.SWIPE_REFRESH);
                            }
                        }, button);
                    }
                };
                // Dismissing marks the source so the next generateByComments skips the prompt. The
                // content is then redrawn from memory without a network request.
                item.buttonOnAltClickListener = new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final WithBackButton button = (WithBackButton) view;
                        Utils.revealAnimatedThenPost(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, new Runnable() {
                            @Override
                            public void run() {
                                mLoadedSource = LoadedSource.CACHE_BUT_DONT_REQUEST_REFRESH;
                                setContentChangedMode(ContentChangedMode.FIRST_REMOVED);
                                refreshContent();
                            }
                        }, button);
                    }
                };
            }
            // The cast to int happens before the multiply, so each level adds the same rounded
            // step. For example, nestedLevel 2 gives twice the converted per-level padding, and
            // level 0 gives 0.
            int padding = nestedLevel > 0 ? nestedLevel * (int) Utils.dpToPixel(Vars.COMMENT_ANSWER_PADDING) : 0;

            for (int i = 0; i < comments.size(); ++i) {
                final ArticleComment comment = comments.get(i);

                // блок "прочесть еще комментарии" вверху
                if (comments.order == ArticleCommentList.OrderType.ASCENDING && i == 0 && comments.hasMore) {
                    // Ascending lists put the "more" row above the first comment. lastPadding
                    // takes the previous item's padding. In a nested call the items list starts
                    // empty, so it falls back to the parent level instead: nestedLevel 2 gives one
                    // step, nestedLevel 1 gives 0.
                    items.add(createNextCommentsItem(parentComment, padding, items.size() > 0 ? items.get(items.size() - 1).padding : (nestedLevel > 1 ? (nestedLevel - 1) * (int) Utils.dpToPixel(Vars.COMMENT_ANSWER_PADDING) : 0)));
                }

                // сам блок
                {
                    // The title row has id2 0, text blocks use 1..n under the same id, and "more"
                    // rows use Integer.MAX_VALUE, so each (id, id2) pair within one comment stays
                    // distinct.
                    ContentItem item = new ContentItem(ContentType.COMMENT_TITLE);
                    items.add(item);
                    item.text = comment.author;
                    item.date = comment.date;
                    item.rating = comment.rating;
                    // isMine requires a signed-in user whose profile id equals the author id;
                    // canDelete additionally needs the comment's own deletable flag.
                    item.isMine = RuntimeVars.HAS_AUTHORIZATION && comment.authorId == RuntimeVars.USER_PROFILE_ID;
                    item.canDelete = item.isMine && comment.canDelete;

                    item.padding = padding;

                    item.id = comment.id;
                    item.id2 = 0;
                    // Only authors with a positive id get a profile click listener; the others
                    // leave it unset.
                    if (comment.authorId > 0) {
                        item.buttonOnClickListener = new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showProfile(comment.authorId);
                            }
                        };
                    }
                    // The reply and delete listeners are attached to every comment, whatever
                    // isMine or canDelete say.
                    item.buttonOnAltClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showAddCommentDialog(comment);
                        }
                    };
                    item.buttonOnAltExtClickListener = new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showDeleteCommentDialog(comment);
                        }
                    };
                }
                // Null or whitespace-only text produces no text blocks, so the comment shows only
                // its title row.
                String raw = comment.text != null ? comment.text.trim() : "";

                if (raw.length() > 0) {
                    // блоки с текстом комментария
                    List<ContentItem> commentItems = generateByText(comment, raw, padding, false);

                    // Renumbers the blocks 1..n under the comment's id, replacing whatever ids
                    // generateByText assigned.
                    for (int k = 0; commentItems.size() > k; ++k) {
                        ContentItem item = commentItems.get(k);

                        item.id = comment.id;
                        item.id2 = k + 1;
                    }

                    // Flags the final text block so it can be drawn as the end of this comment's
                    // block.
                    if (commentItems.size() > 0) {
                        commentItems.get(commentItems.size() - 1).isLastInBlock = true;
                    }

                    items.addAll(commentItems);
                }

                // блоки ответов
                if (comment.answers.size() > 0) {
                    // The recursive result is never null here, because hasComments was already
                    // true for this pass.
                    items.addAll(generateByComments(comment, comment.answers, nestedLevel + 1));
                }

                // блок "прочесть еще комментарии" внизу
                if (comments.order == ArticleCommentList.OrderType.DESCENDING && i == comments.size() - 1 && comments.hasMore) {
                    // Descending lists put the "more" row after the last comment and all of its
                    // answers. Here lastPadding usually comes from the deepest answer just added.
                    items.add(createNextCommentsItem(parentComment, padding, items.size() > 0 ? items.get(items.size() - 1).padding : (nestedLevel > 1 ? (nestedLevel - 1) * (int) Utils.dpToPixel(Vars.COMMENT_ANSWER_PADDING) : 0)));
                }
            }

            // A spacer closes the top-level list only when no further page exists. Its lastPadding
            // copies the final item's padding, for example one step if the list ends with a
            // level-1 answer.
            if (nestedLevel == 0 && !comments.hasMore) {
                ContentItem item = new ContentItem(ContentType.SPACER);

                item.lastPadding = items.size() > 0 ? items.get(items.size() - 1).padding : 0;
                items.add(item);
            }
        }
        return items;
    }

    private ContentItem createNextCommentsItem(final ArticleComment parentComment, int padding, int lastPadding) {
        ContentItem item;
        // Shows a progress row instead of the button when a NEXT load is running for this same
        // list. A null parent matches the stored id 0, and any other parent must match the stored
        // id exactly.
        if (mLoadAction == LoadAction.NEXT && ((parentComment == null && mParentCommentIdToNext == 0) || (parentComment != null && mParentCommentIdToNext == parentComment.id))) {
            item = new ContentItem(ContentType.PROGRESS);
        } else {
            item = new ContentItem(ContentType.NEXT);
            // The label depends on whether the row pages top-level comments or answers to one
            // comment.
            item.text = getResources().getString(parentComment == null ? R.string.load_next_comment : R.string.load_next_answers);
            item.buttonOnClickListener = new OnClickListener() {
                @Override
                public void onClick(final View view) {
                    final WithBackButton button = (WithBackButton) view;
                    Utils.revealAnimatedThenPost(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, new Runnable() {
                        @Override
                        public void run() {
                            loadNextComments(parentComment);
                        }
                    }, button);
                }
            };
        }

        item.padding = padding;
        item.lastPadding = lastPadding;
        // The top-level "more" row carries a null id, and a nested row carries its parent's id.
        // MAX_VALUE in id2 keeps it apart from that parent's title and text rows.
        item.id = parentComment != null ? parentComment.id : null;
        item.id2 = Integer.MAX_VALUE;

        return item;
    }

    /**
     * Hiding the list also disables swipe-to-refresh, so pulling only works while the list is
     * shown.
     */
    private void hideList(boolean animated) {
        if (!animated) {
            getContentList().setVisibility(View.INVISIBLE);
        } else {
            Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, getContentList());
        }

        mSwipeRefresh.setEnabled(false);
    }

    private void showList(boolean animated) {
        if (!animated) {
            getContentList().setVisibility(View.VISIBLE);
        } else {
            Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, false, getContentList());
        }

        mSwipeRefresh.setEnabled(true);
    }

    private void hideError(boolean animated) {
        if (!animated) {
            mError.setVisibility(View.INVISIBLE);
        } else {
            Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, true, mError);
        }
    }

    /**
     * Maps each error type to a message, an optional button label and an optional image. NONE and
     * LOAD both fall to the default "not loaded" text with a repeat button.
     */
    private void showError(ErrorType type, boolean animated) {
        int message = 0;
        int button = 0;
        boolean image = false;

        switch (type) {
            case NOT_FOUND:
                message = R.string.article_not_found;
                break;
            case NEEDS_AUTHORIZATION:
                message = R.string.article_needs_authorization;
                button = R.string.action_sign_in;
                break;
            case PARSE:
            case HAS_UNSUPPORTED_ELEMENTS:
                message = R.string.article_not_parsed;
                button = R.string.action_open_in_browser;
                break;
            case EMPTY:
                message = R.string.article_no_comments;
                image = true;
                button = R.string.action_refresh;
                break;
            default:
                message = R.string.article_not_loaded;
                button = R.string.action_repeat;
                break;
        }

        mErrorText.setText(message);
        mErrorImage.setVisibility(image ? View.VISIBLE : View.INVISIBLE);

        // A zero label means there is no action, so the button is removed from the layout rather
        // than left blank.
        if (button > 0) {
            mErrorButton.setVisibility(View.VISIBLE);
            mErrorButton.setText(button);
        } else {
            mErrorButton.setVisibility(View.GONE);
        }

        if (!animated) {
            mError.setVisibility(View.VISIBLE);
        } else {
            Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, true, mError);
        }
    }

    /**
     * Also stops the swipe spinner, so one call ends both kinds of progress indicator.
     */
    private void hideLoadProgress(boolean animated) {
        if (!animated) {
            mProgress.setVisibility(View.INVISIBLE);
        } else {
            Utils.hideAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, true, mProgress);
        }

        if (mSwipeRefresh.isRefreshing()) {
            mSwipeRefresh.setRefreshing(false);
        }
    }

    /**
     * The two indicators are independent: the centre progress suits an empty screen, and the
     * spinner is for a user-initiated pull.
     */
    private void showLoadProgress(boolean progress, boolean refresh, boolean animated) {
        if (progress) {
            if (!animated) {
                mProgress.setVisibility(View.VISIBLE);
            } else {
                Utils.showAnimated(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, true, mProgress);
            }
        }

        if (refresh && !mSwipeRefresh.isRefreshing()) {
            mSwipeRefresh.setRefreshing(true);
        }
    }

    /**
     * Records the action and the sender, then goes to the network when the action is INTERNET or
     * the article is not loaded. Otherwise it replays articleReady with fromCache true.
     */
    private void loadArticle(LoadAction action, LoadSender sender) {
        mLoadAction = action;
        mLoadSender = sender;

        hideError(true);

        Article article = getArticle();

        if (action == LoadAction.INTERNET || !article.isLoaded) {
            // The centre progress is shown only when no comments are on screen, and the swipe
            // spinner only for pull-to-refresh.
            showLoadProgress(!hasComments(), sender == LoadSender.SWIPE_REFRESH, true);

            // Redraws before the request so the list reflects the running load, with the FAB
            // hidden and no empty panel.
            refreshContent();

            super.loadArticle(false);
        } else {
            articleReady(getArticle(), true);
        }
    }

    /**
     * NEEDS_AUTHORIZATION opens sign-in and parse failures open the browser. LOAD and EMPTY reload
     * from the internet; NOT_FOUND never reaches here because showError removes its button.
     */
    private void onErrorButtonClick() {
        if (mErrorType == ErrorType.NEEDS_AUTHORIZATION) {
            showSignInDialog();
        } else if (mErrorType == ErrorType.PARSE || mErrorType == ErrorType.HAS_UNSUPPORTED_ELEMENTS) {
            openInBrowser();
        } else {
            loadArticle(LoadAction.INTERNET, LoadSender.ERROR_BUTTON);
        }
    }

    private void onSwipeRefresh() {
        loadArticle(LoadAction.INTERNET, LoadSender.SWIPE_REFRESH);
    }

    private void updateFAB() {
        if (canShowFAB()) {
            // Visibility is restored first because onCreateView starts the FAB as GONE.
            mFAB.setVisibility(View.VISIBLE);
            mFAB.show();
        } else {
            mFAB.hide();
        }
    }

    private void onFABClick() {
        // Signed-in users on an article that does not need authorization get a top-level comment
        // dialog; everyone else is sent to sign-in.
        if (!isArticleNeedsAuthorization() && RuntimeVars.HAS_AUTHORIZATION) {
            showAddCommentDialog(null);
        } else {
            showSignInDialog();
        }
    }

    private void saveInstanceState(Bundle outState) {
        outState.putSerializable(LOAD_ACTION, mLoadAction);
        outState.putSerializable(LOAD_SENDER, mLoadSender);
        outState.putSerializable(ERROR_TYPE, mErrorType);
        outState.putSerializable(LOADED_SOURCE, mLoadedSource);
        outState.putLong(PARENT_COMMENT_ID_TO_NEXT, mParentCommentIdToNext);
    }

    @SuppressWarnings("ResourceType")
    private void restoreInstanceState(Bundle savedInstanceState) {
        mLoadAction = (LoadAction) savedInstanceState.getSerializable(LOAD_ACTION);
        mLoadSender = (LoadSender) savedInstanceState.getSerializable(LOAD_SENDER);
        mErrorType = (ErrorType) savedInstanceState.getSerializable(ERROR_TYPE);
        mLoadedSource = (LoadedSource) savedInstanceState.getSerializable(LOADED_SOURCE);
        mParentCommentIdToNext = savedInstanceState.getLong(PARENT_COMMENT_ID_TO_NEXT);
    }

    private void loadNextComments(ArticleComment parentComment) {
        // Stops running tasks first, then marks the NEXT load and its parent (0 for top level).
        // The redraw turns the matching "more" button into a progress row before the engine
        // request goes out.
        stopTasks();

        mLoadAction = LoadAction.NEXT;
        mParentCommentIdToNext = parentComment != null ? parentComment.id : 0;

        refreshContent();

        getEngine().loadMoreComments(getEngineTag(), getArticle(), parentComment);
    }

    @Override
    public void newCommentAdded(ArticleCommentList comments, ArticleComment comment, boolean isAnswer) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).trackEventCommentAdded(isAnswer);
        }

        refreshContent();
    }

    @Override
    public void commentDeleted(ArticleCommentList comments, ArticleComment comment) {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseActivity) {
            ((BaseActivity) activity).trackEventCommentDeleted();
        }

        refreshContent();
    }

    @Override
    public void moreCommentsReady(ArticleCommentList comments) {
        mLoadAction = LoadAction.NONE;

        refreshContent();
    }

    @Override
    public void commentException(ArticleCommentList comments, final EngineCommentException exception) {
        // Clearing NEXT restores the "more" button. Messaged exceptions show their own text,
        // others a generic add, delete or load error.
        mLoadAction = LoadAction.NONE;

        refreshContent();

        if (exception instanceof EngineCommentMessagedException) {
            Toast.makeText(getActivity(), exception.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            int message = exception instanceof EngineCommentAddException ? R.string.error_while_adding_new_comment
                    : exception instanceof EngineCommentDeleteException ? R.string.error_while_deleting_comment : R.string.error_while_loading_more_comments;

            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void articleReady(Article article, boolean fromCache) {
        super.articleReady(article, fromCache);
        if (getActivity() == null || getActivity().isFinishing() || article != getArticle())
            return;

        mLoadAction = LoadAction.NONE;
        mErrorType = ErrorType.NONE;
        mLoadedSource = !fromCache ? LoadedSource.INTERNET : LoadedSource.CACHE;

        hideLoadProgress(true);

        refreshContent();
    }

    @Override
    public void articleException(Article article, EngineArticleException exception) {
        super.articleException(article, exception);
        if (getActivity() == null || getActivity().isFinishing() || article != getArticle())
            return;

        mLoadAction = LoadAction.NONE;

        if (exception instanceof EngineArticleLoadNotFoundException) {
            mErrorType = ErrorType.NOT_FOUND;
        } else if (exception instanceof EngineArticleParseNeedsAuthorization) {
            mErrorType = ErrorType.NEEDS_AUTHORIZATION;
        } else if (exception instanceof EngineArticleParseException) {
            mErrorType = exception instanceof EngineArticleHasUnsupportedElements ? ErrorType.HAS_UNSUPPORTED_ELEMENTS : ErrorType.PARSE;
        } else {
            mErrorType = ErrorType.LOAD;
        }

        hideLoadProgress(true);

        refreshContent();
    }

    @Override
    protected void onContentListScrolled(int dx, int dy) {
        super.onContentListScrolled(dx, dy);

        if (isLastItemShowing()) {
            if (canShowFAB()) {
                mFAB.show();
            }
        } else if (Math.abs(dy) > CONTENT_LIST_SCROLL_THRESHOLD) {
            if (canShowFAB() && dy < 0) {
                mFAB.show();
            } else {
                mFAB.hide();
            }
        }
    }

    @Override
    protected void onUnexpectedArticleLoadingStarted() {
        mErrorType = ErrorType.NONE;
        mLoadAction = LoadAction.UNEXPECTED;

        if (getView() != null) {
            hideError(true);

            if (!hasComments()) {
                showLoadProgress(true, false, true);
            } else {
                refreshContent();
            }

            updateFAB();
        }
    }

    @Override
    protected void calcSizes() {
        super.calcSizes();

        mErrorText.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_SUBHEAD);
        mErrorButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, RuntimeVars.TEXT_SIZE_BUTTON);
    }

    @Override
    protected int getFragmentLayoutResId() {
        return R.layout.fragment_comments_article;
    }

    @Override
    protected boolean hasHeader() {
        return false;
    }

    @Override
    protected List<ContentItem> generateContent() {
        updateFAB();

        List<ContentItem> items = null;

        if (!getArticle().isLoaded && mErrorType != ErrorType.NONE) {
            if (mLoadAction == LoadAction.NONE) {
                showError(mErrorType, true);
            }
        } else {
            mImages.clear();
            items = generateByComments(null, getArticle().comments, 0);
        }

        return items;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        // swipe refresh layout
        mSwipeRefresh = (SwipeRefreshLayout) layout.findViewById(R.id.swipeRefresh);

        // FAB
        mFAB = (FloatingActionButton) layout.findViewById(R.id.fab);

        mError = layout.findViewById(R.id.error);
        mErrorImage = layout.findViewById(R.id.errorImage);
        mErrorText = (TextView) layout.findViewById(R.id.errorText);
        mErrorButton = (Button) layout.findViewById(R.id.errorButton);

        mProgress = layout.findViewById(R.id.progress);

        mSwipeRefresh.setOnRefreshListener(this);
        Utils.customizeSwipeRefreshLayoutColors(mSwipeRefresh);

        mFAB.setVisibility(View.GONE);
        mFAB.setOnClickListener(this);

        mErrorButton.setOnClickListener(this);

        // Everything starts hidden without animation; later state decides what appears.
        hideList(false);
        hideLoadProgress(false);
        hideError(false);

        init();
        startEngine();

        if (savedInstanceState != null) {
            restoreInstanceState(savedInstanceState);
        }

        // A saved NEXT load is resumed only if its parent can still be found, or if it was the
        // top-level list; otherwise the action resets to NONE.
        if (mLoadAction == LoadAction.NEXT && getArticle().isLoaded) {
            ArticleComment parentComment = mParentCommentIdToNext > 0 ? getArticle().comments.getCommentById(mParentCommentIdToNext, true) : null;

            if (mParentCommentIdToNext == 0 || parentComment != null) {
                loadNextComments(parentComment);
            } else {
                mLoadAction = LoadAction.NONE;
            }
        } else {
            // A saved INTERNET load restarts with the START sender. An unloaded article shows only
            // the centre progress until articleReady or articleException arrives, and a loaded one
            // renders at once.
            if (mLoadAction == LoadAction.INTERNET) {
                loadArticle(LoadAction.INTERNET, LoadSender.START);
            } else if (!getArticle().isLoaded) {
                showLoadProgress(true, false, true);
            } else {
                refreshContent();
            }
        }

        updateFAB();

        return layout;
    }

    @Override
    public void onRefresh() {
        onSwipeRefresh();
    }

    @Override
    public void onClick(View view) {
        // The FAB and the error button share this listener and are told apart by view id.
        switch (view.getId()) {
            case R.id.fab:
                onFABClick();
                break;
            case R.id.errorButton:
                onErrorButtonClick();
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        saveInstanceState(outState);

        super.onSaveInstanceState(outState);
    }

    /**
     * A null comment means a top-level comment on the post: commentId 0, and a message built from
     * the article title instead of the comment author.
     */
    protected void showAddCommentDialog(ArticleComment comment) {
        AddCommentDialog dialog = new AddCommentDialog();

        Bundle args = new Bundle();

        args.putInt("requestCode", Vars.ADD_COMMENT);
        args.putString("dialogMessage", comment != null ? getResources().getString(R.string.comment_to_comment_message, comment.author) : getResources().getString(R.string.comment_to_post_message, getArticle().title));
        args.putString("dialogOk", getResources().getString(R.string.action_comment));
        args.putLong("commentId", comment != null ? comment.id : 0);

        dialog.setArguments(args);

        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    /**
     * The comment must be non-null; its id tells the dialog which comment to delete.
     */
    protected void showDeleteCommentDialog(ArticleComment comment) {
        DeleteCommentDialog dialog = new DeleteCommentDialog();

        Bundle args = new Bundle();

        args.putInt("requestCode", Vars.DELETE_COMMENT);
        args.putString("dialogMessage", getResources().getString(R.string.confirm_delete_comment));
        args.putString("dialogOk", getResources().getString(R.string.action_delete));
        args.putLong("commentId", comment.id);

        dialog.setArguments(args);

        dialog.show(getActivity().getSupportFragmentManager(), null);
    }
}
