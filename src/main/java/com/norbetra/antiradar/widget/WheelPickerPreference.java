/*
 * Builds a preference row holding a WheelPicker over a list of strings, a switch that shows or
 * hides the picker, and an optional summary line. The setters only record configuration in fields.
 * onBindViewHolder creates a fresh WheelPicker on every bind, applies that configuration and wires
 * the switch. A tap on the switch updates checked, shows or hides the picker area through
 * setEnabledState and notifies the OnPrefSwitchChangeListener. selectItem, scrollToItem,
 * updateSummary and setEnabledState act on views captured during bind, so the row must have been
 * bound at least once before they are called.
 */
package com.norbetra.antiradar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.wheelpicker.WheelPicker;

import java.util.ArrayList;
import java.util.List;

import unnamed.ThemeAttrResolver;

public class WheelPickerPreference extends Preference {

    /**
     * These view references are replaced on every bind and point at the most recently bound row.
     */
    private FrameLayout      container = null;
    private TextView         summaryView;
    private WheelPicker      wheelPicker;
    private SwitchCompat     switchView;
    private WheelPicker.OnWheelChangeListener wheelChangeListener;
    private OnPrefSwitchChangeListener        switchChangeListener;
    private int              value = 0;
    private boolean          checked = false;
    private List<String>     items;
    /**
     * -1 means no selection is applied on bind.
     */
    private int              initialPosition = -1;
    private String           summary = null;
    private int              pickerPosition = -1;
    private int              displayedItems = -1;
    private boolean          switchHidden = false;
    private boolean          compact = false;
    private boolean          cyclic = true;
    /**
     * Only applied when greater than 0, so the default -1 keeps the picker's own spacing.
     */
    private int              spacing = -1;
    private float            visibleScale = 0.5f;

    public WheelPickerPreference(Context context) {
        this(context, null);
    }

    public WheelPickerPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.lay_pref_wheel_picker);
    }

    /**
     * Reads the new state from the switch after the tap, so checked matches what the user sees. It
     * then shows or hides the picker area and reports the change.
     */
    private void onSwitchClicked(View buttonView) {
        checked = ((SwitchCompat) buttonView).isChecked();
        setEnabledState(checked);
        if (switchChangeListener != null) {
            switchChangeListener.onCheckChanged(checked);
        }
    }

    /**
     * Copies the entries into a list this preference owns, so later changes to the caller's list
     * are not seen. array must be non-null.
     */
    public void setItems(List<String> array) {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.clear(); items.addAll(array);
    }

    public void setVisibleScale(float scale) {
        visibleScale = scale;
    }

    public void setSwitchChangeListener(OnPrefSwitchChangeListener changeListener) {
        switchChangeListener = changeListener;
    }

    public void setWheelChangeListener(WheelPicker.OnWheelChangeListener changeListener) {
        wheelChangeListener = changeListener;
    }

    public void setCyclic(boolean value) {
        cyclic = value;
    }

    public void setSwitchHidden(boolean hidden) {
        this.switchHidden = hidden;
    }

    public void setDisplayedItems(int count) {
        displayedItems = count;
    }

    public void setInitialPosition(int position) {
        initialPosition = position;
    }

    public void setSummaryText(String text) {
        summary = text;
    }

    public void setCompact(boolean value) {
        compact = value;
    }

    public void setSpacing(int value) {
        spacing = value;
    }

    /**
     * Only stored; the switch state and picker visibility follow it on the next bind.
     */
    public void setChecked(boolean isChecked) {
        checked = isChecked;
    }

    /**
     * Makes the same call as scrollToItem and needs wheelPicker from a prior bind.
     */
    public void selectItem(int position) {
        wheelPicker.setSelectedPosition(position, false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        holder.itemView.setClickable(false);
        holder.setDividerAllowedBelow(false);
        holder.setDividerAllowedAbove(false);
        container = (FrameLayout) holder.findViewById(R.id.picker_container);
        // The container is emptied and a new picker is built on every bind, so the old picker's
        // state is not carried over. initialPosition restores a selection further down.
        container.removeAllViews();
        wheelPicker = new WheelPicker(getContext());
        int height;
        // Compact rows get the taller 70 dp picker and, below, no curtain; other rows get 50 dp.
        if (compact) {
            height = (int) SystemHelper.dpToPx(getContext().getResources(), 70f);
        } else {
            height = (int) SystemHelper.dpToPx(getContext().getResources(), 50f);
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.addRule(RelativeLayout.BELOW, android.R.id.summary);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int margin = (int) getContext().getResources().getDimension(R.dimen.margin_quarter);
        layoutParams.setMargins(0, margin, 0, margin);
        wheelPicker.setLayoutParams(layoutParams);
        wheelPicker.setCurved(true);
        wheelPicker.setFadingEdgeEnabled(true);
        // Text size 50 and visible scale 0.5 are defaults here. pickerPosition and visibleScale
        // replace them further down, because later calls win.
        wheelPicker.setTextSize(50);
        wheelPicker.setVisibleScale(0.5f);
        wheelPicker.setIndicatorEnabled(true);
        container.addView(wheelPicker);

        wheelPicker.setCurtainEnabled(!compact);
        summaryView = (TextView) holder.findViewById(android.R.id.summary);
        if (items != null && !items.isEmpty()) {
            wheelPicker.setData(items);
        }
        wheelPicker.setTextColorRes(ThemeAttrResolver.isNight() ? R.color.textMenuMainNight : R.color.textMenuMain);
        if (wheelChangeListener != null) {
            wheelPicker.setOnWheelChangeListener(wheelChangeListener);
        }
        switchView = (SwitchCompat) holder.findViewById(R.id.sw_on);
        // Both listeners are cleared before setChecked, so restoring the stored state on a
        // recycled switch cannot fire a handler left from an earlier bind.
        switchView.setOnClickListener(null);
        switchView.setOnCheckedChangeListener(null);
        switchView.setVisibility(switchHidden ? View.GONE : View.VISIBLE);
        switchView.setChecked(checked);
        // A click listener is used rather than a checked-change listener, so only user taps reach
        // onSwitchClicked and the setChecked call above does not.
        switchView.setOnClickListener(this::onSwitchClicked);
        // Must run after wheelPicker and summaryView are assigned, because setEnabledState uses
        // both. When checked is false it also clears the stored summary through updateSummary(""),
        // so the branch below then hides the summary view.
        setEnabledState(checked);
        UIHelper.setVisible(checked, container);
        if (!TextUtils.isEmpty(summary)) {
            updateSummary(summary);
        } else {
            UIHelper.hide(summaryView);
        }
        // -1 marks pickerPosition, displayedItems and initialPosition as unset. Callers pass the
        // picker's text size in pixels (a wheel_picker_*_text_size dimen) as pickerPosition.
        if (pickerPosition != -1) {
            wheelPicker.setTextSize(pickerPosition);
        }
        if (displayedItems != -1) {
            wheelPicker.setVisibleItemCount(displayedItems);
        }
        if (switchHidden) {
            UIHelper.hide(switchView);
        }
        wheelPicker.setCyclic(cyclic);
        if (spacing > 0) {
            wheelPicker.setItemSpacing(spacing);
        }
        // Set after setData, so the position indexes into items.
        if (initialPosition != -1) {
            wheelPicker.setSelectedPosition(initialPosition, false);
        }
        // Applied last, so it overrides the fixed 0.5 set earlier in this method.
        wheelPicker.setVisibleScale(visibleScale);

        holder.itemView.setBackgroundResource(R.drawable.bg_pref_item_full);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray typedArray, int index) {
        return typedArray.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {}

    /**
     * Needs a bound row. The text is stored as well as shown, so an empty or null value hides the
     * summary now and again on the next bind.
     */
    public void updateSummary(String summary) {
        summaryView.setText(summary);
        this.summary = summary;
        UIHelper.setVisible(!TextUtils.isEmpty(summary), summaryView);
    }

    public void setPickerPosition(int position) {
        pickerPosition = position;
    }

    /**
     * Disabling hides the summary, container and picker and erases the stored summary text.
     * Re-enabling does not bring the text back, so updateSummary has to be called again.
     */
    public void setEnabledState(boolean enabled) {
        wheelPicker.setEnabled(enabled);
        UIHelper.setVisible(enabled, summaryView);
        UIHelper.setVisible(enabled, container);
        UIHelper.setVisible(enabled, wheelPicker);
        if (!enabled) updateSummary("");
    }

    public void scrollToItem(int position) {
        wheelPicker.setSelectedPosition(position, false);
    }

    /**
     * Called with the switch state after each user tap on the row's switch.
     */
    public interface OnPrefSwitchChangeListener {
        void onCheckChanged(boolean isChecked);
    }
}
