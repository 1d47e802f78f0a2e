/*
 * Builds the scrolling content of a single article screen: an optional header, items made from the
 * article's text, then a tail of test and comment buttons, an error panel or a progress row. The
 * tail depends on two pieces of state, the pending load action and the last error type.
 * loadArticle, articleReady, articleException and onUnexpectedArticleLoadingStarted set them and
 * then call refreshContent, and generateContent reads them. Both are saved to the instance state
 * and restored in onCreateView after init and startEngine, and an INTERNET action that was pending
 * when the state was saved starts the load again.
 */
package com.calvovia.fireader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.RuntimeVars;
import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.Versions;
import com.calvovia.fireader.exceptions.EngineArticleException;
import com.calvovia.fireader.exceptions.EngineArticleHasUnsupportedElements;
import com.calvovia.fireader.exceptions.EngineArticleLoadNotFoundException;
import com.calvovia.fireader.exceptions.EngineArticleParseException;
import com.calvovia.fireader.exceptions.EngineArticleParseNeedsAuthorization;
import com.calvovia.fireader.widgets.WithBackButton;

import java.util.ArrayList;
import java.util.List;

// контент статьи
public class ContentArticleFragment extends BaseArticleFragment {
  private final String LOAD_ACTION = "loadAction";
  private final String ERROR_TYPE = "errorType";

  protected boolean mHideArticleHeader = false;

  /**
   * NONE means no load started by this screen is pending; generateContent shows the error panel
   * only while this is NONE.
   */
  private LoadAction mLoadAction = LoadAction.NONE;
  private ErrorType mErrorType = ErrorType.NONE;

  /**
   * Clears the previous error before refreshing, so generateContent draws the progress row rather
   * than the old error panel; only then does it ask the base class to load.
   */
  private void loadArticle(LoadAction loadAction) {
    mLoadAction = loadAction;
    mErrorType = ErrorType.NONE;

    refreshContent();
    super.loadArticle(false);
  }

  private void restoreInstanceState(Bundle savedInstanceState) {
    mLoadAction = (LoadAction) savedInstanceState.getSerializable(LOAD_ACTION);
    mErrorType = (ErrorType) savedInstanceState.getSerializable(ERROR_TYPE);
  }

  private void saveInstanceState(Bundle outState) {
    outState.putSerializable(LOAD_ACTION, mLoadAction);
    outState.putSerializable(ERROR_TYPE, mErrorType);
  }

  /**
   * The base handler always runs first; the rest is skipped when the activity is gone or
   * finishing, or when the callback is for an article other than the current one.
   */
  @Override
  public void articleException(Article article, EngineArticleException exception) {
    super.articleException(article, exception);

    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    } else if (article != getArticle()) {
      return;
    }

    // Clearing the action lets generateContent show the error panel for the error type chosen
    // below.
    mLoadAction = LoadAction.NONE;

    int message;
    if (exception instanceof EngineArticleLoadNotFoundException) {
      mErrorType = ErrorType.NOT_FOUND;
      message = R.string.article_not_found;
    } else if (exception instanceof EngineArticleParseNeedsAuthorization) {
      mErrorType = ErrorType.NEEDS_AUTHORIZATION;
      message = R.string.article_needs_authorization_toast;
    } else if (exception instanceof EngineArticleParseException) {
      // The unsupported-elements test is reached only for exceptions that are also
      // EngineArticleParseException; both types lead to the same toast.
      mErrorType = (exception instanceof EngineArticleHasUnsupportedElements) ? ErrorType.HAS_UNSUPPORTED_ELEMENTS : ErrorType.PARSE;
      message = R.string.article_not_parsed_toast;
    } else {
      mErrorType = ErrorType.LOAD;
      message = R.string.article_not_loaded;
    }

    refreshContent();
    // A loaded article gets the comments tail instead of the error panel, so for it the toast is
    // the only visible notice of the failure.
    if (article.isLoaded) {
      Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void articleReady(Article article, boolean isCached) {
    super.articleReady(article, isCached);

    if (getActivity() == null || getActivity().isFinishing()) {
      return;
    } else if (article != getArticle()) {
      return;
    }

    // Success clears both states, so an earlier error panel cannot reappear on the next refresh.
    mLoadAction = LoadAction.NONE;
    mErrorType = ErrorType.NONE;

    refreshContent();
  }

  @Override
  protected List<ContentItem> generateContent() {
    mImages.clear();

    List<ContentItem> items = null;

    final Article article = getArticle();

    // shortText2 wins over shortText; fullText, and source only when fullText exists, are appended
    // with a newline only if text precedes them, e.g. shortText2 " Intro " and fullText "Body"
    // with no source give "Intro\nBody".
    String content = "";
    if (article.shortText2 != null) {
      content += article.shortText2.trim();
    } else if (article.shortText != null) {
      content += article.shortText.trim();
    }

    if (article.fullText != null) {
      content += ((content.length() > 0) ? "\n" : "") + article.fullText.trim();

      if (article.source != null) {
        content += ((content.length() > 0) ? "\n" : "") + article.source.trim();
      }
    }

    if (content.length() > 0) {
      items = generateByText(article, content, 0, false);
    }

    // generateByText may return null, and text may be empty; an empty list keeps the header and
    // tail logic working.
    if (items == null) {
      items = new ArrayList<>();
    }

    // The header goes to index 0 so it stays ahead of the text items added above.
    if (!mHideArticleHeader) {
      ContentItem articleHeader = new ContentItem(ContentType.HEADER);
      items.add(0, articleHeader);

      articleHeader.image = article.preview;
      // Title "Cats" with num "2" gives "Cats 2"; an empty num gives "Cats"; a null or empty title
      // gives "" even when num is set.
      articleHeader.text = (article.title != null && article.title.length() > 0) ? ((article.num != null
          && article.num.length() > 0) ? String.format("%s %s", article.title.trim(), article.num.trim()) : article.title.trim()) : "";
      articleHeader.text2 = (article.author != null && article.author.length() > 0) ? article.author.trim() : "";

      // The author button gets a listener only for a positive authorId.
      if (article.authorId > 0) {
        articleHeader.buttonOnClickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showProfile(article.authorId);
          }
        };
      }
    }

    // Tail choice: a loaded article gets an optional test button plus the comments button; an
    // error with no pending action gets the error panel; anything else, such as a load in
    // progress, gets the progress row.
    if (article.isLoaded) {
      if (article.isTest) {
        ContentItem withButton = new ContentItem(ContentType.TAKE_THE_TEST);
        items.add(withButton);

        withButton.buttonOnClickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            openInInnerBrowser();
          }
        };
      }

      ContentItem withButton = new ContentItem(ContentType.NEXT);
      items.add(withButton);
      withButton.text = getResources().getString(R.string.show_article_comments);

      withButton.buttonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showComments();
        }
      };
    } else if (mErrorType != ErrorType.NONE && mLoadAction == LoadAction.NONE) {
      ContentItem errorPanel = new ContentItem(ContentType.ERROR);
      items.add(errorPanel);

      if (mErrorType == ErrorType.NOT_FOUND) {
        errorPanel.text = getResources().getString(R.string.article_not_found);
      } else if (mErrorType == ErrorType.NEEDS_AUTHORIZATION) {
        errorPanel.text = getResources().getString(R.string.article_needs_authorization);
        errorPanel.buttonText = getResources().getString(R.string.action_sign_in);

        errorPanel.buttonOnClickListener = new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            showSignInDialog();
          }
        };
      } else {
        // Parse and unsupported-element errors offer opening in the browser, since retrying the
        // load would fail the same way; plain load errors offer a retry.
        boolean parseError = mErrorType == ErrorType.PARSE || mErrorType == ErrorType.HAS_UNSUPPORTED_ELEMENTS;

        final int message = parseError ? R.string.article_not_parsed : R.string.article_not_loaded;
        errorPanel.text = getResources().getString(message);

        final int buttonText = parseError ? R.string.action_open_in_browser : R.string.action_repeat;
        errorPanel.buttonText = getResources().getString(buttonText);

        final boolean finalParseError = parseError;
        errorPanel.buttonOnClickListener = new View.OnClickListener() {
          @Override
          public void onClick(final View v) {
            if (!finalParseError) {
              // The clicked view is cast to WithBackButton, so the panel's button view must be of
              // that type; the reload runs only after the reveal animation.
              Utils.revealAnimatedThenPost(RuntimeVars.SHOW_HIDE_VIEW_ANIMATION_DURATION, new Runnable() {
                @Override
                public void run() {
                  loadArticle(LoadAction.INTERNET);
                }
              }, (WithBackButton) v);
            } else {
              openInBrowser();
            }
          }
        };
      }
    } else {
      items.add(new ContentItem(ContentType.PROGRESS));
    }

    return items;
  }

  @Override
  protected int getFragmentLayoutResId() {
    return R.layout.fragment_content_article;
  }

  @Override
  protected boolean hasHeader() {
    return !mHideArticleHeader;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // On Lollipop and later, a one-shot pre-draw listener resumes the activity's postponed enter
    // transition once the layout is ready to draw, then removes itself.
    final View fragmentLayout = super.onCreateView(inflater, container, savedInstanceState);

    if (Versions.isLollipop()) {
      fragmentLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
          fragmentLayout.getViewTreeObserver().removeOnPreDrawListener(this);
          getActivity().startPostponedEnterTransition();
          return true;
        }
      });
    }

    // The flag must be read before the bar visibility is set and before refreshContent builds the
    // header.
    Bundle arguments = getArguments();
    if (arguments != null) {
      if (arguments.containsKey("hideArticleHeader")) {
        mHideArticleHeader = arguments.getBoolean("hideArticleHeader");
      }
    }

    View statusBar = fragmentLayout.findViewById(R.id.statusBar);
    View actionBar = fragmentLayout.findViewById(R.id.actionBar);
    View toolbarGradient = fragmentLayout.findViewById(R.id.toolbarGradient);

    // With the header shown, the bars are GONE and the gradient is visible; with it hidden, the
    // bars stay INVISIBLE and keep their space. Only statusBar is null-checked.
    if (statusBar != null) {
      statusBar.setVisibility(!mHideArticleHeader ? View.GONE : View.INVISIBLE);
    }

    actionBar.setVisibility(!mHideArticleHeader ? View.GONE : View.INVISIBLE);
    toolbarGradient.setVisibility(!mHideArticleHeader ? View.VISIBLE : View.GONE);

    init();
    startEngine();

    // Restoring after init and startEngine lets a load that was in flight when the state was saved
    // be restarted; otherwise the restored state is only rendered.
    if (savedInstanceState != null) {
      restoreInstanceState(savedInstanceState);
    }

    if (mLoadAction == LoadAction.INTERNET) {
      loadArticle(mLoadAction);
    } else {
      refreshContent();
    }

    return fragmentLayout;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    saveInstanceState(outState);
    super.onSaveInstanceState(outState);
  }

  /**
   * A load started elsewhere is marked UNEXPECTED, so the progress row shows instead of an error;
   * the refresh is skipped while there is no view.
   */
  @Override
  protected void onUnexpectedArticleLoadingStarted() {
    mErrorType = ErrorType.NONE;
    mLoadAction = LoadAction.UNEXPECTED;

    if (getView() != null) {
      refreshContent();
    }
  }

  private enum LoadAction {
    NONE,
    INTERNET,
    UNEXPECTED
  }

  private enum ErrorType {
    NONE,
    LOAD,
    NOT_FOUND,
    PARSE,
    HAS_UNSUPPORTED_ELEMENTS,
    NEEDS_AUTHORIZATION
  }
}
