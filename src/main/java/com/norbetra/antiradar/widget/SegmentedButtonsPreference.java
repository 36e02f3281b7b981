/*
 * Hosts a SegmentedTabView in a preference row, fed from parallel label and id lists that callers
 * build with addSegment. On bind the tab view is filled once with those segments, given the
 * optional selection listener and set to the stored selected index. The row itself is not
 * clickable, so all interaction goes through the tabs. Nothing is persisted.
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

public class SegmentedButtonsPreference extends Preference {

    /**
     * labels and values are created together and grow together, so index i in one matches index i
     * in the other.
     */
    private List<String> labels;
    private List<Integer> values;
    private int selectedIndex = 0;
    private SegmentedTabView tabView;
    private SegmentSelectionListener segmentListener;

    public SegmentedButtonsPreference(Context context) {
        this(context, null);
    }

    public SegmentedButtonsPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SegmentedButtonsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.lay_pref_segmented_buttons);
    }

    public void addSegment(String label, int segmentId) {
        if (labels == null) {
            labels = new ArrayList<>();
            values = new ArrayList<>();
        }
        labels.add(label);
        values.add(segmentId);
    }

    /**
     * True once addSegment has been called at least once, since both lists are created together.
     */
    public boolean hasSegments() {
        return labels != null || values != null;
    }

    /**
     * Only stored; it reaches the tab view on the bind that fills it.
     */
    public void setSelectedIndex(int index) {
        selectedIndex = index;
    }

    public void setSegmentListener(SegmentSelectionListener listener) {
        segmentListener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setClickable(false);
        holder.setDividerAllowedBelow(false);
        holder.setDividerAllowedAbove(false);
        tabView = (SegmentedTabView) holder.findViewById(R.id.segmented_view);
        // A view that already holds tabs is left alone, so rebinding does not duplicate segments.
        // Later addSegment, listener or index changes are therefore not pushed into a view that is
        // already filled.
        if (!tabView.isEmpty()) {
            return;
        }
        // labels is read here, so addSegment must have run before the first bind of an empty tab
        // view. Each label goes in with the id at the same index.
        for (int i = 0; i < labels.size(); i++) {
            tabView.addTab(labels.get(i), values.get(i), 0);
        }
        if (segmentListener != null) {
            tabView.setSelectionListener(segmentListener);
        }
        tabView.setSelectedIndex(selectedIndex);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        return typedArray.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {}
}
