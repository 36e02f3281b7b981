package com.norbetra.antiradar.widget.card;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.widget.card.tabs.CardPagePagerFragment;

import unnamed.CardPageViewModel;

/**
 * The card of the object captured on the map: CardPageView as the preview and, while the card is
 * expanded, the pager of its pages under it. It is the parent both of them cast
 * getParentFragment() to. The card starts collapsed; closing it removes the sheet.
 */
public class CardPageSheetFragment extends Fragment implements CardPageView.CardPageViewObserver,
        CardPagePagerFragment.CardPageViewDetailsObserver {

    private static final String TAG = CardPageSheetFragment.class.getName();

    private CardPageViewModel viewModel;

    /**
     * The frame of the pages, gone while the card is collapsed.
     */
    private View detailsFrame;

    /**
     * Shows the card of the captured object in the container, adding the sheet when it is not
     * shown yet.
     */
    public static void show(@NonNull FragmentActivity activity, int containerId, @NonNull CapturedObject capturedObject) {
        new ViewModelProvider(activity).get(CardPageViewModel.class).getCapturedObject().setValue(capturedObject);

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(TAG) == null) {
            fragmentManager
                    .beginTransaction()
                    .replace(containerId, new CardPageSheetFragment(), TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The same activity-scoped view model as the preview and the pager.
        viewModel = new ViewModelProvider(requireActivity()).get(CardPageViewModel.class);
        return inflater.inflate(R.layout.frg_card_page_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        detailsFrame = view.findViewById(R.id.card_page_details);

        if (savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.card_page_preview, new CardPageView())
                    .replace(R.id.card_page_details, new CardPagePagerFragment())
                    .commitNow();
        }
    }

    @Override
    public void onCardPageRequestToggleState() {
        detailsFrame.setVisibility(detailsFrame.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onCardPageRequestClose() {
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onCardPageContentChanged(int previewHeight, int contentHeight) {
        // The sheet wraps the preview and the pages, so it follows their heights by itself.
    }

    @Override
    public void onCardPageRequestRoadObjectState() {
        // The object is handed out again, so the preview and the pages show its state anew.
        viewModel.getCapturedObject().setValue(viewModel.getCapturedObject().getValue());
    }

    @Override
    public void onCardPageVisibilityButtonsPanel(boolean visible) {
        // The sheet has no buttons panel of its own: each page shows its own buttons.
    }
}
