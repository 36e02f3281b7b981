/*
 * Lists the limit values from a resource int array as their decimal text and checks the row equal
 * to the current limit. The activity passes in the object's limit with setCurrentLimit. A click
 * calls setLimit, which sends a different value to the navigation engine for the object and folder
 * and returns it. If the picked value already equals currentLimit, nothing is written and setLimit
 * returns -1.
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

class CameraLimitAdapter extends BaseAdapter {
    private int[] limitValues;
    private final LayoutInflater inflater;
    /**
     * Until setCurrentLimit runs, only a row whose value is -1 would be checked.
     */
    private int currentLimit = -1;

    CameraLimitAdapter(Activity context) {
        inflater = context.getLayoutInflater();

        Resources resources = NavApplication.get().getResources();
        limitValues = resources.getIntArray(R.array.camera_limits);
    }

    @Override
    public int getCount() {
        return limitValues.length;
    }

    @Override
    public String getItem(int index) {
        return String.valueOf(limitValues[index]);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    public int setLimit(final int position, int objectIndex, int folderId) {
        final int newLimit = limitValues[position];
        // Picking the already-checked value again skips the engine call and yields -1, which the
        // activity reads as "stay open".
        if (newLimit != currentLimit) {
            NavigationEngine.nativeSetMapObjectLimit(objectIndex, folderId, newLimit);
            notifyDataSetChanged();
            return limitValues[position];
        } else {
            return -1;
        }
    }

    public void setCurrentLimit(int limit) {
        this.currentLimit = limit;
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
        // The label is the number itself; no separate name array is used.
        String s = String.valueOf(limitValues[index]);
        ((CheckedTextView) view).setText(s);
        ((CheckedTextView) view).setChecked(limitValues[index] == currentLimit);
        return view;
    }

}
