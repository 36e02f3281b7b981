/*
 * Lists camera type names paired by index with int type codes from resources, and checks the row
 * whose code equals currentType. A new pick is written to the navigation engine as the object's
 * extended type. The activity seeds currentType, then on each click calls setType with the
 * backshot choice; -1 from setType means the pick matched and the screen stays open. Both branches
 * of setType store the same plain code and redraw; they differ only in the value sent to the
 * engine.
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
import com.norbetra.antiradar.preference.PrefUserDataFragment;

class CameraTypeAdapter extends BaseAdapter {
    private String[] typeNames;
    private int[] typeValues;
    private final LayoutInflater inflater;
    /**
     * Holds the plain code, without the backshot offset; -1 leaves rows unchecked unless some code
     * is -1.
     */
    private int currentType = -1;

    CameraTypeAdapter(Activity context) {
        inflater = context.getLayoutInflater();

        Resources resources = NavApplication.get().getResources();
        typeNames = resources.getStringArray(R.array.camera_types);
        typeValues = resources.getIntArray(R.array.camera_types_values);
    }

    @Override
    public int getCount() {
        return typeNames.length;
    }

    @Override
    public String getItem(int index) {
        return typeNames[index];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns the chosen type, or -1 when it equals currentType and nothing is written. For a
     * backshot camera the engine gets newType + PrefUserDataFragment.backshotOffset. currentType keeps
     * the plain value, so the checkmark still matches the list values.
     */
    public int setType(final int position, int objectIndex, int folderId, boolean backshot) {
        final int newType = typeValues[position];
        if (newType != currentType) {
            // для камер, снимающих в спину, тип сохраняется со смещением
            if (backshot) {
                // Example: code 3 with backshot sends 3 + backshotOffset to the engine, while
                // currentType is still set to 3.
                NavigationEngine.nativeSetMapObjectExtType(objectIndex, folderId,
                        newType + PrefUserDataFragment.backshotOffset);
                currentType = typeValues[position];
                notifyDataSetChanged();
            } else {
                NavigationEngine.nativeSetMapObjectExtType(objectIndex, folderId, newType);
                currentType = typeValues[position];
                notifyDataSetChanged();
            }
            return typeValues[position];
        } else {
            return -1;
        }
    }

    public void setCurrentType(int type) {
        currentType = type;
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
        String s = typeNames[index];
        ((CheckedTextView) view).setText(s);
        ((CheckedTextView) view).setChecked(typeValues[index] == currentType);
        return view;
    }

}
