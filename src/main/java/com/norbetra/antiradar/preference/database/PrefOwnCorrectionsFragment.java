/*
 * Shows the user's own camera corrections in a paged list with pull-to-refresh, and opens a chat
 * screen when one is chosen. onViewCreated binds the views and calls loadIfLoggedIn, which loads
 * only when the profile reports a nonzero correction count. ensureLoaded fills the static cache
 * with the first page, or reuses a cache that already exists, and renderListAndPaging then pushes
 * that cache into the adapter and attaches an endless-scroll listener that fetches later pages
 * through fetchNextPage. A pull asks the profile to refresh; for any result other than NEW, the
 * fragment clears the adapter, resets paging and the cache, and reloads, while the refreshing flag
 * holds off scroll-driven loads until the first page returns.
 */
package com.norbetra.antiradar.preference.database;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.profile.model.CameraCorrection;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.card.tabs.corrections.CardPageViewCorrectionsAdapter;

import java.util.ArrayList;
import java.util.List;

import unnamed.EndlessScrollListener;
import com.norbetra.antiradar.common.BackPressListener;
import unnamed.PrefFragmentBase;

public class PrefOwnCorrectionsFragment extends PrefFragmentBase implements SwipeRefreshLayout.OnRefreshListener, BackPressListener {

    /**
     * Number of items requested per call, for both the first page and each later page.
     */
    private static int pageSize = 12;
    // Shared between fragment instances; null forces a reload from the server
    static List cachedCorrections;

    /**
     * Bundle key under which openCorrectionChat passes the chosen object id to the chat fragment.
     */
    public static String objectIdKey = "OBJECT_ID";

    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefresh;
    private TextView noCorrectionsView;
    /**
     * Zero-based page index; it is incremented before each next-page request and rolled back if
     * that request fails.
     */
    private int page = 0;
    /**
     * True while a next-page request is pending, so the scroll listener does not stack requests.
     */
    private boolean loadingMore = false;
    /**
     * True once the adapter holds as many items as the profile's total count.
     */
    private boolean endReached = false;
    /**
     * Set when a refresh reload starts and cleared by the first-page callback or by loadIfLoggedIn
     * finding no corrections.
     */
    private boolean refreshing = false;

    /**
     * Row selections from the adapter are forwarded to openCorrectionChat.
     */
    private final CardPageViewCorrectionsAdapter.CorrectionsListChooseObserver chooseObserver =
            this::openCorrectionChat;


    @Override
    protected RecyclerView.Adapter createAdapter() {
        return new CardPageViewCorrectionsAdapter(
                R.layout.itm_pref_view_holder_correction,
                null,
                true,
                true,
                chooseObserver
        );
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.frg_pref_my_corrections;
    }

    @Override
    public boolean onBackPressed() {
        // Reports true for every back press.
        return true;
    }


    @Override
    public void onRefresh() {
        // Ignores a pull while a refresh reload is still in progress.
        if(refreshing) return;
        refreshFromServer();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressBar = view.findViewById(R.id.list_progress);
        swipeRefresh = view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        noCorrectionsView = view.findViewById(R.id.no_any_corrections);
        loadIfLoggedIn();
    }

    public void ensureLoaded() {
        if (cachedCorrections == null) {
            // The cache is allocated before the request returns, so a second call during the
            // request takes the else branch and renders the still-empty list instead of starting
            // another load.
            cachedCorrections = new ArrayList();
            // The progress bar is shown only when the swipe spinner is not already visible.
            if (!swipeRefresh.isRefreshing()) {
                UIHelper.showView(progressBar);
            }
            AppProfile.INSTANCE.loadOwnCorrections(cachedCorrections, page, pageSize, new AuthService.OnInvokeObserver() {
                @Override
                public void onInvokeSuccess() {
                    // After a refresh reload, the list scrolls back to the top before the flag is
                    // cleared.
                    if(refreshing) getRecyclerView().smoothScrollToPosition(0);
                    refreshing = false;
                    UIHelper.hideView(progressBar);
                    renderListAndPaging();
                    UIHelper.showIf(cachedCorrections.isEmpty(), noCorrectionsView);
                    swipeRefresh.setRefreshing(false);
                }

                @Override
                public void onInvokeFail(AuthService.AuthErrorCode code, String message) {
                    refreshing = false;
                    // Dropping the cache makes the next ensureLoaded retry the first page.
                    cachedCorrections = null;
                    UIHelper.hideView(progressBar);
                    UIHelper.hideView(noCorrectionsView);
                    swipeRefresh.setRefreshing(false);
                }
            });

        } else {
            UIHelper.hideView(progressBar);
            renderListAndPaging();
        }
    }

    private void renderListAndPaging() {
        // The end is reached when the cache holds the server total. For example, a count of 12
        // with a page size of 12 gives one full page and no further loads.
        endReached = AppProfile.INSTANCE.getOwnCorrectionsCount() == cachedCorrections.size();
        UIHelper.hideView(progressBar);
        getCorrectionsAdapter().setLastPage(endReached);
        getCorrectionsAdapter().addItems(cachedCorrections);
        getRecyclerView().addOnScrollListener(
                new EndlessScrollListener((LinearLayoutManager) getRecyclerView().getLayoutManager()) {
                    @Override
                    public boolean isLastPage() {
                        // While refreshing, this reports not-last and not-loading, so any
                        // scroll-triggered call is stopped by the check in loadMoreItems instead.
                        return endReached && !refreshing;
                    }

                    @Override
                    public boolean isLoading() {
                        return loadingMore && !refreshing;
                    }

                    @Override
                    protected void loadMoreItems() {
                        if(refreshing) return;
                        loadingMore = true;
                        // The page advances before the fetch, and fetchNextPage's failure branch
                        // undoes it.
                        ++page;
                        fetchNextPage();
                    }
                });
    }

    private CardPageViewCorrectionsAdapter getCorrectionsAdapter() {
        return (CardPageViewCorrectionsAdapter) getRecyclerView().getAdapter();
    }

    /**
     * Packs the chosen correction's fields into a bundle under fixed keys and shows the chat
     * fragment under the "my corrections" title.
     */
    private void openCorrectionChat(int position, long objectId, double lon, double lat, CameraCorrection.CorrectionType correctionType, CameraCorrection.CorrectionStatus correctionStatus, String correction, String review){
        final Bundle args = new Bundle();
        args.putLong(objectIdKey, objectId);
        args.putDouble("LON", lon);
        args.putDouble("LAT", lat);
        args.putString("CORRECTION_TYPE", correctionType.toString());
        args.putString("CORRECTION_STATUS", correctionStatus.toString());
        args.putString("CORRECTION", correction);
        args.putString("REVIEW", review);

        PrefActivity activity = (PrefActivity) getActivity();
        activity.showFragment(PrefCorrectionChatFragment.class, getString(R.string.global_my_corrections), args);
    }

    private void fetchNextPage() {
        // Each page loads into its own list, so its rows are appended to the adapter rather than
        // replacing the cache.
        final List list = new ArrayList();
        AppProfile.INSTANCE.loadOwnCorrections(list, page, pageSize, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                // Results that arrive after a refresh has reset paging are dropped.
                if(refreshing) return;
                if(!list.isEmpty()) {
                    // appendItems receives the server total and returns whether the list is now
                    // complete.
                    endReached = getCorrectionsAdapter().appendItems(list, AppProfile.INSTANCE.getOwnCorrectionsCount().intValue());
                }
                loadingMore = false;
            }
            @Override
            public void onInvokeFail(AuthService.AuthErrorCode code, String message) {
                // Rolling the page back lets the next scroll retry the same page. During a
                // refresh, the page was already reset to 0, so it is left alone.
                if(!refreshing) --page;
                endReached = false;
                loadingMore = false;
            }
        });
    }

    private void refreshFromServer() {
        swipeRefresh.setRefreshing(true);
        AppProfile.INSTANCE.refreshOwnCorrections(new AuthService.OnInvokeResultObserver() {
            @Override
            public void onInvokeResultSuccess(AuthService.InvokeResultCode resultCode) {
                // Any result other than NEW resets paging and the cache and reloads from page 0. A
                // NEW result only stops the spinner.
                if(resultCode != AuthService.InvokeResultCode.NEW) {
                    refreshing = true;
                    getCorrectionsAdapter().clearItems();
                    page = 0;
                    endReached = false;
                    loadingMore = false;
                    cachedCorrections = null;
                    loadIfLoggedIn();
                } else {
                    swipeRefresh.setRefreshing(false);
                }
            }
            @Override
            public void onInvokeResultFail(AuthService.AuthErrorCode code, String message) {
                if (swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);
            }
        });
    }

    public void loadIfLoggedIn() {
        // A null or zero count shows the empty view and stops the refresh state instead of
        // loading.
        if(AppProfile.INSTANCE.getOwnCorrectionsCount() != null &&  AppProfile.INSTANCE.getOwnCorrectionsCount() != 0) {
            UIHelper.hideView(noCorrectionsView);
            ensureLoaded();
        } else {
            UIHelper.showView(noCorrectionsView);
            refreshing = false;
            swipeRefresh.setRefreshing(false);
        }
    }


}
