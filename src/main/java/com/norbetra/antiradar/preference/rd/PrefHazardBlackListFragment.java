/*
 * Shows the hazard black list in a RecyclerView backed by PrefHazardVisualListAdapter, with a
 * summary view that code in the same package can show or hide. createAdapter builds the adapter
 * once. onViewCreated then reads the list mode from the fragment arguments, hands it to the
 * adapter and reloads the data. It also attaches a transparent divider and a swipe-left helper
 * that deletes the swiped row through the adapter. A no-op scroll listener is added with the view
 * and removed in onDestroy.
 */
package com.norbetra.antiradar.preference.rd;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.OverlayFrameLayout;

import decoration.DividerItemDecoration;
import com.norbetra.antiradar.common.BackPressListener;
import unnamed.PrefFragmentBase;

public class PrefHazardBlackListFragment extends PrefFragmentBase implements BackPressListener {

  private PrefHazardVisualListAdapter adapter;
  private TextView summaryView;

  public PrefHazardBlackListFragment() {
  }

  /**
   * Creates the adapter on the first call only, so later calls return the same instance;
   * onViewCreated configures it only if it exists by then.
   */
  @Override protected RecyclerView.Adapter createAdapter() {
    if (adapter == null)
      adapter = new PrefHazardVisualListAdapter(this);
    return adapter;
  }

  void showSummary() {
    UIHelper.showView(summaryView);
  }

  void hideSummary() {
    UIHelper.hideView(summaryView);
  }

  @Override protected int getLayoutRes() {
    return R.layout.lay_blocked_hazard_recycler;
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
    // Keeps the soft keyboard hidden when this screen opens.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }

  @Override public void onDestroy() {
    super.onDestroy();
    // The recycler may no longer exist at this point, hence the null check before removing the
    // listener.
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
    // Looked up on each view creation, so showSummary and hideSummary act on the current view;
    // before this runs the field is null.
    summaryView = view.findViewById(R.id.blocked_hazard_summary);
    getRecyclerView().addOnScrollListener(scrollListener);
    if (adapter != null) {
      // The fragment must carry arguments; Bundle.getInt yields 0 when hazardListMode is absent.
      final int hazardListMode = getArguments().getInt("hazardListMode");
      adapter.setMode(hazardListMode);
      adapter.reloadData();
    }

    getRecyclerView().addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.div_transparent, true));
    // swipe left removes the hazard from the black list
    ItemTouchHelper.SimpleCallback swipeControllerCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
      @Override public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
        return super.getSwipeThreshold(viewHolder);
      }

      // Drag flags are 0 and moves are refused, so rows can only be swiped, never reordered.
      @Override public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
        return false;
      }

      @Override public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The adapter removes the entry at the holder's current adapter position.
        adapter.removeBlockedHazard(viewHolder.getAdapterPosition());
      }
    };

    // The swipe behaviour takes effect only once the helper is attached to this fragment's
    // recycler.
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeControllerCallback);
    itemTouchHelper.attachToRecyclerView(getRecyclerView());
  }
}
