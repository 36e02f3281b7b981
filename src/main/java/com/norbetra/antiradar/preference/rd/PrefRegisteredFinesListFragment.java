/*
 * Shows a list of registered fines in a recycler view. A segmented tab bar filters the list, a
 * clear-all button empties it once the user confirms, and swiping an item left deletes it. One
 * adapter instance is created lazily and kept for the fragment's lifetime, and the adapter
 * receives a reference to this fragment. onViewCreated wires the views, reloads an existing
 * adapter and attaches the divider and swipe handling. showSummary and showTabs switch the header
 * between a summary text and the tab bar with the clear button.
 */
package com.norbetra.antiradar.preference.rd;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.OverlayFrameLayout;
import com.norbetra.antiradar.widget.segment.SegmentedTabView;

import com.norbetra.antiradar.common.BackPressListener;
import decoration.DividerItemDecoration;
import unnamed.PrefFragmentBase;

public class PrefRegisteredFinesListFragment extends PrefFragmentBase implements BackPressListener {
    private TextView summaryView;
    private SegmentedTabView tabView;
    private TextView clearAllButton;
    private PrefRegisteredFinesListAdapter adapter;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) { }
    };

    @Override
    protected void setupPlaceholder(OverlayFrameLayout placeholder) { }

    /**
     * Maps the tab index to an adapter filter: 0 shows all fines, 1 paid and 2 unpaid. Any other
     * index leaves the current filter in place.
     */
    private void onTabSelected(int selection) {
        switch (selection) {
            case 0:
                adapter.showAllFines();
                break;
            case 1:
                adapter.showPaidFines();
                break;
            case 2:
                adapter.showUnpaidFines();
                break;
        }
    }

    /**
     * The click only opens the confirmation dialog. Nothing is removed unless the user confirms,
     * which reaches onClearConfirmed.
     */
    private void onClearAllClicked(View v) {
        UIHelper.showConfirmClearDialog(getActivity(), (dialog, which) -> onClearConfirmed(dialog, which));
    }

    /**
     * Dialog and button arguments are ignored, so any confirming callback from the dialog clears
     * every fine.
     */
    private void onClearConfirmed(DialogInterface dialog, int which) {
        adapter.clearFines();
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        // The adapter is built on the first call and the same instance is returned afterwards, so
        // its data outlives view recreation.
        if (adapter == null) {
            adapter = new PrefRegisteredFinesListAdapter(this);
        }
        return adapter;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.lay_registered_fines_recycler;
    }

    /**
     * The summary and the tab controls are mutually exclusive, and each of these two methods shows
     * one group while hiding the other.
     */
    void showSummary() {
        UIHelper.showView(summaryView);
        UIHelper.hideView(tabView);
        UIHelper.hideView(clearAllButton);
    }

    void showTabs() {
        UIHelper.hideView(summaryView);
        UIHelper.showView(tabView);
        UIHelper.showView(clearAllButton);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when this screen's window gains focus.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The recycler view may no longer exist by onDestroy, so the listener is removed only when
        // it is still reachable.
        if (getRecyclerView() != null) {
            getRecyclerView().removeOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        summaryView = view.findViewById(R.id.registered_fines_summary);
        tabView = view.findViewById(R.id.segmented_view);
        // Selection is cleared before the tabs are added. Tabs are added in order, so they get the
        // indices 0, 1 and 2 that onTabSelected switches on.
        tabView.clearSelection();
        tabView.addTab(getString(R.string.op_view_last_day), 0, 0);
        tabView.addTab(getString(R.string.op_view_last_week), 0, 0);
        tabView.addTab(getString(R.string.op_view_last_month), 0, 0);
        tabView.setSelectionListener((int selection) -> onTabSelected(selection));
        clearAllButton = view.findViewById(R.id.btn_clear_all);
        clearAllButton.setOnClickListener((btn) -> onClearAllClicked(btn));

        getRecyclerView().addOnScrollListener(scrollListener);

        // Reloads only when an adapter already exists, for example when the view is recreated
        // while the fragment instance is kept.
        if (adapter != null) {
            getArguments();
            adapter.reloadFines();
        }

        DividerItemDecoration divItemDecoration = new DividerItemDecoration(getContext(), R.drawable.div_transparent, true);
        getRecyclerView().addItemDecoration(divItemDecoration);

        // Swipe left removes a fine
        ItemTouchHelper.SimpleCallback itemTouchHelperCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // Returning false rejects every drag, and the callback was built with no drag
            // directions anyway.
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) { return false; }
            @Override
            public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                return super.getSwipeThreshold(viewHolder);
            }
            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // Deletes the item at the holder's adapter position at the moment the swipe
                // finishes.
                adapter.removeFineAt(viewHolder.getAdapterPosition());
            }
        };

        // Swipe handling starts only once the callback is attached to this recycler view.
        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(getRecyclerView());
    }
}
