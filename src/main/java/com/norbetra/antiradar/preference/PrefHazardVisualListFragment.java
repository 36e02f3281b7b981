/*
 * Shows a read-only hazard list with the same adapter type as the black list screen, but with the
 * adapter's header decoration and no swipe removal. The adapter is created once and reused.
 * onViewCreated sets its mode from the hazardListMode argument, reloads it and adds the
 * decorations.
 */
package com.norbetra.antiradar.preference;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.common.CommonNavRecyclerFragment;
import com.norbetra.antiradar.widget.OverlayFrameLayout;
import decoration.DividerItemDecoration;

public class PrefHazardVisualListFragment extends CommonNavRecyclerFragment implements BackPressListener {

    private PrefHazardVisualListAdapter adapter;

    @Override
    protected void setupPlaceholder(OverlayFrameLayout placeholder) {
        // no placeholder for this list
    }

    protected int getLayoutRes(){
        return R.layout.preference_hazard_visual_list_fragment;
    }

    /**
     * Creates the adapter on the first call and returns that same instance afterwards.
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
        // Keeps the soft keyboard hidden for the whole activity window.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }


    /**
     * A listener that does nothing, kept in a field so onDestroy can remove the same instance.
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
        getRecyclerView().addOnScrollListener(scrollListener);

        // Runs only if createAdapter has already been called; getArguments() must not be null, and
        // a missing key gives mode 0.
        if (adapter != null) {
            adapter.setMode(getArguments().getInt("hazardListMode"));
            adapter.reloadItems();
            // The header decoration is added before the divider, and RecyclerView draws
            // decorations in the order they were added.
            getRecyclerView().addItemDecoration(adapter.getHeadersDecoration());
        }

        getRecyclerView().addItemDecoration( new DividerItemDecoration(getContext(), R.drawable.line_divider, true));
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }
}
