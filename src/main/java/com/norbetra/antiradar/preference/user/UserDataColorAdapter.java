/*
 * Lists either colour choices or special-type names for one map object, depending on the
 * recordType set by setSource. For recordType 1, the items are string colour ids shown with names
 * from a parallel array, and the checked row is the one whose id equals currentColorId. Otherwise
 * the items are type names and the checked row is the one at currentIndex. applyColor sends the
 * choice to the engine (the id for colours, the position for types). It returns the position, or
 * -1 when the pick equals the current one.
 */
package com.norbetra.antiradar.preference.user;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class UserDataColorAdapter extends BaseAdapter {
    /**
     * Row source rebuilt by setSource; it is empty until then, so getCount returns 0.
     */
    private final List<String> colorItems = new ArrayList<String>();
    private final LayoutInflater inflater;
    private String[] colorIds;
    private String[] colorNames;
    /**
     * typeNames and defaultNames load the same array. typeNames fills colorItems and defaultNames
     * supplies the labels, so both index alike.
     */
    private String[] typeNames;
    private String[] defaultNames;
    // для обычных участков
    private String currentColorId;
    // для участков спецтипа
    private int currentIndex;
    /**
     * 1 selects colour mode; any other value selects type mode.
     */
    private int recordType;

    UserDataColorAdapter(Activity context) {
        inflater = context.getLayoutInflater();

        Resources resources = NavApplication.get().getResources();
        colorIds = resources.getStringArray(R.array.edit_color_ids);
        colorNames = resources.getStringArray(R.array.edit_color_names);
        typeNames = resources.getStringArray(R.array.favorite_types_names);
        defaultNames = resources.getStringArray(R.array.favorite_types_names);
    }

    @Override
    public int getCount() {
        return colorItems.size();
    }

    @Override
    public String getItem(int index) {
        return colorItems.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    public int applyColor(final int position, int objectIndex, int folderId) {
        // Colour mode compares ids. Type mode compares positions, because a type is identified
        // only by its index.
        if (recordType == 1) {
            String newColorId = colorItems.get(position);
            if (!newColorId.equals(currentColorId)) {
                // цвет
                NavigationEngine.nativeSetMapObjectColor(recordType, objectIndex, folderId,
                        newColorId, 0);
                // Returns the list position, not the colour id, even though the activity stores it
                // as newColorId.
                return position;
            }
        } else {
            if (currentIndex != position) {
                // тип спецучастка
                NavigationEngine.nativeSetMapObjectColor(recordType, objectIndex, folderId,
                        "", position);
                // вернуть
                return position;
            }
        }
        // Reached only when the pick equals the current value; the list is redrawn and -1 tells
        // the activity to stay open.
        notifyDataSetChanged();
        return -1;
    }

    public void setSource(String currentColorId, int currentIndex, int recordType) {
        colorItems.clear();
        // Example: recordType 1 with an N-entry id array gives N rows, and getView reads
        // colorNames at the same index, so the id and name arrays must be index-aligned.
        if (recordType == 1) {
            colorItems.addAll(Arrays.asList(colorIds));
        } else {
            colorItems.addAll(Arrays.asList(typeNames));
        }
        this.currentIndex = currentIndex;
        this.currentColorId = currentColorId;
        this.recordType = recordType;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.listview_item, parent, false);
        } else {
            view = convertView;
        }
        if (recordType == 1) {
            String colorId = colorItems.get(index);
            ((CheckedTextView) view).setText(colorNames[index]);
            ((CheckedTextView) view).setChecked(colorId.equals(currentColorId));
        } else {
            ((CheckedTextView) view).setText(defaultNames[index]);
            ((CheckedTextView) view).setChecked(index == currentIndex);
        }
        return view;
    }


}
