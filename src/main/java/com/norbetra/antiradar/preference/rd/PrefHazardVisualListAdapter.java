/*
 * Feeds a RecyclerView with hazard settings read from RadarDetectorEngine, one data set per
 * HazardListMode: road objects, visual categories, blocked hazards, or, in city and highway modes,
 * eight category and feature lists laid end to end as sections under sticky headers. setMode picks
 * the mode and reloadData refills the lists and refreshes the view, so the mode must be set before
 * the adapter is queried. Section boundaries are running sums of list sizes, and resolveViewType,
 * getHeaderId, HeaderViewHolder.bind and ViewHolderWrapper.bind each recompute them the same way.
 * Row holders change settings through native calls and then reload, or open a profile fragment or
 * the map.
 */
package com.norbetra.antiradar.preference.rd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import com.google.android.material.color.MaterialColors;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.core.HazardCategory;
import com.norbetra.antiradar.core.HazardFeature;
import com.norbetra.antiradar.core.HazardFeatureSeq;
import com.norbetra.antiradar.core.HazardType;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.RecordTypeHelper;
import com.norbetra.antiradar.preference.PrefActivity;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.util.sheet.ActionSheet;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.BindableViewHolder;
import unnamed.IconResourceSpec;
import unnamed.PrefFragmentBase;
import unnamed.ThemeAttrResolver;

/**
 * Acts both as the row adapter and, through StickyRecyclerHeadersAdapter, as the source of header
 * ids and header views for the decoration it creates. Headers and rows share one position space,
 * so a header belongs to the row position at which getHeaderId first returns its id.
 */
public class PrefHazardVisualListAdapter extends RecyclerView.Adapter
        implements StickyRecyclerHeadersAdapter {

    /**
     * Selects which data set the adapter loads and how rows are typed. Each value passed to the
     * constructor equals the constant's declaration index, so setMode(n), which indexes values(),
     * and getValue() agree: setMode(3) gives HAZARD_MODE_CITY, whose getValue() is 3.
     */
    public enum HazardListMode {
        HAZARD_MODE_NONE(0),
        HAZARD_MODE_ROAD_OBJECT(1),
        HAZARD_MODE_VISUAL_VIEW(2),
        HAZARD_MODE_CITY(3),
        HAZAR_MODE_HIGHWAY(4),
        HAZAR_MODE_BLACK_LIST(5);

        private final int value;

        HazardListMode(int value) {
            this.value = value;
        }
        public int getValue() { return this.value; }
    }

    private PrefFragmentBase fragment;
    private Activity activity;
    /**
     * Null until setMode runs. getItemCount, getItemViewType and reloadData all switch on it, and
     * a switch on a null enum throws NullPointerException, so setMode must be called before the
     * adapter is attached or reloaded.
     */
    private HazardListMode mode;

    /**
     * Every list here is cleared and refilled by reloadData and never reassigned, so the static
     * getters at the end hand out the live objects. After a reload only the lists that belong to
     * the current mode hold items; all others are empty.
     */
    private List<HazardType> roadObjects = new ArrayList<HazardType>();
    private List<HazardCategory> hazardCategories = new ArrayList<HazardCategory>();
    /**
     * In city and highway modes the sections run in this order: stationaryCameras, safeCategories,
     * stationaryPlaces, liveCategories, truckCategories, featureSeqs, features, lowCategories.
     * That order, not the order of the fields, fixes every position and header id.
     */
    private List<HazardCategory> stationaryCameras = new ArrayList<HazardCategory>();
    private List<HazardCategory> stationaryPlaces = new ArrayList<HazardCategory>();
    private List<HazardFeature> features = new ArrayList<HazardFeature>();
    private List<HazardFeatureSeq> featureSeqs = new ArrayList<HazardFeatureSeq>();
    private List<HazardCategory> liveCategories = new ArrayList<HazardCategory>();
    private List<HazardCategory> truckCategories = new ArrayList<HazardCategory>();
    private List<HazardCategory> safeCategories = new ArrayList<HazardCategory>();
    private List<HazardCategory> lowCategories = new ArrayList<HazardCategory>();
    private List<MapObject> blockedHazards = new ArrayList<MapObject>();

    /**
     * Header text keyed by the ids getHeaderId returns, 0 to 7. It is filled once in the
     * constructor, so titles keep the language that was active when the adapter was built.
     */
    private final SparseArray<String> headerTitles = new SparseArray<String>();
    /**
     * Created from this adapter in the constructor. reloadData invalidates its cached headers
     * whenever section sizes may have changed.
     */
    private final StickyRecyclerHeadersDecoration headerDecoration;

    /**
     * categoryIcons maps names to drawable ids, and localizedNames maps region and voice keys to
     * strings resolved at construction. featureIcons and featureSeqIcons map feature names to
     * tinted icon specs that the feature holders pass to UIHelper.setIconByName.
     */
    HashMap categoryIcons;
    HashMap localizedNames;
    HashMap featureIcons;
    HashMap featureSeqIcons;
    /**
     * Created by the first road-object bind and then reused by every RoadObjectViewHolder of this
     * adapter.
     */
    Map iconResources;

    //-----------------------------------------------------------------------------------------------

    public PrefHazardVisualListAdapter(PrefFragmentBase fragment) {
        super();

        this.fragment = fragment;
        // fragment.getActivity() is null for a detached fragment, and its resources are read on
        // the next lines. The adapter must therefore be built while the fragment is attached.
        this.activity = fragment.getActivity();

        // The ids 0 to 7 here must match the section order used by getHeaderId and
        // HeaderViewHolder.bind. For example, id 1 is the safe category title because safe
        // categories follow the stationary cameras.
        this.headerTitles.put(0, this.activity.getResources().getString(R.string.hz_stationary_categories));
        this.headerTitles.put(1, this.activity.getResources().getString(R.string.hz_safe_category));
        this.headerTitles.put(2, this.activity.getResources().getString(R.string.hz_stationary_places));
        this.headerTitles.put(3, this.activity.getResources().getString(R.string.hz_live_categories));
        this.headerTitles.put(4, this.activity.getResources().getString(R.string.hz_truck_category));
        this.headerTitles.put(5, this.activity.getResources().getString(R.string.hz_feature_seq));
        this.headerTitles.put(6, this.activity.getResources().getString(R.string.hz_attributes_categories));
        this.headerTitles.put(7, this.activity.getResources().getString(R.string.hz_hazard_categories));
        // Built only after headerTitles is filled. The decoration keeps this adapter to ask for
        // header ids and header views.
        this.headerDecoration = new StickyRecyclerHeadersDecoration(this);

        NavigationEngine.nativeIsNight();

        // The tint falls back to transparent when the fragment has no context. Otherwise the
        // ctrlMap theme color is resolved once and baked into every feature and feature-sequence
        // icon spec below.
        int iconColor = Color.TRANSPARENT;
        if (fragment.getContext() != null)
            iconColor = MaterialColors.getColor(fragment.getContext(), R.attr.ctrlMap, "");

        // Keys are matched against hazardFeature.getName() in FeatureHazardViewHolder.bind. A name
        // with no entry here gets whatever setIconByName does for a missing key.
        this.featureIcons = new HashMap<String, IconResourceSpec>();

        this.featureIcons.put("hz_feature_backshot_camera", new IconResourceSpec(R.drawable.ivc_feature_backshot, iconColor, 0));
        this.featureIcons.put("hz_feature_crossroad_control", new IconResourceSpec(R.drawable.ivc_feature_crossroad, iconColor, 0));
        this.featureIcons.put("hz_feature_crosswalk_control", new IconResourceSpec(R.drawable.ivc_feature_crossing, iconColor, 0));
        this.featureIcons.put("hz_feature_dedicated_lane_control", new IconResourceSpec(R.drawable.ivc_feature_dedicated_lane, iconColor, 0));
        this.featureIcons.put("hz_feature_roadside_control", new IconResourceSpec(R.drawable.ivc_feature_roadside, iconColor, 0));
        this.featureIcons.put("hz_feature_road_marking_control", new IconResourceSpec(R.drawable.ivc_feature_road_marking, iconColor, 0));
        this.featureIcons.put("hz_feature_various_control", new IconResourceSpec(R.drawable.ivc_feature_various_control, iconColor, 0));
        this.featureIcons.put("hz_feature_parking_control", new IconResourceSpec(R.drawable.ivc_feature_parking_control, iconColor, 0));
        this.featureIcons.put("hz_feature_forbidden_way", new IconResourceSpec(R.drawable.ivc_feature_forbidden_way, iconColor, 0));
        this.featureIcons.put("hz_feature_wrong_lane", new IconResourceSpec(R.drawable.ivc_feature_wrong_lane, iconColor, 0));
        this.featureIcons.put("hz_feature_duplicate", new IconResourceSpec(R.drawable.ivc_feature_duplicate, iconColor, 0));
        this.featureIcons.put("hz_feature_not_working", new IconResourceSpec(R.drawable.ivc_feature_not_working, iconColor, 0));
        this.featureIcons.put("hz_feature_wrong", new IconResourceSpec(R.drawable.ivc_feature_wrong, iconColor, 0));

        // Keys are matched against hazardFeatureSeq.getName() in FeatureSeqHazardViewHolder.bind.
        this.featureSeqIcons = new HashMap<String, IconResourceSpec>();

        this.featureSeqIcons.put("hz_feature_seq_mobile_speed_control", new IconResourceSpec(R.drawable.ivc_zone_mobile_menu, iconColor, 0));
        this.featureSeqIcons.put("hz_feature_seq_average_speed_control", new IconResourceSpec(R.drawable.ivc_zone_pair_menu, iconColor, 0));
        this.featureSeqIcons.put("hz_feature_seq_total_control", new IconResourceSpec(R.drawable.ivc_total_control_menu, iconColor, 0));

        this.categoryIcons = new HashMap<String, Integer>();

        this.categoryIcons.put("hz_cat_fuel", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cat_road", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cat_parking", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cat_rest_area", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cat_food", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cat_bar", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cat_bank", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cat_medical", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cat_shop", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cat_barrier", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cat_tourism", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cat_accomodation", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cat_facilities", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cat_historic", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cat_religion", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_hostel", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_hotel", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_motel", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_atm", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_bank", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_bar", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_bier_bar",  R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_barrier_lift_gage", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_pub", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_aerodrome", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_bus_station", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_bus_stop", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_fire_station", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_post_office", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_railway_halt", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_railway_station", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_subway_station", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_toilet", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_tram_stop", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_police", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cafe", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_fastfood", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_restaurant", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_charging_station", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_fuel_petrol", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_fuel_gas", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_fuel_petrol_gas", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_car_rental", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_car_repair", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_car_sharing", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_car_wash", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_ferry", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_car_parts", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_car_shop", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_convenience", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_mall", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_supermarket", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_view_point", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_information", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_museum", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_zoo", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cinema", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_theatre", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_hair_dresser", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_massage", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_shop", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_memorial", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_monument", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_ice_cream", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_bbq", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_golf", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_bicycle_rental", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_cemetery", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_club", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_library", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_place_of_worship", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_prison", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_school", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_sport_center", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_stadium", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_swimming_pool", R.drawable.ivc_rough_road);
        this.categoryIcons.put("hz_taxi", R.drawable.ivc_rough_road);

        // Values are resolved now through the activity, so they reflect the locale at construction
        // time.
        this.localizedNames = new HashMap<String, String>();

        this.localizedNames.put("Russia", this.activity.getString(R.string.Russia));
        this.localizedNames.put("Armenia", this.activity.getString(R.string.Armenia));
        this.localizedNames.put("Azerbaijan", this.activity.getString(R.string.Azerbaijan));
        this.localizedNames.put("Belarus", this.activity.getString(R.string.Belarus));
        this.localizedNames.put("Estonia", this.activity.getString(R.string.Estonia));
        this.localizedNames.put("Finland", this.activity.getString(R.string.Finland));
        this.localizedNames.put("Georgia", this.activity.getString(R.string.Georgia));
        this.localizedNames.put("Kazakhstan", this.activity.getString(R.string.Kazakhstan));
        this.localizedNames.put("Kyrgyzstan", this.activity.getString(R.string.Kyrgyzstan));
        this.localizedNames.put("Latvia", this.activity.getString(R.string.Latvia));
        this.localizedNames.put("Lithuania", this.activity.getString(R.string.Lithuania));
        this.localizedNames.put("Moldova", this.activity.getString(R.string.Moldova));
        this.localizedNames.put("CentralFederalDistrict", this.activity.getString(R.string.CentralFederalDistrict));
        this.localizedNames.put("FarEasternFederalDistrict", this.activity.getString(R.string.FarEasternFederalDistrict));
        this.localizedNames.put("NorthCaucasusFederalDistrict", this.activity.getString(R.string.NorthCaucasusFederalDistrict));
        this.localizedNames.put("NorthwesternFederalDistrict", this.activity.getString(R.string.NorthwesternFederalDistrict));
        this.localizedNames.put("SiberianFederalDistrict", this.activity.getString(R.string.SiberianFederalDistrict));
        this.localizedNames.put("SouthFederalDistrictWithoutCrimea", this.activity.getString(R.string.SouthFederalDistrictWithoutCrimea));
        this.localizedNames.put("UralFederalDistrict", this.activity.getString(R.string.UralFederalDistrict));
        this.localizedNames.put("VolgaFederalDistrict", this.activity.getString(R.string.VolgaFederalDistrict));
        this.localizedNames.put("Tajikistan", this.activity.getString(R.string.Tajikistan));
        this.localizedNames.put("Turkey", this.activity.getString(R.string.Turkey));
        this.localizedNames.put("Turkmenistan", this.activity.getString(R.string.Turkmenistan));
        this.localizedNames.put("Ukraine", this.activity.getString(R.string.Ukraine));
        this.localizedNames.put("UAWithoutCrimea", this.activity.getString(R.string.UAWithoutCrimea));
        this.localizedNames.put("Uzbekistan", this.activity.getString(R.string.Uzbekistan));
        this.localizedNames.put("RURepublicOfCrimea", this.activity.getString(R.string.RURepublicOfCrimea));
        this.localizedNames.put("RussianVoice", this.activity.getString(R.string.RussianVoice));
        this.localizedNames.put("PavelVoice", this.activity.getString(R.string.PavelVoice));
        this.localizedNames.put("IrinaVoice", this.activity.getString(R.string.IrinaVoice));
        this.localizedNames.put("YuliaVoice", this.activity.getString(R.string.YuliaVoice));
        this.localizedNames.put("MarinaVoice", this.activity.getString(R.string.MarinaVoice));
        this.localizedNames.put("DwarfVoice", this.activity.getString(R.string.DwarfVoice));
        this.localizedNames.put("OlgaVoice", this.activity.getString(R.string.OlgaVoice));
        this.localizedNames.put("UzbekVoice", this.activity.getString(R.string.UzbekVoice));
        this.localizedNames.put("UkrainianVoice", this.activity.getString(R.string.UkrainianVoice));
        this.localizedNames.put("ImonaVoice", this.activity.getString(R.string.ImonaVoice));
        this.localizedNames.put("AnnaVoice", this.activity.getString(R.string.AnnaVoice));
        this.localizedNames.put("GuldanaVoice", this.activity.getString(R.string.GuldanaVoice));
        this.localizedNames.put("TurkeyVoice", this.activity.getString(R.string.TurkeyVoice));
        this.localizedNames.put("KazakhVoice", this.activity.getString(R.string.KazakhVoice));
        this.localizedNames.put("OsmanVoice", this.activity.getString(R.string.OsmanVoice));
        this.localizedNames.put("RadarModels", this.activity.getString(R.string.RadarModels));
    }

    //-----------------------------------------------------------------------------------------------

    private void openOnMap(MapObject hazard)
    {
        // Only the first coordinate of the hazard is sent, as longitude then latitude. getCoords()
        // must have at least one element, or indexing [0] throws ArrayIndexOutOfBoundsException.
        Intent intent = new Intent(this.activity, MainActivity.class);
        // NO_ANIMATION suppresses the window transition when switching to the map screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(
                "show_on_map",
                new MainActivity.ShowMapPointTask(
                    hazard.getCoords()[0].getLon(),
                    hazard.getCoords()[0].getLat(),
                    false));
        this.activity.startActivity(intent);

        // When the adapter sits inside another activity, finishing it removes that screen from the
        // back stack. MainActivity is kept because it is the activity just started.
        if (!(this.activity instanceof MainActivity))
            this.activity.finish();
    }

    private void notifyProfileChanged()
    {
        // Persists the whole profile. Only the visual-category toggle calls this, and it does so
        // after reloadData.
        AppProfile.INSTANCE.save();
    }

    /**
     * Chooses the layout by view type: 0 and 1 share lay_visual_hazard, 2 is the blocked-hazard
     * row and 9 the feature row. Every other type (3 to 8 and 10) uses itm_hazard, including
     * feature sequences (8). This table must stay in step with the holder choice in
     * ViewHolderWrapper, because each holder looks up view ids in the layout it is given.
     */
    private View inflateItemView(ViewGroup viewGroup, int viewType) {

        if (viewType == 0) {
            // With a null parent, the layout params declared on the layout root are not applied.
            // RecyclerView gives the view default params when it is added.
            return LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lay_visual_hazard, null);
        }
        else if (viewType == 1) {
            return LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.lay_visual_hazard, null);
        } else if (viewType == 9) {
            return LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itm_feature, null);
        } else if (viewType == 2 ) {
            return LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itm_blocked_hazard, null);
        }
        else {
            return LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.itm_hazard, null);
        }
    }

    /**
     * Maps a city or highway position to its section's view type, 3 to 10, by testing it against
     * running sums of section sizes in the fixed order. An empty section adds 0, so no position
     * falls in it. Example: with 2 cameras, no safe categories and 3 places, position 2 fails the
     * first two tests and passes the third, giving 5.
     */
    private int resolveViewType(int position) {
        if (position < stationaryCameras.size()) {
            return 3;
        } else if (position < stationaryCameras.size() + safeCategories.size()) {
            return 4;
        } else if (position < stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size()) {
            return 5;
        } else if (position < stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() + liveCategories.size()) {
            return 6;
        } else if (position < stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() + liveCategories.size() + truckCategories.size()) {
            return 7;
        } else if (position < stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() + liveCategories.size() + truckCategories.size() + featureSeqs.size()) {
            return 8;
        }else if (position < stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() + liveCategories.size() + truckCategories.size() + featureSeqs.size() + features.size()) {
            return 9;
        }
        else {
            // Positions stay below getItemCount, whose last term is lowCategories.size(), so this
            // branch covers exactly the low categories.
            return 10;
        }
    }

    /**
     * Removes the native entry at the given index, then refreshes. The index matches the adapter
     * position because blockedHazards is filled in native order and this mode has no section
     * offsets. notifyItemRemoved is followed by reloadData, which fetches the list again and calls
     * notifyDataSetChanged, so the rows end up matching native state. It does nothing outside
     * blacklist mode.
     */
    void removeBlockedHazard(int position) {
        if (this.mode == HazardListMode.HAZAR_MODE_BLACK_LIST) {
            RadarDetectorEngine.nativeRemoveBlockedHazardAtIndex(position);
            notifyItemRemoved(position);
            reloadData();
        }
    }

    /**
     * The int is used as an index into values(), so any value outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException. Nothing is reloaded here; call reloadData afterwards to fill
     * the lists for the new mode.
     */
    public void setMode(int mode) {
        this.mode = HazardListMode.values()[mode];
    }

    /**
     * Returns a non-negative id only at the first position of each section; every other position
     * gets -1, which the sticky header library treats as having no header. When a section is empty
     * its start equals the next section's start, and the first non-empty section there wins.
     * Example: with no safe categories, position stationaryCameras.size() returns 2.
     */
    @Override
    public long getHeaderId(int position) {
        // Position 0 maps to the stationary camera header unless that section is empty.
        if (position == 0 && !stationaryCameras.isEmpty()) {
            return 0;
        }else if (stationaryCameras.size() == position && !safeCategories.isEmpty()) {
            return 1;
        } else if (stationaryCameras.size() + safeCategories.size() == position && !stationaryPlaces.isEmpty()) {
            return 2;
        } else if (stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() == position && !liveCategories.isEmpty()) {
            return 3;
        } else if (stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() + liveCategories.size() == position && !truckCategories.isEmpty()) {
            return 4;
        } else if (stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() + liveCategories.size() + truckCategories.size() == position && !featureSeqs.isEmpty()) {
            return 5;
        } else if (stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() + liveCategories.size() + truckCategories.size() + featureSeqs.size() == position && !features.isEmpty()) {
            return 6;
        }else if (stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() + liveCategories.size() + truckCategories.size() + featureSeqs.size() + features.size() == position) {
            return 7;
        }
        else{
            return -1;
        }
    }

    /**
     * Only city and highway modes mix view types. Each other mode uses one type for all its rows.
     * HAZARD_MODE_NONE reports 0, but its item count is 0, so no row is ever bound in that mode.
     */
    @Override
    public int getItemViewType(int position) {
        switch(this.mode) {
            case HAZARD_MODE_ROAD_OBJECT:
                return 0;
            case HAZARD_MODE_VISUAL_VIEW:
                return 1;
            case HAZARD_MODE_CITY:
            case HAZAR_MODE_HIGHWAY:
                return resolveViewType(position);
            case HAZAR_MODE_BLACK_LIST:
                return 2;
            case HAZARD_MODE_NONE:
            default:
                return 0;
        }
    }

    /**
     * In city and highway modes the count is the sum of all eight section sizes. The prefixes of
     * that same sum split positions in resolveViewType, getHeaderId and both bind methods.
     */
    @Override
    public int getItemCount() {
        switch(this.mode) {
            case HAZARD_MODE_ROAD_OBJECT:
                return this.roadObjects.size();
            case HAZARD_MODE_VISUAL_VIEW:
                return this.hazardCategories.size();
            case HAZARD_MODE_CITY:
            case HAZAR_MODE_HIGHWAY:
                return stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() +liveCategories.size() + truckCategories.size() + featureSeqs.size() + features.size() + lowCategories.size();
            case HAZAR_MODE_BLACK_LIST:
                return this.blockedHazards.size();
            case HAZARD_MODE_NONE:
            default:
                return 0;
        }
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateHeaderViewHolder only ever returns HeaderViewHolder.
        bindHeader((HeaderViewHolder)holder, position);
    }

    @NonNull
    @Override
    public PrefHazardVisualListAdapter.ViewHolderWrapper onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The view type picks both the inflated layout and the inner BindableViewHolder; see
        // ViewHolderWrapper.
        return new PrefHazardVisualListAdapter.ViewHolderWrapper(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        bindItem((PrefHazardVisualListAdapter.ViewHolderWrapper) holder, position);
    }

    StickyRecyclerHeadersDecoration getHeaderDecoration() {
        return this.headerDecoration;
    }

    public void bindHeader(PrefHazardVisualListAdapter.HeaderViewHolder holder, int position) {
        holder.bind(position);
    }

    public void bindItem(PrefHazardVisualListAdapter.ViewHolderWrapper holder, int position) {
        // The bgMenuItem theme color is resolved and applied on every bind, for every section,
        // before the inner holder fills the row.
        holder.itemView.setBackgroundColor(ThemeAttrResolver.resolveColor(fragment.getContext(), R.attr.bgMenuItem));

        holder.bind(position);
    }

    @Override
    public PrefHazardVisualListAdapter.HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // Every header uses the same layout, and HeaderViewHolder.bind only changes its title
        // text. The null root has the same effect as in inflateItemView.
        return new PrefHazardVisualListAdapter.HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.itm_downloader_hd, null));
    }

    /**
     * Clears every list first and then fetches only the arrays for the current mode, so no rows
     * from a previous mode remain after switching. A null array and an empty array are both
     * treated as no data.
     */
    public void reloadData() {
        HazardType roadObjectArray[] = null;
        HazardCategory hazardCategoryArray[] = null;
        HazardCategory stationaryCameraArray[] = null;
        HazardCategory safeCategoryArray[] = null;
        HazardCategory stationaryPlacesArray[] = null;
        HazardCategory liveCategoryArray[] = null;
        HazardFeature featureArray[] = null;
        HazardFeatureSeq featureSeqArray[] = null;
        HazardCategory truckCategoryArray[] = null;
        MapObject blockedHazardsArray[] = null;
        HazardCategory lowCategoryArray[] = null;

        this.roadObjects.clear();
        this.hazardCategories.clear();
        this.stationaryCameras.clear();
        this.safeCategories.clear();
        this.stationaryPlaces.clear();
        this.liveCategories.clear();
        this.truckCategories.clear();
        this.features.clear();
        this.featureSeqs.clear();
        this.lowCategories.clear();
        this.blockedHazards.clear();

        // City and highway modes fetch the same eight lists. The mode matters only later, when the
        // holders pick profile index 0 or 1 and the matching enabled flag.
        switch(this.mode) {
            case HAZARD_MODE_ROAD_OBJECT:
                roadObjectArray = RadarDetectorEngine.nativeGetRoadObjects();
                break;
            case HAZARD_MODE_VISUAL_VIEW:
                hazardCategoryArray = RadarDetectorEngine.nativeGetHazardCategories();
                break;
            case HAZARD_MODE_CITY:
            case HAZAR_MODE_HIGHWAY:
                stationaryCameraArray = RadarDetectorEngine.nativeGetStationaryCamerasCategories();
                safeCategoryArray = RadarDetectorEngine.nativeGetSafeCategories();
                stationaryPlacesArray = RadarDetectorEngine.nativeGetStationaryPlacesCategories();
                liveCategoryArray = RadarDetectorEngine.nativeGetLiveHazardsCategories();
                truckCategoryArray = RadarDetectorEngine.nativeGetTruckCategories();
                featureSeqArray = RadarDetectorEngine.nativeGetVisibleHazardFeatureSeqs();
                featureArray = RadarDetectorEngine.nativeGetVisibleHazardFeatures();
                lowCategoryArray = RadarDetectorEngine.nativeGetLowHazardsCategories();
                break;
            case HAZAR_MODE_BLACK_LIST:
                blockedHazardsArray = RadarDetectorEngine.nativeGetBlockedHazards();
                break;
            case HAZARD_MODE_NONE:
            default:
                break;
        }

        // Arrays.asList wraps the native array, and addAll copies its elements into the adapter's
        // own list.
        if (roadObjectArray != null && roadObjectArray.length > 0)
            this.roadObjects.addAll(Arrays.asList(roadObjectArray));

        if (hazardCategoryArray != null && hazardCategoryArray.length > 0)
            this.hazardCategories.addAll(Arrays.asList(hazardCategoryArray));

        if (stationaryCameraArray != null && stationaryCameraArray.length > 0)
            this.stationaryCameras.addAll(Arrays.asList(stationaryCameraArray));

        if (safeCategoryArray != null && safeCategoryArray.length > 0)
            this.safeCategories.addAll(Arrays.asList(safeCategoryArray));

        if (stationaryPlacesArray != null && stationaryPlacesArray.length > 0)
            this.stationaryPlaces.addAll(Arrays.asList(stationaryPlacesArray));

        if (liveCategoryArray != null && liveCategoryArray.length > 0)
            this.liveCategories.addAll(Arrays.asList(liveCategoryArray));

        if (truckCategoryArray != null && truckCategoryArray.length > 0)
            this.truckCategories.addAll(Arrays.asList(truckCategoryArray));

        if (featureSeqArray != null && featureSeqArray.length > 0)
            this.featureSeqs.addAll(Arrays.asList(featureSeqArray));

        if (featureArray != null && featureArray.length > 0)
            this.features.addAll(Arrays.asList(featureArray));

        if(lowCategoryArray != null && lowCategoryArray.length > 0)
            this.lowCategories.addAll(Arrays.asList(lowCategoryArray));

        if (blockedHazardsArray != null && blockedHazardsArray.length > 0)
            this.blockedHazards.addAll(Arrays.asList(blockedHazardsArray));

        // In blacklist mode the fragment must be a PrefHazardBlackListFragment, or the cast throws
        // ClassCastException. The summary is shown only when at least one blocked hazard was
        // loaded, and hidden otherwise.
        if (this.mode == HazardListMode.HAZAR_MODE_BLACK_LIST) {
            if (this.blockedHazards != null && this.blockedHazards.size() > 0) {
                ((PrefHazardBlackListFragment)this.fragment).showSummary();
            }
            else {
                ((PrefHazardBlackListFragment)this.fragment).hideSummary();
            }
        }

        // Cached headers are dropped before notifying, because section starts shift whenever list
        // sizes change, and a stale cache would place titles at old positions.
        this.headerDecoration.invalidateHeaders();
        notifyDataSetChanged();
    }

    /**
     * Holds the single title view of a sticky header, which is reused for whichever section start
     * it is bound to.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        @NonNull
        private final TextView mTitle;

        HeaderViewHolder(View itmView) {
            super(itmView);

            this.mTitle = itmView.findViewById(R.id.title);
        }

        /**
         * Recomputes which title belongs to a section's first row, using the same boundary tests
         * as getHeaderId. The index starts at 0, so position 0 falls to the stationary camera
         * title. Example: with 2 cameras, 4 safe categories and some places, position 6 fails the
         * first test (6 ≠ 2) and passes the second (6 = 2 + 4), giving index 2.
         */
        void bind(int position) {
            int headerIndex = 0;

            if (position == stationaryCameras.size() && !safeCategories.isEmpty())
                headerIndex = 1;

            else if (position == stationaryCameras.size() + safeCategories.size() && !stationaryPlaces.isEmpty())
                headerIndex = 2;

            else if (position == stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() && !liveCategories.isEmpty())
                headerIndex = 3;

            else if (position == stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() + liveCategories.size() && !truckCategories.isEmpty())
                headerIndex = 4;

            else if (position == stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() + liveCategories.size() + truckCategories.size() && !featureSeqs.isEmpty())
                headerIndex = 5;

            else if (position == stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() + liveCategories.size() + truckCategories.size() + featureSeqs.size() && !features.isEmpty())
                headerIndex = 6;

            else if (position == stationaryCameras.size() + safeCategories.size() + stationaryPlaces.size() + liveCategories.size() + truckCategories.size() + featureSeqs.size() + features.size())
                headerIndex = 7;

            // headerIndex is only ever set to a value from 0 to 7, and each of those is a key
            // filled in the constructor.
            this.mTitle.setText(headerTitles.get(headerIndex));
        }
    }

    /**
     * The adapter-level holder owns the inflated row and passes binding to an inner
     * BindableViewHolder chosen by the view type.
     */
    class ViewHolderWrapper extends RecyclerView.ViewHolder {
        @NonNull
        private final BindableViewHolder mHolder;
        /**
         * Stored at creation. bind works out the kind again from the position instead of reading
         * this field.
         */
        private final int mKind;
        ViewHolderWrapper(ViewGroup parent, int kind) {
            // inflateItemView runs before the superclass stores the view. The kind then selects
            // the matching inner holder below.
            super(inflateItemView(parent, kind));

            this.mKind = kind;

            // Types 3 to 7 and 10 all fall to CategoryHazardViewHolder, since each of those
            // sections holds HazardCategory items. Type 8 gets the feature-sequence holder and
            // type 9 the feature holder.
            if (kind == 0)
                this.mHolder = new RoadObjectViewHolder(this.itemView);
            else if (kind == 1)
                this.mHolder = new CategoryVisualHazardViewHolder(this.itemView);
            else if(kind == 2)
                this.mHolder = new CategoryBlackListHazardViewHolder(this.itemView);
            else if(kind == 9)
                this.mHolder = new FeatureHazardViewHolder(this.itemView);
            else if(kind == 8)
                this.mHolder = new FeatureSeqHazardViewHolder(this.itemView);
            else
                this.mHolder = new CategoryHazardViewHolder(this.itemView);
        }

        void bind(int position) {
            // RecyclerView reuses a holder only for positions with the same view type, so the
            // recomputed kind agrees with the one the holder was created for.
            int kind = PrefHazardVisualListAdapter.this.getItemViewType(position);
            // Each city or highway branch subtracts the sizes of the preceding sections to get the
            // index within its own list. It passes that section-relative index as the position as
            // well. Example: with 3 cameras and 2 safe categories, position 4 has kind 4 and binds
            // safeCategories.get(1) with position 1.
            if (kind == 0)
                this.mHolder.bind(roadObjects.get(position), position);
            else if (kind == 1)
                this.mHolder.bind(hazardCategories.get(position), position);
            else if (kind == 3)
                this.mHolder.bind(stationaryCameras.get(position), position);
            else if (kind == 4)
                this.mHolder.bind(safeCategories.get(position - stationaryCameras.size()), position - stationaryCameras.size());
            else if (kind == 5)
                this.mHolder.bind(stationaryPlaces.get(position - stationaryCameras.size() - safeCategories.size()), position - stationaryCameras.size() - safeCategories.size());
            else if (kind == 6)
                this.mHolder.bind(liveCategories.get(position - stationaryCameras.size() - safeCategories.size() - stationaryPlaces.size()), position - stationaryCameras.size() - safeCategories.size() - stationaryPlaces.size());
            else if (kind == 7)
                this.mHolder.bind(truckCategories.get(position - stationaryCameras.size() - safeCategories.size() - stationaryPlaces.size() - liveCategories.size()), position - stationaryCameras.size() - safeCategories.size() - stationaryPlaces.size() - liveCategories.size());
            else if (kind == 8)
                this.mHolder.bind(featureSeqs.get(position - stationaryCameras.size() - safeCategories.size() - stationaryPlaces.size() - liveCategories.size() - truckCategories.size()), position - stationaryCameras.size() - safeCategories.size() - stationaryPlaces.size() - liveCategories.size() - truckCategories.size());
            else if (kind == 9)
                this.mHolder.bind(features.get(position - stationaryCameras.size() - safeCategories.size() - stationaryPlaces.size() - liveCategories.size() - truckCategories.size() - featureSeqs.size()), position - stationaryCameras.size() - safeCategories.size() - stationaryPlaces.size() - liveCategories.size() - truckCategories.size() - featureSeqs.size());
            else if (kind == 10)
                this.mHolder.bind(lowCategories.get(position - stationaryCameras.size() - safeCategories.size() - stationaryPlaces.size() - liveCategories.size() - truckCategories.size() - featureSeqs.size() - features.size()), position - stationaryCameras.size() - safeCategories.size() - stationaryPlaces.size() - liveCategories.size() - truckCategories.size() - featureSeqs.size() - features.size());
            else if (kind == 2)
                this.mHolder.bind(blockedHazards.get(position), position);
        }
    }

    /**
     * Row for one HazardType in road-object mode. The checkbox reflects and toggles its enabled
     * flag.
     */
    private class RoadObjectViewHolder extends BindableViewHolder {
        private CheckBox checkBox;
        private ImageView imageView;
        private TextView textView;
        private TextView subtitleView;

        private RoadObjectViewHolder(View itmView) {
            super(itmView);

            this.textView = itmView.findViewById(R.id.title);
            this.subtitleView = itmView.findViewById(R.id.subtitle);
            this.imageView = itmView.findViewById(R.id.image);
            this.checkBox = itmView.findViewById(R.id.checkbox);

            // A tap toggles the road object at this holder's index natively and saves profile
            // changes. It then reloads every row, so the checkbox shows the native state rather
            // than the state of the widget alone.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadarDetectorEngine.nativeToggleRoadObject(index);
                    AppProfile.INSTANCE.saveChanges();

                    reloadData();
                }
            });
        }

        @Override
        public void bind(Object object, int position) {
            bind((HazardType)object, position);
        }

        public void bind(HazardType hazardType, int position) {
            super.bind(hazardType, position);

            // The check state is set from the data on every bind, so a recycled row never keeps
            // another item's mark.
            this.checkBox.setChecked(hazardType.isEnabled());

            // A result above 0 is treated as a found string resource. Anything else clears the
            // title, so a recycled row shows no stale text.
            int resId = UIHelper.getStringResId(
                    fragment.getContext(),
                    hazardType.getName());
            if (resId > 0)
                this.textView.setText(((Context)fragment.getContext()).getString(resId));
            else
                this.textView.setText("");
            this.textView.setTextColor(ThemeAttrResolver.resolveColor(
                    this.imageView.getContext(),
                    R.attr.textMenuSecondary));

            // The icon map is built on first use and stored on the adapter, so later binds and
            // other holders reuse the same map.
            if (iconResources == null)
                iconResources = UIHelper.createIconMap();

            // The image is made visible before the lookup and hidden again below when no icon
            // matches, because a recycled row may have been hidden by an earlier bind.
            UIHelper.show(this.imageView);
            Integer resource = (Integer)iconResources.get(hazardType.getName());
            if (resource != null) {
                this.imageView.setImageResource(resource);
                this.imageView.setColorFilter(
                        ThemeAttrResolver.resolveColor(
                                this.imageView.getContext(),
                                R.attr.textMenuMain));
               UIHelper.show(this.imageView);
            }
            else {
                // Clearing the resource as well as hiding the view means no stale drawable appears
                // if the row is later shown for another item.
                this.imageView.setImageResource(0);
                UIHelper.hide(this.imageView);
            }

            // Road objects have no subtitle. Clearing it removes any text left by a recycled row.
            this.subtitleView.setText("");
        }
    }

    /**
     * Row for one HazardCategory in visual mode: a checkbox for its visual flag, an icon looked up
     * by name, and a subtitle listing the names of its types.
     */
    private class CategoryVisualHazardViewHolder extends BindableViewHolder {
        private CheckBox checkBox;
        private ImageView imageView;
        private TextView textView;
        private TextView subtitleView;

        private CategoryVisualHazardViewHolder(View itmView) {
            super(itmView);

            this.textView = itmView.findViewById(R.id.title);
            this.subtitleView = itmView.findViewById(R.id.subtitle);
            this.imageView = itmView.findViewById(R.id.image);
            this.checkBox = itmView.findViewById(R.id.checkbox);

            // A tap toggles visual display of the category at this holder's index, reloads the
            // rows, and then saves the whole profile through notifyProfileChanged.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadarDetectorEngine.nativeToggleHazardCategoryVisual(index);

                    reloadData();
                    notifyProfileChanged();
                }
            });
        }

        @Override
        public void bind(Object object, int position) {
            bind((HazardCategory)object, position);
        }

        public void bind(HazardCategory hazardCategory, int position) {
            super.bind(hazardCategory, position);

            this.checkBox.setChecked(hazardCategory.isVisual());

            int resId = UIHelper.getStringResId(
                    fragment.getContext(),
                    hazardCategory.getName());
            if (resId > 0)
                this.textView.setText(((Context)fragment.getContext()).getString(resId));
            else
                this.textView.setText("");

            // The icon comes from the object resource map, keyed by the category name.
            UIHelper.setIconByName(
                    this.imageView,
                    hazardCategory.getName(),
                    RecordTypeHelper.getObjectResources(this.imageView.getContext()));

            HazardType hazardTypeArray[] = hazardCategory.getTypes();

            // The subtitle is cleared first. A category with no types, or with no type names that
            // resolve, therefore shows an empty subtitle.
            this.subtitleView.setText("");

            if (hazardTypeArray != null && hazardTypeArray.length > 0) {

                String subtitle = "";

                // With exactly one type, its localized name is shown as is, with no separator
                // handling. If that name does not resolve, the cleared subtitle stays empty.
                if (hazardTypeArray.length == 1) {
                    String subtitleString = "";

                    resId = UIHelper.getStringResId(
                            fragment.getContext(),
                            hazardTypeArray[0].getName());
                    if (resId > 0) {
                        subtitleString = ((Context) fragment.getContext()).getString(resId);

                        this.subtitleView.setText(subtitleString);
                    }
                }
                else {
                    // Several types are joined with ", ", skipping duplicate names. The indexOf
                    // check compares whole entries only. Example: types
                    // A, B, A give "A, B, " before the trim below.
                    for (HazardType hazardType : hazardTypeArray) {

                        String subtitleString = "";

                        resId = UIHelper.getStringResId(
                                fragment.getContext(),
                                hazardType.getName());
                        if (resId > 0) {
                            subtitleString = ((Context) fragment.getContext()).getString(resId);

                            // Putting ", " in front of subtitle lets the first entry match too.
                            // Without it, a search for ", A, " in "A, B, " would miss, and A would
                            // be added twice.
                            if ((", " + subtitle).indexOf(", " + subtitleString + ", ") == -1)
                                subtitle += subtitleString + ", ";
                        }
                    }

                    // Removes the trailing ", ". If no type name resolved, subtitle is still empty
                    // and the cleared subtitle view is left as it is.
                    if (subtitle.length() > 2)
                        this.subtitleView.setText(subtitle.substring(0, subtitle.length() - 2));
                }
            }
        }
    }

    /**
     * Row for one HazardFeatureSeq in city or highway mode. It shows a name, an icon and a status
     * circle, and a tap opens the sequence's profile screen.
     */
    private class FeatureSeqHazardViewHolder extends BindableViewHolder {
        private ImageView imageView;
        private TextView textView;
        private ImageView circle;
        /**
         * Localized name from the last bind, passed to showFragment when the row is tapped. It is
         * empty when the name has no string resource.
         */
        private String localeName;

        private FeatureSeqHazardViewHolder(View itmView) {
            super(itmView);

            this.localeName = "";
            this.textView = itmView.findViewById(R.id.title);
            this.circle = itmView.findViewById(R.id.circle);
            this.imageView = itmView.findViewById(R.id.image);

            itmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The profile type is 0 in city mode and 1 otherwise. Sequence rows appear
                    // only in city and highway modes, so "otherwise" means highway.
                    Bundle args = new Bundle();
                    args.putInt("hazardProfileMode", PrefHazardProfileFragment.HazardProfileListMode.HAZARD_PROFILE_FEATURE_SEQ.getValue());
                    if (getMode(PrefHazardVisualListAdapter.this) == HazardListMode.HAZARD_MODE_CITY)
                        args.putInt("hazardProfileType", 0);
                    else
                        args.putInt("hazardProfileType", 1);
                    // The sequence's type tells the profile screen which sequence to edit.
                    args.putInt("hazardProfileFeatureSeq", ((HazardFeatureSeq)item).getType());

                    ((PrefActivity)getActivity(PrefHazardVisualListAdapter.this)).showFragment(
                            PrefHazardProfileFragment.class,
                            localeName,
                            args);
                }
            });
        }

        public void bind(HazardFeatureSeq hazardFeatureSeq, int position) {
            super.bind(hazardFeatureSeq, position);

            int resId = UIHelper.getStringResId(fragment.getContext(), hazardFeatureSeq.getName());
            if (resId > 0) {
                this.localeName = (fragment.getContext()).getString(resId);

                this.textView.setText(this.localeName);
            } else {
                this.localeName = "";
                this.textView.setText("");
            }

            // The icon is looked up by sequence name in featureSeqIcons, so its tint is the one
            // resolved in the constructor.
            UIHelper.setIconByName(this.imageView,
                    hazardFeatureSeq.getName(),
                    PrefHazardVisualListAdapter.this.featureSeqIcons);

            // The circle is gray when the sequence is off for the current mode. It is yellow when
            // nativeIsHazardFeatureSeqProfileEnabled returns true for the mode index (0 city, 1
            // highway) and type, and green otherwise. In any other mode the circle is left as it
            // was, but these rows exist only in city and highway modes.
            if (getMode(PrefHazardVisualListAdapter.this) == HazardListMode.HAZARD_MODE_CITY) {
                if (hazardFeatureSeq.isEnabledCity()) {
                    if (RadarDetectorEngine.nativeIsHazardFeatureSeqProfileEnabled(0, hazardFeatureSeq.getType()))
                        this.circle.setImageResource(R.drawable.circle_yellow);
                    else
                        this.circle.setImageResource(R.drawable.circle_green);
                } else
                    this.circle.setImageResource(R.drawable.circle_gray);
            } else if (getMode(PrefHazardVisualListAdapter.this) == HazardListMode.HAZAR_MODE_HIGHWAY) {
                if (hazardFeatureSeq.isEnabledHighway()) {
                    if (RadarDetectorEngine.nativeIsHazardFeatureSeqProfileEnabled(1, hazardFeatureSeq.getType()))
                        this.circle.setImageResource(R.drawable.circle_yellow);
                    else
                        this.circle.setImageResource(R.drawable.circle_green);
                } else
                    this.circle.setImageResource(R.drawable.circle_gray);
            }
        }

        @Override
        public void bind(Object object, int position) {
            bind((HazardFeatureSeq)object, position);
        }
    }

    /**
     * Row for one HazardFeature in city or highway mode. It works like the sequence row but opens
     * the feature profile and draws its icon from featureIcons.
     */
    private class FeatureHazardViewHolder extends BindableViewHolder {
        private ImageView imageView;
        private TextView textView;
        private ImageView circle;
        private String localeName;

        private FeatureHazardViewHolder(View itmView) {
            super(itmView);

            this.localeName = "";
            this.textView = itmView.findViewById(R.id.title);
            this.circle = itmView.findViewById(R.id.circle);
            this.imageView = itmView.findViewById(R.id.image);

            itmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The arguments follow the sequence row's pattern: the profile mode is
                    // FEATURE, the type is 0 for city and 1 otherwise, and the feature's type goes
                    // under hazardProfileFeature.
                    Bundle args = new Bundle();
                    args.putInt("hazardProfileMode", PrefHazardProfileFragment.HazardProfileListMode.HAZARD_PROFILE_FEATURE.getValue());
                    if (getMode(PrefHazardVisualListAdapter.this) == HazardListMode.HAZARD_MODE_CITY)
                        args.putInt("hazardProfileType", 0);
                    else
                        args.putInt("hazardProfileType", 1);
                    args.putInt("hazardProfileFeature", ((HazardFeature)item).getType());

                    ((PrefActivity)getActivity(PrefHazardVisualListAdapter.this)).showFragment(
                            PrefHazardProfileFragment.class,
                            localeName,
                            args);
                }
            });
        }

        public void bind(HazardFeature hazardFeature, int position) {
            super.bind(hazardFeature, position);

            int resId = UIHelper.getStringResId(fragment.getContext(), hazardFeature.getName());
            if (resId > 0) {
                this.localeName = (fragment.getContext()).getString(resId);

                this.textView.setText(this.localeName);
            } else {
                this.localeName = "";
                this.textView.setText("");
            }

            UIHelper.setIconByName(this.imageView,
                    hazardFeature.getName(),
                    PrefHazardVisualListAdapter.this.featureIcons);

            // The status circle uses the feature's own city or highway flag and
            // nativeIsHazardFeatureProfileEnabled with the same 0/1 mode index. The result is gray
            // when the feature is off, yellow when a profile is set, and green otherwise.
            if (getMode(PrefHazardVisualListAdapter.this) == HazardListMode.HAZARD_MODE_CITY) {
                if (hazardFeature.isEnabledCity()) {
                    if (RadarDetectorEngine.nativeIsHazardFeatureProfileEnabled(0, hazardFeature.getType()))
                        this.circle.setImageResource(R.drawable.circle_yellow);
                    else
                        this.circle.setImageResource(R.drawable.circle_green);
                } else
                    this.circle.setImageResource(R.drawable.circle_gray);
            } else if (getMode(PrefHazardVisualListAdapter.this) == HazardListMode.HAZAR_MODE_HIGHWAY) {
                if (hazardFeature.isEnabledHighway()) {
                    if (RadarDetectorEngine.nativeIsHazardFeatureProfileEnabled(1, hazardFeature.getType()))
                        this.circle.setImageResource(R.drawable.circle_yellow);
                    else
                        this.circle.setImageResource(R.drawable.circle_green);
                } else
                    this.circle.setImageResource(R.drawable.circle_gray);
            }
        }

        @Override
        public void bind(Object object, int position) {
            bind((HazardFeature)object, position);
        }
    }

    /**
     * Row for any HazardCategory section in city or highway mode (view types 3 to 7 and 10).
     * Disabled categories are dimmed and ignore taps.
     */
    public class CategoryHazardViewHolder extends BindableViewHolder {
        private ImageView imageView;
        private TextView textView;
        private ImageView circle;
        private String localeName;

        private CategoryHazardViewHolder(View itmView) {
            super(itmView);

            this.localeName = "";
            this.imageView = itmView.findViewById(R.id.image);
            this.textView = itmView.findViewById(R.id.title);
            this.circle = itmView.findViewById(R.id.circle);

            itmView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Disabled categories open nothing, so their profile cannot be edited from
                    // this list.
                    if (((HazardCategory) item).isDisabled())
                        return;

                    Bundle args = new Bundle();
                    // Camera categories and other categories open different profile list modes of
                    // PrefHazardProfileFragment.
                    if (((HazardCategory) item).isCamera())
                        args.putInt("hazardProfileMode", PrefHazardProfileFragment.HazardProfileListMode.HAZARD_PROFILE_CAMERA.getValue());
                    else
                        args.putInt("hazardProfileMode", PrefHazardProfileFragment.HazardProfileListMode.HAZARD_PROFILE_NO_CAMERA.getValue());

                    // 0 selects city and 1 highway, the same index bind passes to
                    // nativeIsHazardCategoryProfileEnabled.
                    if (getMode(PrefHazardVisualListAdapter.this) == HazardListMode.HAZARD_MODE_CITY)
                        args.putInt("hazardProfileType", 0);
                    else
                        args.putInt("hazardProfileType", 1);
                    args.putInt("hazardProfileCategory", ((HazardCategory) item).getType());

                    ((PrefActivity)getActivity(PrefHazardVisualListAdapter.this)).showFragment(
                            PrefHazardProfileFragment.class,
                            localeName,
                            args);
                }
            });
        }

        @Override
        public void bind(Object object, int position) {
            bind((HazardCategory)object, position);
        }

        public void bind(HazardCategory hazardCategory, int position) {
            super.bind(hazardCategory, position);

            int resId = UIHelper.getStringResId(
                    fragment.getContext(),
                    hazardCategory.getName());
            if (resId > 0) {
                this.localeName = ((Context) fragment.getContext()).getString(resId);

                this.textView.setText(this.localeName);
            } else {
                this.localeName = "";
                this.textView.setText("");
            }

            UIHelper.setIconByName(
                    this.imageView,
                    hazardCategory.getName(),
                    RecordTypeHelper.getObjectResources(this.imageView.getContext()));


            // Being disabled takes precedence over the per-mode enabled flag; either one gives
            // gray. Otherwise the circle is yellow when a category profile is set natively for
            // this mode index and green when none is.
            if (getMode(PrefHazardVisualListAdapter.this) == HazardListMode.HAZARD_MODE_CITY) {
                if (hazardCategory.isDisabled() || !hazardCategory.isEnabledCity())
                    this.circle.setImageResource(R.drawable.circle_gray);
                else {
                    if (RadarDetectorEngine.nativeIsHazardCategoryProfileEnabled(0, hazardCategory.getType()))
                        this.circle.setImageResource(R.drawable.circle_yellow);
                    else
                        this.circle.setImageResource(R.drawable.circle_green);

                }
            } else if (getMode(PrefHazardVisualListAdapter.this) == HazardListMode.HAZAR_MODE_HIGHWAY) {
                if (hazardCategory.isDisabled() || !hazardCategory.isEnabledHighway())
                    this.circle.setImageResource(R.drawable.circle_gray);
                else {
                    if (RadarDetectorEngine.nativeIsHazardCategoryProfileEnabled(1, hazardCategory.getType()))
                        this.circle.setImageResource(R.drawable.circle_yellow);
                    else
                        this.circle.setImageResource(R.drawable.circle_green);
                }
            }

            // Dims disabled rows. setImageAlpha uses the 0 to 255 scale, so 80 is about 31 percent
            // opacity, while the view alpha of 0.4 is 40 percent. Enabled rows are set back to
            // full opacity, so a recycled row never stays dimmed.
            this.imageView.setImageAlpha(hazardCategory.isDisabled() ? 80 : 255);
            this.textView.setAlpha(hazardCategory.isDisabled() ? .4f : 1f);
            this.circle.setAlpha(hazardCategory.isDisabled() ? .4f : 1f);
        }
    }

    /**
     * Row for one blocked MapObject, showing its type name, formatted time and icon. A long press
     * opens it on the map, and the details view opens an action sheet to show it on the map or
     * delete it.
     */
    private class CategoryBlackListHazardViewHolder extends BindableViewHolder implements ActionSheet.ActionSheetListener {
        private ImageView imageView;
        private TextView titleView;
        private TextView subtitleView;

        private CategoryBlackListHazardViewHolder(View itmView) {
            super(itmView);

            this.imageView = itmView.findViewById(R.id.image);
            this.titleView = itmView.findViewById(R.id.title);
            this.subtitleView = itmView.findViewById(R.id.subtitle);
            View detailsView = itmView.findViewById(R.id.details);

            // A long press goes straight to the map and returns true, so the press counts as
            // handled.
            itmView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    openMapPoint(outerAdapter(), (MapObject)item);
                    return true;
                }
            });

            // The order of the menu items matters: onOtherButtonClick treats index 0 as show on
            // map and index 1 as delete.
            detailsView.setOnClickListener(view -> {
                final ArrayList<String> contextMenuItems = new ArrayList<String>() {{
                    add(PrefHazardVisualListAdapter.this.fragment.getString(R.string.mm_show_on_map));
                    add(PrefHazardVisualListAdapter.this.fragment.getString(R.string.global_delete));
                }};

                // The sheet is shown through the activity's support fragment manager, so the
                // activity must be a PrefActivity or the cast throws. This holder receives the
                // sheet's button callbacks.
                ActionSheet.createBuilder(
                        PrefHazardVisualListAdapter.this.fragment.getContext(),
                        ((PrefActivity)getActivity(PrefHazardVisualListAdapter.this)).getSupportFragmentManager())
                        .setCancelButtonTitle(PrefHazardVisualListAdapter.this.fragment.getString(R.string.global_cancel))
                        .setOtherButtonTitles(contextMenuItems)
                        .setCancelableOnTouchOutside(true)
                        .setListener(this)
                        .show();
            });
        }

        @Override
        public void bind(Object object, int position) {
            bind((MapObject)object, position);
        }

        public void bind(MapObject mapObject, int position) {
            super.bind(mapObject, position);

            // The hazard type is looked up natively from the record type. When none is found, the
            // else branch clears all three views.
            HazardType hazardType = RadarDetectorEngine.nativeGetHazardType(mapObject.getRecordType());
            if (hazardType != null) {
                int resId = UIHelper.getStringResId(
                        fragment.getContext(),
                        hazardType.getName());
                if (resId > 0)
                    this.titleView.setText(((Context) fragment.getContext()).getString(resId));
                else
                    this.titleView.setText("");

                this.subtitleView.setText(UIHelper.formatTime(mapObject.getTime()));

                // A name of "0" means the icon is chosen by the hazard type's name. Any other name
                // is parsed as an integer icon id, so it must be numeric or Integer.parseInt
                // throws NumberFormatException.
                if (mapObject.getName().equalsIgnoreCase("0")) {
                    UIHelper.setIconByName(
                            this.imageView,
                            hazardType.getName(),
                            RecordTypeHelper.getObjectResources(this.imageView.getContext()));
                }
                else {
                    this.imageView.setImageDrawable(
                            UIHelper.getIconDrawable(
                                    this.imageView.getContext(),
                                    Integer.parseInt(mapObject.getName())));
                }
            }
            else {
                this.titleView.setText("");
                this.subtitleView.setText("");
                this.imageView.setImageDrawable(null);
            }
        }

        /**
         * Dismissing the sheet needs no action.
         */
        @Override
        public void onDismiss(ActionSheet actionSheet, boolean b) {}

        @Override
        public void onOtherButtonClick(ActionSheet actionSheet, int i) {
            // i is the index into contextMenuItems: 0 opens the hazard on the map, and 1 removes
            // it through removeBlockedHazard, which acts only in blacklist mode.
            if (i == 0)
                openMapPoint(outerAdapter(), (MapObject)item);
            else if (i == 1)
                removeBlockedHazard(this.index);
        }

        /**
         * Gives the anonymous listeners a named way to reach the enclosing adapter.
         */
        final PrefHazardVisualListAdapter outerAdapter() {
            return PrefHazardVisualListAdapter.this;
        }
    }

    /**
     * Static accessors to private adapter state. The lists returned are the adapter's own objects,
     * so callers see every later clear and refill made by reloadData.
     */
    static List getBlockedHazards(PrefHazardVisualListAdapter adapter) {
        return adapter.blockedHazards;
    }

    /**
     * The nested holders reach the adapter through openMapPoint, getActivity and getMode.
     */
    static void openMapPoint(PrefHazardVisualListAdapter adapter, MapObject hazard) {
        adapter.openOnMap(hazard);
    }

    static Activity getActivity(PrefHazardVisualListAdapter adapter) {
        return adapter.activity;
    }

    static List getHazardCategories(PrefHazardVisualListAdapter adapter) {
        return adapter.hazardCategories;
    }

    static PrefFragmentBase getFragment(PrefHazardVisualListAdapter adapter) {
        return adapter.fragment;
    }

    /**
     * Returns null until setMode has run.
     */
    static HazardListMode getMode(PrefHazardVisualListAdapter adapter) {
        return adapter.mode;
    }

    /**
     * Saves the profile through notifyProfileChanged.
     */
    static void notifyProfileChangedFor(PrefHazardVisualListAdapter adapter) {
        adapter.notifyProfileChanged();
    }

    static List getSafeCategories(PrefHazardVisualListAdapter adapter) {
        return adapter.safeCategories;
    }

    /**
     * Inflates the row layout for a view type using the same table the adapter uses in
     * ViewHolderWrapper.
     */
    static View createItemView(PrefHazardVisualListAdapter adapter, ViewGroup parent, int viewType) {
        return adapter.inflateItemView(parent, viewType);
    }

    static List getFeatureSeqs(PrefHazardVisualListAdapter adapter) {
        return adapter.featureSeqs;
    }

    static List getFeatures(PrefHazardVisualListAdapter adapter) {
        return adapter.features;
    }

    static List getLowCategories(PrefHazardVisualListAdapter adapter) {
        return adapter.lowCategories;
    }

    static List getStationaryPlaces(PrefHazardVisualListAdapter adapter) {
        return adapter.stationaryPlaces;
    }

    static List getRoadObjects(PrefHazardVisualListAdapter adapter) {
        return adapter.roadObjects;
    }

    static List getStationaryCameras(PrefHazardVisualListAdapter adapter) {
        return adapter.stationaryCameras;
    }

    static List getLiveCategories(PrefHazardVisualListAdapter adapter) {
        return adapter.liveCategories;
    }

    static List getTruckCategories(PrefHazardVisualListAdapter adapter) {
        return adapter.truckCategories;
    }

    /**
     * Returns the header title map, keyed 0 to 7 in section order.
     */
    static SparseArray getHeaderTitles(PrefHazardVisualListAdapter adapter) {
        return adapter.headerTitles;
    }

}
