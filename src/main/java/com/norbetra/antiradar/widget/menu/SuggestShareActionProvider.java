/*
 * Menu action provider whose action view, when tapped, opens a dialog listing the entries of
 * topList under listTitle and hands the picked entry to ShareHelper. The activity, title, map
 * object, index and list are supplied through setters and only read at tap time, so they must be
 * set before the user taps; a missing mapObject would fail at the getType check.
 */
package com.norbetra.antiradar.widget.menu;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import androidx.core.view.ActionProvider;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.util.share.ShareHelper;

import java.util.ArrayList;
import java.util.List;

public class SuggestShareActionProvider extends ActionProvider {
    /**
     * Starts empty, so a dialog opened before setTopList shows no items.
     */
    private List<String> topList = new ArrayList<>();
    private final Context mContext;

    private Activity activity;
    private String listTitle;
    private MapObject mapObject;
    private int mapObjectIndex;

    public SuggestShareActionProvider(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Builds a fresh array on each call, because AlertDialog.Builder.setItems takes an array
     * rather than a list.
     */
    public String[] getTopListStringArray() {
        return topList.toArray(new String[topList.size()]);
    }

    @Override
    public View onCreateActionView() {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.suggest_share_menu, null);
        ViewGroup viewGroup = (ViewGroup) rootView;
        // The click listener goes on the layout root's first child rather than the root, so the
        // layout's root must be a ViewGroup with at least one child.
        final View view = viewGroup.getChildAt(0);
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Built anew on every tap, so it reflects the title, list and map object current
                // at that moment.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(listTitle);
                builder.setItems(getTopListStringArray(), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int pos)
                    {
                        dialog.dismiss();

                        // For type 1, positions 0 to 2 pass straight through as the last
                        // shareObjectFile argument.
                        if (mapObject.getType() == 1) {
                            if (pos == 0)
                                ShareHelper.shareObjectFile(activity, mapObject, mapObjectIndex, 0);
                            else if (pos == 1)
                                ShareHelper.shareObjectFile(activity, mapObject, mapObjectIndex, 1);
                            else if (pos == 2)
                                ShareHelper.shareObjectFile(activity, mapObject, mapObjectIndex, 2);
                        }
                        else if (mapObject.getType() == 2) {
                            // For type 2, position 0 shares as text, so the file variants shift by
                            // one: position 3 maps to argument 2. Other types or positions do
                            // nothing.
                            if (pos == 0)
                                ShareHelper.shareObjectText(activity, mapObject, mapObjectIndex);
                            else if (pos == 1)
                                ShareHelper.shareObjectFile(activity, mapObject, mapObjectIndex, 0);
                            else if (pos == 2)
                                ShareHelper.shareObjectFile(activity, mapObject, mapObjectIndex, 1);
                            else if (pos == 3)
                                ShareHelper.shareObjectFile(activity, mapObject, mapObjectIndex, 2);
                        }

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        return rootView;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setListTitle(String text) { listTitle = text; }

    public void setMapObject(MapObject mapObject) {
        this.mapObject = mapObject;
    }

    public void setMapObjectIndex(int index) {
        mapObjectIndex = index;
    }

    /**
     * Keeps the caller's list itself, so later changes to it appear in the next dialog.
     */
    public void setTopList(List<String> topList) {
        this.topList = topList;
    }
}
