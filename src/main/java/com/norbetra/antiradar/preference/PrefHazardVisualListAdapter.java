/*
 * RecyclerView adapter for the hazard preference screens, showing one of several lists chosen by a
 * mode. The lists are road objects with checkboxes, hazard categories with a visual checkbox, a
 * sectioned city/highway list under sticky headers, or blocked hazards. The owner calls setMode,
 * then reloadItems, which copies arrays from RadarDetectorEngine into per-section lists and
 * refreshes the view; getItemViewType, getItemCount and getHeaderId all read those lists.
 * ViewHolderWrapper picks a BaseViewHolder subclass per view type and turns an adapter position
 * into an index inside its section. Row taps open PrefHazardProfileFragment through PrefActivity,
 * checkbox taps toggle engine state and save the profile, and blocked-hazard rows can open the map
 * or be removed.
 */
package com.norbetra.antiradar.preference;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.common.BaseViewHolder;
import com.norbetra.antiradar.common.CommonNavRecyclerFragment;
import com.norbetra.antiradar.core.HazardCategory;
import com.norbetra.antiradar.core.HazardFeature;
import com.norbetra.antiradar.core.HazardFeatureSeq;
import com.norbetra.antiradar.core.HazardType;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.ActionSheet;
import com.norbetra.antiradar.util.ThemeManager;
import com.norbetra.antiradar.util.UIHelper;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class PrefHazardVisualListAdapter extends RecyclerView.Adapter<PrefHazardVisualListAdapter.ViewHolderWrapper>
        implements StickyRecyclerHeadersAdapter<PrefHazardVisualListAdapter.HeaderViewHolder> {
	
	/**
	 * Selects what the adapter lists. getValue equals each constant's ordinal, which setMode
	 * relies on since it indexes values(). CITY and HIGHWAY load the same data and differ only in
	 * the profile index 0 or 1 sent to the engine and in the hazardProfileType put in click
	 * bundles.
	 */
	public enum HazardListMode
	{
		HAZARD_MODE_NONE(0),
		HAZARD_MODE_ROAD_OBJECT(1),
		HAZARD_MODE_VISUAL_VIEW(2),
		HAZARD_MODE_CITY(3),
		HAZAR_MODE_HIGHWAY(4),
		HAZAR_MODE_BLACK_LIST(5),
		;
		
		private final int value;
		
		HazardListMode(int v)
		{
			value = v;
		}
		public int getValue() { return value; }
	}
	
	/**
	 * Null until setMode runs; a switch on a null enum throws NullPointerException, so
	 * reloadItems, getItemViewType and getItemCount all need setMode called first.
	 */
	private HazardListMode mode;
	
	/**
	 * Header text keyed by section number 0..5, the same numbers getHeaderId returns and
	 * HeaderViewHolder.bind looks up.
	 */
	private final SparseArray<String> headerTitles;
    private CommonNavRecyclerFragment fragment;
    private Activity activity;
    /**
     * One list per engine source. reloadItems clears every list and refills only those the current
     * mode loads, so the others stay empty. In city/highway mode six of them sit back to back as
     * sections in the order camera, place, feature sequence, feature, live, low, and every
     * position calculation adds their sizes in that order.
     */
    private List roadObjects = new ArrayList();
    private List visualCategories = new ArrayList();
    private List cameraCategories = new ArrayList();
    private List placeCategories = new ArrayList();
    private List features = new ArrayList();
    private List featureSeqs = new ArrayList();
    private List liveCategories = new ArrayList();
    private List lowCategories = new ArrayList();
    private List blackListObjects = new ArrayList();
	
	/**
	 * Built over this adapter; its cached headers must be invalidated whenever section sizes
	 * change, which reloadItems does before notifying.
	 */
	private final StickyRecyclerHeadersDecoration headersDecoration;

	/**
	 * The fragment passed as month must already have an activity, because its resources are read
	 * here at once. The same activity is later cast to PrefActivity for navigation and the action
	 * sheet.
	 */
	public PrefHazardVisualListAdapter(CommonNavRecyclerFragment month) {
        fragment = month;
        activity = month.getActivity();
        headerTitles = new SparseArray<>();
        Resources resources = activity.getResources();
        // Keys 0..5 follow the section order camera, place, feature sequence, feature, live, low.
        headerTitles.put(0, resources.getString(2131886845));
        headerTitles.put(1, resources.getString(2131886846));
        headerTitles.put(2, resources.getString(2131886781));
        headerTitles.put(3, resources.getString(2131886705));
        headerTitles.put(4, resources.getString(2131886804));
        headerTitles.put(5, resources.getString(2131886796));

        headersDecoration = new StickyRecyclerHeadersDecoration(this);

        // Keyed by the name a HazardCategory returns from getName; a category whose name is
        // missing here gets its row image cleared and hidden.
        categoryIcons = new HashMap();
        categoryIcons.put("hz_cat_control_camera", 2131231159);
        categoryIcons.put("hz_cat_builtin_camera", 2131231157);
        categoryIcons.put("hz_cat_fake_camera", 2131231163);
        categoryIcons.put("hz_cat_pair_camera", 2131231174);
        categoryIcons.put("hz_cat_red_light_control_camera", 2131231182);
        categoryIcons.put("hz_cat_stationary_camera", 2131231184);
        categoryIcons.put("hz_cat_truck_control_camera", 2131231186);
        categoryIcons.put("hz_cat_variety_camera", 2131231190);
        categoryIcons.put("hz_cat_parking_control", 2131231178);
        categoryIcons.put("hz_cat_video_control_camera", 2131231192);
        categoryIcons.put("hz_cat_antivandal_box", 2131231155);
        categoryIcons.put("hz_cat_mobile_camera", 2131231170);
        categoryIcons.put("hz_cat_mobile_post", 2131231172);
        categoryIcons.put("hz_cat_cruising_control", 2131231161);
        categoryIcons.put("hz_cat_quadrocopter", 2131231180);
        categoryIcons.put("hz_cat_truck_mobile_camera", 2131231188);
        categoryIcons.put("hz_cat_live_road_accident", 2131231164);
        categoryIcons.put("hz_cat_live_road_information", 2131231165);
        categoryIcons.put("hz_cat_live_road_works", 2131231166);
        categoryIcons.put("hz_cat_live_speed_camera", 2131231167);
        categoryIcons.put("hz_cat_live_traffic_post", 2131231168);

        // Looked up by HazardFeature names in FeatureHazardViewHolder.bind; unmatched names hide
        // the image.
        featureIcons = new HashMap();
        featureIcons.put("hz_feature_backshot_camera", 2131231197);
        featureIcons.put("hz_feature_crossroad_control", 2131231198);
        featureIcons.put("hz_feature_crosswalk_control", 2131231199);
        featureIcons.put("hz_feature_dedicated_lane_control", 2131231200);
        featureIcons.put("hz_feature_roadside_control", 2131231202);
        featureIcons.put("hz_feature_road_marking_control", 2131231201);
        featureIcons.put("hz_feature_various_control", 2131231207);

        // Looked up by HazardFeatureSeq names in FeatureSeqHazardViewHolder.bind; unmatched names
        // hide the image.
        featureSeqIcons = new HashMap();
        featureSeqIcons.put("hz_feature_seq_mobile_speed_control", 2131231204);
        featureSeqIcons.put("hz_feature_seq_stationary_speed_control", 2131231205);
        featureSeqIcons.put("hz_feature_seq_average_speed_control", 2131231203);
        featureSeqIcons.put("hz_feature_seq_total_control", 2131231206);
	}
	
	/**
	 * Centres the map on the object's first coordinate, so getCoords must hold at least one point;
	 * the task receives longitude before latitude. The intent starts MainActivity without
	 * animation and carries the point under "show_on_map".
	 */
	private void openOnMap(final MapObject item) {
		final Intent intent = new Intent(activity, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		intent.putExtra("show_on_map",
				new MainActivity.ShowMapPointTask(item.getCoords()[0].getLon(), item.getCoords()[0].getLat(), false));
		activity.startActivity(intent);
		// When this adapter lives in another activity, that activity is finished so it does not
		// stay beneath the map.
		if (!(activity instanceof MainActivity)) activity.finish();
	}

    private void saveProfile() {
        AppProfile.INSTANCE.saveHazardVisualSettings();
    }

    /**
     * Chooses a layout per view type: types 0 and 1 share one layout, 3 and 6 each have their own,
     * and every other type (2, 4, 5, 7 and 8) gets the final layout.
     */
    private View inflateItemView(ViewGroup parent, int kind) {
		if (kind == 0) {
			return LayoutInflater.from(parent.getContext()).inflate(2131493001, null);
		} else if (kind == 1) {
            return LayoutInflater.from(parent.getContext()).inflate(2131493001, null);
        } else if (kind == 3) {
            return LayoutInflater.from(parent.getContext()).inflate(2131492939, null);
        } else if (kind == 6) {
            return LayoutInflater.from(parent.getContext()).inflate(2131492934, null);
        } else {
            return LayoutInflater.from(parent.getContext()).inflate(2131492940, null);
        }
	}
	
	/**
	 * typeIcons is built lazily on the first getTypeIcon call, while the other three maps are
	 * filled in the constructor.
	 */
	HashMap typeIcons;
	HashMap categoryIcons;
    HashMap featureIcons;
    HashMap featureSeqIcons;
    /**
     * Returns a drawable id for a hazard type name, or 0 when the name is unknown;
     * setImageResource(0) then clears the image. Several names share one id, such as the three
     * parking entries.
     */
    private int getTypeIcon(String id)
	{
		if (typeIcons == null) {
			typeIcons = new HashMap();

			typeIcons.put("hz_cat_stationary_camera", 2131231183);

			// Camera icon
			typeIcons.put("hz_speed_camera_pair", 2131231183);
			typeIcons.put("hz_speed_camera_builtin", 2131231183);
			typeIcons.put("hz_speed_camera_mobile", 2131231332);
			typeIcons.put("hz_video_control_camera", 2131231349);
			typeIcons.put("hz_truck_control_camera", 2131231348);
			typeIcons.put("hz_red_light_camera_control", 2131231346);
			typeIcons.put("hz_speed_camera_fake", 2131231331);
			typeIcons.put("hz_speed_camera_control", 2131231330);
			typeIcons.put("hz_parking_control", 2131231336);
			typeIcons.put("hz_mobile_post", 2131231333);
			typeIcons.put("hz_traffic_post", 2131231347);

			// Camera other objects icon
			typeIcons.put("hz_level_crossing", 2131231321);
			typeIcons.put("hz_crossing", 2131231310);
			typeIcons.put("hz_stop_sign", 2131231342);
			typeIcons.put("hz_give_way_sign", 2131231318);
			typeIcons.put("hz_traffic_calming", 2131231344);
			typeIcons.put("hz_traffic_signals", 2131231345);
			typeIcons.put("hz_rough_road", 2131231341);

			// Category places
			typeIcons.put("hz_hostel", 2131231319);
			typeIcons.put("hz_hotel", 2131231320);
			typeIcons.put("hz_motel", 2131231334);
			typeIcons.put("hz_atm", 2131231301);
			typeIcons.put("hz_bank", 2131231303);
			typeIcons.put("hz_cafe", 2131231304);
			typeIcons.put("hz_fastfood", 2131231314);
			typeIcons.put("hz_restaurant", 2131231338);
			typeIcons.put("hz_pharmacy", 2131231337);
			typeIcons.put("hz_supermarket", 2131231343);
			typeIcons.put("hz_mall", 2131231327);
			typeIcons.put("hz_convenience", 2131231309);
			typeIcons.put("hz_car_shop", 2131231307);
			typeIcons.put("hz_car_parts", 2131231305);
			typeIcons.put("hz_parking", 2131231335);
			typeIcons.put("hz_parking_entrance", 2131231335);
			typeIcons.put("hz_parking_space", 2131231335);
			typeIcons.put("hz_car_wash", 2131231308);
			typeIcons.put("hz_car_repair", 2131231306);
			typeIcons.put("hz_fuel_petrol_gas", 2131231317);
			typeIcons.put("hz_fuel_gas", 2131231315);
			typeIcons.put("hz_fuel_petrol", 2131231316);
		}

		// Look for icon
		Integer img = (Integer)typeIcons.get(id);

		if (img != null)
			return img;

		return 0;
	}
	
	/**
	 * Builds a speed-limit sign drawable name from a numeric string. Example: "90" gives
	 * "imgmaxspeedsign90_menu", and any speed from 130 to 180 gives the 130 sign. Null,
	 * non-numeric text, zero, negatives and values above 180 all give null.
	 */
	private String speedSignImageName(String speedSt)
	{
		if(speedSt == null)
			return null;
		try {
			int speed = Integer.valueOf(speedSt);
			if(speed > 0 && speed <= 180)
			{
				if(speed >= 130)
					return "imgmaxspeedsign130_menu";
				else
				{
					StringBuilder builder = new StringBuilder();
					builder.append("imgmaxspeedsign");
					builder.append(String.valueOf(speed));
					builder.append("_menu");
					return builder.toString();
				}
			}
		} catch (NumberFormatException e) {
			return null;
		}
		
		return null;
	}

    /**
     * Maps a city/highway position to a view type by comparing it with running totals of section
     * sizes. With camera, place, sequence, feature and live sizes 3, 2, 1, 4, 2: positions 0-2
     * give 2, 3-4 give 8, 5 gives 7, 6-9 give 3, 10-11 give 4, and 12 onward give 5 for low
     * categories. An empty section has an empty range, so no position gets its type.
     */
    private int getCityItemType(int pos) {
        if (pos < cameraCategories.size()) {
            return 2;
        } else if (pos < cameraCategories.size() + placeCategories.size()) {
            return 8;
        } else if (pos < cameraCategories.size() + placeCategories.size() + featureSeqs.size()) {
            return 7;
        } else if (pos < cameraCategories.size() + placeCategories.size() + featureSeqs.size() + features.size()) {
            return 3;
        } else if (pos < cameraCategories.size() + placeCategories.size() + featureSeqs.size() + features.size() + liveCategories.size()) {
            return 4;
        } else {
            return 5;
        }
    }
	
	@Override
	public ViewHolderWrapper onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolderWrapper(parent, viewType);
	}
	
	/**
	 * Rebuilds every list from the engine for the current mode and redraws the whole list; setMode
	 * must have run first.
	 */
	public void reloadItems()
	{

        roadObjects.clear();
        visualCategories.clear();
        cameraCategories.clear();
        placeCategories.clear();
        features.clear();
        featureSeqs.clear();
        liveCategories.clear();
        lowCategories.clear();
        blackListObjects.clear();
		
		HazardType[] rObjects = null;
		HazardCategory[] vCategories = null;
		HazardCategory[] cCategories = null;
		HazardCategory[] pCategories = null;
		HazardFeatureSeq[] fSeqs = null;
		HazardFeature[] f = null;
		HazardCategory[] lCategories = null;
		HazardCategory[] lwCategories = null;
		MapObject[] blObjects = null;
		
		// Only the arrays for the current mode are fetched; the rest stay null, so their lists
		// stay empty after the clears above.
		switch(mode)
		{
		case HAZARD_MODE_ROAD_OBJECT:
			rObjects = RadarDetectorEngine.nativeGetRoadObjects();
			break;
		case HAZARD_MODE_VISUAL_VIEW:
			vCategories = RadarDetectorEngine.nativeGetHazardCategories();
			break;
		case HAZARD_MODE_CITY:
		case HAZAR_MODE_HIGHWAY:
			cCategories = RadarDetectorEngine.nativeGetStationaryCamerasCategories();
			pCategories = RadarDetectorEngine.nativeGetStationaryPlacesCategories();
			f = RadarDetectorEngine.nativeGetVisibleHazardFeatures();
			fSeqs = RadarDetectorEngine.nativeGetVisibleHazardFeatureSeqs();
			lCategories = RadarDetectorEngine.nativeGetLiveHazardsCategories();
			lwCategories = RadarDetectorEngine.nativeGetLowHazardsCategories();
			break;
		case HAZAR_MODE_BLACK_LIST:
			blObjects = RadarDetectorEngine.nativeGetBlockedHazards();
			break;
		default:
			break;
		}

		// A null array from the engine leaves its list empty instead of failing.
		if (rObjects != null) this.roadObjects.addAll(Arrays.asList(rObjects));
		if (vCategories != null) this.visualCategories.addAll(Arrays.asList(vCategories));
		if (cCategories != null) this.cameraCategories.addAll(Arrays.asList(cCategories));
		if (pCategories != null) this.placeCategories.addAll(Arrays.asList(pCategories));
		if (fSeqs != null) this.featureSeqs.addAll(Arrays.asList(fSeqs));
		if (f != null) this.features.addAll(Arrays.asList(f));
		if (lCategories != null) this.liveCategories.addAll(Arrays.asList(lCategories));
		if (lwCategories != null) this.lowCategories.addAll(Arrays.asList(lwCategories));
		if (blObjects != null) this.blackListObjects.addAll(Arrays.asList(blObjects));
		
		// In black-list mode the fragment must be a PrefHazardBlackListFragment, since it is cast
		// to switch its empty view on or off.
		if (this.mode == HazardListMode.HAZAR_MODE_BLACK_LIST) {
			if (this.blackListObjects != null && this.blackListObjects.size() > 0)
				((PrefHazardBlackListFragment)this.fragment).hideEmptyView();
			else
				((PrefHazardBlackListFragment)this.fragment).showEmptyView();
		}
		
		// Header ids depend on section sizes, so cached headers are dropped before the full data
		// change is announced.
		headersDecoration.invalidateHeaders();
		notifyDataSetChanged();
	}



    /**
     * In black-list mode the list has a single section, so the row position is also the engine's
     * index. After the native removal the list is rebuilt from the engine, which also updates the
     * empty view when the last entry goes. In other modes the call does nothing.
     */
    void removeBlockedHazard(int pos) {
        if (mode == HazardListMode.HAZAR_MODE_BLACK_LIST) {
            RadarDetectorEngine.nativeRemoveBlockedHazardAtIndex(pos);
            notifyItemRemoved(pos);
            reloadItems();
        }
    }
	
	/**
	 * Uses the int as an ordinal, so a value outside 0..5 throws ArrayIndexOutOfBoundsException.
	 * It does not reload, so reloadItems must follow before the change shows.
	 */
	public void setMode(int mode)
	{
		this.mode = HazardListMode.values()[mode];
	}
	
	/**
	 * A row gets a header id only when it is the first row of a section; every other row gets -1.
	 * The id is the section number and also the key into headerTitles. With sizes 3, 2, 1, 4, 2,
	 * headers fall at 0, 3, 5, 6 and 10. When a section is empty, its boundary equals the next one
	 * and the first non-empty section there wins.
	 */
	@Override
	public long getHeaderId(int position) {
		if (position == 0 && !cameraCategories.isEmpty()) {
			return 0;
		} else if (cameraCategories.size() == position && !placeCategories.isEmpty()) {
			return 1;
		} else if (cameraCategories.size() + placeCategories.size() == position && !featureSeqs.isEmpty()) {
			return 2;
		} else if (cameraCategories.size() + placeCategories.size() + featureSeqs.size() == position && !features.isEmpty()) {
			return 3;
		} else if (cameraCategories.size() + placeCategories.size() + featureSeqs.size() + features.size() == position && !liveCategories.isEmpty()) {
			return 4;
		} else if (cameraCategories.size() + placeCategories.size() + featureSeqs.size() + features.size() + liveCategories.size() == position) {
			// This last test has no emptiness check. With no low categories the boundary equals
			// getItemCount, which no row reaches. In road-object, visual or black-list mode all
			// six lists are empty, so row 0 gets id 5.
			return 5;
		} else {
			return -1;
		}
	}

	@Override
	public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
		return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(2131492937, null));
	}

	@Override
	public void onBindHeaderViewHolder(HeaderViewHolder holder, int position) {
		bindHeader(holder, position);
	}
	
	public void bindHeader(HeaderViewHolder holder, int position)
	{
		holder.bind(position);
	}

	@Override
	public void onBindViewHolder(ViewHolderWrapper holder, int position) {
		bindItem(holder, position);
	}

	/**
	 * Row background is resolved from the current theme on every bind, so recycled rows pick up
	 * the theme attribute value.
	 */
	public void bindItem(ViewHolderWrapper holder, int position)
	{
		holder.itemView
	        .setBackgroundColor(ThemeManager.resolveThemeColor(fragment.getContext(),
	        		R.attr.listItemBackground));

		holder.bind(position);
	}

	/**
	 * View types: 0 road object, 1 visual category, 6 blocked hazard; city and highway use
	 * getCityItemType. HAZARD_MODE_NONE falls through to 0.
	 */
	@Override
	public int getItemViewType(int position)
	{
		switch(mode)
		{
		case HAZARD_MODE_ROAD_OBJECT:
			return 0;
		case HAZARD_MODE_VISUAL_VIEW:
			return 1;
		case HAZARD_MODE_CITY:
			return getCityItemType(position);
		case HAZAR_MODE_HIGHWAY:
			return getCityItemType(position);
		case HAZAR_MODE_BLACK_LIST:
			return 6;
		default:
			break;
		}

		return 0;
	}

	/**
	 * City and highway count all six sections; NONE shows no rows.
	 */
	@Override
	public int getItemCount() {
		switch(mode)
		{
		case HAZARD_MODE_ROAD_OBJECT:
			return this.roadObjects.size();
		case HAZARD_MODE_VISUAL_VIEW:
			return this.visualCategories.size();
		case HAZARD_MODE_CITY:
		case HAZAR_MODE_HIGHWAY:
			return this.cameraCategories.size() + this.placeCategories.size() + this.featureSeqs.size() + this.features.size() + this.liveCategories.size() + this.lowCategories.size();
		case HAZAR_MODE_BLACK_LIST:
			return this.blackListObjects.size();
		default:
			return 0;
		}
	}
	
	StickyRecyclerHeadersDecoration getHeadersDecoration() {
		return headersDecoration;
	}

	/**
	 * Holds one BaseViewHolder chosen by view type. Kinds 2, 4, 5 and 8 all use
	 * CategoryHazardViewHolder, because camera, place, live and low rows are all HazardCategory
	 * items.
	 */
	class ViewHolderWrapper extends RecyclerView.ViewHolder {
		private final int mKind;

		@NonNull
		private final BaseViewHolder mHolder;

		ViewHolderWrapper(ViewGroup parent, int kind) {
			super(inflateItemView(parent, kind));
			mKind = kind;
			if (mKind == 0) {
				mHolder = new RoadObjectViewHolder(itemView);
			} else if (mKind == 1) {
                mHolder = new CategoryVisualHazardViewHolder(itemView);
            } else if (mKind == 6) {
                mHolder = new CategoryBlackListHazardViewHolder(itemView);
            } else if (mKind == 3) {
                mHolder = new FeatureHazardViewHolder(itemView);
            } else if (mKind == 7) {
                mHolder = new FeatureSeqHazardViewHolder(itemView);
            } else {
                mHolder = new CategoryHazardViewHolder(itemView);
            }
		}

		/**
		 * Recomputes the view type for pos and subtracts the sizes of earlier sections to find the
		 * index inside the matching list. That local index is also what the inner holder receives
		 * as pos. With sizes 3, 2, 1, 4, 2, position 7 is type 3 and binds features.get(7 - 3 - 2
		 * - 1), which is features.get(1).
		 */
		void bind(int pos) {
		    if (PrefHazardVisualListAdapter.this.getItemViewType(pos) == 0) {
                mHolder.bind(roadObjects.get(pos), pos);
            } else if (PrefHazardVisualListAdapter.this.getItemViewType(pos) == 1) {
                mHolder.bind(visualCategories.get(pos), pos);
            } else if (PrefHazardVisualListAdapter.this.getItemViewType(pos) == 2) {
                mHolder.bind(cameraCategories.get(pos), pos);
            } else if (PrefHazardVisualListAdapter.this.getItemViewType(pos) == 8) {
                mHolder.bind(placeCategories.get(pos - cameraCategories.size()), pos - cameraCategories.size());
            } else if (PrefHazardVisualListAdapter.this.getItemViewType(pos) == 7) {
                mHolder.bind(featureSeqs.get(pos - cameraCategories.size() - placeCategories.size()), pos - cameraCategories.size() - placeCategories.size());
            } else if (PrefHazardVisualListAdapter.this.getItemViewType(pos) == 3) {
                mHolder.bind(features.get(pos - cameraCategories.size() - placeCategories.size() - featureSeqs.size()), pos - cameraCategories.size() - placeCategories.size() - featureSeqs.size());
            } else if (PrefHazardVisualListAdapter.this.getItemViewType(pos) == 4) {
                mHolder.bind(liveCategories.get(pos - cameraCategories.size() - placeCategories.size() - featureSeqs.size() - features.size()), pos - cameraCategories.size() - placeCategories.size() - featureSeqs.size() - features.size());
            } else if (PrefHazardVisualListAdapter.this.getItemViewType(pos) == 5) {
                mHolder.bind(lowCategories.get(pos - cameraCategories.size() - placeCategories.size() - featureSeqs.size() - features.size() - liveCategories.size()), pos - cameraCategories.size() - placeCategories.size() - featureSeqs.size() - features.size() - liveCategories.size());
            } else if (PrefHazardVisualListAdapter.this.getItemViewType(pos) == 6) {
                mHolder.bind(blackListObjects.get(pos), pos);
            }
		}
	}

	@SuppressWarnings("WeakerAccess")
	class HeaderViewHolder extends RecyclerView.ViewHolder {
		@NonNull
		private final TextView mTitle;

		HeaderViewHolder(View itemView) {
			super(itemView);
			mTitle = (TextView) itemView.findViewById(R.id.title);
		}

		/**
		 * Mirrors getHeaderId but without its first test, so any position matching no later
		 * boundary, including 0, gets key 0. With no camera categories and some place categories,
		 * position 0 equals cameraCategories.size() and gets key 1.
		 */
		void bind(int pos) {
			int headerKey =
			    pos == cameraCategories.size() && !placeCategories.isEmpty() ? 1 :
			    pos == cameraCategories.size() + placeCategories.size() && !featureSeqs.isEmpty() ? 2 :
			    pos == featureSeqs.size() + cameraCategories.size() + placeCategories.size() && !features.isEmpty() ? 3 :
			    pos == featureSeqs.size() + features.size() + cameraCategories.size() + placeCategories.size() && !liveCategories.isEmpty() ? 4 :
			    pos == featureSeqs.size() + features.size() + cameraCategories.size() + placeCategories.size() + liveCategories.size() ? 5 :
			    0;
			mTitle.setText(headerTitles.get(headerKey));
		}
	}
	
	/**
	 * Row for camera, place, live and low categories in city/highway mode. localeName keeps the
	 * title from the last bind, so the click handler can pass it to showFragment.
	 */
	public class CategoryHazardViewHolder extends BaseViewHolder {
		private ImageView imageView;
		private TextView textView;
        private String localeName = "";
        private ImageView circle;

        private CategoryHazardViewHolder(View view) {
			super(view);

			imageView = (ImageView)view.findViewById(R.id.image);
			
			textView = (TextView)view.findViewById(R.id.title);

            circle = (ImageView)view.findViewById(R.id.circle);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Bundle args = new Bundle();

                    // Builds the profile screen arguments: camera or no-camera mode from the
                    // category, hazardProfileType 0 in city mode and 1 otherwise, and the
                    // category's type read from the inherited mItem.
                    if (((HazardCategory)mItem).isCamera()) {
                        args.putInt("hazardProfileMode", PrefHazardProfileFragment.HazardProfileListMode.HAZARD_PROFILE_CAMERA.getValue());
                    } else {
                        args.putInt("hazardProfileMode", PrefHazardProfileFragment.HazardProfileListMode.HAZARD_PROFILE_NO_CAMERA.getValue());
                    }

                    if (mode == HazardListMode.HAZARD_MODE_CITY) {
                        args.putInt("hazardProfileType", 0);
                    } else {
                        args.putInt("hazardProfileType", 1);
                    }
                    args.putInt("hazardProfileCategory", ((HazardCategory)mItem).getType());

                    ((PrefActivity)activity).showFragment(PrefHazardProfileFragment.class, localeName, args);
				}
			});
		}
		 
		public void bind(HazardCategory info, int pos) {
			super.bind(info, pos);

            // The title comes from a string resource found by the category name. A result of 0 or
            // below leaves both the title and localeName empty.
            int id = UIHelper.getStringResourceId(fragment.getContext(), info.getName());
			
			if (id > 0) {
                localeName = fragment.getContext().getString(id);
                textView.setText(localeName);
            } else {
                localeName = "";
                textView.setText("");
            }

            Integer img = (Integer)categoryIcons.get(info.getName());
			if (img != null) {
				imageView.setImageResource(img);
				UIHelper.show2(imageView);
			} else {
				imageView.setImageResource(0);
				UIHelper.hide(imageView);
			}

            // Sets the status circle to one of three images: the category is off for this mode, it
            // is on with its profile enabled, or it is on with its profile disabled. The profile
            // index 0 is city and 1 is highway, matching hazardProfileType in the click handler.
            // In any other mode the circle keeps its earlier image.
            if (mode == HazardListMode.HAZARD_MODE_CITY) {
                if (info.isEnabledCity()) {
                    if (RadarDetectorEngine.nativeIsHazardCategoryProfileEnabled(0, info.getType())) {
                        circle.setImageResource(2131231108);
                    } else {
                        circle.setImageResource(2131231106);
                    }
                } else {
                    circle.setImageResource(2131231105);
                }
            } else if (mode == HazardListMode.HAZAR_MODE_HIGHWAY) {
                if (info.isEnabledHighway()) {
                    if (RadarDetectorEngine.nativeIsHazardCategoryProfileEnabled(1, info.getType())) {
                        circle.setImageResource(2131231108);
                    } else {
                        circle.setImageResource(2131231106);
                    }
                } else {
                    circle.setImageResource(2131231105);
                }
            }
		}

		@Override
		public void bind(Object item, int pos) {
			bind((HazardCategory) item, pos);
		}
	}
	
	private class CategoryVisualHazardViewHolder extends BaseViewHolder {
		private TextView textView;
        private TextView subtitleView;
        private ImageView imageView;
		private CheckBox checkBox;
		
		private CategoryVisualHazardViewHolder(View view) {
			super(view);
			
			textView = (TextView)view.findViewById(R.id.title);

            subtitleView = (TextView)view.findViewById(R.id.subtitle);

            imageView = (ImageView)view.findViewById(R.id.image);

            checkBox = (CheckBox)view.findViewById(R.id.checkbox);
			// Toggles the category at the inherited index, then reloads so every checkbox shows
			// the engine's state, then saves the visual settings.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					RadarDetectorEngine.nativeToggleHazardCategoryVisual(index);
					reloadItems();
					saveProfile();
				}
			});
		}

		/**
		 * Title and icon are set as in CategoryHazardViewHolder; the checkbox shows isVisual, and
		 * the subtitle lists the names of the category's hazard types.
		 */
		public void bind(HazardCategory info, int pos) {
			super.bind(info, pos);

			checkBox.setChecked(info.isVisual());

            int id = UIHelper.getStringResourceId(fragment.getContext(), info.getName());
            if (id > 0) {
                textView.setText(fragment.getContext().getString(id));
            } else {
                textView.setText("");
            }

            Integer img = (Integer)categoryIcons.get(info.getName());
            if (img != null) {
                imageView.setImageResource(img);
                UIHelper.show2(imageView);
            } else {
                imageView.setImageResource(0);
                UIHelper.hide(imageView);
            }

            HazardType[] types = info.getTypes();
            // Cleared first, so a recycled row shows no old subtitle when the category has no
            // types or no names resolve.
            String text = "";
            subtitleView.setText(text);
            if (types != null && types.length > 0) {
                // With a single type its name is used as is; with several, the names are joined
                // with ", " and repeated names are skipped.
                if (types.length == 1) {
                    int idType = UIHelper.getStringResourceId(fragment.getContext(), types[0].getName());
                    if (idType > 0) {
                        text = fragment.getContext().getString(idType);
                        subtitleView.setText(text);
                    }
                } else {
                    for (int i = 0; i < types.length; i++) {
                        int idType = UIHelper.getStringResourceId(fragment.getContext(), types[i].getName());
                        if (idType > 0) {
                            String s = fragment.getContext().getString(idType);
                            // The indexOf check skips a name already in the text; whole entries
                            // are compared.
                            if ((", " + text).indexOf(", " + s + ", ") == -1) {
                                text += s + ", ";
                            }
                        }
                    }
                    // Drops the trailing ", "; the length check covers the case where no name
                    // resolved and text is still empty. Example: names A, B, A build "A, B, ",
                    // which is cut to "A, B".
                    if (text.length() >= 2) text = text.substring(0, text.length()-2);
                    subtitleView.setText(text);
                }
            }
		}

		@Override
		public void bind(Object item, int pos) {
			bind((HazardCategory) item, pos);
		}
	}

    /**
     * Row for a blocked hazard. A long press opens it on the map, and the context button opens an
     * action sheet whose two extra buttons reach onOtherButtonClick as indexes 0 and 1, with this
     * holder as listener.
     */
    private class CategoryBlackListHazardViewHolder extends BaseViewHolder implements ActionSheet.ActionSheetListener {
        private ImageView imageView;
        private TextView titleView;
        private TextView subtitleView;

        private CategoryBlackListHazardViewHolder(View view) {
            super(view);

            imageView = (ImageView)view.findViewById(R.id.image);

            titleView = (TextView)view.findViewById(R.id.title);

            subtitleView = (TextView)view.findViewById(R.id.subtitle);

            View buttonView = (View)view.findViewById(R.id.context_layout);
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    outerAdapter().openOnMap((MapObject)mItem);
                    return true;
                }
            });
            buttonView.setOnClickListener(v -> {
                // The order here fixes the mapping in onOtherButtonClick: the first entry opens
                // the map and the second removes the hazard.
                ArrayList<String> buttons = new ArrayList<String>() {
                    {
                        add(fragment.getString(2131886965));
                        add(fragment.getString(2131886642));
                    }
                };
                ActionSheet.newBuilder(fragment.getContext(), ((PrefActivity)activity).getSupportFragmentManager())
                    .setCancelButtonTitle(fragment.getString(2131886632))
                    .setOtherButtonTitles(buttons)
                    .setCancelableOnTouchOutside(true)
                    .setListener(this)
                    .show();
            });
        }

        public void bind(MapObject info, int pos) {
            super.bind(info, pos);

            // The hazard type is found by record type; when the engine returns none, the title,
            // subtitle and image are all cleared.
            HazardType tp = RadarDetectorEngine.nativeGetHazardType(info.getRecordType());
            if (tp != null) {
                int id = UIHelper.getStringResourceId(fragment.getContext(), tp.getName());

                if (id > 0) {
                    titleView.setText(fragment.getContext().getString(id));
                } else {
                    titleView.setText("");
                }
                subtitleView.setText(UIHelper.formatSecondsRelative(info.getTime()));
                // A name of "0" makes the icon come from the type name. Any other name is read as
                // a speed by speedSignImageName, and a speed that yields no drawable id above 0
                // clears the image.
                if (info.getName().equalsIgnoreCase("0")) {
                    imageView.setImageResource(getTypeIcon(tp.getName()));
                } else {
                    int imgID = UIHelper.getDrawableIdByName(fragment.getContext(), speedSignImageName(info.getName()));
                    if (imgID > 0) {
                        imageView.setImageResource(imgID);
                    } else {
                        imageView.setImageResource(0);
                    }
                }
            } else {
                titleView.setText("");
                subtitleView.setText("");
                imageView.setImageResource(0);
            }
        }

        @Override
        public void bind(Object item, int pos) {
            bind((MapObject) item, pos);
        }

        final PrefHazardVisualListAdapter outerAdapter() { return PrefHazardVisualListAdapter.this; }

        @Override
        public void onDismiss(ActionSheet actionSheet, boolean isCancle) {

        }

        @Override
        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
            // The parameter index shadows the inherited field, so this.index is used to pass the
            // row index for removal.
            if (index == 0) {
                openOnMap((MapObject)mItem);
            } else if (index == 1) {
                removeBlockedHazard(this.index);
            }
        }
    }
	
	/**
	 * Road-object row: only the title and checkbox change per item, while the image is always
	 * cleared and hidden and the subtitle emptied.
	 */
	private class RoadObjectViewHolder extends BaseViewHolder {
		private TextView textView;
        private TextView subtitleView;
		private ImageView imageView;
		private CheckBox checkBox;
		
		private RoadObjectViewHolder(View view) {
			super(view);
			
			textView = (TextView)view.findViewById(R.id.title);

            subtitleView = (TextView)view.findViewById(R.id.subtitle);

            imageView = (ImageView)view.findViewById(R.id.image);

            checkBox = (CheckBox)view.findViewById(R.id.checkbox);
			// Toggles the road object at the inherited index, saves the road-object list, then
			// reloads so the checkboxes match the engine.
			checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					RadarDetectorEngine.nativeToggleRoadObject(index);
					AppProfile.INSTANCE.saveRoadObjects();
					reloadItems();
				}
			});
		}

		public void bind(HazardType info, int pos) {
			super.bind(info, pos);
			
			checkBox.setChecked(info.isEnabled());

            int id = UIHelper.getStringResourceId(fragment.getContext(), info.getName());
			if (id > 0) {
                textView.setText(fragment.getContext().getString(id));
            } else {
                textView.setText("");
            }

            imageView.setImageResource(0);
            UIHelper.hide(imageView);

            subtitleView.setText("");
		}

		@Override
		public void bind(Object item, int pos) {
			bind((HazardType) item, pos);
		}
	}

    /**
     * Row for a hazard feature in city/highway mode. It works like CategoryHazardViewHolder but
     * uses featureIcons and the feature profile query, and its click passes hazardProfileFeature
     * in the feature profile mode.
     */
    private class FeatureHazardViewHolder extends BaseViewHolder {
        private ImageView imageView;
        private TextView textView;
        private String localeName = "";
        private ImageView circle;

        private FeatureHazardViewHolder(View view) {
            super(view);

            textView = (TextView)view.findViewById(R.id.title);

            circle = (ImageView)view.findViewById(R.id.circle);

            imageView = (ImageView)view.findViewById(R.id.image);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();

                    args.putInt("hazardProfileMode", PrefHazardProfileFragment.HazardProfileListMode.HAZARD_PROFILE_FEATURE.getValue());

                    if (mode == HazardListMode.HAZARD_MODE_CITY) {
                        args.putInt("hazardProfileType", 0);
                    } else {
                        args.putInt("hazardProfileType", 1);
                    }
                    args.putInt("hazardProfileFeature", ((HazardFeature)mItem).getType());

                    ((PrefActivity)activity).showFragment(PrefHazardProfileFragment.class, localeName, args);
                }
            });
        }

        public void bind(HazardFeature info, int pos) {
            super.bind(info, pos);

            int id = UIHelper.getStringResourceId(fragment.getContext(), info.getName());
            if (id > 0) {
                localeName = fragment.getContext().getString(id);
                textView.setText(localeName);
            } else {
                localeName = "";
                textView.setText("");
            }

            Integer img = (Integer)featureIcons.get(info.getName());
            if (img != null) {
                imageView.setImageResource(img);
                UIHelper.show2(imageView);
            } else {
                imageView.setImageResource(0);
                UIHelper.hide(imageView);
            }

            // Same three-image circle logic as for categories, using the feature's city or highway
            // flag and profile index 0 or 1.
            if (mode == HazardListMode.HAZARD_MODE_CITY) {
                if (info.isEnabledCity()) {
                    if (RadarDetectorEngine.nativeIsHazardFeatureProfileEnabled(0, info.getType())) {
                        circle.setImageResource(2131231108);
                    } else {
                        circle.setImageResource(2131231106);
                    }
                } else {
                    circle.setImageResource(2131231105);
                }
            } else if (mode == HazardListMode.HAZAR_MODE_HIGHWAY) {
                if (info.isEnabledHighway()) {
                    if (RadarDetectorEngine.nativeIsHazardFeatureProfileEnabled(1, info.getType())) {
                        circle.setImageResource(2131231108);
                    } else {
                        circle.setImageResource(2131231106);
                    }
                } else {
                    circle.setImageResource(2131231105);
                }
            }
        }

        @Override
        public void bind(Object item, int pos) {
            bind((HazardFeature) item, pos);
        }
    }

    /**
     * Row for a hazard feature sequence. It uses featureSeqIcons and the feature-sequence profile
     * query, and its click opens the profile in feature-sequence mode with
     * hazardProfileFeatureSeq.
     */
    private class FeatureSeqHazardViewHolder extends BaseViewHolder {
        private ImageView imageView;
        private TextView textView;
        private String localeName = "";
        private ImageView circle;

        private FeatureSeqHazardViewHolder(View view) {
            super(view);

            textView = (TextView)view.findViewById(R.id.title);

            circle = (ImageView)view.findViewById(R.id.circle);

            imageView = (ImageView)view.findViewById(R.id.image);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();

                    args.putInt("hazardProfileMode", PrefHazardProfileFragment.HazardProfileListMode.HAZARD_PROFILE_FEATURE_SEQ.getValue());

                    if (mode == HazardListMode.HAZARD_MODE_CITY) {
                        args.putInt("hazardProfileType", 0);
                    } else {
                        args.putInt("hazardProfileType", 1);
                    }
                    args.putInt("hazardProfileFeatureSeq", ((HazardFeatureSeq)mItem).getType());

                    ((PrefActivity)activity).showFragment(PrefHazardProfileFragment.class, localeName, args);
                }
            });
        }

        public void bind(HazardFeatureSeq info, int pos) {
            super.bind(info, pos);

            int id = UIHelper.getStringResourceId(fragment.getContext(), info.getName());
            if (id > 0) {
                localeName = fragment.getContext().getString(id);
                textView.setText(localeName);
            } else {
                localeName = "";
                textView.setText("");
            }

            Integer img = (Integer)featureSeqIcons.get(info.getName());
            if (img != null) {
                imageView.setImageResource(img);
                UIHelper.show2(imageView);
            } else {
                imageView.setImageResource(0);
                UIHelper.hide(imageView);
            }

            // Same three-image circle logic, with profile index 0 for city and 1 for highway.
            if (mode == HazardListMode.HAZARD_MODE_CITY) {
                if (info.isEnabledCity()) {
                    if (RadarDetectorEngine.nativeIsHazardFeatureSeqProfileEnabled(0, info.getType())) {
                        circle.setImageResource(2131231108);
                    } else {
                        circle.setImageResource(2131231106);
                    }
                } else {
                    circle.setImageResource(2131231105);
                }
            } else if (mode == HazardListMode.HAZAR_MODE_HIGHWAY) {
                if(info.isEnabledHighway()) {
                    if (RadarDetectorEngine.nativeIsHazardFeatureSeqProfileEnabled(1, info.getType())) {
                        circle.setImageResource(2131231108);
                    } else {
                        circle.setImageResource(2131231106);
                    }
                } else {
                    circle.setImageResource(2131231105);
                }
            }
        }

        @Override
        public void bind(Object item, int pos) {
            bind((HazardFeatureSeq) item, pos);
        }
    }
}
