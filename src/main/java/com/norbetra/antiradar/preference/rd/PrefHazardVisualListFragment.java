/*
 * Shows the hazard visual list in a plain recycler layout, using a PrefHazardVisualListAdapter
 * built once by createAdapter. On view creation it registers a no-op scroll listener and passes
 * the hazardListMode argument to the adapter. It then reloads the adapter and adds its header
 * decoration, followed by a transparent divider. Unlike the black list screen, it has no summary
 * view and no swipe handling.
 */
package com.norbetra.antiradar.preference.rd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.widget.OverlayFrameLayout;

import decoration.DividerItemDecoration;
import com.norbetra.antiradar.common.BackPressListener;
import unnamed.PrefFragmentBase;

public class PrefHazardVisualListFragment extends PrefFragmentBase implements BackPressListener {

  private PrefHazardVisualListAdapter adapter;

  public PrefHazardVisualListFragment() {
  }

  @Override protected RecyclerView.Adapter createAdapter() {
    if (adapter == null)
      adapter = new PrefHazardVisualListAdapter(this);
    return adapter;
  }

  @Override protected int getLayoutRes() {
    return R.layout.lay_recycler;
  }

  @Override protected void setupPlaceholder(OverlayFrameLayout aPlaceholderView) {
  }

  @Override public boolean onBackPressed() {
    return true;
  }

  @Override public void onActivityResult(int requestCode, int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Keeps the soft keyboard hidden while this screen is shown.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // Null check because the recycler may not exist when the fragment is destroyed.
    if (getRecyclerView() != null)
      getRecyclerView().removeOnScrollListener(scrollListener);
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
  }

  private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override public void onScrollStateChanged(RecyclerView aRecyclerView, int aNewState) {

    }
  };

  @Override public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    getRecyclerView().addOnScrollListener(scrollListener);
    if (adapter != null) {
      // Arguments must be set; Bundle.getInt returns 0 if hazardListMode is missing.
      final int hazardListMode = getArguments().getInt("hazardListMode");
      adapter.setMode(hazardListMode);
      adapter.reloadData();
      // Added before the divider, so RecyclerView applies the header decoration first; it is added
      // only when the adapter exists.
      getRecyclerView().addItemDecoration(adapter.getHeaderDecoration());
    }

    getRecyclerView().addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.div_transparent, true));
  }
}
