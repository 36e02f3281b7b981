/*
 * Drives a three-level browser over user map data held by the native NavigationEngine: a folder
 * list, the objects of one folder, and a single-object level that shows no rows. The mode field
 * picks the level. advanceMode, and retreatMode except at folder level, change it and then call
 * the fragment's refreshUi and reload, which refetches that level from the engine. Row holders
 * write the chosen folder or object and its index into the adapter before advancing, because
 * reload reads them. Visibility toggles, folder creation and deletions update both the engine and
 * AppProfile, then reload.
 */
package com.norbetra.antiradar.preference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.CommonNavRecyclerFragment;
import com.norbetra.antiradar.common.BaseViewHolder;
import com.norbetra.antiradar.core.MapFolder;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.util.ActionSheet;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.util.ThemeManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class PrefUserDataAdapter extends RecyclerView.Adapter {

    private CommonNavRecyclerFragment fragment;

    private Activity activity;

    /**
     * Must be set through setMode before the list is first laid out, since getItemCount switches
     * on it and a switch on a null enum throws NullPointerException.
     */
    private UserDataMode mode;

    private int folderIndex;
    /**
     * Index of the selected object; reload in object mode rewrites it to the matching object's
     * position in the engine's loaded array.
     */
    private int objectIndex;

    /**
     * Engine folders in engine order; adapter position p shows folders.get(p - 1), because
     * position 0 is the add-folder row.
     */
    private List folders = new ArrayList();
    private List objects = new ArrayList();

    private MapObject currentObject;
    private MapFolder currentFolder;

    /**
     * Parallel arrays from string-array resources, entry i of each describing the colour keyed by
     * colorKeys[i]. They are static but filled by every constructor, so the static helpers below
     * need an adapter to have been built first.
     */
    static String[] colorKeys;
    static String[] colorNames;
    static String[] colorDescriptions;
    static String[] colorShortNames;


    public PrefUserDataAdapter(CommonNavRecyclerFragment paramCommonListFragment)
    {
        fragment = paramCommonListFragment;
        // getActivity is read once here, so the adapter has to be created while the fragment is
        // attached.
        activity = paramCommonListFragment.getActivity();

        Resources localResources = NavApplication.get().getResources();
        colorKeys = localResources.getStringArray(2130903070);
        colorNames = localResources.getStringArray(2130903067);
        colorDescriptions = localResources.getStringArray(2130903068);
        colorShortNames = localResources.getStringArray(2130903069);
    }

    public void setCurrentFolder(MapFolder paramMapFolder)
    {
        currentFolder = paramMapFolder;
    }

    public void setFolderIndex(int paramInt)
    {
        folderIndex = paramInt;
    }

    /**
     * Takes an ordinal: each constant's value equals its declaration position, so 1 selects
     * folders and 2 folder objects; an index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
     */
    public void setMode(int paramInt)
    {
        mode = UserDataMode.values()[paramInt];
    }

    public void setCurrentObject(MapObject paramMapObject)
    {
        currentObject = paramMapObject;
    }

    public void setObjectIndex(int paramInt)
    {
        objectIndex = paramInt;
    }

    /**
     * Folder mode adds one row for the add-folder entry, so 3 folders give 4 rows; object mode and
     * NONE show no rows.
     */
    public int getItemCount()
    {
        int i = 0;
        switch (mode)
        {
            case USER_DATA_MODE_FOLDERS:
                i = folders.size() + 1;
                break;

            case USER_DATA_MODE_FOLDER_OBJECTS:
                i = objects.size();
                break;

            case USER_DATA_MODE_OBJECT:
            default:
                i = 0;
                break;

        }

        return i;
    }

    /**
     * Type 1 (object row) only in folder-objects mode; every other mode, including the add-folder
     * row, uses type 0.
     */
    public int getItemViewType(int paramInt)
    {
        int i = 0;
        switch (mode)
        {
            default:
                i = 0;
                break;

            case USER_DATA_MODE_FOLDER_OBJECTS:
                i = 1;
                break;

        }
        return i;
    }

    public int getFolderIndex()
    {
        return folderIndex;
    }

    public MapFolder getCurrentFolder()
    {
        return currentFolder;
    }

    public List getFolders()
    {
        return folders;
    }

    /**
     * Type 1 gets the object-row layout and every other type the folder-row layout; with a null
     * parent the root's layout params from the file are not applied.
     */
    private View inflateItemView(ViewGroup paramViewGroup, int paramInt)
    {
        View localView = null;
        if (paramInt == 0)
        {
            localView = LayoutInflater.from(paramViewGroup.getContext()).inflate(2131492941, null);
        }
        else if (paramInt == 1)
        {
            localView =LayoutInflater.from(paramViewGroup.getContext()).inflate(2131492942, null);
        }
        else
        {
            localView =LayoutInflater.from(paramViewGroup.getContext()).inflate(2131492941, null);
        }
        return localView;
    }

    public void onBindViewHolder(RecyclerView.ViewHolder paramViewHolder, int paramInt)
    {
        // The cast holds because onCreateViewHolder always returns a ViewHolderWrapper.
        ViewHolderWrapper localViewHolderWrapper = (ViewHolderWrapper) paramViewHolder;
        bindItem(localViewHolderWrapper, paramInt);
    }

    public MapObject getCurrentObject()
    {
        return currentObject;
    }

    public List getObjects()
    {
        return objects;
    }

    public UserDataMode getMode()
    {
        return mode;
    }

    public static String getColorName(int paramInt)
    {
        return colorNames[paramInt];
    }

    /**
     * Linear search of colorKeys; returns the long description when paramBoolean is true, else the
     * short name, and null when no key matches. paramString must not be null, as equals is called
     * on it.
     */
    public static String getColorLabel(String paramString, boolean paramBoolean)
    {
        String str = null;
        for (int i = 0; ; i++)
        {
            if (i >= colorKeys.length) {
                return str;
            }
            if (!paramString.equals(colorKeys[i])) {
                continue;
            }
            if (paramBoolean)
                str = colorDescriptions[i];
            else
                str = colorShortNames[i];
            return str;
        }
    }

    /**
     * Returns the key's position, or 0 when it is absent, so an unknown colour looks the same as
     * the first one.
     */
    public static int indexOfColorKey(String paramString)
    {
        int i = 0;
        while (true) {
            if (i >= colorKeys.length) {
                i = 0;
                break;
            }
            if (paramString.equals(colorKeys[i])) {
                break;
            }
            i++;
        }
        return i;
    }

    public int getObjectIndex()
    {
        return objectIndex;
    }

    /**
     * At object level the mode stays, but refreshUi and reload still run. Callers must set
     * currentFolder before entering folder-objects mode and currentObject before object mode, as
     * reload dereferences them; refreshUi runs before reload, so it sees the previous lists.
     */
    public void advanceMode()
    {
        if (mode == UserDataMode.USER_DATA_MODE_FOLDERS) {
            mode = UserDataMode.USER_DATA_MODE_FOLDER_OBJECTS;
        }
        else if (mode == UserDataMode.USER_DATA_MODE_FOLDER_OBJECTS) {
            mode = UserDataMode.USER_DATA_MODE_OBJECT;
        }
        ((PrefUserDataFragment) fragment).refreshUi();
        reload();
    }

    /**
     * Steps back one level and returns false; at folder level it changes nothing, skips the
     * refresh and returns true.
     */
    public boolean retreatMode()
    {
        boolean returned = true;
        if (mode == UserDataMode.USER_DATA_MODE_FOLDERS)
        {
            return returned;
        }
        else if (mode == UserDataMode.USER_DATA_MODE_FOLDER_OBJECTS)
        {
            mode = UserDataMode.USER_DATA_MODE_FOLDERS;
        }
        else if (mode == UserDataMode.USER_DATA_MODE_OBJECT)
        {
            mode = UserDataMode.USER_DATA_MODE_FOLDER_OBJECTS;
        }

        ((PrefUserDataFragment) PrefUserDataAdapter.this.fragment).refreshUi();
        reload();

        returned = false;

        return returned;
    }

    public void bindItem(ViewHolderWrapper holder, int position) {
        // The theme's list background is reapplied on every bind, before the wrapped holder fills
        // the row.
        holder.itemView.setBackgroundColor(ThemeManager.resolveThemeColor(fragment.getContext(), R.attr.listItemBackground));
        holder.bind(position);
    }

    @Override
    public ViewHolderWrapper onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolderWrapper(parent, viewType);
    }

    /*
      Приватные вьюхолдеры
     */

    class ViewHolderWrapper extends RecyclerView.ViewHolder {

        /**
         * Chosen by view type: folder holder for 0, object holder for 1, null for any other type,
         * which getItemViewType never returns.
         */
        @NonNull
        private final BaseViewHolder mHolder;

        private final int mKind;

        ViewHolderWrapper(ViewGroup parent, int kind) {
            super(inflateItemView(parent, kind));
            mKind = kind;
            if (kind == 0) {
                mHolder = new MapFolderViewHolder(this.itemView);
            } else if (kind == 1) {
                mHolder = new MapObjectViewHolder(this.itemView);
            } else {
                mHolder = null;
            }
        }

        /**
         * Rederives the type from the current mode instead of mKind. For type 0, position 0 binds
         * a throwaway folder carrying the add-folder title with index -1, and position p binds
         * folders.get(p - 1) with index p - 1, so position 3 gets folder index 2. Object rows use
         * the position itself as the index.
         */
        void bind(int position) {

            int kind = PrefUserDataAdapter.this.getItemViewType(position);

            if (kind == 0) {
                if (position == 0) {
                    MapFolder folder = new MapFolder(fragment.getContext().getString(2131886606), "", true, 0, 0, 0);
                    mHolder.bind(folder, -1);
                } else {
                    mHolder.bind(folders.get(position - 1), position - 1);
                }
            } else if (kind == 1) {
                mHolder.bind(objects.get(position), position);
            }

        }
    }

    private class MapFolderViewHolder extends BaseViewHolder implements ActionSheet.ActionSheetListener {

        private TextView textView;
        private TextView count;
        private ImageView imageView;
        private EditText textInput;

        private View details;

        private MapFolderViewHolder(View paramView) {

            super(paramView);

            textView = (TextView) paramView.findViewById(androidx.loader.R.id.title);
            count = (TextView) paramView.findViewById(R.id.count);
            imageView = (ImageView) paramView.findViewById(androidx.transition.R.id.image);
            details = paramView.findViewById(R.id.details);

            imageView.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View view)
                {
                    // index >= 0 skips the add row; the engine toggles the folder at that index
                    // and returns it, the profile stores that copy, and reload redraws.
                    if(index >= 0){
                        MapFolder mapFolder = NavigationEngine.nativeToggleFolderVisibility(index);
                        AppProfile.INSTANCE.updateFolder(mapFolder);
                        reload();
                    }
                }
            });

            paramView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View paramView) {

                    // The add row opens a name dialog; its EditText is kept in textInput so
                    // doneListener and cancelListener can read it and hide the keyboard.
                    if (index == -1) {
                        String folderName = fragment.getString(2131886606);
                        textInput = UIHelper.showTextInputDialog(fragment.getContext(), folderName, doneListener, cancelListener);
                    } else {
                        // currentFolder must be set before advanceMode, whose reload loads that
                        // folder's objects.
                        currentFolder = (MapFolder) mItem;
                        folderIndex = index;
                        advanceMode();
                    }
                }
            });

            details.setOnClickListener(view -> {
                ArrayList<String> items = new ArrayList<String>() {{
                    add(fragment.getString(2131886642));
                }};
                ActionSheet.newBuilder(fragment.getContext(), ((PrefActivity) activity).getSupportFragmentManager())
                                .setCancelButtonTitle(fragment.getString(2131886632))
                                .setOtherButtonTitles(items)
                                .setCancelableOnTouchOutside(true)
                                .setListener(MapFolderViewHolder.this)
                                .show();
            });
        }

        /**
         * Sets every view on each bind because rows are recycled. Index -1 is the add row: centred
         * title with no icon, count or menu.
         */
        public void bind(MapFolder paramMapFolder, int paramInt)
        {
            super.bind(paramMapFolder, paramInt);

            textView.setText(paramMapFolder.getName());

            if (paramInt == -1)
            {
                imageView.setImageResource(0);
                count.setText("");
                textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                UIHelper.hideView(imageView);
                UIHelper.hideView(details);
            }
            else
            {
                // The first engine folder keeps its eye icon but gets no menu; deleteItem likewise
                // refuses its position 1.
                if(paramInt == 0){
                    UIHelper.hideView(details);
                } else {
                    // A recycled row may still have the menu hidden
                    UIHelper.showView(details);
                }
                UIHelper.showView(imageView);

                if (paramMapFolder.isVisibility())
                {
                    imageView.setImageResource(2131231390);
                }
                else
                {
                    imageView.setImageResource(2131231391);
                }

                textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                // Fetched from the engine by primary key on every bind; zero or less leaves the
                // label empty.
                int folderObjectsCount = NavigationEngine.nativeGetFolderObjectsCount(paramMapFolder.getPrimaryKey());
                if (folderObjectsCount > 0)
                {
                    count.setText(String.valueOf(folderObjectsCount));
                }
                else
                {
                    count.setText("");
                }
            }
        }

        @Override
        public void bind(Object mObj, int index) {
            bind((MapFolder) mObj, index);
        }

        @Override
        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

        }

        @Override
        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
            // The listener's index parameter shadows the holder's; this.index + 1 turns the folder
            // index back into an adapter position, so folder 2 becomes position 3.
            deleteItem(this.index + 1);
        }

        /**
         * Hides the soft keyboard, then creates the folder in the engine and the profile only for
         * a non-empty name; an empty name just closes the dialog.
         */
        private final DialogInterface.OnClickListener doneListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                IBinder ibinder = textInput.getWindowToken();
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ibinder, 0);
                if (textInput != null && !textInput.getText().toString().isEmpty()) {
                    NavigationEngine.nativeAddFolder(textInput.getText().toString(), 0, true, "");
                    AppProfile.INSTANCE.addFolder(new MapFolder(textInput.getText().toString(), "", true, 0, 0, 0));
                    reload();
                }
                dialog.dismiss();
            }
        };
        /**
         * Hides the keyboard and closes the dialog without creating anything.
         */
        private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                IBinder ibinder = textInput.getWindowToken();
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ibinder, 0);
                dialog.dismiss();
                dialog.cancel();
            }
        };

    }

    private class MapObjectViewHolder extends BaseViewHolder implements ActionSheet.ActionSheetListener {

        private TextView textView;
        private TextView subtitleView;
        private ImageView imageView;

        private MapObjectViewHolder(View paramView) {
            super(paramView);

            textView = (TextView) paramView.findViewById(androidx.loader.R.id.title);
            subtitleView = (TextView) paramView.findViewById(R.id.subtitle);
            imageView = (ImageView) paramView.findViewById(androidx.transition.R.id.image);

            View details = paramView.findViewById(R.id.details);

            imageView.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(View paramView)
                {
                    // Toggles the object at index in the currently loaded list; the returned
                    // object goes to the POI store when its type is 3 and to the map-object store
                    // otherwise.
                    MapObject mapObject = NavigationEngine.nativeToggleMapObjectVisibility(index);
                    reload();
                    if(mapObject.getType() == 3){
                        AppProfile.INSTANCE.updatePoiObject(mapObject);
                    } else {
                        AppProfile.INSTANCE.updateMapObject(mapObject);
                    }
                }
            });

            paramView.setOnClickListener(new View.OnClickListener() {

                public void onClick(View paramView) {

                    goDown();
                }
            });

            paramView.setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View paramView) {
                    showOnMap();
                    return true;
                }
            });

            // Option order must match onOtherButtonClick: 0 shows on the map, 1 opens the object
            // level, 2 deletes.
            details.setOnClickListener(view -> {
                ArrayList<String> items = new ArrayList<String>() {{
                    add(fragment.getString(2131886965));
                    add(fragment.getString(2131886643));
                    add(fragment.getString(2131886642));
                }};
                ActionSheet.newBuilder(fragment.getContext(), ((PrefActivity) activity).getSupportFragmentManager())
                                .setCancelButtonTitle(fragment.getString(2131886632))
                                .setOtherButtonTitles(items)
                                .setCancelableOnTouchOutside(true)
                                .setListener(MapObjectViewHolder.this)
                                .show();
            });
        }

        /**
         * Records the row's object and index before advanceMode, since reload in object mode
         * matches currentObject against the engine's list.
         */
        private void goDown() {
            currentObject = (MapObject) mItem;
            objectIndex = index;
            advanceMode();
        }

        /**
         * Stores the selection as goDown does but keeps the mode and hands off to MainActivity.
         */
        private void showOnMap() {
            currentObject = (MapObject) mItem;
            objectIndex = index;
            showOnMap2((MapObject) mItem);
        }

        /**
         * The filter is cleared and each of types 1, 2 and 3 sets an icon in every branch, because
         * holders are reused across object types and visibility states.
         */
        public void bind(MapObject paramMapObject, int paramInt) {
            super.bind(paramMapObject, paramInt);
            // A recycled row may still carry the grey tint of a hidden object
            imageView.clearColorFilter();
            if (paramMapObject.getType() == 1)
            {
                if (paramMapObject.isVisibility())
                {
                    // Icon name from the 1-based colour index in two digits: a key at position 4
                    // gives img_track_05, an unknown key gives img_track_01; a missing drawable
                    // falls back to the hidden-state icon.
                    String trackIcon = "img_track_" + String.format(Locale.US, "%02d", indexOfColorKey(paramMapObject.getColor()) + 1);
                    int iconResource = UIHelper.getDrawableId(fragment.getContext(), trackIcon);
                    if(iconResource > 0){
                        imageView.setImageResource(iconResource);
                    } else {
                        imageView.setImageResource(2131231287);
                    }
                }
                else
                {
                    imageView.setImageResource(2131231287);
                }
            }
            else if (paramMapObject.getType() == 2)
            {
                if (paramMapObject.isVisibility())
                {
                    // recordType 0 gives bookmark_circle_1; a missing drawable leaves the icon
                    // empty.
                    String bookmark = "bookmark_circle_" + String.valueOf(paramMapObject.getRecordType() + 1);
                    int iconResource = UIHelper.getDrawableId(fragment.getContext(), bookmark);
                    if(iconResource > 0){
                        imageView.setImageResource(iconResource);
                    } else {
                        imageView.setImageResource(0);
                    }
                }
                else
                {
                    imageView.setImageResource(2131230890);
                }
            }
            else if (paramMapObject.getType() == 3) {

                String poiIcon = UIHelper.getRecordTypeIconName(paramMapObject.getRecordType());
                int iconResource = UIHelper.getDrawableId(fragment.getContext(), poiIcon);
                if(iconResource > 0){
                    imageView.setImageResource(iconResource);
                } else {
                    imageView.setImageResource(0);
                }

                // Hidden type-3 objects keep their icon but are tinted grey, which
                // clearColorFilter undoes on the next bind.
                if (!paramMapObject.isVisibility()) {
                    imageView.setColorFilter(0xFFAAAAAA, PorterDuff.Mode.SRC_IN);
                }
            }
            textView.setText(paramMapObject.getName());
            String subtitle = paramMapObject.getAddress() + ", " + UIHelper.formatTime(paramMapObject.getTime());
            subtitleView.setText(subtitle);
        }

        @Override
        public void bind(Object mObj, int index) {
            bind((MapObject) mObj, index);
        }

        @Override
        public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
        }

        @Override
        public void onOtherButtonClick(ActionSheet actionSheet, int index) {
            if (index == 0) {
                showOnMap();
            } else if (index == 1) {
                goDown();
            } else if (index == 2) {
                deleteItem(this.index);
            }
        }
    }

    public void reload()
    {
        // Both lists are emptied first, so rows from the other level never linger.
        folders.clear();
        objects.clear();

        if (mode == UserDataMode.USER_DATA_MODE_FOLDERS)
        {
            MapFolder[] mapFolders = NavigationEngine.nativeGetFolders();
            if (mapFolders != null)
            {
                folders.addAll(Arrays.asList(mapFolders));
            }
        }
        else if (mode == UserDataMode.USER_DATA_MODE_FOLDER_OBJECTS)
        {
            // currentFolder must be non-null here; the folder's objects are loaded by primary key
            // before the loaded set is read.
            NavigationEngine.nativeLoadFolderObjects(currentFolder.getPrimaryKey());

            MapObject[] mapObjects = NavigationEngine.nativeGetFolderLoadedObjects();
            if (mapObjects != null)
            {
                objects.addAll(Arrays.asList(mapObjects));
            }
        }
        else if (mode == UserDataMode.USER_DATA_MODE_OBJECT)
        {

            // Unlike the branch above, reads the loaded objects without calling
            // nativeLoadFolderObjects. It finds currentFolder again from currentObject's folder
            // key and refreshes currentObject and objectIndex by type and primary key, the last
            // match winning; it returns before notifyDataSetChanged and leaves both lists empty.
            MapFolder[] mapFolders = NavigationEngine.nativeGetFolders();
            MapObject[] mapObjects = NavigationEngine.nativeGetFolderLoadedObjects();

            for (MapFolder mapFolder : mapFolders)
            {
                if (currentObject.getFolder() == mapFolder.getPrimaryKey())
                {
                    currentFolder = mapFolder;
                }
            }

            for (int i = 0; i < mapObjects.length; i++)
            {
                MapObject visitedObject = mapObjects[i];
                if ((currentObject.getType() == visitedObject.getType()) && (currentObject.getPrimaryKey() == visitedObject.getPrimaryKey()))
                {
                    objectIndex = i;
                    currentObject = mapObjects[i];
                }
            }
            return;

        }
        notifyDataSetChanged();

    }

    /**
     * paramInt is an adapter position in folder mode and an object index, equal to its position,
     * in folder-objects mode; object mode deletes nothing.
     */
    protected void deleteItem(int paramInt)
    {
        if (mode == UserDataMode.USER_DATA_MODE_FOLDERS)
        {
            // Position 0 is the add row and 1 the first engine folder; neither is deleted, only
            // redrawn.
            if ((paramInt == 0) || (paramInt == 1))
            {
                notifyDataSetChanged();
            } else if (NavigationEngine.nativeGetFolderObjectsCount(((MapFolder) folders.get(-1 + paramInt)).getPrimaryKey()) != 0) {
                notifyDataSetChanged();
                Toast.makeText(activity, activity.getString(2131886607), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // The name is read for the profile before the list removal; the engine removes by
                // list index, not primary key, so position 3 removes folders.get(2) and engine
                // folder 2.
                MapFolder mapFolder = (MapFolder) folders.get(paramInt - 1);
                AppProfile.INSTANCE.removeFolder(mapFolder.getName());

                folders.remove(-1 + paramInt);
                NavigationEngine.nativeRemoveObjectFolder(-1 + paramInt);
                notifyItemRemoved(paramInt);
                reload();
            }
        }
        else if (mode  == UserDataMode.USER_DATA_MODE_FOLDER_OBJECTS)
        {

            MapObject object = (MapObject) objects.get(paramInt);

            // With a photo attached, both the photo and its Preview-prefixed copy in the photo
            // directory are deleted when present.
            if (object.getPhoto().length() > 0)
            {
                String photoPath = SystemHelper.getPhotoDirectory() + object.getPhoto();
                File file1 = new File(photoPath);
                if (file1.exists())
                {
                    file1.delete();
                }
                String previewPath = SystemHelper.getPhotoDirectory() + "Preview" + object.getPhoto();
                File file2 = new File(previewPath);
                if (file2.exists())
                {
                    file2.delete();
                }
            }

            if(object.getType() == 3){
                AppProfile.INSTANCE.removePoiObject(object);
            } else {
                AppProfile.INSTANCE.removeMapObject(object);
            }

            // The engine removes by index within the current folder, identified by its primary
            // key.
            NavigationEngine.nativeRemoveMapObject(paramInt, getCurrentFolder().getPrimaryKey());
            notifyItemRemoved(paramInt);
            reload();
        }
    }

    private void showOnMap2(MapObject paramMapObject)
    {
        // Builds a ShowMapPointTask from the object's first coordinate, longitude then latitude,
        // so the object needs at least one coordinate.
        Intent localIntent = new Intent(activity, MainActivity.class);
        localIntent.addFlags(65536);
        MainActivity.ShowMapPointTask localShowMapPointTask = new MainActivity.ShowMapPointTask(
                paramMapObject.getCoords()[0].getLon(), paramMapObject.getCoords()[0].getLat(), false);
        localIntent.putExtra("show_on_map", localShowMapPointTask);
        activity.startActivity(localIntent);
        // The current activity is closed unless it is MainActivity itself.
        if (!(activity instanceof MainActivity)) {
            activity.finish();
        }
    }


    /**
     * Each value equals its ordinal, which setMode relies on when indexing values().
     */
    public enum UserDataMode {

        USER_DATA_MODE_NONE(0),
        USER_DATA_MODE_FOLDERS(1),
        USER_DATA_MODE_FOLDER_OBJECTS(2),
        USER_DATA_MODE_OBJECT(3);

        private final int value;

        UserDataMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

    }

}
