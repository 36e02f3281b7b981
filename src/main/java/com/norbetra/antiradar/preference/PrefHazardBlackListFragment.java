/*
 * Lists blocked hazards in the RecyclerView provided by CommonNavRecyclerFragment; swiping a row
 * left removes that entry through the adapter. One PrefHazardVisualListAdapter is created lazily
 * and reused. onViewCreated sets the adapter's mode from the hazardListMode argument, reloads it
 * and adds a divider and swipe handling. The scroll listener is attached in onViewCreated and
 * detached in onDestroy. The empty-state text is looked up in onViewCreated and shown or hidden
 * through two helpers.
 */
package com.norbetra.antiradar.preference;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.common.CommonNavRecyclerFragment;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.OverlayFrameLayout;
import decoration.DividerItemDecoration;

public class PrefHazardBlackListFragment extends CommonNavRecyclerFragment implements BackPressListener {

    private PrefHazardVisualListAdapter adapter;
    private TextView emptyView;

    @Override
    protected void setupPlaceholder(OverlayFrameLayout placeholder) {
        // no placeholder for this list
    }

    /**
     * Both empty-view helpers use emptyView, which is only assigned in onViewCreated; before that
     * they pass null to UIHelper.
     */
    void hideEmptyView(){
        UIHelper.hide(emptyView);
    }

    void showEmptyView(){
        UIHelper.show2(emptyView);
    }

    protected int getLayoutRes(){
        return R.layout.preference_hazard_black_list_fragment;
    }

    /**
     * Returns the same adapter once created, so a rebuilt view gets the same instance and its
     * loaded items.
     */
    @Override
    protected RecyclerView.Adapter createAdapter() {
        if (adapter == null) {
            adapter = new PrefHazardVisualListAdapter(this);
        }
        return adapter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This affects the hosting activity's whole window, not only this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }


    /**
     * Does nothing on state changes; it is held in a field so the same instance can be removed in
     * onDestroy.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getRecyclerView() != null) {
            getRecyclerView().removeOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onViewCreated(View view, @androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        emptyView = view.findViewById(R.id.placeholder_text);
        getRecyclerView().addOnScrollListener(scrollListener);

        // Runs only if createAdapter has already been called. getArguments() must not be null, and
        // a missing hazardListMode key gives 0. The mode is set before reloadItems so the reload
        // uses it.
        if (adapter != null) {
            adapter.setMode(getArguments().getInt("hazardListMode"));
            adapter.reloadItems();
        }

        // A fresh divider is added each time a view is created, on that view's RecyclerView.
        getRecyclerView().addItemDecoration( new DividerItemDecoration(getContext(), R.drawable.line_divider, true));

        // The 0 disables dragging and only left swipes are enabled, so onMove always returns
        // false.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                return super.getSwipeThreshold(viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Passes the row's adapter position, not its layout position, to the adapter's
                // removal.
                adapter.removeBlockedHazard(viewHolder.getAdapterPosition());
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(getRecyclerView());
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
