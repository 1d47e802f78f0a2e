/*
 * Fetches site pages, comment fragments and raw bytes over HttpURLConnection, and posts comments,
 * deletes them and signs in for the rest of the app. Every public method builds a URL from a
 * template field and getDomain(). It then calls getHtml for text or getBytes for a raw body. Both
 * of these rely on request, which opens the connection, sends form data, follows 301/302 redirects
 * and rejects other non-200 statuses. One CookieManager, installed as the process-wide
 * CookieHandler, holds the session cookies, so the auth cookie set by setUserId or received in
 * signIn goes out with every later request. Failures are logged and rethrown as LoaderException,
 * and a 404 is mapped to LoaderNotFoundException.
 */
package com.calvovia.fireader.loaders;

import android.support.v4.util.Pair;
import android.util.Log;

import com.calvovia.fireader.classes.Utils;
import com.calvovia.fireader.classes.Vars;
import com.calvovia.fireader.interfaces.Disposable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class HtmlLoader extends BaseLoader implements LoaderExt, Disposable {
    private final String pageUrl = "http://%s/%d";
    private final String pageSearchUrl = "http://%s/search/%d/?qry=%s";
    private final String articleUrl = "http://%s";
    private final String profileUrl = "http://%s/profile/%d/index.html";
    private final String customUrl = "http://%s";
    /**
     * URI the auth cookie is registered under in the cookie store, so the cookie matches every
     * path on the current domain.
     */
    private final String cookieDomainUrl = "http://%s/";
    private final String articleCommentsUrl = "http://%s/comment/full_comments/%d";
    private final String moreCommentsUrl = "http://%s/comment/more/%d/0/%d";
    private final String moreAnswersUrl = "http://%s/comment/answers_more/%d/0/%d/%d";
    private final String addNewCommentUrl = "http://%s/comment/save/%d/0";
    private final String deleteCommentUrl = "http://%s/comment/delete/%d";
    /**
     * Only sign-in uses https, and its host comes from signIn's domain argument rather than
     * getDomain().
     */
    private final String signInUrl = "https://%s/user/login/auth/";

    /**
     * The single cookie store for this loader; because it is also the default CookieHandler,
     * HttpURLConnection reads and writes cookies through it on every request.
     */
    private CookieManager mCookieManager;

    /**
     * Installs the manager as the JVM-wide default handler, so a newly created HtmlLoader replaces
     * the store used by all HttpURLConnection traffic in the process.
     */
    public HtmlLoader() {
        if (mCookieManager == null) {
            mCookieManager = new CookieManager();
            CookieHandler.setDefault(mCookieManager);
        }
    }

    /**
     * Empties the cookie store, which drops the auth session for all requests, then releases the
     * reference.
     */
    private void disposeClient() {
        if (mCookieManager != null) {
            mCookieManager.getCookieStore().removeAll();
            mCookieManager = null;
        }
    }

    private byte[] getBytes(String url, boolean ajaxRequest) throws Exception {
        return getBytes(url, ajaxRequest, null);
    }

    /**
     * The ajax flag is passed as both the ajax and the post argument, so every ajax call is a
     * POST, with or without a body, and every non-ajax call is a plain GET. Because request has
     * already checked the status, the body read here is from a 200 response after any redirects.
     */
    private byte[] getBytes(String url, boolean ajaxRequest, List<Pair<String, String>> postData) throws Exception {
        HttpURLConnection httpConn = request(url, ajaxRequest, ajaxRequest, postData, false);

        try {
            InputStream inputStream = httpConn != null ? httpConn.getInputStream() : null;
            if (inputStream == null) return null;
            return Utils.readBytes(inputStream);

        } finally {
            // Disconnecting in finally releases the connection even when reading fails.
            if (httpConn != null) httpConn.disconnect();
        }
    }

    private HttpURLConnection getConnection(String url) throws IOException {
        URL myUrl = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) myUrl.openConnection();
        connection.setConnectTimeout(Vars.HTTP_TIMEOUT_CONNECTION);
        connection.setReadTimeout(Vars.HTTP_TIMEOUT_READ);

        return connection;
    }

    /**
     * With readErrorStream true, request skips its status check, so a non-200 answer returns the
     * error body as text instead of throwing. With false, request has already followed redirects
     * and thrown for anything but 200.
     */
    private String getHtml(String url, boolean readErrorStream) throws Exception {
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        HttpURLConnection httpConn = null;

        try {
            httpConn = request(url, false, false, null, readErrorStream);
            inputStream = httpConn != null && httpConn.getResponseCode() == HttpURLConnection.HTTP_OK ? httpConn.getInputStream() : null;
            // getErrorStream gives null when the server sent no body, and null is then returned.
            if (inputStream == null && readErrorStream) inputStream = httpConn != null ? httpConn.getErrorStream() : null;
            if (inputStream == null) return null;

            // No charset is given, so the bytes are decoded with the platform default charset.
            inputStreamReader = new InputStreamReader(inputStream);
            reader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();

            String line;
            // readLine strips line terminators, so re-appending '\n' turns CRLF into LF and leaves
            // a trailing newline after the last line.
            while ((line = reader.readLine()) != null)
                sb.append(line).append('\n');

            return sb.toString();

        } finally {
            if (httpConn != null) httpConn.disconnect();
            if (inputStreamReader != null) inputStreamReader.close();
            if (reader != null) reader.close();
        }
    }

    /**
     * Opens and connects a connection and optionally sends a form body. Unless skipCheckCode is
     * set, it resolves the status: 301/302 recurse on the Location header with the same options
     * and body, 404 throws HtmlNotFoundException, 200 returns, and any other code throws an
     * Exception. The returned connection is still open, and the caller must disconnect it.
     */
    private HttpURLConnection request(String url, boolean ajaxRequest, boolean post, List<Pair<String, String>> postData, boolean skipCheckCode) throws Exception {
        HttpURLConnection httpConn = getConnection(url);

        // Header that servers commonly use to recognise ajax requests.
        if (ajaxRequest) httpConn.setRequestProperty("X-Requested-With", "XMLHttpRequest");

        if (post) {
            if (postData != null) {
                // Enabling output makes HttpURLConnection send the request as POST, so no explicit
                // setRequestMethod is needed on this branch.
                httpConn.setDoOutput(true);
                OutputStream os = httpConn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                StringBuilder sb = new StringBuilder();
                boolean first = true;
                // Builds a url-encoded form body: the pairs comment "a b" and reply "5" become
                // "comment=a+b&reply=5", and the first flag avoids a leading '&'.
                for (Pair<String, String> postEntry : postData) {
                    if (first) {
                        first = false;
                    } else {
                        sb.append("&");
                    }
                    sb.append(URLEncoder.encode(postEntry.first, "UTF-8"));
                    sb.append("=");
                    sb.append(URLEncoder.encode(postEntry.second, "UTF-8"));
                }

                // The body has to be fully written before the status is read, because reading the
                // response ends the request.
                writer.write(sb.toString());
                writer.flush();
                writer.close();
                os.close();
            } else {
                // A POST without a body, as used by ajax calls such as deleting comments and
                // loading comment lists.
                httpConn.setRequestMethod("POST");
            }
        }

        httpConn.connect();
        if (!skipCheckCode) {
            int responseCode = httpConn.getResponseCode();

            switch (responseCode) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    // follow the redirect with the same request options and post data
                    String location = httpConn.getHeaderField("Location");
                    httpConn.disconnect();
                    httpConn = request(location, ajaxRequest, post, postData, false);
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    httpConn.disconnect();
                    // The connection is closed before throwing because the caller never receives
                    // it.
                    throw new HtmlNotFoundException();
                case HttpURLConnection.HTTP_OK:
                    break;
                default:
                    httpConn.disconnect();
                    throw new Exception(String.format("HttpStatus: %d", responseCode));
            }
        }
        return httpConn;
    }

    /**
     * Stores the url-encoded user id as the auth cookie for the current domain, with version 0
     * making it a plain Netscape-style cookie. Failures are only logged, so this method never
     * throws.
     */
    private void setAuthCookie(CookieManager cookieManager, String userId) {
        try {
            HttpCookie cookie = new HttpCookie(COOKIE_AUTH_NAME, URLEncoder.encode(userId, "UTF-8"));
            cookie.setDomain(getDomain());
            cookie.setPath("/");
            cookie.setVersion(0);
            URI uri = new URI(String.format(cookieDomainUrl, getDomain()));
            cookieManager.getCookieStore().add(uri, cookie);
        } catch (Exception e) {
            Log.e("FiReader", "Exception occurred while setting cookie to client", e);
        }
    }

    /**
     * Posts the comment as an ajax form to the article's save URL. A reply field is added only
     * when replyTo is positive, so 0 or a negative value creates a top-level comment. The raw
     * response body is returned.
     */
    @Override
    public byte[] addNewComment(long articleId, long replyTo, String comment) throws LoaderException {
        try {
            List<Pair<String, String>> postData = new ArrayList<>();
            postData.add(new Pair("comment", comment));
            if (replyTo > 0) {
                postData.add(new Pair("reply", Long.toString(replyTo)));
            }
            return getBytes(String.format(addNewCommentUrl, getDomain(), articleId), true, postData);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while adding new comment for article %d (reply to %d)", articleId, replyTo), e);
            // A 404 maps to LoaderNotFoundException, whose message is null because
            // HtmlNotFoundException carries none. Other failures keep their message, e.g.
            // "HttpStatus: 500".
            if (e instanceof HtmlNotFoundException) {
                throw new LoaderNotFoundException(e.getMessage());
            } else {
                throw new LoaderException(e.getMessage());
            }
        }
    }

    @Override
    public byte[] deleteComment(long id) throws LoaderException {
        try {
            return getBytes(String.format(deleteCommentUrl, getDomain(), id), true);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while deleting comment %d", id), e);
            if (e instanceof HtmlNotFoundException) {
                throw new LoaderNotFoundException(e.getMessage());
            } else {
                throw new LoaderException(e.getMessage());
            }
        }
    }

    @Override
    public void dispose() {
        disposeClient();
    }

    @Override
    public String loadArticle(String url) throws LoaderException {
        try {
            return getHtml(String.format(articleUrl, Utils.encodeUrl(url)), false);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while loading article %s from url", url), e);
            if (e instanceof HtmlNotFoundException) {
                throw new LoaderNotFoundException(e.getMessage());
            } else {
                throw new LoaderException(e.getMessage());
            }
        }
    }

    @Override
    public byte[] loadArticleComments(long id) throws LoaderException {
        try {
            return getBytes(String.format(articleCommentsUrl, getDomain(), id), true);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while loading article comments for article %d", id), e);
            if (e instanceof HtmlNotFoundException) {
                throw new LoaderNotFoundException(e.getMessage());
            } else {
                throw new LoaderException(e.getMessage());
            }
        }
    }

    @Override
    public byte[] loadBytes(String url) throws LoaderException {
        try {
            // Unlike loadArticle, the url is inserted as given, without Utils.encodeUrl.
            return getBytes(String.format(customUrl, url), false);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while loading bytes by url %s", url), e);
            if (e instanceof HtmlNotFoundException) {
                throw new LoaderNotFoundException(e.getMessage());
            } else {
                throw new LoaderException(e.getMessage());
            }
        }
    }

    @Override
    public byte[] loadMoreComments(long articleId, long replyTo, long fromCommentId) throws LoaderException {
        try {
            if (replyTo > 0) {
                return getBytes(String.format(moreAnswersUrl, getDomain(), articleId, replyTo, fromCommentId), true);
            } else {
                return getBytes(String.format(moreCommentsUrl, getDomain(), articleId, fromCommentId), true);
            }
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while loading more comments for article %d, parent comment %d and last comment %d", articleId, replyTo, fromCommentId), e);
            if (e instanceof HtmlNotFoundException) {
                throw new LoaderNotFoundException(e.getMessage());
            } else {
                throw new LoaderException(e.getMessage());
            }
        }
    }

    @Override
    public String loadPage(String section, String rubric, int page) throws LoaderException {
        try {
            StringBuilder sb = new StringBuilder(getDomain());
            if (!section.isEmpty()) sb.append('/').append(section);
            if (!rubric.isEmpty()) sb.append('/').append(rubric);
            return getHtml(String.format(pageUrl, sb.toString(), page), false);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while loading page %d (section %s, rubric %s) from url", page, rubric, section), e);
            if (e instanceof HtmlNotFoundException) {
                throw new LoaderNotFoundException(e.getMessage());
            } else {
                throw new LoaderException(e.getMessage());
            }
        }
    }

    @Override
    public String loadProfile(long id) throws LoaderException {
        try {
            // Profiles use a fixed host rather than getDomain() and read the error body, so a
            // non-200 profile response returns its HTML instead of throwing.
            return getHtml(String.format(profileUrl, "fishki.net", id), true);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while loading profile of user %d", id), e);
            if (e instanceof HtmlNotFoundException) {
                throw new LoaderNotFoundException(e.getMessage());
            } else {
                throw new LoaderException(e.getMessage());
            }
        }
    }

    @Override
    public String loadSearchPage(String query, int page) throws LoaderException {
        try {
            // Only the query is encoded; the page number goes into the path.
            return getHtml(String.format(pageSearchUrl, getDomain(), page, Utils.encodeUrl(query)), false);
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while loading search page %d (query %s) from url", page, query), e);
            if (e instanceof HtmlNotFoundException) {
                throw new LoaderNotFoundException(e.getMessage());
            } else {
                throw new LoaderException(e.getMessage());
            }
        }
    }

    /**
     * Always true, which tells callers that results from this loader may be cached.
     */
    @Override
    public boolean needCache() {
        return true;
    }

    /**
     * Keeps the cookie store in step with the id: a non-null id becomes the auth cookie, and null
     * clears every stored cookie, not just the auth one.
     */
    @Override
    public void setUserId(String value) {
        super.setUserId(value);
        if (value != null) {
            setAuthCookie(mCookieManager, value);
        } else {
            mCookieManager.getCookieStore().removeAll();
        }
    }

    /**
     * Posts the credentials as an ajax form to the given domain; the server's cookies land in
     * mCookieManager, which is then searched for the auth cookie. Every failure, including a 404,
     * surfaces as plain LoaderException.
     */
    @Override
    public byte[] signIn(String domain, String login, String password) throws LoaderException {
        try {
            List<Pair<String, String>> postData = new ArrayList<>();
            postData.add(new Pair("userlogin", login));
            postData.add(new Pair("userpassword", password));
            postData.add(new Pair("userremember", "on"));
            byte[] result = getBytes(String.format(signInUrl, domain), true, postData);

            List<HttpCookie> cookies = mCookieManager.getCookieStore().getCookies();
            // Scans from the end, so the last stored auth cookie wins; if none is found, the user
            // id stays unchanged.
            for (int i = cookies.size() - 1; i >= 0; i--) {
                HttpCookie cookie = cookies.get(i);
                if (cookie.getName().equalsIgnoreCase(COOKIE_AUTH_NAME)) {
                    String value = URLDecoder.decode(cookie.getValue(), "UTF-8");
                    // super.setUserId records the id without re-adding the cookie the server has
                    // already set.
                    super.setUserId(value);
                    break;
                }
            }

            return result;
        } catch (Exception e) {
            Log.e("FiReader", String.format("Exception occurred while signing in by login %s", login), e);
            throw new LoaderException(e.getMessage());
        }
    }
    /**
     * Name of the auth cookie written by setAuthCookie and searched for, case-insensitively, after
     * sign-in.
     */
    private final String COOKIE_AUTH_NAME = "iam";

    /**
     * Raised by request only for a 404, so the public methods can tell that status apart when
     * wrapping errors.
     */
    private class HtmlNotFoundException extends Exception {
    }
}
