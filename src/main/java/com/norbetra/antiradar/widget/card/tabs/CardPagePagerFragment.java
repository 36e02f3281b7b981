/*
 * Shows a captured object's card as swipeable pages with a segmented tab strip kept in step with
 * the pager. Data comes through an activity-scoped view model: each captured-object emission
 * installs a fresh page adapter, rebuilds the tabs from page titles and starts a review-summary
 * load, and the arriving summary is pushed into the adapter and the tab badges. Observers are
 * attached in onStart and removed in onStop, and they rely on views found in onViewCreated. A tab
 * click moves the pager, and a page change posts the matching tab highlight. Height changes and
 * root clicks are reported to the parent fragment.
 */
package com.norbetra.antiradar.widget.card.tabs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.downloader.DownloaderStatusIcon;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.downloader.WebAssetUnit;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.util.ImagePickerHelper;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.widget.pager.SlowViewPager;
import com.norbetra.antiradar.widget.segment.SegmentedTabView;

import java.util.Objects;

import unnamed.CardEventListener;
import unnamed.CardPageFactory;
import unnamed.CardPageType;
import unnamed.CardPageViewModel;
import unnamed.MainThreadHandler;
import unnamed.ObjectType;
import unnamed.ReviewSummary;

/**
 * Doubles as the CardEventListener handed to the page factory and adapter, so pages can call
 * setPage and requestRoadObjectState back on this fragment.
 */
public class CardPagePagerFragment extends Fragment implements Observer<CapturedObject>, CardEventListener {
    @Override
    public void requestRoadObjectState() {
        // detailsObserver is only assigned in onViewCreated, so this must not be reached before
        // the view exists.
        detailsObserver.onCardPageRequestRoadObjectState();
    }

    @Override
    public void setPage(int position) {
        viewPager.setCurrentItem(position);
    }

    /**
     * Must be implemented by the parent fragment, because onViewCreated casts getParentFragment()
     * to this type.
     */
    public interface CardPageViewDetailsObserver {
        /**
         * This fragment always passes 0 for top; height is the root view's height in pixels.
         */
        void onCardPageContentChanged(int top, int height);
        void onCardPageRequestClose();
        void onCardPageRequestRoadObjectState();
        void onCardPageRequestToggleState();

        void onCardPageVisibilityButtonsPanel(boolean visible);
    }
    private View rootView;
    private SlowViewPager viewPager;
    private SegmentedTabView tabView;
    private CapturedObject capturedObject;
    private int currentPage;
    private CardPageViewModel viewModel;
    private CardPageViewDetailsObserver detailsObserver;
    private DownloaderStatusIcon statusIcon;
    private TextView infoText;
    /**
     * Asset callbacks act only when their code matches this asset's key, ignoring case.
     */
    private WebAssetUnit asset;
    /**
     * Read only when an asset settles: a nonzero value posts clearState to the main thread.
     */
    private int updateFlags;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so the captured object and review summary set elsewhere on the
        // same activity's CardPageViewModel reach this fragment.
        viewModel = new ViewModelProvider(requireActivity())
                .get(CardPageViewModel.class);

        return inflater.inflate(R.layout.frg_card_page_pager, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The activity is the lifecycle owner, so the activity alone would not stop delivery while
        // this fragment is stopped; onStop removes both observers by hand.
        viewModel.getCapturedObject().observe(requireActivity(), this);
        viewModel.getReviewSummary().observe(requireActivity(), tabDataObserver);
    }

    @Override
    public void onStop() {
        super.onStop();

        viewModel.getCapturedObject().removeObserver(this);
        viewModel.getReviewSummary().removeObserver(tabDataObserver);
        clearState();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ImagePickerHelper.registerMediaPicker(this);
        ImagePickerHelper.registerImageCaption(this);
        ImagePickerHelper.registerImageDelete(this);
        ImagePickerHelper.registerChooseModel(this);
        ImagePickerHelper.registerChooseLimit(this);
        ImagePickerHelper.registerChooseFeatures(this);
        // Throws ClassCastException if the parent fragment does not implement
        // CardPageViewDetailsObserver.
        detailsObserver = (CardPageViewDetailsObserver)getParentFragment();
        rootView = view;
        rootView.setOnClickListener(this::onRootClicked);
        viewPager = (SlowViewPager)view.findViewById(R.id.card_page_pager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectPage(position);
            }
        });
        viewPager.setScrollDuration(500);

        tabView = (SegmentedTabView) view.findViewById(R.id.segmented_view);
        tabView.setSelectionListener(this::switchToPage);

        view.addOnLayoutChangeListener(this::onLayoutChanged);
        // Posted so tab 0 is selected, without animation, after the view has been laid out.
        rootView.post(this::resetTabSelection);
    }

    private void onRootClicked(View v) {
        detailsObserver.onCardPageRequestToggleState();
    }

    private void resetTabSelection() {
        tabView.selectTab(0, false);
    }

    private void selectTab(int page) {
        tabView.selectTab(page, true);
    }

    private void updateTabPosition(int position, int count) {
        tabView.setBadgeCount(position, count);
    }

    private void onLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a height change is reported: growing from 400 to 520 px reports (0, 520), while a
        // move or width-only change is ignored.
        if (oldBottom - oldTop != bottom - top) {
            detailsObserver.onCardPageContentChanged(0, bottom - top);
        }
    }

    private void switchToPage(int index) {
        viewPager.setCurrentItem(index);
    }

    /**
     * Reached through tabDataObserver; the guards drop a summary that arrives before onChanged has
     * installed an adapter.
     */
    public void onTabDataChanged(ReviewSummary tabData) {
        if (viewPager != null && viewPager.getAdapter() != null && tabData != null) {

            CardPageAdapter adapter = (CardPageAdapter) viewPager.getAdapter();
            Objects.requireNonNull(adapter).setReviewSummary(tabData);
            updateTab(tabData.pictureCount(), CardPageType.PICTURES);
            updateTab(tabData.commentCount(), CardPageType.COMMENTS);
            updateTab(tabData.correctionCount(), CardPageType.CORRECTIONS);
            updateTab(tabData.reviewCount(), CardPageType.REVIEWS);
        }
    }

    /**
     * The adapter records the count first; position is -1 when the current page set has no page of
     * this type, and then no badge is set.
     */
    private void updateTab(int itemCount, CardPageType type) {
        CardPageAdapter adapter = (CardPageAdapter)viewPager.getAdapter();
        Objects.requireNonNull(adapter).updateTab(type, itemCount);
        int position = Objects.requireNonNull((CardPageAdapter)viewPager.getAdapter()).findPosition(type);
        if (position == -1) return;

        rootView.post(()-> updateTabPosition(position, itemCount));
    }

    @Override
    public void onChanged(CapturedObject capturedObject) {
        if (capturedObject == null) return;

        // Every emission, even of the same object, replaces the adapter with a newly built page
        // set.
        viewPager.setAdapter(new CardPageAdapter(requireActivity(), this, detailsObserver,
                CardPageFactory.create(capturedObject, this)));

        // State is cleared only when the new object differs from the previous one by equalsWith.
        if (this.capturedObject != null) {
            if (!capturedObject.getObject().equalsWith(this.capturedObject.getObject())) {
                clearState();
            }
        }

        resetContent();
        rebuildTabs();
        loadTabData(capturedObject);

        // Stored after the comparison so the next emission is compared against this object.
        this.capturedObject = capturedObject;

        // Reopens the last selected page for the new object; ViewPager clamps an index past the
        // new page count to the last page.
        viewPager.setCurrentItem(currentPage);
        // Height is 0 before the first layout; the layout listener reports it later in that case.
        if (rootView.getHeight() > 0) {
            detailsObserver.onCardPageContentChanged(0, rootView.getHeight());
        }
    }

    private void clearState() {
    }

    /**
     * Loads the object's summary into the view model, whose observers set the badges and the rating.
     */
    private void loadTabData(CapturedObject capturedObject) {
        // AppProfile fills this summary before calling onInvokeSuccess; publishing it to the view
        // model triggers tabDataObserver and so onTabDataChanged.
        final ReviewSummary summary = new ReviewSummary();
        AppProfile.INSTANCE.loadReviewSummary(summary, capturedObject.getObject().getExternalId(), ObjectType.MapObject,
                new AuthService.OnInvokeObserver() {
                    @Override
                    public void onInvokeSuccess() {
                        viewModel.getReviewSummary().setValue(summary);
                    }

                    @Override
                    public void onInvokeFail(AuthService.AuthErrorCode errorCode, String message) {
                    }
                });
    }

    /**
     * Called from the pager's page-change listener; currentPage is what onChanged restores when
     * the next object arrives.
     */
    private void selectPage(int position) {
        Objects.requireNonNull((CardPageAdapter)viewPager.getAdapter()).setCurrentPage(position);
        // Animated highlight, unlike the unanimated reset in resetTabSelection.
        rootView.post(()-> selectTab(position));

        currentPage = position;
    }

    private void rebuildTabs() {
        // clearTabs reports whether tabs existed, and refresh is only requested when they did.
        boolean wasNotEmpty = tabView.clearTabs();
        for (int i = 0; i < Objects.requireNonNull(viewPager.getAdapter()).getCount(); i++) {
            // Badges start at 0 here; updateTab fills them once the summary loads.
            tabView.addTab(String.valueOf(viewPager.getAdapter().getPageTitle(i)), 0, 0);
        }

        if (wasNotEmpty) {
            tabView.refresh();
        }
    }

    private void resetContent() {
    }

    /**
     * Kept as one instance so onStop removes the same Observer that onStart added; a new method
     * reference would not match.
     */
    private final Observer<ReviewSummary> tabDataObserver = this::onTabDataChanged;

    private final WebAssetManager.AssetCallback assetCallback = new WebAssetManager.AssetCallback() {
        @Override
        public void onProgress(String assetCode, float percent) {
            if (asset != null && asset.assetKey.equalsIgnoreCase(assetCode)) {
                applyAsset();
            }
        }

        @Override
        public void onStatusChanged(WebAssetUnit.WebAssetState status, String codeName) {
            if (asset != null && asset.assetKey.equalsIgnoreCase(codeName)) {

                applyAsset();
            }
        }
    };

    private void applyAsset() {
        if (asset == null) return;

        showAssetStatus(asset);
    }

    private void showAssetStatus(WebAssetUnit asset) {
        // In-progress states update the status icon and show the formatted file size; settled
        // states skip that display.
        if (isSettled(asset.getState())) {
            if (updateFlags != 0) {
                MainThreadHandler.post(this::clearState);
            }
        }
        else {
            statusIcon.update(asset);
            StringBuilder statusText = new StringBuilder(StringHelper.formatSize(asset.getFileSize()));
            infoText.setText(statusText.toString());
        }
    }

    // True when the asset is neither queued nor downloading.
    private static boolean isSettled(WebAssetUnit.WebAssetState state) {
        return state != WebAssetUnit.WebAssetState.StateDownloading &&
            state != WebAssetUnit.WebAssetState.StateQueue &&
            state != WebAssetUnit.WebAssetState.StateUpdateDownloading &&
            state != WebAssetUnit.WebAssetState.StateUpdateQueue;
    }
}
