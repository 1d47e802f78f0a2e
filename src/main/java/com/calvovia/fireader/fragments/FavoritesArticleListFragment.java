/*
 * Shows the engine's list of favorite articles and lets the user clear it. On view creation,
 * cached engine.favoritesArticles are shown at once; when the cache is empty, loadFavorites starts
 * a load whose result arrives through favoritesReady or favoritesException. refreshList applies
 * the engine list and switches between the list and an empty-state message. The clear menu item
 * opens a ConfirmDialog, and onConfirmDialog performs the clear when it receives
 * Vars.CLEAR_FAVORITES. The item is shown only while the adapter holds article rows.
 */
package com.calvovia.fireader.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calvovia.fireader.R;
import com.calvovia.fireader.classes.Article;
import com.calvovia.fireader.classes.FishkiEngine;
import com.calvovia.fireader.classes.Vars;
import com.calvovia.fireader.classes.Versions;
import com.calvovia.fireader.dialogs.ConfirmDialog;
import com.calvovia.fireader.exceptions.EngineFavoritesException;
import com.calvovia.fireader.interfaces.IEngineFavoritesListener;
import com.calvovia.fireader.interfaces.OnConfirmDialogListener;

import java.util.List;

// список избранного
public class FavoritesArticleListFragment extends BaseArticleListFragment implements IEngineFavoritesListener,
                                                                                    OnConfirmDialogListener {
    /**
     * Null until the options menu is created; updateMenuItems checks for this.
     */
    private MenuItem mClearItem;

    /**
     * Clears the engine's data first so that refreshList then applies the now-empty list and shows
     * the empty state.
     */
    private void clearFavorites() {
        getEngine().clearFavorites();

        refreshList();
        updateMenuItems();

        Toast.makeText(getActivity(), R.string.favorites_cleared, Toast.LENGTH_LONG).show();
    }

    private void loadFavorites() {
        // Running tasks are stopped and any error screen hidden before a new load starts.
        stopTasks();
        hideError(true);

        // Only Honeycomb or newer with rows already shown passes false, e.g. a reload over a
        // populated list.
        boolean useProgress = !Versions.isHoneycomb() || mAdapter == null || mAdapter.getItemCount() == 0;
        showLoadProgress(useProgress, false, true);

        getEngine().loadFavorites();
    }

    private void refreshList() {
        List<Article> favoritesArticles = getEngine().favoritesArticles;

        applyArticles(favoritesArticles, true);

        // An empty list hides the rows and shows the empty-favorites message with its icon
        // instead.
        if (favoritesArticles.size() > 0) {
            showList(true);
        } else {
            hideList(false);
            showError(getResources().getString(R.string.favorites_is_empty), null, getResources().getDrawable(R.drawable.ic_empty_big),
                    true);
        }

        updateMenuItems();
    }

    private void showClearFavoritesDialog() {
        ConfirmDialog dialog = new ConfirmDialog();

        // The capacity of 4 matches the four entries put below.
        Bundle dialogBundle = new Bundle(4);
        // код запроса 1 — очистка избранного
        dialogBundle.putInt("requestCode", Vars.CLEAR_FAVORITES);
        dialogBundle.putString("dialogCancel", getResources().getString(R.string.cancel));
        dialogBundle.putString("dialogOk", getResources().getString(R.string.clear));
        dialogBundle.putString("dialogMessage", getResources().getString(R.string.confirm_favorites_clear));

        dialog.setArguments(dialogBundle);

        dialog.show(getActivity().getSupportFragmentManager(), null);
    }

    private void updateMenuItems() {
        // The adapter's count includes its footer row.
        boolean hasItems = mAdapter != null && mAdapter.getItemCount() > 1;

        if (mClearItem != null) {
            mClearItem.setVisible(hasItems);
        }
    }

    @Override
    public void favoritesException(EngineFavoritesException exception) {
        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // With no rows, the error replaces the screen; with rows shown, a toast reports it and the
        // rows stay.
        if (mAdapter == null || mAdapter.getItemCount() == 0) {
            showError(getResources().getString(R.string.error_while_loading_favorites), null,
                    getResources().getDrawable(R.drawable.ic_error_big), true);
        } else {
            Toast.makeText(getActivity(), R.string.error_while_loading_favorites, Toast.LENGTH_LONG).show();
        }

        hideLoadProgress(true);
    }

    @Override
    public void favoritesReady(List<Article> favoritesArticles) {
        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        hideLoadProgress(true);
        refreshList();
    }

    @Override
    public void onConfirmDialog(int action) {
        // Request codes other than Vars.CLEAR_FAVORITES are ignored.
        switch (action) {
        case Vars.CLEAR_FAVORITES:
            clearFavorites();
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_favorites_article_list, menu);

        // The reference is kept so later list changes can toggle the item's visibility.
        mClearItem = menu.findItem(R.id.action_favorites_clear);
        updateMenuItems();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentLayout = super.onCreateView(inflater, container, savedInstanceState);
        final FishkiEngine engine = getEngine();

        // Cached favorites are shown without reloading; a load starts only when the cache is
        // empty, and only after startEngine.
        boolean hasCachedArticles = engine.favoritesArticles.size() > 0;

        if (hasCachedArticles) {
            showList(false);
            applyArticles(engine.favoritesArticles, false);
        }

        startEngine();

        if (!hasCachedArticles) {
            loadFavorites();
        }

        return fragmentLayout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.action_favorites_clear:
            showClearFavoritesDialog();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResumeAfterArticle() {
        refreshList();
    }
}
