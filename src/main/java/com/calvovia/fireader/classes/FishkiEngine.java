/*
 * Loads, parses, caches and merges content for a feed reader, and reports each result to the
 * registered listeners. Each public call builds a background task that fetches HTML or bytes
 * through the network loader or the file cache and parses them. The task then passes the result to
 * a private callback, which updates the shared lists and notifies every listener that implements
 * the matching sub-interface. Each task registers itself in tasks when built and leaves through
 * onEnd, so stop, stopAll and dispose can cancel work by tag, and a cancelled task never reaches
 * its callback. Results from loaders that report needCache are written back by save tasks that run
 * without waiting. setParser must come before setDomain, setUserId or any load, because parser
 * starts null.
 */
package com.calvovia.fireader.classes;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.calvovia.fireader.exceptions.EngineArticleException;
import com.calvovia.fireader.exceptions.EngineArticleHasUnsupportedElements;
import com.calvovia.fireader.exceptions.EngineArticleLoadException;
import com.calvovia.fireader.exceptions.EngineArticleLoadNotFoundException;
import com.calvovia.fireader.exceptions.EngineArticleParseException;
import com.calvovia.fireader.exceptions.EngineArticleParseNeedsAuthorization;
import com.calvovia.fireader.exceptions.EngineCommentAddException;
import com.calvovia.fireader.exceptions.EngineCommentDeleteException;
import com.calvovia.fireader.exceptions.EngineCommentException;
import com.calvovia.fireader.exceptions.EngineCommentLoadException;
import com.calvovia.fireader.exceptions.EngineCommentMessagedException;
import com.calvovia.fireader.exceptions.EngineCommentParseException;
import com.calvovia.fireader.exceptions.EngineFavoritesException;
import com.calvovia.fireader.exceptions.EnginePageEmptyException;
import com.calvovia.fireader.exceptions.EnginePageException;
import com.calvovia.fireader.exceptions.EnginePageLoadException;
import com.calvovia.fireader.exceptions.EnginePageParseNeedsAuthorization;
import com.calvovia.fireader.exceptions.EngineProfileException;
import com.calvovia.fireader.exceptions.EngineProfileLoadException;
import com.calvovia.fireader.exceptions.EngineProfileParseException;
import com.calvovia.fireader.exceptions.EngineSignInException;
import com.calvovia.fireader.exceptions.EngineSignInWrongDataException;
import com.calvovia.fireader.exceptions.EngineVideoException;
import com.calvovia.fireader.exceptions.EngineVideoPreviewLoadException;
import com.calvovia.fireader.interfaces.CacheManager;
import com.calvovia.fireader.interfaces.Disposable;
import com.calvovia.fireader.interfaces.IEngineArticleListener;
import com.calvovia.fireader.interfaces.IEngineCommentAddListener;
import com.calvovia.fireader.interfaces.IEngineCommentDeleteListener;
import com.calvovia.fireader.interfaces.IEngineCommentListener;
import com.calvovia.fireader.interfaces.IEngineFavoritesListener;
import com.calvovia.fireader.interfaces.IEngineListener;
import com.calvovia.fireader.interfaces.IEngineMoreCommentsListener;
import com.calvovia.fireader.interfaces.IEnginePageListener;
import com.calvovia.fireader.interfaces.IEngineProfileListener;
import com.calvovia.fireader.interfaces.IEngineSignInListener;
import com.calvovia.fireader.interfaces.IEngineVideoPreviewListener;
import com.calvovia.fireader.interfaces.UpdatableVersion;
import com.calvovia.fireader.loaders.FileLoader;
import com.calvovia.fireader.loaders.HtmlLoader;
import com.calvovia.fireader.loaders.Loader;
import com.calvovia.fireader.loaders.LoaderCache;
import com.calvovia.fireader.loaders.LoaderExt;
import com.calvovia.fireader.loaders.LoaderNotFoundException;
import com.calvovia.fireader.parsers.JsonParser;
import com.calvovia.fireader.parsers.Parser;
import com.calvovia.fireader.parsers.ParserExt;
import com.calvovia.fireader.parsers.ParserHtmlComments;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The public list fields are the engine's shared state: callers read them directly, while the
 * callbacks below rewrite them after each task.
 */
public class FishkiEngine {

    /**
     * The migration threshold of 4 in updateVersion matches this value.
     */
    public static final int VERSION = 4;

    /**
     * Upper bound on loadedArticles; once two are held, updateLoadedArticles evicts and clears the
     * oldest entry before adding another.
     */
    private static final int MAX_LOADED_ARTICLES = 2;
    /**
     * Cap on the merged feed: page 1 trims overflow from the end of articles, and later pages trim
     * it from the front.
     */
    private static final int MAX_ARTICLES = 500;
    /**
     * Cap passed to ArticleCommentList.truncate after every comment merge; the truncate mode
     * depends on which path merged the comments.
     */
    private static final int MAX_COMMENTS = 2000;

    /**
     * Answer codes from parseSignInAnswer: SignInTask maps WRONG_DATA to
     * EngineSignInWrongDataException, and only OK counts as success.
     */
    private static final int SIGN_IN_ANSWER_OK = 5;
    private static final int SIGN_IN_ANSWER_WRONG_DATA = 2;

    /**
     * Guarded by synchronizing on the list itself; every add, remove and notification loop takes
     * that lock.
     */
    private final List<IEngineListener> listeners = new ArrayList<IEngineListener>();

    /**
     * loader and loaderExt hold the same HtmlLoader object, seen through two interfaces;
     * cacheLoader reads and writes the on-disk cache.
     */
    private Loader loader;
    private FileLoader cacheLoader;
    /**
     * parser is the site parser installed by setParser; cacheParser and parserExt hold one
     * JsonParser, which reads cached articles and profiles and also handles the comment, message
     * and sign-in replies.
     */
    private Parser parser;
    private Parser cacheParser;
    /**
     * Filled only when the parser given to setParser also implements ParserHtmlComments; while it
     * is null, addNewComment and loadMoreComments do nothing.
     */
    private ParserHtmlComments parserHtmlComments;
    private ParserExt parserExt;
    private LoaderExt loaderExt;
    private CacheManager cacheManager;

    /**
     * The current feed selection. The fields start empty rather than null, so the equalsIgnoreCase
     * calls in their setters and in isSectionGirls work before any setter has run.
     */
    private String section = "";
    private String rubric = "";
    private String searchQuery = "";

    /**
     * signInDomain is read by SignInTask on its background thread; domain is only stored here and
     * forwarded by setDomain.
     */
    private String signInDomain = "";
    private String domain = "";

    /**
     * EngineTasks that are still running, guarded by synchronizing on the list; the save tasks are
     * plain AsyncTasks and never appear here.
     */
    private final List<EngineTask> tasks = new ArrayList<EngineTask>();

    private VisitedManager visited;
    private FavoritesManager favorites;

    /**
     * Index n-1 holds page number n, and pageGenerated fills gaps with null, so size() equals the
     * highest page number reached and next() asks for size()+1.
     */
    public List<Page> pages = new ArrayList<Page>();
    /**
     * The merged feed, newest first, holding at most one entry per name, where names are compared
     * after trimming and without regard to case.
     */
    public List<Article> articles = new ArrayList<Article>();
    /**
     * The articles opened most recently, ordered from least to most recent.
     */
    public List<Article> loadedArticles = new ArrayList<Article>();
    /**
     * The same object as favorites, so this list always shows the manager's current contents.
     */
    public List<Article> favoritesArticles;

    /**
     * Only the cache manager comes from outside; parser and parserHtmlComments stay null until
     * setParser installs them.
     */
    public FishkiEngine(CacheManager cacheManager) {
        this.cacheManager = cacheManager;
        loader = new HtmlLoader();
        // The cast means the network loader must implement LoaderExt for construction to succeed.
        loaderExt = (LoaderExt) loader;
        cacheLoader = new FileLoader(this.cacheManager);
        parser = null;
        parserHtmlComments = null;
        parserExt = new JsonParser();
        // The same JSON parser object also serves as the parser for cached articles and profiles.
        cacheParser = parserExt;
        visited = new VisitedManager();
        favorites = new FavoritesManager();
        favoritesArticles = favorites;
    }

    /**
     * Called from the EngineTask constructor, so a task is listed as soon as it is built, even if
     * execute is never called.
     */
    private void addTask(EngineTask engineTask) {
        synchronized (tasks) {
            tasks.add(engineTask);
        }
    }

    /**
     * cacheArticle is the object the caller passed to loadArticle and still holds. On success the
     * parsed content is copied into that object instead of replacing it, so every existing
     * reference sees the loaded text.
     */
    private void articleGenerated(Loader loader, Article cacheArticle, Article article, EngineArticleException exception) {
        if (article != null && cacheArticle != null && exception == null) {
            cacheArticle.assignLoadedArticle(article);
            cacheArticle.isLoaded = true;
            // The visited and favorite flags come from the managers, not from the parsed data.
            cacheArticle.isVisited = visited.contains(cacheArticle.name);
            cacheArticle.isFavorite = favorites.contains(cacheArticle.name);
            // Uses OLDEST mode, like newCommentAdded and AddNewCommentTask; moreCommentsGenerated
            // uses NEWEST.
            cacheArticle.comments.truncate(MAX_COMMENTS, ArticleCommentList.TruncateMode.OLDEST);
            // The article is written back only while caching is on and the loader asks for it;
            // listeners receive the negated needCache as the second argument of articleReady.
            if (cacheManager.isActive() && loader.needCache()) {
                new SaveArticleTask(cacheLoader, cacheArticle).execute();
            }
            // Moves the article to the newest slot of loadedArticles, which can clear the oldest
            // loaded article.
            updateLoadedArticles(cacheArticle);
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineArticleListener) {
                        ((IEngineArticleListener) listener).articleReady(cacheArticle, !loader.needCache());
                    }
                }
            }
        } else {
            // This branch is also reached with a null exception when the task produced no article
            // and recorded no error, for example when parseArticle returns null and the page does
            // not need authorization.
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineArticleListener) {
                        ((IEngineArticleListener) listener).articleException(cacheArticle, exception);
                    }
                }
            }
        }
    }

    /**
     * Empties only the feed and the page list; loadedArticles and favorites are kept. The null
     * checks guard the public fields, which callers can reassign.
     */
    private void clearLists() {
        if (articles != null) {
            articles.clear();
        }
        if (pages != null) {
            pages.clear();
        }
    }

    /**
     * getListByCommentId finds the list that holds the comment, whether top-level or nested
     * answers, so removal works at any depth. When no list is found, the failure branch runs even
     * without an exception, and listeners may receive a null list.
     */
    private void commentDeleted(Article article, ArticleComment deletingComment, EngineCommentException exception) {
        ArticleCommentList comments =
                deletingComment != null && article != null
                        ? article.comments.getListByCommentId(deletingComment.id)
                        : null;
        if (comments != null && exception == null) {
            comments.remove(deletingComment);
            // Unlike articles and profiles, the article is saved after a comment change whenever
            // caching is on, with no needCache check.
            if (cacheManager.isActive()) {
                new SaveArticleTask(cacheLoader, article).execute();
            }
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineCommentDeleteListener) {
                        ((IEngineCommentDeleteListener) listener).commentDeleted(comments, deletingComment);
                    }
                }
            }
        } else {
            // Failures go to IEngineCommentListener, not to the delete listener that receives
            // successes.
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineCommentListener) {
                        ((IEngineCommentListener) listener).commentException(comments, exception);
                    }
                }
            }
        }
    }

    /**
     * A null list or any exception is reported to favorites listeners as a failure; otherwise they
     * receive the list.
     */
    private void favoritesGenerated(List<Article> articles, EngineFavoritesException exception) {
        if (articles != null && exception == null) {
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineFavoritesListener) {
                        ((IEngineFavoritesListener) listener).favoritesReady(articles);
                    }
                }
            }
        } else {
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineFavoritesListener) {
                        ((IEngineFavoritesListener) listener).favoritesException(exception);
                    }
                }
            }
        }
    }

    /**
     * Returns the first feed entry whose trimmed name matches without regard to case, or null; for
     * example " News " matches "news". pageGenerated uses it to decide which page-1 articles are
     * new.
     */
    private Article getArticleByName(String name) {
        Article result = null;
        for (int i = 0; i < articles.size(); i++) {
            Article article = articles.get(i);
            if (article.name.trim().toLowerCase().equalsIgnoreCase(
                    name.trim().toLowerCase())) {
                result = article;
                break;
            }
        }
        return result;
    }

    /**
     * Same match as getArticleByName, but scans from the end; pageGenerated uses it for later
     * pages, whose articles are appended at the tail of the feed.
     */
    private Article getLastArticleByName(String name) {
        Article result = null;
        for (int i = articles.size() - 1; i >= 0; i--) {
            Article article = articles.get(i);
            if (article.name.trim().toLowerCase().equalsIgnoreCase(
                    name.trim().toLowerCase())) {

                result = article;
                break;
            }
        }
        return result;
    }

    /**
     * Wraps any loader failure in EngineCommentLoadException, keeping only the message; the
     * original exception is not attached as a cause.
     */
    private byte[] loaderLoadMoreComments(LoaderExt loaderExt, long articleId, long commentId, long oldestCommentId) throws EngineCommentException {
        try {
            return loaderExt.loadMoreComments(articleId, commentId, oldestCommentId);
        } catch (Exception e) {
            throw new EngineCommentLoadException(e.getMessage());
        }
    }

    /**
     * Decodes the reply with the platform default charset. A non-blank server message takes
     * precedence over parsing and is thrown as EngineCommentMessagedException. A positive
     * commentId selects parseAnswers for that comment's replies, and zero selects parseComments
     * for the top level.
     */
    private ArticleCommentList loaderParseMoreComments(ParserExt parserExt, ParserHtmlComments parserHtmlComments, long commentId, byte[] bytes) throws EngineCommentException {
        try {
            String html = new String(bytes, 0, bytes.length);
            String message = parserExt.parseMessage(html);
            if (message != null && !message.trim().isEmpty()) {
                throw new EngineCommentMessagedException(message);
            }
            return commentId > 0
                    ? parserExt.parseAnswers(commentId, html, parserHtmlComments)
                    : parserExt.parseComments(html, parserHtmlComments);
        } catch (Exception e) {
            // Rethrown unchanged so callers can tell a server message from a transport or parse
            // error; every other failure becomes EngineCommentLoadException.
            if (e instanceof EngineCommentMessagedException) {
                throw (EngineCommentMessagedException) e;
            }
            throw new EngineCommentLoadException(e.getMessage());
        }
    }

    /**
     * comments is the existing list the batch was requested for, and moreComments is the new
     * batch. The batch is appended and the list trimmed in NEWEST mode, the opposite of the other
     * comment paths.
     */
    private void moreCommentsGenerated(Article article, ArticleCommentList comments, ArticleCommentList moreComments, EngineCommentException exception) {
        if (comments != null && moreComments != null && exception == null) {
            comments.append(moreComments);
            comments.truncate(MAX_COMMENTS, ArticleCommentList.TruncateMode.NEWEST);
            if (cacheManager.isActive()) {
                new SaveArticleTask(cacheLoader, article).execute();
            }
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineMoreCommentsListener) {
                        ((IEngineMoreCommentsListener) listener).moreCommentsReady(comments);
                    }
                }
            }
        } else {
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineCommentListener) {
                        ((IEngineCommentListener) listener).commentException(comments, exception);
                    }
                }
            }
        }
    }

    /**
     * The target list is the reply's answers when replying, otherwise the article's top-level
     * comments. synchronizeWith merges the freshly loaded list into that target instead of
     * replacing it, and listeners learn whether the new comment was a reply.
     */
    private void newCommentAdded(
            Article article,
            ArticleComment replyComment,
            ArticleCommentList loadedComments,
            ArticleComment addedComment,
            EngineCommentException exception) {
        ArticleCommentList comments = null;
        if (replyComment != null) {
            comments = replyComment.answers;
        } else if (article != null) {
            comments = article.comments;
        }
        if (comments != null && article != null && loadedComments != null && addedComment != null && exception == null) {
            comments.synchronizeWith(loadedComments);
            comments.truncate(MAX_COMMENTS, ArticleCommentList.TruncateMode.OLDEST);
            if (cacheManager.isActive()) {
                new SaveArticleTask(cacheLoader, article).execute();
            }
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineCommentAddListener) {
                        ((IEngineCommentAddListener) listener).newCommentAdded(comments, addedComment, replyComment != null);
                    }
                }
            }
        } else {
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineCommentListener) {
                        ((IEngineCommentListener) listener).commentException(comments, exception);
                    }
                }
            }
        }

    }

    /**
     * Merges a parsed page into the shared feed. Page 1 is treated as the top of the list: unseen
     * articles are prepended, and if none of its articles were already known, the feed is
     * replaced. Later pages append unseen articles and drop every stored page after their own
     * number. pageReady receives the number of articles actually added.
     */
    private void pageGenerated(Loader loader, int number, Page page, String html, EnginePageException exception) {
        if (page != null && exception == null) {
            // Checked before advertisements are removed, so a page made only of adverts passes
            // this test.
            if (page.articles.size() == 0) {
                synchronized (listeners) {
                    for (IEngineListener listener : listeners) {
                        if (listener instanceof IEnginePageListener) {
                            ((IEnginePageListener) listener).pageException(page, new EnginePageEmptyException());
                        }
                    }
                }
            } else {
                // Only page 1 of a non-search feed is cached, as raw HTML. The section is mapped
                // the same way as in next and refresh, so the key written here is the one refresh
                // checks with pageExists.
                if (html != null && html.length() > 0 && cacheManager.isActive() && loader.needCache() && number == 1 && !isSectionSearch()) {
                    String sectionName = !isSectionGirls() ? section : "";
                    SavePageTask savePageTask = new SavePageTask(cacheLoader, sectionName, rubric, number);
                    savePageTask.execute(html);
                }
                for (int i = 0; i < page.articles.size(); i++) {
                    Article article = page.articles.get(i);
                    // Adverts are dropped before merging; i-- keeps the index on the item that
                    // slid into the removed slot.
                    if (article.isAdvertisementInternal || article.isAdvertisementExternal) {
                        page.articles.remove(i);
                        i--;
                    }
                }
                List<Article> insertedArticles = new ArrayList<Article>();
                if (number == 1) {
                    // isNewList stays true only when no article of the page is already in the
                    // feed. With feed [C, D] and page [A, B, C], it becomes false and [A, B] is
                    // prepended, giving [A, B, C, D]; page [X, Y] clears everything first and
                    // leaves [X, Y]. A page emptied by advert removal also counts as new and
                    // clears the lists.
                    boolean isNewList = true;
                    for (int i = 0; i < page.articles.size(); i++) {
                        Article article = page.articles.get(i);
                        if (getArticleByName(article.name) != null) {
                            isNewList = false;
                        } else {
                            insertedArticles.add(article);
                        }
                    }
                    if (isNewList) {
                        clearLists();
                    }
                    if (insertedArticles.size() > 0) {
                        // Prepended as a block, so the page's own order is kept at the top of the
                        // feed.
                        articles.addAll(0, insertedArticles);
                    }
                    // Overflow is cut from the end, which drops the oldest entries.
                    while (articles.size() > MAX_ARTICLES) {
                        articles.remove(articles.size() - 1);
                    }
                } else {
                    // Loading page n discards the pages after it; with five pages stored and n =
                    // 3, indices 3 and 4 are removed.
                    while (number < pages.size()) {
                        pages.remove(number);
                    }
                    // Walking backwards and inserting at index 0 keeps the page's order in
                    // insertedArticles while skipping names already in the feed.
                    for (int i = page.articles.size() - 1; i >= 0; i--) {
                        Article article = page.articles.get(i);
                        Article lastArticle = getLastArticleByName(article.name);
                        if (lastArticle == null) {
                            insertedArticles.add(0, article);
                        }
                    }
                    if (insertedArticles.size() > 0) {
                        articles.addAll(insertedArticles);
                    }
                    // Here overflow is cut from the front, so the page just appended survives.
                    while (articles.size() > MAX_ARTICLES) {
                        articles.remove(0);
                    }
                }
                // Only newly inserted articles get their flags set; articles already in the feed
                // keep theirs.
                for (Article insertedArticle : insertedArticles) {
                    insertedArticle.isVisited = visited.contains(insertedArticle.name);
                    insertedArticle.isFavorite = favorites.contains(insertedArticle.name);
                }
                // Pads with null so that index number-1 exists; loading page 3 into an empty list
                // adds three nulls and then sets index 2.
                while (number > pages.size()) {
                    pages.add(null);
                }
                pages.set(number - 1, page);
                synchronized (listeners) {
                    for (IEngineListener listener : listeners) {
                        if (listener instanceof IEnginePageListener) {
                            ((IEnginePageListener) listener).pageReady(page, insertedArticles.size());
                        }
                    }
                }
            }
        } else {
            // page may be null here, as on the synchronous cache miss in refresh.
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEnginePageListener) {
                        ((IEnginePageListener) listener).pageException(page, exception);
                    }
                }
            }
        }
    }

    /**
     * A userId of 0 is treated as a failure even when a profile was parsed.
     */
    private void profileGenerated(Loader loader, long userId, Profile profile, EngineProfileException exception) {
        if (userId != 0 && profile != null && exception == null) {
            if (cacheManager.isActive() && loader.needCache()) {
                SaveProfileTask saveProfileTask = new SaveProfileTask(cacheLoader, profile);
                saveProfileTask.execute();
            }
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineProfileListener) {
                        ((IEngineProfileListener) listener).profileReady(userId, profile, !loader.needCache());
                    }
                }
            }
        } else {
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineProfileListener) {
                        ((IEngineProfileListener) listener).profileException(userId, exception);
                    }
                }
            }
        }
    }

    /**
     * Takes Object so it serves both onEnd and loadFirstPage; removing a task that is not listed
     * does nothing.
     */
    private void removeTask(Object engineTask) {
        synchronized (tasks) {
            tasks.remove(engineTask);
        }
    }

    /**
     * Success needs a non-null true result and no exception; a null or false result is reported as
     * a failure, possibly with a null exception.
     */
    private void signInDone(UserLogin userLogin, Boolean signInResult, EngineSignInException exception) {
        if (userLogin != null && signInResult != null && signInResult && exception == null) {
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineSignInListener) {
                        ((IEngineSignInListener) listener).signInReady(userLogin);
                    }
                }
            }
        } else {
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineSignInListener) {
                        ((IEngineSignInListener) listener).signInException(userLogin, exception);
                    }
                }
            }
        }
    }

    /**
     * With a null tag, every task not flagged nonCancellable is cancelled; with a tag, only
     * matching cancellable tasks are. AsyncTask then calls onCancelled, which calls onEnd, and
     * that second removal finds nothing.
     */
    private void stopTasks(String tag) {
        synchronized (tasks) {
            if (tag == null) {
                // The index stays put after a removal because the remaining tasks shift down into
                // it; it advances only past tasks flagged nonCancellable.
                int i = 0;
                while (tasks.size() > i) {
                    EngineTask task = tasks.get(i);

                    if (!task.nonCancellable) {
                        task.cancel(true);
                        tasks.remove(0);
                    } else {
                        i++;
                    }
                }
            } else {
                // Iterates backwards so that removals don't move tasks still to be checked; the
                // tasks need a non-null tag for equals.
                for (int i = tasks.size() - 1; i >= 0; i--) {
                    EngineTask task = tasks.get(i);
                    if (task.tag.equals(tag) && !task.nonCancellable) {
                        task.cancel(true);
                        tasks.remove(i);
                    }
                }
            }
        }
    }

    /**
     * Everything up to and including the first "://" is cut before the value is stored as the
     * image name, leaving only host and path. The image is attached to the video and passed to
     * listeners. A null or empty URL counts as a failure even without an exception.
     */
    private void videoPreviewGenerated(ArticleVideo video, String previewUrl, EngineVideoException exception) {
        if (video != null && previewUrl != null && previewUrl.length() != 0 && exception == null) {
            int indexProtocol = previewUrl.toLowerCase().indexOf("://");
            if (indexProtocol >= 0) {
                previewUrl = previewUrl.substring(indexProtocol + 3);
            }
            ArticleImage articleImage = new ArticleImage();
            articleImage.name = previewUrl;
            video.preview = articleImage;
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineVideoPreviewListener) {
                        ((IEngineVideoPreviewListener) listener).videoPreviewReady(video, articleImage);
                    }
                }
            }
        } else {
            synchronized (listeners) {
                for (IEngineListener listener : listeners) {
                    if (listener instanceof IEngineVideoPreviewListener) {
                        ((IEngineVideoPreviewListener) listener).videoPreviewException(video, exception);
                    }
                }
            }
        }
    }

    /**
     * Duplicates are detected with equals, so a listener added twice is notified once.
     */
    public void addListener(IEngineListener listener) {
        synchronized (listeners) {
            if (listeners.indexOf(listener) < 0) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Does nothing, and tells no listener, until setParser has installed a ParserHtmlComments. A
     * null replyComment posts a top-level comment.
     */
    public void addNewComment(String tag, Article article, ArticleComment replyComment, ArticleComment addedComment) {
        if (loaderExt != null && parserExt != null && parserHtmlComments != null) {
            AddNewCommentTask engineTask =
                    new AddNewCommentTask(
                            tag,
                            loaderExt,
                            parserExt,
                            parserHtmlComments,
                            article,
                            replyComment,
                            addedComment);
            engineTask.execute();
        }
    }

    /**
     * Tasks are cancelled before the lists are emptied, so no running page task refills them
     * afterwards.
     */
    public void clear() {
        stopTasks(null);
        clearLists();
    }

    /**
     * Only feed articles get their flag reset; articles held elsewhere, such as in loadedArticles,
     * keep the old flag.
     */
    public void clearFavorites() {
        for (Article article :
                articles) {
            article.isFavorite = false;
        }
        favorites.clear();
        favorites.save();
    }

    /**
     * As with favorites, only feed articles get their flag reset before the store is emptied and
     * saved.
     */
    public void clearVisited() {
        for (Article article :
                articles) {
            article.isVisited = false;
        }
        visited.clear();
        visited.save();
    }

    /**
     * Does nothing when the extended loader or parser is missing; the outcome arrives through
     * commentDeleted.
     */
    public void deleteComment(String tag, Article article, ArticleComment comment) {
        if (loaderExt != null && parserExt != null) {
            DeleteCommentTask engineTask =
                    new DeleteCommentTask(tag, loaderExt, parserExt, article, comment);
            engineTask.execute();
        }
    }

    /**
     * Listeners are dropped first, so no later callback reaches them. The loaders are disposed
     * only if they implement Disposable.
     */
    public void dispose() {
        synchronized (listeners) {
            listeners.clear();
        }
        stopTasks(null);
        clearLists();
        if (loader != null && (loader instanceof Disposable)) {
            ((Disposable) loader).dispose();
        }
        if (cacheLoader != null && (cacheLoader instanceof Disposable)) {
            ((Disposable) cacheLoader).dispose();
        }
    }

    /**
     * Looks in loadedArticles, then the feed, then favorites, comparing names without regard to
     * case and without trimming. When nothing matches, it returns a new Article holding only the
     * name, which is added to no list and is ready for loadArticle.
     */
    public Article getArticle(String name) {
        for (Article article : loadedArticles) {
            if (article.name.equalsIgnoreCase(name)) {
                return article;
            }
        }
        for (Article article : articles) {
            if (article.name.equalsIgnoreCase(name)) {
                return article;
            }
        }
        for (Article article : favoritesArticles) {
            if (article.name.equalsIgnoreCase(name)) {
                return article;
            }
        }
        Article newArticle = new Article();
        newArticle.name = name;
        return newArticle;
    }

    public String getDomain() {
        return domain;
    }

    public Parser getParser() {
        return parser;
    }

    public String getSection() {
        return section;
    }

    /**
     * The girls section is sent to the loaders and the cache as an empty section name in next,
     * refresh and pageGenerated.
     */
    public boolean isSectionGirls() {
        return section.equalsIgnoreCase("girls");
    }

    /**
     * The search section switches next and refresh to LoadSearchPageTask and turns off page
     * caching in pageGenerated.
     */
    public boolean isSectionSearch() {
        return section.equalsIgnoreCase("search");
    }

    /**
     * Uses the network loader and the site parser when forced or when the cache lacks the article,
     * and otherwise the cache loader with the JSON cacheParser. Either way the result reaches
     * articleGenerated for the same article object.
     */
    public void loadArticle(String tag, Article article, boolean forceOnline) {
        if (forceOnline || !cacheLoader.articleExists(article)) {
            LoadArticleTask engineTask =
                    new LoadArticleTask(tag, loader, parser, parserExt, parserHtmlComments, article);
            engineTask.execute();
        } else {
            LoadArticleTask engineTask =
                    new LoadArticleTask(tag, cacheLoader, cacheParser, parserExt, parserHtmlComments, article);
            engineTask.execute();
        }
    }

    /**
     * Runs synchronously: listeners are notified on the calling thread before this returns.
     */
    public void loadFavorites() {
        favoritesGenerated(favoritesArticles, null);
    }

    /**
     * Loads page 1 of the default section and rubric, both empty, and returns it without touching
     * the feed, the pages or the listeners. A load or parse error is rethrown; a null HTML reply
     * returns null.
     */
    public Page loadFirstPage() throws EnginePageException {
        // The constructor registers the task in tasks, hence the removal right after.
        LoadPageTask wrapper = new LoadPageTask("", loader, parser, "", "");
        removeTask(wrapper); // задача выполняется синхронно, в списке задач она не нужна
        // doInBackground is called directly, so the loading and parsing run on the calling thread.
        Page page = wrapper.doInBackground(1);
        if (wrapper.exception != null) {
            throw wrapper.exception;
        }
        // убираем из страницы баннеры
        if (page != null) {
            int i = 0;
            while (i < page.articles.size()) {
                Article article = page.articles.get(i);
                if (article.isAdvertisementInternal || article.isAdvertisementExternal) {
                    page.articles.remove(i);
                    // The i-- here and the i++ below cancel out after a removal, so the next item
                    // is checked at the same index.
                    i--;
                }
                i++;
            }
            for (Article article : page.articles) {
                article.isVisited = visited.contains(article.name);
                article.isFavorite = favorites.contains(article.name);
            }
        }
        return page;
    }

    /**
     * A null replyComment fetches more top-level comments, otherwise more answers to that comment.
     * The request is keyed by the oldest comment already in the target list.
     */
    public void loadMoreComments(String tag, Article article, ArticleComment replyComment) {
        if (loaderExt != null && parserExt != null && parserHtmlComments != null) {
            LoadMoreCommentsTask engineTask =
                    new LoadMoreCommentsTask(tag, loaderExt, parserExt, parserHtmlComments, article, replyComment);
            engineTask.execute();
        }
    }

    /**
     * Same choice as loadArticle: the network is used when forced or when no cached profile
     * exists, otherwise the cache loader with the JSON parser.
     */
    public void loadProfile(String tag, long userId, boolean forceOnline) {
        if (forceOnline || !cacheLoader.profileExists(userId)) {
            LoadProfileTask engineTask = new LoadProfileTask(tag, loader, parser);
            engineTask.execute(userId);
        } else {
            LoadProfileTask engineTask = new LoadProfileTask(tag, cacheLoader, cacheParser);
            engineTask.execute(userId);
        }
    }

    /**
     * Both the site parser and the JSON parser go to the task; which one reads the reply depends
     * on whether OembedManager knows an oembed URL for the video.
     */
    public void loadVideoPreview(String tag, ArticleVideo video) {
        if (loaderExt != null && parserExt != null) {
            LoadVideoPreviewTask engineTask =
                    new LoadVideoPreviewTask(tag, loaderExt, parser, parserExt);
            engineTask.execute(video);
        }
    }

    /**
     * Requests page pages.size()+1: with pages 1 and 2 stored, page 3 is loaded and pageGenerated
     * appends its new articles.
     */
    public void next(String tag) {
        if (isSectionSearch()) {
            if (loaderExt != null) {
                LoadSearchPageTask engineTask = new LoadSearchPageTask(tag, loaderExt, parser, searchQuery);
                engineTask.execute(pages.size() + 1);
            }
        } else {
            String sectionName = !isSectionGirls() ? section : "";
            LoadPageTask engineTask = new LoadPageTask(tag, loader, parser, sectionName, rubric);
            engineTask.execute(pages.size() + 1);
        }
    }

    /**
     * Search always goes online. Otherwise page 1 comes from the network when forced, or from the
     * cache when a copy exists. If neither applies, the failure is reported synchronously through
     * pageGenerated with a null page.
     */
    public void refresh(String tag, boolean forceOnline) {
        if (isSectionSearch()) {
            if (loaderExt != null) {
                LoadSearchPageTask engineTask = new LoadSearchPageTask(tag, loaderExt, parser, searchQuery);
                engineTask.execute(1);
            }
        } else {
            String sectionName = !isSectionGirls() ? section : "";
            if (forceOnline) {
                LoadPageTask engineTask = new LoadPageTask(tag, loader, parser, sectionName, rubric);
                engineTask.execute(1);
            } else {
                if (cacheLoader.pageExists(sectionName, rubric, 1)) {
                    LoadPageTask engineTask =
                            new LoadPageTask(tag, cacheLoader, parser, sectionName, rubric);
                    engineTask.execute(1);
                } else {
                    pageGenerated(loader,
                            1,
                            null,
                            null,
                            new EnginePageLoadException("There isn't page number 1 in cache."));
                }
            }
        }
    }

    public void removeListener(IEngineListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Updates every feed entry whose name matches after trimming and lowercasing; the passed
     * object's own flag changes only if it is one of them. The favorites store is saved only when
     * membership actually changes.
     */
    public void setArticleFavorite(Article article, boolean isFavorite) {
        if (article != null) {
            for (Article engineArticle : articles) {
                if (engineArticle.name.trim().toLowerCase().equals(
                        article.name.trim().toLowerCase())) {
                    engineArticle.isFavorite = isFavorite;
                }
            }
            if (isFavorite) {
                if (!favorites.contains(article.name)) {
                    favorites.add(article);
                    favorites.save();
                }
            } else {
                if (favorites.contains(article.name)) {
                    favorites.removeByName(article.name);
                    favorites.save();
                }
            }
        }
    }

    /**
     * Sets the flag on the passed object only, not on feed entries with the same name; the store
     * is saved only on a real change.
     */
    public void setArticleVisited(Article article, boolean isVisited) {
        if (article != null) {
            article.isVisited = isVisited;
            if (isVisited) {
                if (!visited.contains(article.name)) {
                    visited.add(article.name);
                    visited.save();
                }
            } else {
                if (visited.contains(article.name)) {
                    visited.remove(article.name);
                    visited.save();
                }
            }
        }
    }

    /**
     * Pushes the domain to both loaders and both parsers. parser must already be set, since a null
     * parser here throws NullPointerException.
     */
    public void setDomain(String domain) {
        this.domain = domain;
        loader.setDomain(domain);
        cacheLoader.setDomain(domain);
        parser.setDomain(domain);
        parserExt.setDomain(domain);
    }

    /**
     * A parser that does not implement ParserHtmlComments leaves any earlier parserHtmlComments in
     * place.
     */
    public void setParser(Parser parser) {
        this.parser = parser;
        if (parser instanceof ParserHtmlComments) {
            parserHtmlComments = (ParserHtmlComments) parser;
        }
    }

    /**
     * A change, ignoring case, empties the feed and the pages so that the next load starts a fresh
     * list; setting the same rubric keeps them.
     */
    public void setRubric(String rubric) {
        if (!this.rubric.equalsIgnoreCase(rubric)) {
            this.rubric = rubric;
            clearLists();
        }
    }

    /**
     * Same rule as setRubric: only a real change of the query, ignoring case, clears the lists.
     */
    public void setSearchQuery(String searchQuery) {
        if (!this.searchQuery.equalsIgnoreCase(searchQuery)) {
            this.searchQuery = searchQuery;
            clearLists();
        }
    }

    /**
     * Same rule as setRubric; switching to or from search or girls also changes how next and
     * refresh load pages.
     */
    public void setSection(String section) {
        if (!this.section.equalsIgnoreCase(section)) {
            this.section = section;
            clearLists();
        }
    }

    public void setSignInDomain(String signInDomain) {
        this.signInDomain = signInDomain;
    }

    /**
     * Sets the id on every loader and parser field. loader and loaderExt are one object, and so
     * are parserExt and cacheParser, so those objects receive it twice. setParser must be called
     * first.
     */
    public void setUserId(String userId) {
        loader.setUserId(userId);
        loaderExt.setUserId(userId);
        cacheLoader.setUserId(userId);
        parser.setUserId(userId);
        parserExt.setUserId(userId);
        cacheParser.setUserId(userId);
    }

    /**
     * The result arrives through signInDone; the domain sent is the value of signInDomain when the
     * background work runs.
     */
    public void signIn(String tag, UserLogin userLogin) {
        if (loaderExt != null && parserExt != null) {
            SignInTask engineTask = new SignInTask(tag, loaderExt, parserExt);
            engineTask.execute(userLogin);
        }
    }

    /**
     * Cancels only the cancellable tasks that were started with this tag.
     */
    public void stop(String tag) {
        stopTasks(tag);
    }

    public void stopAll() {
        stopTasks(null);
    }

    /**
     * Keeps recently opened articles in order of use. A known article moves to the end; a new one
     * first evicts from the front until there is room, and each evicted article is cleared. With
     * [A, B] and C opened, A is cleared and the list becomes [B, C]; reopening B then gives [C,
     * B].
     */
    public void updateLoadedArticles(Article article) {
        if (loadedArticles.contains(article)) {
            loadedArticles.remove(article);
        } else {
            while (loadedArticles.size() >= MAX_LOADED_ARTICLES) {
                Article oldArticle = loadedArticles.remove(0);
                oldArticle.clear();
            }
        }
        loadedArticles.add(article);
    }

    /**
     * Migrates state from versions below 4: the cache loader and both managers run their own
     * upgrade, a new VisitedManager replaces the old one, and the app's external files directory
     * is erased on a background thread.
     */
    public void updateVersion(Context context, int oldVersion) {
        if (oldVersion < 4) {
            if (cacheLoader instanceof UpdatableVersion) {
                ((UpdatableVersion) cacheLoader).updateVersion(oldVersion);
            }
            visited.updateVersion(oldVersion);
            favorites.updateVersion(oldVersion);
            // Only visited is rebuilt; favorites keeps its instance, which favoritesArticles also
            // refers to.
            visited = new VisitedManager();
        }
        if (oldVersion < 4) {
            String state = Environment.getExternalStorageState();
            // External storage is touched only when it is mounted, and getExternalFilesDir may
            // return null, which is checked.
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                final File dir = context.getExternalFilesDir(null);
                if (dir != null && dir.exists()) {
                    // The erase runs without being awaited, so updateVersion returns before the
                    // directory is empty.
                    Thread eraseThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Utils.eraseDir(dir.getPath(), true);
                        }
                    });
                    eraseThread.start();
                }
            }
        }
    }

    /**
     * Posts a comment and returns the refreshed list for its target. The list parsed from the post
     * reply comes first, then older comments fetched by a second request are appended.
     * Cancellation is checked between network steps, and any error, including one from the second
     * request, sends newCommentAdded down its failure branch.
     */
    private class AddNewCommentTask extends EngineTask<Void, Void, ArticleCommentList> {

        private Article article;
        private ArticleComment replyToComment;
        private ArticleComment addingComment;
        private EngineCommentException exception;
        private LoaderExt loader;
        private ParserExt parser;
        private ParserHtmlComments parserHtmlComments;

        public AddNewCommentTask(String tag, LoaderExt loader, ParserExt parser, ParserHtmlComments parserHtmlComments, Article article, ArticleComment replyToComment, ArticleComment addingComment) {
            super(tag);
            this.loader = loader;
            this.parser = parser;
            this.parserHtmlComments = parserHtmlComments;
            this.article = article;
            this.replyToComment = replyToComment;
            this.addingComment = addingComment;
        }

        @Override
        protected ArticleCommentList doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            // 0 marks a top-level comment; a positive id targets that comment's answers.
            long replyToCommentId = replyToComment != null ? replyToComment.id : 0;
            byte[] bytes = null;
            try {
                bytes = loader.addNewComment(article.id, replyToCommentId, addingComment.text);
            } catch (Exception e) {
                exception = new EngineCommentAddException(e.getMessage());
            }
            if (isCancelled()) {
                return null;
            }
            ArticleCommentList comments = null;
            if (bytes != null) {
                try {
                    String html = new String(bytes, 0, bytes.length);
                    // A non-blank server message is reported as EngineCommentMessagedException and
                    // nothing is parsed.
                    String message = parser.parseMessage(html);
                    if (message != null && !message.trim().isEmpty()) {
                        throw new EngineCommentMessagedException(message);
                    }
                    // The id the server assigned is written into the caller's comment object from
                    // this background thread.
                    addingComment.id = parser.parseNewCommentInsertId(html);
                    comments = replyToCommentId > 0
                            ? parser.parseAnswers(replyToCommentId, html, parserHtmlComments)
                            : parser.parseComments(html, parserHtmlComments);
                } catch (Exception e) {
                    if (e instanceof EngineCommentMessagedException) {
                        exception = (EngineCommentMessagedException) e;
                    } else {
                        exception = new EngineCommentAddException(e.getMessage());
                    }
                }
            }
            if (isCancelled()) {
                return null;
            }
            if (comments != null) {
                bytes = null;
                try {
                    // Fetches the comments that are older than the oldest one in the post reply.
                    bytes = loaderLoadMoreComments(loader, article.id, replyToCommentId, comments.getOldest().id);
                } catch (Exception e) {
                    if (e instanceof EngineCommentException) {
                        exception = (EngineCommentException) e;
                    } else {
                        exception = new EngineCommentAddException(e.getMessage());
                    }
                }
                if (isCancelled()) {
                    return null;
                }
                if (bytes != null) {
                    try {
                        comments.append(loaderParseMoreComments(parser, parserHtmlComments, replyToCommentId, bytes));
                        comments.truncate(MAX_COMMENTS, ArticleCommentList.TruncateMode.OLDEST);
                    } catch (Exception e) {
                        if (e instanceof EngineCommentException) {
                            exception = (EngineCommentException) e;
                        } else {
                            exception = new EngineCommentAddException(e.getMessage());
                        }
                    }
                }
            }
            return comments;
        }

        @Override
        protected void onPostExecute(ArticleCommentList comments) {
            if (exception != null) {
                Log.e("FiReader", exception.getMessage(), exception);
            }
            onEnd();
            if (isCancelled()) {
                return;
            }
            // Passes the reply target so newCommentAdded picks either the answers list or the
            // top-level list.
            newCommentAdded(article, replyToComment, comments, addingComment, exception);
        }
    }

    /**
     * Sends the delete request; a reply carrying a non-blank message becomes
     * EngineCommentMessagedException. commentDeleted decides from the exception field and the
     * comment, not from the returned flag.
     */
    private class DeleteCommentTask extends EngineTask<Void, Void, Boolean> {

        private Article article;
        private ArticleComment deletingComment;
        private EngineCommentException exception;
        private LoaderExt loader;
        private ParserExt parser;

        public DeleteCommentTask(String tag, LoaderExt loader, ParserExt parser, Article article, ArticleComment comment) {
            super(tag);
            this.loader = loader;
            this.parser = parser;
            this.article = article;
            this.deletingComment = comment;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (isCancelled()) {
                return false;
            }
            byte[] bytes = null;
            try {
                bytes = loader.deleteComment(deletingComment.id);
            } catch (Exception e) {
                exception = new EngineCommentDeleteException(e.getMessage());
            }
            if (isCancelled()) {
                return false;
            }
            if (bytes != null) {
                try {
                    String html = new String(bytes, 0, bytes.length);
                    String message = parser.parseMessage(html);
                    if (message != null && !message.trim().isEmpty()) {
                        throw new EngineCommentMessagedException(message);
                    }
                    return true;
                } catch (Exception e) {
                    if (e instanceof EngineCommentMessagedException) {
                        exception = (EngineCommentMessagedException) e;
                    } else {
                        exception = new EngineCommentDeleteException(e.getMessage());
                    }
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (exception != null) {
                Log.e("FiReader", exception.getMessage(), exception);
            }
            onEnd();
            if (isCancelled()) {
                return;
            }
            commentDeleted(article, deletingComment, exception);
        }
    }

    /**
     * mArticle is the caller's article and supplies the name to load; the parsed article is a
     * separate object that articleGenerated merges into it.
     */
    private class LoadArticleTask extends EngineTask<Void, Void, Article> {

        private Article mArticle;
        private EngineArticleException mException;
        private Loader mLoader;
        private Parser mParser;
        private ParserExt mParserExt;
        private ParserHtmlComments mParserHtmlComments;

        public LoadArticleTask(String tag, Loader loader, Parser parser, ParserExt parserExt, ParserHtmlComments parserHtmlComments, Article article) {
            super(tag);
            mLoader = loader;
            mParser = parser;
            mParserExt = parserExt;
            mParserHtmlComments = parserHtmlComments;
            mArticle = article;
        }

        @Override
        protected Article doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            Article article = null;
            String html = null;
            try {
                html = mLoader.loadArticle(mArticle.name);
            } catch (Exception e) {
                // A not-found error is kept distinct, so listeners can tell a missing article from
                // other load failures.
                if (e instanceof LoaderNotFoundException) {
                    mException = new EngineArticleLoadNotFoundException(e.getMessage());
                } else {
                    mException = new EngineArticleLoadException(e.getMessage());
                }
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            if (html != null) {
                try {
                    // Checked first: an article with unsupported elements is reported without
                    // being parsed.
                    if (mParser.parseHasUnsupportedElements(html)) {
                        mException = new EngineArticleHasUnsupportedElements("Article contains unsupported elements");
                    } else {
                        article = mParser.parseArticle(html);
                        if (article == null) {
                            if (mParser.parseNeedsAuthorization(html)) {
                                mException = new EngineArticleParseNeedsAuthorization("Article needs authorization");
                            }
                        } else {
                            // An article counts as empty when shortText2 and fullText together are
                            // blank; the throw lands in the catch below as
                            // EngineArticleParseException.
                            String articleText = "";
                            if (article.shortText2 != null) {
                                articleText += article.shortText2;
                            }
                            if (article.fullText != null) {
                                articleText += article.fullText;
                            }
                            if (articleText.trim().length() == 0) {
                                throw new Exception("Article is empty");
                            }
                            // Errors other than LoaderNotFoundException fall through to the outer
                            // catch and discard the whole article.
                            if (article.comments.size() == 0 && mLoader instanceof LoaderExt) {// если нет комментов в статье
                                try {// пробуем загрузить их отдельно (если поддерживается)
                                    byte[] bytes = ((LoaderExt)mLoader).loadArticleComments(article.id);
                                    if (bytes != null) {
                                        html = new String(bytes, 0, bytes.length);
                                        mParserExt.parseArticleComments(html, mParserHtmlComments, article.comments);
                                    }
                                } catch (LoaderNotFoundException e) {// Ну нет компонента комментов - не проблема
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    mException = new EngineArticleParseException(e.getMessage());
                    article = null;
                }
            }
            return article;
        }

        @Override
        protected void onPostExecute(Article article) {
            if (mException != null) {
                Log.e("FiReader", mException.getMessage(), mException);
            }
            onEnd();
            if (isCancelled()) {
                return;
            }
            // Both the caller's article and the parsed one are passed, so the result is copied
            // into the caller's object.
            articleGenerated(mLoader, mArticle, article, mException);
        }
    }

    /**
     * The field comments is the target list being extended, while onPostExecute's parameter of the
     * same name is the new batch; moreCommentsGenerated receives both.
     */
    private class LoadMoreCommentsTask extends EngineTask<Void, Void, ArticleCommentList> {

        private Article article;
        private ArticleComment parentComment;
        private ArticleCommentList comments;
        private EngineCommentException exception;
        private LoaderExt loader;
        private ParserExt parser;
        private ParserHtmlComments parserHtmlComments;

        public LoadMoreCommentsTask(String tag, LoaderExt loader, ParserExt parser, ParserHtmlComments parserHtmlComments, Article article, ArticleComment parentComment) {
            super(tag);
            this.loader = loader;
            this.parser = parser;
            this.parserHtmlComments = parserHtmlComments;
            this.article = article;
            this.parentComment = parentComment;
        }

        @Override
        protected ArticleCommentList doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            long parentCommentId = parentComment != null ? parentComment.id : 0;
            byte[] bytes = null;
            try {
                // Chosen inside the try, so a failure while reading the oldest comment is caught
                // and reported as a load error.
                comments = (parentComment != null ? parentComment.answers : article.comments);
                bytes = loaderLoadMoreComments(loader, article.id, parentCommentId, comments.getOldest().id);
            } catch (Exception e) {
                if (e instanceof EngineCommentException) {
                    exception = (EngineCommentException) e;
                } else {
                    exception = new EngineCommentLoadException(e.getMessage());
                }
            }
            if (isCancelled()) {
                return null;
            }
            if (bytes != null) {
                try {
                    return loaderParseMoreComments(parser, parserHtmlComments, parentCommentId, bytes);
                } catch (Exception e) {
                    if (e instanceof EngineCommentException) {
                        exception = (EngineCommentException) e;
                    } else {
                        exception = new EngineCommentParseException(e.getMessage());
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArticleCommentList comments) {
            if (exception != null) {
                Log.e("FiReader", exception.getMessage(), exception);
            }
            onEnd();
            if (isCancelled()) {
                return;
            }
            moreCommentsGenerated(
                    article,
                    this.comments,
                    comments,
                    exception);
        }
    }

    /**
     * number and html are kept in fields for onPostExecute: pageGenerated needs the page number to
     * place the page and the raw HTML to cache page 1.
     */
    private class LoadPageTask extends EngineTask<Integer, Void, Page> {

        private String section;
        private String rubric;
        private String html;
        private int number;
        private EnginePageException exception;
        private Loader loader;
        private Parser parser;

        public LoadPageTask(String tag, Loader loader, Parser parser, String section, String rubric) {
            super(tag);
            this.loader = loader;
            this.parser = parser;
            this.section = section;
            this.rubric = rubric;
        }

        @Override
        protected Page doInBackground(Integer... params) {
            if (isCancelled()) {
                return null;
            }
            Page page = null;
            html = "";
            try {
                number = params[0];
                html = loader.loadPage(section, rubric, number);
            } catch (Exception e) {
                exception = new EnginePageLoadException(e.getMessage());
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            if (html != null) {
                try {
                    page = parser.parsePage(html);
                    // An empty page counts as an authorization failure only when the parser says
                    // so; otherwise it goes on, and pageGenerated reports
                    // EnginePageEmptyException. A null page from parsePage ends in the catch as a
                    // load exception.
                    if (page.articles.size() == 0) {
                        if (parser.parseNeedsAuthorization(html)) {
                            exception = new EnginePageParseNeedsAuthorization("Page needs authorization");
                            page = null;
                        }
                    }
                } catch (Exception e) {
                    exception = new EnginePageLoadException(e.getMessage());
                    page = null;
                }
            }
            return page;
        }

        @Override
        protected void onPostExecute(Page page) {
            if (exception != null) {
                Log.e("FiReader", exception.getMessage(), exception);
            }
            onEnd();
            if (isCancelled()) {
                return;
            }
            pageGenerated(this.loader, number, page, html, exception);
        }
    }

    /**
     * mUserId is stored for onPostExecute; a load failure returns at once, and a parse failure
     * leaves a null profile with EngineProfileParseException.
     */
    private class LoadProfileTask extends EngineTask<Long, Void, Profile> {

        private Parser mParser;
        private Loader mLoader;
        private long mUserId;
        private EngineProfileException mException;

        public LoadProfileTask(String tag, Loader loader, Parser parser) {
            super(tag);
            mLoader = loader;
            mParser = parser;
        }

        @Override
        protected Profile doInBackground(Long... params) {
            if (isCancelled()) {
                return null;
            }
            Profile profile = null;
            String html = null;
            try {
                mUserId = params[0];
                html = mLoader.loadProfile(mUserId);
            } catch (Exception e) {
                mException = new EngineProfileLoadException(e.getMessage());
                return profile;
            }
            if (isCancelled()) {
                return null;
            }
            if (html != null) {
                try {
                    profile = mParser.parseProfile(html);
                } catch (Exception e) {
                    mException = new EngineProfileParseException(e.getMessage());
                }
            }
            return profile;
        }

        @Override
        protected void onPostExecute(Profile profile) {
            if (mException != null) {
                Log.e("FiReader", mException.getMessage(), mException);
            }
            onEnd();
            if (isCancelled()) {
                return;
            }
            profileGenerated(mLoader, mUserId, profile, mException);
        }
    }

    /**
     * Loads search results through the extended loader. Unlike LoadPageTask it has no
     * authorization check, and pageGenerated never caches its HTML because it skips caching in the
     * search section.
     */
    private class LoadSearchPageTask extends EngineTask<Integer, Void, Page> {

        private String searchQuery;
        private String html;
        private int number;
        private EnginePageException exception;
        private LoaderExt loader;
        private Parser parser;

        public LoadSearchPageTask(String tag, LoaderExt loader, Parser parser, String searchQuery) {
            super(tag);
            this.loader = loader;
            this.parser = parser;
            this.searchQuery = searchQuery;
        }

        @Override
        protected Page doInBackground(Integer... params) {
            if (isCancelled()) {
                return null;
            }
            Page page = null;
            html = "";
            try {
                number = params[0];
                html = loader.loadSearchPage(searchQuery, number);
            } catch (Exception e) {
                exception = new EnginePageLoadException(e.getMessage());
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            if (html != null) {
                try {
                    page = parser.parsePage(html);
                } catch (Exception e) {
                    exception = new EnginePageLoadException(e.getMessage());
                }
            }
            return page;
        }

        @Override
        protected void onPostExecute(Page page) {
            if (exception != null) {
                Log.e("FiReader", exception.getMessage(), exception);
            }
            onEnd();
            if (isCancelled()) {
                return;
            }
            pageGenerated(loader, number, page, html, exception);
        }
    }

    /**
     * Finds a thumbnail URL for a video. With a known oembed URL, the reply is read by the oembed
     * parser; otherwise the video's own name is fetched and read by the site parser. An empty name
     * gives a null result with no exception.
     */
    private class LoadVideoPreviewTask extends EngineTask<ArticleVideo, Void, String> {

        private Parser parser;
        private Parser oembedParser;
        private LoaderExt loader;
        private EngineVideoException exception;
        private ArticleVideo video;

        public LoadVideoPreviewTask(String tag, LoaderExt loader, Parser parser, Parser oembedParser) {
            super(tag);
            this.loader = loader;
            this.parser = parser;
            this.oembedParser = oembedParser;
        }

        @Override
        protected String doInBackground(ArticleVideo... params) {
            String videoPreviewUrl = null;
            if (isCancelled()) {
                return null;
            }
            video = params[0];
            String oembedUrl = OembedManager.getOembedUrl(video.name);
            boolean hasOembedUrl = oembedUrl != null && oembedUrl.length() > 0;
            if (!hasOembedUrl) {
                oembedUrl = video.name;
                Log.w("FiReader", String.format("Can't get oembed url by video: %s", video.name));
            }
            if (oembedUrl == null || oembedUrl.length() == 0) {
                return null;
            }
            if (isCancelled()) {
                return null;
            }
            byte[] bytes = null;
            try {
                bytes = loader.loadBytes(oembedUrl);
            } catch (Exception e) {
                exception = new EngineVideoPreviewLoadException(e.getMessage());
            }
            if (bytes != null) {
                try {
                    String html = new String(bytes, 0, bytes.length);
                    videoPreviewUrl = 
                        hasOembedUrl
                            ? oembedParser.parseImageThumbnailUrl(html)
                            : parser.parseImageThumbnailUrl(html);
                } catch (Exception e) {
                    exception = new EngineVideoPreviewLoadException(e.getMessage());
                }
            }
            return videoPreviewUrl;
        }

        @Override
        protected void onPostExecute(String previewUrl) {
            if (exception != null) {
                Log.e("FiReader", exception.getMessage(), exception);
            }
            onEnd();
            if (isCancelled()) {
                return;
            }
            videoPreviewGenerated(video, previewUrl, exception);
        }
    }

    /**
     * A plain AsyncTask rather than an EngineTask, so it is never listed in tasks and stop,
     * stopAll and dispose leave it running; an exception from the write ends it without a report.
     */
    private class SaveArticleTask extends AsyncTask<Void, Void, Void> {

        protected LoaderCache mLoaderCache;
        protected Article mArticle;

        public SaveArticleTask(LoaderCache loaderCache, Article article) {
            mLoaderCache = loaderCache;
            mArticle = article;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (!isCancelled()) {
                    mLoaderCache.saveArticle(mArticle);
                }
            } catch (Exception e) {

            }
            return null;
        }
    }

    /**
     * The HTML arrives as the execute argument; section, rubric and number match the arguments
     * that refresh passes to pageExists.
     */
    private class SavePageTask extends AsyncTask<String, Void, Void> {

        private String mSection;
        private String mRubric;
        private int mNumber;
        private LoaderCache mLoaderCache;

        public SavePageTask(LoaderCache loaderCache, String section, String rubric, int number) {
            mLoaderCache = loaderCache;
            mSection = section;
            mRubric = rubric;
            mNumber = number;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                if (!isCancelled()) {
                    mLoaderCache.savePage(mSection, mRubric, mNumber, params[0]);
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Same pattern as SaveArticleTask: the profile is written through the cache loader, outside
     * tasks, and any exception ends the task without a report.
     */
    private class SaveProfileTask extends AsyncTask<Void, Void, Void> {

        protected LoaderCache mLoaderCache;
        protected Profile mProfile;

        public SaveProfileTask(LoaderCache loaderCache, Profile profile) {
            mLoaderCache = loaderCache;
            mProfile = profile;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (!isCancelled()) {
                    mLoaderCache.saveProfile(mProfile);
                }
            } catch (Exception e) {

            }
            return null;
        }
    }

    /**
     * Sends the engine's sign-in domain with the login and password, then reads the numeric answer
     * through parserExt.
     */
    private class SignInTask extends EngineTask<UserLogin, Void, Boolean> {

        private UserLogin userLogin;
        private LoaderExt loader;
        private ParserExt parserExt;
        private EngineSignInException exception;

        public SignInTask(String tag, LoaderExt loader, ParserExt parserExt) {
            super(tag);
            this.loader = loader;
            this.parserExt = parserExt;
        }

        @Override
        protected Boolean doInBackground(UserLogin... params) {
            if (isCancelled()) {
                return null;
            }
            byte[] bytes = null;
            userLogin = params[0];
            if (userLogin == null || isCancelled()) {
                return null;
            }
            try {
                // signInDomain is the engine's field, read here on the background thread.
                bytes = loader.signIn(signInDomain, userLogin.login, userLogin.password);
            } catch (Exception e) {
                exception = new EngineSignInException(e.getMessage());
            }
            boolean signInResult = false;
            if (bytes != null) {
                try {
                    String html = new String(bytes, 0, bytes.length);
                    int answer = parserExt.parseSignInAnswer(html);
                    if (answer == SIGN_IN_ANSWER_WRONG_DATA) {
                        exception = new EngineSignInWrongDataException(userLogin.login);
                    }
                    // Only SIGN_IN_ANSWER_OK counts as success, and the user id is then taken from
                    // the loader. SIGN_IN_ANSWER_WRONG_DATA adds a specific exception. Any other
                    // code yields false with no exception, and signInDone then reports failure
                    // with a null exception.
                    signInResult = answer == SIGN_IN_ANSWER_OK;
                    if (signInResult) {
                        userLogin.id = loader.getUserId();
                    }
                    return signInResult;
                } catch (Exception e) {
                    exception = new EngineSignInException(e.getMessage());
                }
            }
            // null means nothing was received or the answer could not be parsed. signInDone
            // treats null the same as false.
            return null;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (exception != null) {
                Log.e("FiReader", exception.getMessage(), exception);
            }
            onEnd();
            if (isCancelled()) {
                return;
            }
            signInDone(userLogin, result, exception);
        }
    }

    /**
     * Base class for engine work that can be cancelled. A task registers in tasks on construction
     * and leaves through onEnd, which each subclass's onPostExecute calls before its cancel check
     * and onCancelled calls when AsyncTask cancels the task. tag groups tasks for stop(tag);
     * nonCancellable starts false, and when set it makes stopTasks skip the task.
     */
    private abstract class EngineTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        public String tag;
        public boolean nonCancellable;

        public EngineTask(String tag) {
            this.tag = tag;
            nonCancellable = false;
            addTask(this);
        }

        protected void onCancelled() {
            onEnd();
        }

        protected void onEnd() {
            removeTask(this);
        }
    }
}
