/*
 * Shows a checkable list of camera flag names from resources, each paired by index with an int bit
 * value, and keeps the object's combined flag mask. The activity seeds the mask with setFlags.
 * Each click runs toggleFlag, which flips one bit, sends the whole mask to the navigation engine
 * for the given object and folder, and redraws. getView then rechecks each row by testing its bit
 * against the mask.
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

class CameraFlagsAdapter extends BaseAdapter {
    private String[] flagNames;
    private int[] flagValues;
    private final LayoutInflater inflater;
    /**
     * Bit mask of the set flags. The -1 start has every bit set, so every row reads as checked
     * until setFlags runs.
     */
    private int currentFlags = -1;

    CameraFlagsAdapter(Activity context) {
        inflater = context.getLayoutInflater();

        Resources resources = NavApplication.get().getResources();
        flagNames = resources.getStringArray(R.array.camera_flag_all);
        flagValues = resources.getIntArray(R.array.camera_flag_all_values);
    }

    @Override
    public int getCount() {
        return flagNames.length;
    }

    @Override
    public String getItem(int index) {
        return String.valueOf(flagNames[index]);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    /**
     * переключить флаг
     */
    public int toggleFlag(int position, int objectIndex, int folderId) {
        int flag = flagValues[position];
        // Example: with mask 5 and flag 4, 4 & 5 is nonzero, so the bit is cleared and the mask
        // becomes 1. With flag 2 the test gives zero and the mask becomes 7.
        if ((flag & currentFlags) != 0) {
            currentFlags &= ~flag;
        } else {
            currentFlags |= flag;
        }
        NavigationEngine.nativeSetMapObjectFlags(objectIndex, folderId, currentFlags);
        notifyDataSetChanged();
        // Returns the toggled bit, not the new mask.
        return flagValues[position];
    }

    public void setFlags(int flagsValue) {
        currentFlags = flagsValue;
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
        String s = flagNames[index];
        ((CheckedTextView) view).setText(s);
        ((CheckedTextView) view).setChecked((flagValues[index] & currentFlags) != 0);
        return view;
    }

}
