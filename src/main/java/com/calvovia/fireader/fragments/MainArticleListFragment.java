/*
 * Drives the main article list: it asks the engine for a page, from the cache or online, and
 * reacts when the engine answers through pageReady or pageException. Every load goes through
 * loadArticles, which records the requested action and the control that started it. The callbacks
 * use that record to decide whether to fall back to the other source, scroll to the top or show a
 * toast. The pending action and the authorization flag are saved with the instance state, so a
 * recreated view can restart an interrupted load. A refresh icon in the options menu spins while a
 * menu-started load runs and stops when progress is hidden.
 */
package com.calvovia.fireader.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.FishkiEngine;
import com.calvovia.fireader.classes.Page;
import com.calvovia.fireader.classes.UserLogin;
import com.calvovia.fireader.classes.Vars;
import com.calvovia.fireader.dialogs.SignInDialog;
import com.calvovia.fireader.exceptions.EnginePageEmptyException;
import com.calvovia.fireader.exceptions.EnginePageException;
import com.calvovia.fireader.exceptions.EnginePageParseException;
import com.calvovia.fireader.exceptions.EnginePageParseNeedsAuthorization;
import com.calvovia.fireader.exceptions.EngineSignInException;
import com.calvovia.fireader.interfaces.IEnginePageListener;
import com.calvovia.fireader.interfaces.IEngineSignInListener;

public class MainArticleListFragment extends BaseArticleListFragment
		implements IEnginePageListener, IEngineSignInListener, View.OnClickListener
{
	/**
	 * The request in flight; NONE means no load is pending. The two AFTER_ values mark a fallback
	 * attempt, and pageException only falls back from the two START_ values, so a failed fallback
	 * ends as an error instead of looping.
	 */
	private enum LoadAction
	{
		NONE,
		START_INTERNET,
		AFTER_INTERNET_CACHE,
		START_CACHE,
		AFTER_CACHE_INTERNET,
		REFRESH_INTERNET,
		NEXT_INTERNET
	}

	/**
	 * Which control started the load; loadArticles uses it to pick the progress style, such as the
	 * swipe indicator for SWIPE_REFRESH or the spinning menu icon for MENU_ICON.
	 */
	private enum LoadSender
	{
		START,
		ERROR_BUTTON,
		MENU_ICON,
		SWIPE_REFRESH,
		NEXT_BUTTON
	}

	/**
	 * Bundle keys for the state written by saveInstanceState and read by restoreInstanceState.
	 */
	private final String LOAD_ACTION = "loadAction";
	private final String LOAD_SENDER = "loadSender";
	private final String PAGE_NEEDS_AUTHORIZATION = "pageNeedsAuthorization";

	/**
	 * Set when the engine reports that the page needs a login. While it is set, the error button
	 * opens the sign-in dialog instead of retrying, and signInReady reloads. pageReady clears it.
	 */
	private boolean mPageNeedsAuthorization = false;

	private LoadAction mLoadAction = LoadAction.NONE;
	private LoadSender mLoadSender;

	private MenuItem mRefreshItem;
	private View mRefreshItemView;
	/**
	 * Kept so that a menu recreated in the middle of a load spins again in onCreateOptionsMenu.
	 */
	private boolean mRefreshItemWithProgress = false;

	// Private
	private void loadArticles(LoadAction loadAction, LoadSender loadSender)
	{
		// Earlier work is stopped before the new action is recorded, because the engine callbacks
		// read their result through mLoadAction, which is replaced next.
		stopTasks();

		mLoadAction = loadAction;
		mLoadSender = loadSender;

		hideError(true);
		// Full-screen progress appears only when the list is empty. For example, with 0 items and
		// sender SWIPE_REFRESH, the call gets fullProgress true, pullAndRefresh true and
		// showProgressInMenu false.
		showLoadProgress((mAdapter == null || mAdapter.getItemCount() == 0), (loadSender == LoadSender.SWIPE_REFRESH), (loadSender == LoadSender.MENU_ICON), true);

		final FishkiEngine engine = getEngine();
		final String engineTag = getEngineTag();

		// NEXT_INTERNET asks the engine for the following page through next(); every other action
		// goes through refresh().
		if (loadAction == LoadAction.NEXT_INTERNET)
		{
			engine.next(engineTag);
		}
		else
		{
			// Only the two cache actions pass false, reading the cache. Every other action,
			// including AFTER_CACHE_INTERNET, passes true and goes online.
			if (loadAction == LoadAction.START_CACHE || loadAction == LoadAction.AFTER_INTERNET_CACHE)
				engine.refresh(engineTag, false);
			else
				engine.refresh(engineTag, true);
		}
	}

	private void onRefreshActionClick()
	{
		loadArticles(LoadAction.REFRESH_INTERNET, LoadSender.MENU_ICON);
	}

	/**
	 * Counterpart of saveInstanceState. The restored action may be NONE, and onCreateView restarts
	 * a load only when it is not.
	 */
	private void restoreInstanceState(Bundle savedInstanceState)
	{
		mLoadAction = (LoadAction) savedInstanceState.getSerializable(LOAD_ACTION);
		mLoadSender = (LoadSender) savedInstanceState.getSerializable(LOAD_SENDER);
		mPageNeedsAuthorization = savedInstanceState.getBoolean(PAGE_NEEDS_AUTHORIZATION);
	}

	private void saveInstanceState(Bundle outState)
	{
		outState.putSerializable(LOAD_ACTION, mLoadAction);
		outState.putSerializable(LOAD_SENDER, mLoadSender);
		outState.putBoolean(PAGE_NEEDS_AUTHORIZATION, mPageNeedsAuthorization);
	}

	private void showSignInDialog()
	{
		final SignInDialog dialog = new SignInDialog();

		final Bundle args = new Bundle(1);
		args.putInt("requestCode", Vars.SIGN_IN);

		dialog.setArguments(args);
		dialog.show(getActivity().getSupportFragmentManager(), null);
	}

	/**
	 * On first use, puts a custom action view on the refresh menu item so it can be animated. It
	 * then either starts an endlessly repeating rotation or sets the repeat count of the current
	 * rotation to 0.
	 */
	private void updateRefreshItem(boolean withProgress)
	{
		final FragmentActivity activity = getActivity();
		if (activity != null)
		{
			if (mRefreshItem != null && MenuItemCompat.getActionView(mRefreshItem) == null)
			{
				final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				mRefreshItemView = inflater.inflate(R.layout.item_action_refresh, null);
				MenuItemCompat.setActionView(mRefreshItem, mRefreshItemView);

				// The custom view takes over the item's clicks, so they arrive in onClick, which
				// triggers a refresh when the view id is R.id.action_refresh.
				mRefreshItemView.setOnClickListener(MainArticleListFragment.this);
			}

			// Stored even when no view exists yet, so onCreateOptionsMenu can apply it once the
			// menu is built.
			mRefreshItemWithProgress = withProgress;

			if (mRefreshItemView != null)
			{
				Animation animation = mRefreshItemView.getAnimation();

				if (withProgress)
				{
					if (animation == null)
						animation = AnimationUtils.loadAnimation(activity, R.anim.refresh_rotation);
					animation.setRepeatCount(Animation.INFINITE);
					mRefreshItemView.startAnimation(animation);
				}
				else if (animation != null)
					animation.setRepeatCount(0);
			}
		}
	}

	/**
	 * Every path that hides progress also stops the menu spinner here.
	 */
	@Override
	protected void hideLoadProgress(boolean withAnimation)
	{
		super.hideLoadProgress(withAnimation);
		updateRefreshItem(false);
	}

	@Override
	protected boolean isNextLoading()
	{
		return mLoadAction == LoadAction.NEXT_INTERNET;
	}

	// Public
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.action_refresh:
				onRefreshActionClick();
				break;
		}

		// The base class still receives every click, including the refresh icon's.
		super.onClick(view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Turns on the next-page item, swipe-to-refresh and highlighting of visited articles; they
		// are assigned before super.onCreate runs.
		mShowNextItem = true;
		mSwipeRefreshEnabled = true;
		mHighlightVisitedArticles = true;

		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.fragment_main_article_list, menu);
		mRefreshItem = menu.findItem(R.id.action_refresh);
		updateRefreshItem(mRefreshItemWithProgress);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		FishkiEngine engine = getEngine();
		// If the engine already holds articles, they are shown at once without animation and no
		// start load is needed.
		final boolean showArticles = (engine.articles.size() > 0);

		if (showArticles)
		{
			showList(false);
			applyArticles(engine.articles, false);
		}

		startEngine();

		// A load that was pending when the state was saved restarts with its original action and
		// sender. For example, a saved REFRESH_INTERNET from SWIPE_REFRESH runs again as such, and
		// the start load below is skipped.
		if (savedInstanceState != null)
		{
			restoreInstanceState(savedInstanceState);
			if (mLoadAction != LoadAction.NONE)
			{
				loadArticles(mLoadAction, mLoadSender);
				return v;
			}
		}
		// First display with an empty engine: online when auto-update is on, otherwise from the
		// cache. pageException tries the other source if that fails.
		if (!showArticles)
		{
			loadArticles(mPrefManager.getArticlesAutoUpdate() ? LoadAction.START_INTERNET : LoadAction.START_CACHE, LoadSender.START);
		}

		return v;
	}

	@Override
	protected void onErrorButtonClick()
	{
		if (mPageNeedsAuthorization)
			showSignInDialog();
		else
			loadArticles(LoadAction.REFRESH_INTERNET, LoadSender.ERROR_BUTTON);
	}

	@Override
	protected void onNextItemClick()
	{
		// refreshAdapter runs after loadArticles has set mLoadAction to NEXT_INTERNET, so
		// isNextLoading already returns true during the refresh.
		loadArticles(LoadAction.NEXT_INTERNET, LoadSender.NEXT_BUTTON);
		refreshAdapter();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_refresh:
			{
				onRefreshActionClick();
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResumeAfterArticle()
	{
		refreshAdapter();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		saveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onSwipeRefresh()
	{
		loadArticles(LoadAction.REFRESH_INTERNET, LoadSender.SWIPE_REFRESH);
	}

	@Override
	public void pageException(Page page, EnginePageException e)
	{
		// A callback that arrives after the activity is gone or finishing changes nothing, and
		// mLoadAction keeps its value.
		final FragmentActivity activity = getActivity();
		if (activity != null && !activity.isFinishing())
		{
			// No fallback is tried for an authorization failure. If items are already listed, only
			// a toast appears. With an empty list, a full error with a sign-in button is shown,
			// and onErrorButtonClick turns that button into the sign-in dialog.
			if (e instanceof EnginePageParseNeedsAuthorization)
			{
				mLoadAction = LoadAction.NONE;
				mPageNeedsAuthorization = true;

				if (mAdapter != null && mAdapter.getItemCount() != 0)
				{
					Toast.makeText(activity, R.string.page_needs_authorization_toast, Toast.LENGTH_LONG).show();
				}
				else
				{
					final Resources resources = getResources();
					Drawable icon = resources.getDrawable(R.drawable.ic_key_big);
					showError(resources.getString(R.string.page_needs_authorization), resources.getString(R.string.action_sign_in), icon, true);
				}

				hideLoadProgress(true);
				refreshAdapter();
			}
			else
			{
				// A fallback happens only for a START_ action and only when the error is not an
				// empty page. For example, START_INTERNET failing with a parse error reloads as
				// AFTER_INTERNET_CACHE. The return skips the error display, because loading goes
				// on.
				switch (mLoadAction)
				{
					case START_INTERNET:
						if (!(e instanceof EnginePageEmptyException))
						{
							Log.w("FiReader", "Failed to load articles from internet, trying to load from cache...");
							loadArticles(LoadAction.AFTER_INTERNET_CACHE, LoadSender.START);
							return;
						}
						break;

					case START_CACHE:
						if (!(e instanceof EnginePageEmptyException))
						{
							Log.w("FiReader", "Failed to load articles from cache, trying to load from internet...");
							loadArticles(LoadAction.AFTER_CACHE_INTERNET, LoadSender.START);
							return;
						}
						break;
				}

				// From here the failure is final: if items exist, a toast whose text depends on
				// the exception type (empty, parse or other); otherwise a full error screen.
				mLoadAction = LoadAction.NONE;

				if (mAdapter != null && mAdapter.getItemCount() != 0)
				{
					Toast.makeText(activity, e instanceof EnginePageEmptyException ? R.string.error_while_loading_page_is_empty_toast : (e instanceof EnginePageParseException ? R.string.error_while_parsing_page_toast : R.string.error_while_loading_page_toast), Toast.LENGTH_LONG).show();
				}
				else
				{
					final Resources resources = getResources();

					final int messageStringId = e instanceof EnginePageEmptyException ? R.string.error_while_loading_page_is_empty : (e instanceof EnginePageParseException ? R.string.error_while_parsing_page : R.string.error_while_loading_page);
					// No repeat button for an empty page or during a section search; showError
					// then gets null as the button text.
					final boolean showRepeat = !(e instanceof EnginePageEmptyException) && !getEngine().isSectionSearch();
					final Drawable icon = resources.getDrawable(e instanceof EnginePageEmptyException ? R.drawable.ic_empty_big : R.drawable.ic_error_big);
					showError(resources.getString(messageStringId), showRepeat ? resources.getString(R.string.action_repeat) : null, icon, true);
				}

				hideLoadProgress(true);
				refreshAdapter();
			}
		}
	}

	@Override
	public void pageReady(Page page, int articlesCount)
	{
		final FragmentActivity activity = getActivity();
		if (activity != null && !activity.isFinishing())
		{
			// The action is copied before it is reset, so the branches below can still tell which
			// request finished.
			final LoadAction loadAction = mLoadAction;
			mLoadAction = LoadAction.NONE;
			mPageNeedsAuthorization = false;

			hideLoadProgress(true);
			showList(true);

			if (articlesCount > 0)
			{
				applyArticles(getEngine().articles, true);
				// Only a refresh scrolls to the top; a next-page load keeps the reader's position.
				if (loadAction == LoadAction.REFRESH_INTERNET)
					scrollListToBegin(true);
			}
			else
				refreshAdapter();

			// After a cache fallback, the cache toast replaces the zero-articles toast, so an
			// empty cached page shows only the cache message.
			if (loadAction == LoadAction.AFTER_INTERNET_CACHE)
				Toast.makeText(activity, R.string.loaded_from_cache_with_autoupdate, Toast.LENGTH_LONG).show();
			else
			{
				if (articlesCount == 0)
					Toast.makeText(activity, R.string.articles_loaded_zero, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * @deprecated You must use showLoadProgress(boolean, boolean, boolean, boolean) instead.
	 */
	@Deprecated
	@Override
	protected void showLoadProgress(boolean fullProgress, boolean pullAndRefresh, boolean animated)
	{
		super.showLoadProgress(fullProgress, pullAndRefresh, animated);
	}

	/**
	 * showProgressInMenu only switches the menu spinner on; hideLoadProgress switches it off.
	 */
	protected void showLoadProgress(boolean fullProgress, boolean pullAndRefresh, boolean showProgressInMenu, boolean animated)
	{
		super.showLoadProgress(fullProgress, pullAndRefresh, animated);
		if (showProgressInMenu)
			updateRefreshItem(true);
	}

	/**
	 * A failed sign-in changes nothing here; mPageNeedsAuthorization stays set, so the error
	 * button still offers sign-in.
	 */
	@Override
	public void signInException(UserLogin login, EngineSignInException e)
	{
	}

	@Override
	public void signInReady(UserLogin login)
	{
		// Reloads only if the last load needed a login. It is sent as ERROR_BUTTON, so its
		// progress looks like a retry from the error screen.
		if (mPageNeedsAuthorization)
		{
			loadArticles(LoadAction.REFRESH_INTERNET, LoadSender.ERROR_BUTTON);
		}
	}
}
