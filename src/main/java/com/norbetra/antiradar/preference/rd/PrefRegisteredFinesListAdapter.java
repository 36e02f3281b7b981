/*
 * Lists registered fines kept by the native engine in a RecyclerView. A filter kind set by
 * clearFines, showAllFines, showPaidFines or showUnpaidFines is passed to the engine on every
 * reload. reloadFines then copies the engine's array into the local list, lets the owning fragment
 * show either tabs or a summary, and refreshes the view. Each row goes through ViewHolderWrapper,
 * which inflates the item and hands binding to an inner holder. That holder formats the fine,
 * opens it on the map on tap, and offers show-on-map or delete from an action sheet.
 */
package com.norbetra.antiradar.preference.rd;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.util.sheet.ActionSheet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.BindableViewHolder;
import unnamed.PrefFragmentBase;
import unnamed.ThemeAttrResolver;

public class PrefRegisteredFinesListAdapter extends RecyclerView.Adapter {

  private Activity activity;
  private PrefFragmentBase fragment;
  /**
   * Local copy of the engine's current filtered result, rebuilt by reloadFines.
   */
  private List<MapObject> fines = new ArrayList<>();
  /**
   * Starts at -1; the show methods set 0 for all, 1 for paid and 2 for unpaid fines.
   */
  private int filterKind;

  public PrefRegisteredFinesListAdapter(
      PrefFragmentBase aFragment) {
    fragment = aFragment;
    // The activity is read once at construction, so the fragment must already be attached.
    activity = fragment.getActivity();
    filterKind = -1;
  }

  void clearFines() {
    // Resets the filter before wiping all fines in the engine, then reloads to show the empty
    // state.
    filterKind = -1;
    RadarDetectorEngine.nativeRemoveAllRegisteredFines();
    reloadFines();
  }

  void showAllFines() {
    this.filterKind = 0;
    reloadFines();
  }

  void showUnpaidFines() {
    this.filterKind = 2;
    reloadFines();
  }

  void showPaidFines() {
    this.filterKind = 1;
    reloadFines();
  }

  @Override public int getItemCount() {
    return fines.size();
  }

  @Override public int getItemViewType(int position) {
    return 0;
  }

  public void bindWrapper(ViewHolderWrapper aHolder, int aPosition) {
    // Every bind resets the row background to the theme's bgMenuItem color.
    aHolder.itemView.setBackgroundColor(ThemeAttrResolver
        .resolveColor(fragment.getContext(), R.attr.bgMenuItem));
    aHolder.bind(aPosition);
  }

  @Override public ViewHolderWrapper onCreateViewHolder(ViewGroup aParent, int aViewType) {
    return new ViewHolderWrapper(aParent, aViewType);
  }

  public void reloadFines() {
    fines.clear();
    // The engine rebuilds its list for the current filter before the array is fetched; a null
    // array leaves the list empty.
    RadarDetectorEngine.nativeReloadRegisteredFines(filterKind);
    final MapObject[] registeredFines =
        RadarDetectorEngine.nativeGetRegisteredFines();
    if (registeredFines != null) {
      fines.addAll(Arrays.asList(registeredFines));
    }
    // Tabs versus summary is chosen by the native all-fines count, not by the size of the filtered
    // list: with fines the tabs and the clear button show, without any the summary.
    final int cnt = RadarDetectorEngine.nativeGetAllRegisteredFinesCount();
    // The owning fragment must be a PrefRegisteredFinesListFragment, or these casts fail.
    if (cnt > 0)
      ((PrefRegisteredFinesListFragment) fragment).showTabs();
    else ((PrefRegisteredFinesListFragment) fragment).showSummary();

    notifyDataSetChanged();
  }

  void removeFineAt(int index) {
    // index is the row's position in the filtered list and goes to the engine unchanged. The
    // removal is announced, then reloadFines refetches everything and calls notifyDataSetChanged.
    RadarDetectorEngine.nativeRemoveRegisteredFineAtIndex(index);
    RadarDetectorEngine.nativeReloadRegisteredFines(filterKind);
    notifyItemRemoved(index);
    reloadFines();
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindWrapper((ViewHolderWrapper) holder, position);
  }

  @NonNull private static View createItemView(PrefRegisteredFinesListAdapter aAdapter,
      ViewGroup aParent, int viewType) {
    return aAdapter.inflateItemView(aParent, viewType);
  }

  private View inflateItemView(ViewGroup aParent, int viewType) {
    return LayoutInflater.from(aParent.getContext())
        .inflate(R.layout.itm_registered_fine, null);
  }

  private void showOnMap(MapObject aFine) {
    // Switches the map's render layer to fines before the map screen opens.
    RadarDetectorEngine.nativeApplyRenderLayerFines();

    final Intent toMainActivity = new Intent(activity, MainActivity.class);
    toMainActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    // Centers on the fine's first coordinate, so a fine needs at least one coordinate.
    MainActivity.ShowMapPointTask task = new MainActivity.ShowMapPointTask(aFine.getCoords()[0].getLon(),
        aFine.getCoords()[0].getLat(),false);
    toMainActivity.putExtra("show_on_map", task);
    activity.startActivity(toMainActivity);
    // When launched from any activity other than MainActivity, that activity is finished after the
    // map starts.
    if (!(activity instanceof MainActivity)) {
      activity.finish();
    }
  }

  private static void openOnMap(PrefRegisteredFinesListAdapter aListAdapter,
      MapObject aFine) {
    aListAdapter.showOnMap(aFine);
  }

  private class CategoryBlackListHazardViewHolder extends BindableViewHolder
      implements ActionSheet.ActionSheetListener {

    private ImageView imageView;
    private TextView titleView;
    private TextView subtitleView;

    private CategoryBlackListHazardViewHolder(View aView) {
      super(aView);
      imageView = aView.findViewById(R.id.image);
      titleView = aView.findViewById(R.id.title);
      subtitleView = aView.findViewById(R.id.subtitle);

      final View detailsButton = aView.findViewById(R.id.details);
      aView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Tapping the row itself opens the fine on the map without the action sheet.
          openOnMap(getOuterAdapter(), (MapObject) item);
        }
      });
      detailsButton.setOnClickListener((v) -> {
          // Order matters: onOtherButtonClick maps index 0 to show on map and index 1 to delete.
          ArrayList<String> o = new ArrayList<String>() {{
          add(getFragment().getString(R.string.mm_show_on_map));
          add(getFragment().getString(R.string.global_delete));
        }};
        // getActivity() is cast to PrefActivity to reach its fragment manager, so the adapter must
        // be used inside that activity.
        ActionSheet.createBuilder(getFragment().getContext(),
            ((PrefActivity) getActivity()).getSupportFragmentManager())
            .setCancelButtonTitle(getFragment().getString(R.string.global_cancel))
            .setOtherButtonTitles(o)
            .setCancelableOnTouchOutside(true)
            .setListener(this).show();
      });
    }

    @Override public void bind(Object aObject, int aPosition) {
      super.bind(aObject, aPosition);

      final MapObject value = (MapObject) aObject;

      // the fine keeps the speed limit in its name and the measured speed in its description
      final int maxspeed = Integer.valueOf(value.getName());
      final int curspeed = Integer.valueOf(value.getDesc());
      // Example: name 60 and description 78 give an excess of 18 in the title, and the subtitle
      // shows limit 60 with the formatted time; non-numeric text makes Integer.valueOf throw.
      titleView.setText(getFragment().getString(R.string.op_your_excess) + " " + String
          .valueOf(curspeed -maxspeed) + " " + getFragment()
          .getString(R.string.radar_limit_measure));
      subtitleView.setText(getFragment().getString(R.string.op_maxspeed)
          + " " + String.valueOf(maxspeed) + "("
          + UIHelper.formatDateTime(value.getTime()) + ")");
      imageView.setImageResource(R.drawable.img_fine);
    }

    final PrefRegisteredFinesListAdapter getOuterAdapter() {
      return PrefRegisteredFinesListAdapter.this;
    }

    @Override public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

    }

    @Override public void onOtherButtonClick(ActionSheet actionSheet, int index) {
      if (index == 0) {
        openOnMap(getOuterAdapter(), (MapObject) item);
        return;
      }
      if (index == 1) {
        // Deletes the entry at this holder's index in the filtered list.
        removeFineAt(this.index);
        return;
      }
    }
  }

  class ViewHolderWrapper extends RecyclerView.ViewHolder {

    private final int mKind;
    @NonNull private final BindableViewHolder mHolder;

    ViewHolderWrapper(ViewGroup aContainer, int aKind) {
      // The item view is inflated through the adapter first, then wrapped by the bindable holder
      // that owns the row's views and listeners.
      super(createItemView(PrefRegisteredFinesListAdapter.this, aContainer, aKind));
      mKind = aKind;
      mHolder = new CategoryBlackListHazardViewHolder(itemView);
    }

    void bind(int aPosition) {
      PrefRegisteredFinesListAdapter.this.getItemViewType(aPosition);
      // Looks up the fine by adapter position in the current list and binds it together with that
      // position.
      MapObject obj = getFines().get(aPosition);
      mHolder.bind(obj, aPosition);
    }
  }

  List<MapObject> getFines() {
    return fines;
  }

  Activity getActivity() {
    return activity;
  }

  PrefFragmentBase getFragment() {
    return fragment;
  }

}
