/*
 * A RecyclerView adapter that lists registered fines kept by RadarDetectorEngine. A filter or
 * remove call first makes the engine rebuild its fine list. reloadFines then copies the engine's
 * array into the local list, switches the owning fragment between action buttons and empty state,
 * and redraws. Each row uses a wrapper holder that delegates binding to an inner holder. Tapping a
 * row opens the fine on the main map, and an action sheet offers open or remove. The owner must be
 * a PrefRegisteredFinesListFragment and its activity a PrefActivity, because both are cast to
 * those types.
 */
package com.norbetra.antiradar.preference;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.R;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.common.BaseViewHolder;
import com.norbetra.antiradar.common.CommonNavRecyclerFragment;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.util.ActionSheet;
import com.norbetra.antiradar.util.ThemeManager;
import com.norbetra.antiradar.util.UIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrefRegisteredFinesListAdapter extends RecyclerView.Adapter {
	
	private CommonNavRecyclerFragment fragment;
	private Activity activity;
	/**
	 * A local copy of the engine's current filtered array. It is cleared and refilled on every
	 * reload and never edited item by item.
	 */
	private List fines = new ArrayList<MapObject>();
	/**
	 * Starts at -1 and returns to -1 after resetFines. The show methods set it to 0, 1 or 2 and
	 * pass it to the engine, and removeFineAt reuses it.
	 */
	private int filterMode;
	
	public PrefRegisteredFinesListAdapter(CommonNavRecyclerFragment owner) {
		fragment = owner;
		activity = fragment.getActivity();
		filterMode = -1;
	}
	
	@Override
	public int getItemViewType(int position) {
		// There is a single row type, so viewType is always 0.
		return 0;
	}
	
	public ViewHolderWrapper onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolderWrapper(parent, viewType);
	}
	
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItem((ViewHolderWrapper)holder, position);
	}
	
	public void bindItem(ViewHolderWrapper holderWrapper, int position) {
		// The row background is resolved from the theme on every bind rather than once per holder.
		holderWrapper.itemView.setBackgroundColor(ThemeManager.resolveThemeColor(fragment.getContext(), R.attr.listItemBackground));
		holderWrapper.bind(position);
	}
	
	public int getItemCount() {
		return fines.size();
	}
	
	private View createItemView(ViewGroup parent, int viewType) {
		return LayoutInflater.from(parent.getContext()).inflate(2131492949, null);
	}
	
	private void openFineOnMap(MapObject fine) {
		RadarDetectorEngine.nativeApplyRenderLayerFines();
		Intent iStartActivity = new Intent(activity, MainActivity.class);
		iStartActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// Only the fine's first coordinate is used as the map point.
		iStartActivity.putExtra("show_on_map", new MainActivity.ShowMapPointTask(fine.getCoords()[0].getLon(), fine.getCoords()[0].getLat(), false));
		activity.startActivity(iStartActivity);
		// Finish callers activity
		if (!(activity instanceof MainActivity)) activity.finish();
	}
	
	void showMode1Fines() {
		filterMode = 1;
		RadarDetectorEngine.nativeReloadRegisteredFines(filterMode);
		reloadFines();
	}
	
	void showMode2Fines() {
		filterMode = 2;
		RadarDetectorEngine.nativeReloadRegisteredFines(filterMode);
		reloadFines();
	}
	
	void showAllFines() {
		filterMode = 0;
		RadarDetectorEngine.nativeReloadRegisteredFines(filterMode);
		reloadFines();
	}
	
	/**
	 * The engine removes the fine by adapter position and rebuilds with the current filter. The
	 * removal is announced, and a full reload then replaces the local list.
	 */
	void removeFineAt(int position) {
		RadarDetectorEngine.nativeRemoveRegisteredFineAtIndex(position);
	    RadarDetectorEngine.nativeReloadRegisteredFines(filterMode);
		notifyItemRemoved(position);
		reloadFines();
	}
	
	void resetFines() {
		filterMode = -1;
		RadarDetectorEngine.nativeRemoveAllRegisteredFines();
		reloadFines();
	}
	
	public void reloadFines() {
		fines.clear();
		MapObject[] fi = RadarDetectorEngine.nativeGetRegisteredFines();
		if (fi!=null) {
			fines.addAll(Arrays.asList(fi));
		}
		// The choice depends on the engine's total fine count, not on the filtered list. A filter
		// that matches nothing still shows the action buttons while any fine exists.
		if (RadarDetectorEngine.nativeGetAllRegisteredFinesCount()>0) {
			((PrefRegisteredFinesListFragment)fragment).showActionButtons();
		} else {
			((PrefRegisteredFinesListFragment)fragment).showEmptyState();
		}
		notifyDataSetChanged();
	}
	
	class ViewHolderWrapper extends RecyclerView.ViewHolder {
		private final int mKind;
		@NonNull private final BaseViewHolder mHolder;
		
		ViewHolderWrapper(ViewGroup parent, int viewType) {
			super(createItemView(parent, viewType));
			mKind = viewType;
			mHolder = new CategoryBlackListHazardViewHolder(itemView);
		}
		
		void bind(int position) {
			PrefRegisteredFinesListAdapter.this.getItemViewType(position);
			// The item is read from the local list, so the position must be within the list from
			// the last reload.
			Object item = fines.get(position);
			mHolder.bind(item, position);
		}
		
	}
	
	private class CategoryBlackListHazardViewHolder extends BaseViewHolder implements ActionSheet.ActionSheetListener {
		
		private ImageView imageView;
		private TextView titleView;
		private TextView subtitleView;
		
		private CategoryBlackListHazardViewHolder(View itemView) {
			super(itemView);
			imageView = (ImageView)itemView.findViewById(R.id.image);
			titleView = (TextView)itemView.findViewById(androidx.loader.R.id.title);
			subtitleView = (TextView)itemView.findViewById(2131297161);
			View action = (View)itemView.findViewById(2131296584);
			
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openFineOnMap((MapObject)mItem);
				}
			});
			
			// The sheet offers two choices in order: index 0 opens the fine on the map and index 1
			// removes it. This holder receives the result.
			action.setOnClickListener(view -> {
				ArrayList moreItems = new ArrayList<String>() {
					{
						add(fragment.getString(2131886965));
						add(fragment.getString(2131886642));
					}
				};
				ActionSheet
					.newBuilder(fragment.getContext(), ((PrefActivity)activity).getSupportFragmentManager())
					.setCancelButtonTitle(fragment.getString(2131886632))
					.setOtherButtonTitles(moreItems)
					.setCancelableOnTouchOutside(true)
					.setListener(this)
					.show();
			});
			
		}
		
		@Override
		public void bind(Object item, int index) {
			super.bind(item, index);
			
			MapObject point = (MapObject)item;
			// A fine's name and description carry integers, and a non-numeric value throws
			// NumberFormatException here. For name "2" and description "5", the title shows 3 (5 −
			// 2) and the subtitle shows 2.
			int rest = Integer.valueOf(point.getName());
			int total = Integer.valueOf(point.getDesc());
			titleView.setText(fragment.getString(2131887373)+" "+String.valueOf(total-rest)+" "+fragment.getString(2131887423));
			subtitleView.setText(fragment.getString(2131887185)+" "+String.valueOf(rest)+"("+UIHelper.formatSecondsRelative(point.getTime())+")");
			
			imageView.setImageResource(2131231285);
		}
		
		@Override
		public void onDismiss(ActionSheet actionSheet, boolean isCanceled) {
		
		}
		
		@Override
		public void onOtherButtonClick(ActionSheet actionSheet, int index) {
			if (index==0) {
				openFineOnMap((MapObject)mItem);
			} else
			if (index==1) {
				// Removal uses the index field inherited from BaseViewHolder, which is set through
				// super.bind.
				removeFineAt(this.index);
			}
		}
	}
	
}
