/*
 * Shows the captured object's corrections as a list that loads more records as the user scrolls.
 * tryInitialize resets the paging state and calls showCorrections, which requests page 0 and, on
 * success, builds a fresh adapter, layout manager and EndlessScrollListener. The scroll listener
 * reads the shared loading and lastPage flags; when more is wanted it advances pageIndex and calls
 * fetchCorrections, which appends the next page to the current adapter. inflateContent must run
 * before tryInitialize, because the load callbacks use the views it looks up.
 */
package com.norbetra.antiradar.widget.card.tabs.corrections;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.profile.model.CameraCorrection;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.card.tabs.CardPagePagerFragment;
import com.norbetra.antiradar.widget.card.tabs.CardPageTabViewBase;

import java.util.ArrayList;
import java.util.List;

import unnamed.CardEventListener;
import unnamed.CardPageType;
import unnamed.CorrectionRecord;
import unnamed.EndlessScrollListener;

/**
 * Card tab listing the corrections for the captured object, loaded page by page
 */
public class CardPageViewCorrections extends CardPageTabViewBase
{
    /**
     * Replaced on each successful showCorrections; fetchCorrections is only reached through the
     * scroll listener installed after this is set.
     */
    private CardPageViewCorrectionsAdapter adapter;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * Kept so a repeat showCorrections can detach the previous listener first, otherwise each
     * reload would stack another listener and request pages more than once per scroll.
     */
    private RecyclerView.OnScrollListener scrollListener;

    private View addFirstFrame;
    private TextView addFirstButton;

    /**
     * Static, so every instance requests pages of the same size.
     */
    private static int pageSize = 8;
    private int pageIndex = 0;

    /**
     * loading blocks further page requests while one is in flight; lastPage blocks them until
     * tryInitialize clears it.
     */
    private boolean loading = false;
    private boolean lastPage = false;

    public CardPageViewCorrections(@NonNull CapturedObject captured, @NonNull CardEventListener listener)
    {
        super(CardPageType.CORRECTIONS, captured, listener);
    }

    // Loads the next page and appends it to the existing adapter
    private void fetchCorrections()
    {
        // On success a non-empty page goes to adapter.appendItems, whose result sets lastPage from
        // the grown count against getPosition(); an empty page leaves lastPage as it was. loading
        // is cleared on both paths so scrolling can trigger again.
        final List<CorrectionRecord> corrections = new ArrayList<>();
        AppProfile.INSTANCE.loadCorrections(
                corrections,
                capturedObject.getObject().getExternalId(),
                pageIndex,
                pageSize,
                new AuthService.OnInvokeObserver()
                {
                    @Override
                    public void onInvokeSuccess() {
                        if (!corrections.isEmpty())
                        {
                            lastPage = adapter.appendItems(corrections, getPosition());
                        }
                        loading = false;
                    }

                    @Override
                    public void onInvokeFail(final AuthService.AuthErrorCode error, final String details) {
                        // Steps pageIndex back to the failed page so the next scroll retries it
                        // instead of skipping it.
                        --pageIndex;
                        lastPage = false;
                        loading = false;
                    }
                });
    }

    private final CardPageViewCorrectionsAdapter.CorrectionsListChooseObserver chooseObserver =
            (int index, long correctionId, double lon, double lat,
                    CameraCorrection.CorrectionType correctionType,
                    CameraCorrection.CorrectionStatus correctionStatus,
                    String strCorrection,
                    String strReview) ->
            {

            };

    @SuppressWarnings("unused")
    private void onAddFirstClick(View view)
    {
        listener.setPage(0);
    }

    /**
     * Loads page pageIndex (0 after tryInitialize) and rebuilds the whole list from it, with the
     * progress bar shown while the request runs.
     */
    public void showCorrections()
    {
        final List<CorrectionRecord> corrections = new ArrayList<>();

        if (progressBar != null)
        {
            UIHelper.show(progressBar);
        }

        AppProfile.INSTANCE.loadCorrections(
                corrections,
                capturedObject.getObject().getExternalId(),
                pageIndex,
                pageSize,
                new AuthService.OnInvokeObserver()
                {
                    @Override
                    public void onInvokeSuccess()
                    {
                        if (progressBar != null)
                        {
                            UIHelper.hide(progressBar);
                        }

                        adapter = new CardPageViewCorrectionsAdapter(
                                R.layout.itm_card_page_view_holder_correction,
                                corrections,
                                false,
                                false,
                                chooseObserver);

                        // For example, with getPosition() at 5 and 5 records returned, lastPage is
                        // true and the adapter shows no loading row; 8 records against a larger
                        // value keep that row.
                        lastPage = getPosition() == corrections.size();
                        adapter.setLastPage(lastPage);

                        recyclerView.setAdapter(adapter);

                        LinearLayoutManager manager =new LinearLayoutManager(activity);
                        recyclerView.setLayoutManager(manager);
                        if (scrollListener != null)
                        {
                            recyclerView.removeOnScrollListener(scrollListener);
                        }
                        scrollListener = new EndlessScrollListener(manager)
                        {
                            @Override
                            public boolean isLastPage() {
                                return lastPage;
                            }

                            @Override
                            public boolean isLoading() {
                                return loading;
                            }

                            @Override
                            protected void loadMoreItems() {
                                // Set before the request so scroll events during it are ignored;
                                // pageIndex moves ahead before fetchCorrections reads it.
                                loading = true;
                                ++pageIndex;
                                fetchCorrections();
                            }
                        };
                        recyclerView.addOnScrollListener(scrollListener);

                        // The add-first prompt appears only when the first page came back empty.
                        UIHelper.showIf(corrections.isEmpty(), addFirstFrame);
                    }

                    @Override
                    public void onInvokeFail(final AuthService.AuthErrorCode error, final String details)
                    {
                        if (progressBar != null)
                        {
                            UIHelper.hide(progressBar);
                        }
                        UIHelper.hide(addFirstFrame);
                    }
                });
    }

    @Override
    public boolean tryInitialize()
    {
        if (detailsObserver != null)
        {
            detailsObserver.onCardPageVisibilityButtonsPanel(true);
        }

        // Resets paging so each initialization starts again from page 0 with a fresh adapter.
        loading = false;
        lastPage = false;
        pageIndex = 0;
        showCorrections();
        return false;
    }

    @Override
    public void inflateContent(Activity activity, Fragment pager, ViewGroup parent, CardPagePagerFragment.CardPageViewDetailsObserver detailsObserver)
    {
        super.inflateContent(activity, pager, parent, detailsObserver);

        // recyclerView is used without a null check in the load callback, so this lookup must have
        // happened before showCorrections runs.
        recyclerView = contentView.findViewById(R.id.container);

        progressBar = contentView.findViewById(R.id.list_progress);

        addFirstFrame = contentView.findViewById(R.id.frame_add_first_correction);
        addFirstButton = contentView.findViewById(R.id.add_first_correction);
        addFirstButton.setOnClickListener(this::onAddFirstClick);
    }
}
