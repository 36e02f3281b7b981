/*
 * Shows the folders returned by the navigation engine as a checkable list, marking the one whose
 * primary key equals currentFolderId. loadFolders replaces the list and the current id together.
 * setFolder moves the object into the folder at the clicked row through the engine and returns
 * that folder's key. It returns -1 when that folder is already the current one.
 */
package com.norbetra.antiradar.preference.user;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * адаптер папок данных
 */
class UserDataFolderAdapter extends BaseAdapter {
    private final List<MapFolder> folders = new ArrayList<MapFolder>();
    private final LayoutInflater inflater;
    /**
     * -1 matches no folder until loadFolders sets the real id.
     */
    private int currentFolderId = -1;

    UserDataFolderAdapter(Activity context) {
        inflater = context.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public MapFolder getItem(int index) {
        return folders.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    public int setFolder(final int position, int objectIndex) {
        MapFolder folder = folders.get(position);

        // Compares primary keys rather than list positions, so the check does not depend on folder
        // order.
        if (folder.getPrimaryKey() != currentFolderId) {
            // перемещаем в выбранную папку
            NavigationEngine.nativeSetMapObjectFolderId(objectIndex, folder.getPrimaryKey());
            notifyDataSetChanged();
            // The key goes to the activity, which passes it back to its caller.
            return folder.getPrimaryKey();
        }
        return -1;
    }

    public void loadFolders(int folderId) {
        MapFolder[] userFolders = NavigationEngine.nativeGetFolders();
        // Clearing before adding makes repeated loads replace the list instead of appending to it.
        folders.clear();
        folders.addAll(Arrays.asList(userFolders));
        currentFolderId = folderId;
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
        MapFolder folder = folders.get(index);
        ((CheckedTextView) view).setText(folder.getName());
        ((CheckedTextView) view).setChecked(folder.getPrimaryKey() == currentFolderId);
        return view;
    }


}
