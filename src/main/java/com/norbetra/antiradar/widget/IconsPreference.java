/*
 * A preference row holding a segmented bar of icon tabs. The icons, the selected index and the
 * selection listener are gathered by setters and only passed to the SegmentedTabView when the row
 * is bound, so changes made after a bind appear only at the next bind. The segmentedView field
 * holds the view from the most recent bind.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.widget.segment.SegmentedTabView;

import java.util.ArrayList;
import java.util.List;

import unnamed.SegmentSelectionListener;

public class IconsPreference extends Preference {

    private SegmentSelectionListener listener;
    /**
     * Icon resource ids in the order they were added. It stays null until addItem is first called,
     * so at least one addItem must come before the first bind.
     */
    private List              items;
    private SegmentedTabView  segmentedView;
    /**
     * Passed to the tab bar on every bind; the default 0 selects the first icon.
     */
    private int               selectedIndex = 0;

    public IconsPreference(Context context) {
        this(context, null);
    }

    public IconsPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.lay_pref_icons);
    }

    public void addItem(int resId) {
        if (items == null) {
            items = new ArrayList();
        }
        items.add(resId);
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }

    public void setListener(SegmentSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The row itself is not clickable; selection happens through the tabs.
        holder.itemView.setClickable(false);
        holder.setDividerAllowedBelow(false);
        holder.setDividerAllowedAbove(false);

        segmentedView = (SegmentedTabView) holder.findViewById(R.id.segmented_view);
        // One icon-only tab per item, in the order the items were added; a rebind of a view that
        // already has them adds none.
        if (segmentedView.isEmpty()) {
            for (int i = 0; i < items.size(); i++) {
                segmentedView.addTab(null, (Integer) items.get(i), 0);
            }
        }

        // With no listener set, the view keeps whatever listener it already had.
        if (listener != null) {
            segmentedView.setSelectionListener(listener);
        }

        // Applied last, after the tabs exist.
        segmentedView.setSelectedIndex(selectedIndex);
    }

    /**
     * Left empty, so no saved or default value is applied on attach.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    }

    @Override
    protected Object onGetDefaultValue(TypedArray array, int index) {
        // Reads android:defaultValue as an int, giving 0 if it is absent.
        return array.getInt(index, 0);
    }


}
