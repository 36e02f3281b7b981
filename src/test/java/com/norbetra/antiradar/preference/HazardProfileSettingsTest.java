/*
 * Robolectric tests of the per-category hazard profile editor. openEditor hands the engine four
 * one-item sections, two categories, a feature sequence and a feature, turns the chosen category
 * off for the city, resets its city profile, checks the list's four rows and status dots, and taps
 * the first row to open the editor. The tests then click editor rows and read the result back from
 * RadarDetectorEngine, checking that rows appear only once their switch is on and that changes
 * land in profile 0 and not profile 1.
 */
package com.norbetra.antiradar.preference;

import static com.norbetra.antiradar.preference.RadarDetectorSettingsTest.activity;
import static com.norbetra.antiradar.preference.RadarDetectorSettingsTest.find;
import static com.norbetra.antiradar.preference.RadarDetectorSettingsTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.EngineValues;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.RadarDetectorEngine;
import com.norbetra.antiradar.core.DrivenProfile;
import com.norbetra.antiradar.core.HazardCategory;
import com.norbetra.antiradar.core.HazardFeature;
import com.norbetra.antiradar.core.HazardFeatureSeq;
import com.norbetra.antiradar.core.HazardType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Radar detector → City hazards → a hazard's profile editor. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class HazardProfileSettingsTest {

    /** Opens the city hazard list (one camera category, one feature handed to the engine) and taps the category. */
    static PreferenceFragmentCompat openEditor(int category) {
        // Toggled only while enabled for the city, so the editor always opens with the category
        // off whatever an earlier test left.
        if (RadarDetectorEngine.nativeGetHazardCategory(category).isEnabledCity()) RadarDetectorEngine.nativeToggleHazardCategory(0, category);
        // Profile 0 is reset to a default DrivenProfile, so vibro and status start unset.
        RadarDetectorEngine.nativeSetHazardCategoryProfile(0, category, DrivenProfile.getInnerDrivenProfile(new DrivenProfile()));
        EngineValues.nativeKeep("StationaryCamerasCategories", new HazardCategory[] {
                new HazardCategory("hz_cat_stationary_camera", category, true, false, false, false, true, new HazardType[0])});
        EngineValues.nativeKeep("StationaryPlacesCategories", new HazardCategory[] {
                new HazardCategory("hz_cat_parking_control", 30, false, false, true, true, true, new HazardType[0])});
        EngineValues.nativeKeep("VisibleHazardFeatureSeqs", new HazardFeatureSeq[] {new HazardFeatureSeq("hz_feature_seq_total_control", 1, false, false)});
        EngineValues.nativeKeep("VisibleHazardFeatures", new HazardFeature[] {new HazardFeature("hz_feature_backshot_camera", 2, true, true)});
        RadarDetectorSettingsTest.openRadarDetector();
        PrefHazardVisualListFragment list = (PrefHazardVisualListFragment) RadarDetectorSettingsTest.tap(R.string.pref_key_visible_hazards);
        RecyclerView rows = BlackListAndFinesTest.list(list.getView());
        PrefHazardVisualListAdapter adapter = (PrefHazardVisualListAdapter) rows.getAdapter();
        // One item in each of the four stored sections gives four rows, each row its own header,
        // numbered 0 to 3.
        assertEquals(4, adapter.getItemCount());
        for (int section = 0; section < 4; section++) assertEquals(section, adapter.getHeaderId(section));
        // The disabled camera category shows the plain off circle; the last row, the feature,
        // shows the profile-off circle.
        assertEquals(R.drawable.ic_status_circle_off, dot(rows, 0));
        assertEquals(R.drawable.ic_status_circle_profile_off, dot(rows, 3));

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // Tapping the category row replaces the content fragment with its editor.
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /**
     * Returns the resource id the row's circle drawable was created from, so icons compare as
     * ints.
     */
    static int dot(RecyclerView rows, int position) {
        ImageView circle = rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.circle);
        return shadowOf(circle.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void enableStatusAndAlertRowsAreSavedToTheCityProfile() {
        int category = 7;
        PreferenceFragmentCompat editor = openEditor(category);
        TwoStatePreference enable = find(editor, R.string.pref_key_profile_enable_switch);
        assertFalse(enable.isChecked());
        // The status row is absent while the category is disabled.
        assertNull(find(editor, R.string.pref_key_status));

        enable.performClick();
        idle();
        // The switch enables the category for the city only.
        assertTrue(RadarDetectorEngine.nativeGetHazardCategory(category).isEnabledCity());
        assertFalse(RadarDetectorEngine.nativeGetHazardCategory(category).isEnabledHighway());
        // The vibro row stays hidden until the status row is turned on.
        assertNull(find(editor, R.string.pref_key_vibro));

        find(editor, R.string.pref_key_status).performClick();
        assertTrue(RadarDetectorEngine.nativeIsHazardCategoryProfileEnabled(0, category));
        find(editor, R.string.pref_key_vibro).performClick();
        assertTrue(RadarDetectorEngine.nativeGetHazardCategoryProfile(0, category).isVibro());
        // The vibro change goes to profile 0; profile 1 is left as it was.
        assertFalse(RadarDetectorEngine.nativeGetHazardCategoryProfile(1, category).isVibro());
    }

    @Test
    public void enablingARedLightCategoryWarnsAboutIt() {
        // Turning this category on must open a dialog that is still showing after idling.
        PreferenceFragmentCompat editor = openEditor(3);
        find(editor, R.string.pref_key_profile_enable_switch).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
    }
}
