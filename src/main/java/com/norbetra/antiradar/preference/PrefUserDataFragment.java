/*
 * Drives an editor for user map data that moves through three adapter modes: a folder list, one
 * folder's objects with the folder's name and visibility, and one object's details. refreshUi
 * picks which panels and the list are visible from the adapter's mode and the current object's
 * type, then fillFolderFields or fillObjectFields copy the current folder or object into the
 * views. Edits leave on three paths: NavigationEngine native setters, AppProfile save or remove
 * calls, and child activities whose results return through onActivityResult and end in reload,
 * refreshUi and saveObject. Picked photos are copied into the app data path as a full file plus a
 * "Preview"-prefixed copy, then uploaded through AppProfile.
 */
package com.norbetra.antiradar.preference;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.common.BackPressListener;
import com.norbetra.antiradar.common.CommonNavRecyclerFragment;
import com.norbetra.antiradar.core.MapFolder;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.TrackRecordState;
import com.norbetra.antiradar.preference.user.PrefCameraFlagsActivity;
import com.norbetra.antiradar.preference.user.PrefCameraLimitActivity;
import com.norbetra.antiradar.preference.user.PrefCameraTypeActivity;
import com.norbetra.antiradar.preference.user.PrefUserDataColorActivity;
import com.norbetra.antiradar.preference.user.PrefUserDataFolderActivity;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.util.AngleHelper;
import com.norbetra.antiradar.util.AppPreferences;
import com.norbetra.antiradar.util.DistanceFormatter;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.ThemeManager;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.OverlayFrameLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import decoration.DividerItemDecoration;

/**
 * This class implements user data (folder, objects, object editor) fragment of application settings
 */
public class PrefUserDataFragment extends CommonNavRecyclerFragment implements BackPressListener {

    /**
     * Run from the global-layout listener set up at the end of onViewCreated, once the list has
     * been laid out, to step the adapter into the folder and object named in the fragment
     * arguments.
     */
    public interface RecyclerViewReadyCallback {
        void onLayoutReady();
    }

    private NestedScrollView scrollView;
    /**
     * folderPanel holds nameEdit and visibilitySwitch and serves both folder editing and the
     * editing of objects whose type isn't 3; objectRow holds the whole editor for type 3 objects;
     * objectPanel holds the details of the other types, including the track panels.
     */
    private View folderPanel, objectPanel, objectRow, photoPanel, trackPanel, typePanel;
    private Button firstTypeButton, secondTypeButton, thirdTypeButton;
    private SwitchCompat visibilitySwitch;
    private SwitchCompat objectVisibilitySwitch;
    private EditText nameEdit, descEdit, objectNameEdit, objectDescEdit;
    private TextView folderCoordsText, trackDistanceText, trackTimeText, maxSpeedText, avgSpeedText, coordsText, addressLineText;
    private TextView folderName, colorName;
    private ImageView folderIcon, colorIcon, folderIconTop, typeIcon;
    private TextView mobileTypeText, fixedTypeText;
    private TextView folderNameTop;
    private PrefUserDataAdapter adapter;
    private ImageView photoView, photoThumb;
    private TextView photoNameText;
    private ProgressBar uploadProgress;
    private TextView uploadStatusText;
    private TextView addressText, dateText, typeNameText, limitText, flagsText, directionText, lengthText;
    /**
     * True while photoPanel is expanded; togglePhoto reads it to choose between showPhoto and
     * hidePhoto, and fillObjectFields resets it through hidePhoto on each refresh of a type 3
     * object.
     */
    private boolean photoExpanded;
    /**
     * Passed to nativeFormatCoordinates as 1 or 0; toggleCoordFormat flips it after each use, so
     * consecutive calls alternate between the two formats.
     */
    private boolean coordsInDegrees;
    private PrefUserDataFragment.RecyclerViewReadyCallback readyCallback;
    /**
     * Object index and folder id read from the fragment arguments for auto-expanding; -1 in either
     * one skips the auto-expand listener at the end of onViewCreated.
     */
    private int autoExpandObjectIndex;
    private int autoExpandFolderId;
    /**
     * Request codes for the child editor activities, matched in onActivityResult; they differ from
     * each other and from the gallery pick code 2 used by togglePhoto.
     */
    private static int requestCameraType = 10;
    private static int requestCameraLimit = 20;
    private static int requestCameraFlags = 30;
    private static int requestFolder = 40;
    private static int requestColor = 50;
    /**
     * Distance between a record type and its backshot form: mobileTypeText adds it, while
     * fixedTypeText and the type picker subtract it, so record type 5 maps to 46 and back.
     */
    public static int backshotOffset = 41;

    /**
     * Added to the list in onViewCreated and removed in onDestroy; its callback does nothing.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }
    };

    /**
     * Finds the first TextInputLayout with id textInput under root, sets its hint and returns its
     * inner edit field. Because the first match wins, callers pass a narrower root, such as
     * descContainer, to reach a second input inside the same layout.
     */
    private static EditText findHintEditText(View root, String hint) {
        TextInputLayout layout = root.findViewById(R.id.textInput);
        layout.setHint(hint);
        return layout.findViewById(R.id.editInput);
    }

    /**
     * Builds the full-size photo path from the app data path and the current object's photo name.
     * Returns null when there's no current object, the name is empty or the file doesn't exist, so
     * callers decode or delete only files that exist.
     */
    private String getPhotoPath() {
        if (adapter.getCurrentObject() != null && adapter.getCurrentObject().getPhoto().length() > 0) {
            String previewFile = SystemHelper.getAppDataPath() + adapter.getCurrentObject().getPhoto();
            File pFile = new File(previewFile);
            return pFile.exists() ? pFile.getAbsolutePath() : null;
        }
        return null;
    }

    /**
     * Same lookup as getPhotoPath but for the given object and with "Preview" between the data
     * path and the name, which matches the preview copy written in onActivityResult.
     */
    private String getPreviewPath(MapObject obj) {
        if (obj != null && obj.getPhoto().length() > 0) {
            String previewFile = SystemHelper.getAppDataPath() + "Preview" + obj.getPhoto();
            File pFile = new File(previewFile);
            return pFile.exists() ? pFile.getAbsolutePath() : null;
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Photo picked from the gallery
            if (requestCode == 2) {

                // Detect the picked image type
                Uri selImageUri = data.getData();
                // A pick without a URI is dropped without touching the object.
                if (selImageUri != null) {

                    // The extension comes from the file path resolved from the picked URI; it
                    // names the new file through buildCameraFileName and is passed to
                    // compressImage for both copies.
                    String fName = SystemHelper
                            .getFileExtension(SystemHelper.getFilePathFromUri(getActivity(), selImageUri));
                    String newName = SystemHelper.buildCameraFileName(fName);
                    String newNamePreview = "Preview" + newName;
                    String strPhotoPath = SystemHelper.getAppDataPath() + newName;
                    String strPhotoPathPreview = SystemHelper.getAppDataPath() + newNamePreview;

                    // The picked content is opened twice because each copy consumes its own
                    // stream: one goes into the full file and one into the "Preview" file.
                    try {
                        SystemHelper.copyStreamToFile(getContext().getContentResolver().
                                openInputStream(data.getData()), strPhotoPath);

                        SystemHelper.copyStreamToFile(getContext().getContentResolver().
                                openInputStream(data.getData()), strPhotoPathPreview);

                        // The full file is compressed with 200 and the preview with 50. Only the
                        // full file's result is checked; null there, or an IOException from either
                        // copy, returns before the object is touched, so it keeps its previous
                        // photo.
                        File compressedFile = SystemHelper.compressImage(new File(strPhotoPath), fName, 200);
                        SystemHelper.compressImage(new File(strPhotoPathPreview), fName, 50);
                        if (compressedFile == null) {
                            return;
                        }


                    } catch (IOException e) {
                        return;
                    }


                    // The object gets the new name locally and in the engine, the views refresh,
                    // and it is saved, all before the upload starts, so the photo stays attached
                    // even if the upload later fails.
                    if (adapter != null && adapter.getCurrentObject() != null) {
                        adapter.getCurrentObject().setPhoto(newName);
                        NavigationEngine.nativeSetMapObjectPhoto(adapter.getObjectIndex(),
                                adapter.getCurrentFolder().getPrimaryKey(), newName);
                        refreshUi();
                        saveObject(adapter.getCurrentObject());

                        // Upload photo through API

                        uploadStatusText.setText("");
                        UIHelper.show(uploadProgress);

                        // The upload is keyed by the object's external id and sends the full-size
                        // file, not the preview.
                        AppProfile.INSTANCE.uploadObjectPhoto(adapter.getCurrentObject().getExternalId(), strPhotoPath,
                                new AuthService.OnInvokeObserver() {

                                    @Override
                                    public void onInvokeSuccess() {
                                        // The callback can arrive after the fragment is detached;
                                        // isAdded keeps it from touching resources and views then.
                                        if (!isAdded())
                                            return;
                                        UIHelper.hide(uploadProgress);
                                        uploadStatusText.setText(getResources().getString(R.string.text_upload_done_notification));
                                        adapter.reload();
                                    }

                                    @Override
                                    public void onInvokeFail(AuthService.AuthErrorCode code, String message) {
                                        // On failure the progress bar goes away, the status text
                                        // is restored so the label is clickable again, and an
                                        // error dialog is shown.
                                        if (!isAdded())
                                            return;
                                        UIHelper.hide(uploadProgress);
                                        uploadStatusText.setText(getResources().getString(R.string.text_upload_done_notification));
                                        UIHelper.showResourceMessageDialog(getActivity(), R.string.text_upload_error, "");
                                    }

                                });
                    }
                }
            }

            // The child editors for type, limit, flags, folder and color report back here; the
            // adapter reloads, the views refresh from it and the current object is saved.
            if (requestCode == requestCameraType || requestCode == requestCameraLimit
                    || requestCode == requestCameraFlags || requestCode == requestFolder
                    || requestCode == requestColor) {
                // The folder picker returns the chosen id as a string extra; that folder's objects
                // are loaded in the engine and the object's folder field is set before the reload
                // below.
                if (requestCode == requestFolder) {
                    int folderId = Integer.valueOf(data.getStringExtra("folderId"));
                    NavigationEngine.nativeLoadFolderObjects(folderId);
                    adapter.getCurrentObject().setFolder(folderId);
                }
                // reload comes before refreshUi so that fillObjectFields reads the adapter's
                // reloaded state.
                adapter.reload();
                refreshUi();
                saveObject(adapter.getCurrentObject());
            }
        }
    }


    @Override
    protected RecyclerView.Adapter createAdapter() {
        if (adapter == null) {
            adapter = new PrefUserDataAdapter(this);
        }
        return adapter;
    }

    /**
     * Uses the given view's window token, so it works for whichever edit field has just lost
     * focus.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Besides hiding the panel, its height is set to 0 and photoExpanded cleared, which showPhoto
     * reverses.
     */
    private void hidePhoto() {
        UIHelper.hide(photoPanel);
        ViewGroup.LayoutParams params = photoPanel.getLayoutParams();
        params.height = 0;
        photoPanel.setLayoutParams(params);
        photoExpanded = false;
    }

    /**
     * Opens the map at the object's first coordinate for editing, passing the folder's primary key
     * and the object index. For a backshot record type the heading sent is getDir plus 180, so a
     * heading of 90 is sent as 270.
     */
    private void openOnMap() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("move_to_editing",
                new MainActivity.MoveToEditingTask(
                        adapter.getCurrentObject().getCoords()[0].getLon(),
                        adapter.getCurrentObject().getCoords()[0].getLat(),
                        UIHelper.isBackshotCategory(adapter.getCurrentObject().getRecordType()) ?
                                adapter.getCurrentObject().getDir() + 180.0 : adapter.getCurrentObject().getDir(),
                        adapter.getCurrentFolder().getPrimaryKey(),
                        adapter.getObjectIndex()));
        // Invokes start of the MainActivity
        getActivity().startActivity(intent);
        // startActivity returns at once; the host is finished only when it isn't MainActivity, so
        // a MainActivity host stays in place.
        if (!(getActivity() instanceof MainActivity))
            getActivity().finish();
    }

    /**
     * Called after every mode change or data edit. It casts the host to PrefActivity, so this
     * fragment must be hosted there, and it tells that host whether a map object is being edited.
     */
    void refreshUi() {
        if (adapter != null) {
            // Folder list: every edit panel is hidden, the list is shown and the map preview is
            // cleared; folder-objects mode adds folderPanel for the folder's name and visibility.
            if (adapter.getMode() == PrefUserDataAdapter.UserDataMode.USER_DATA_MODE_FOLDERS) {
                ((PrefActivity) getActivity()).updateMapObject(false, null, 0);
                UIHelper.hide(folderPanel);
                UIHelper.hide(objectRow);
                UIHelper.hide(objectPanel);
                UIHelper.show(getRecyclerView());
                setScrollWeight(false);
            } else if (adapter.getMode() == PrefUserDataAdapter.UserDataMode.USER_DATA_MODE_FOLDER_OBJECTS) {
                ((PrefActivity) getActivity()).updateMapObject(false, null, 0);
                UIHelper.show(folderPanel);
                UIHelper.hide(objectRow);
                UIHelper.hide(objectPanel);
                UIHelper.show(getRecyclerView());
                setScrollWeight(false);
                fillFolderFields();
            } else if (adapter.getMode() == PrefUserDataAdapter.UserDataMode.USER_DATA_MODE_OBJECT) {
                // Type 3 shows objectRow alone and gives the scroll view weight 2; other types
                // show folderPanel with objectPanel and no weight.
                if (adapter.getCurrentObject().getType() == 3) {
                    UIHelper.show(objectRow);
                    UIHelper.hide(folderPanel);
                    UIHelper.hide(objectPanel);
                    UIHelper.hide(getRecyclerView());
                    setScrollWeight(true);
                } else {
                    UIHelper.hide(objectRow);
                    UIHelper.show(folderPanel);
                    UIHelper.show(objectPanel);
                    UIHelper.hide(getRecyclerView());
                    setScrollWeight(false);
                }
                fillObjectFields();
                ((PrefActivity) getActivity()).updateMapObject(true, adapter.getCurrentObject(), adapter.getObjectIndex());
            }
        }
    }

    /**
     * Writes edited text back when Enter is pressed in any edit field. Empty text and text equal
     * to the stored value are skipped, so a field can't be cleared to empty here. Each changed
     * field gets its own native update and saveObject, so changing both name and description saves
     * twice.
     */
    private void saveFields() {
        if (adapter != null) {
            if (adapter.getMode() == PrefUserDataAdapter.UserDataMode.USER_DATA_MODE_FOLDER_OBJECTS) {
                // In folder-objects mode nameEdit holds the folder name; AppProfile renames by the
                // old name, read before any change, and the engine by the folder's primary key.
                String prName = nameEdit.getText().toString();
                // The local folder object isn't renamed here; only AppProfile and the engine
                // receive the new name.
                if ((!prName.isEmpty()) && !adapter.getCurrentFolder().getName().equals(prName)) {
                    AppProfile app = AppProfile.INSTANCE;
                    app.renameFolder(adapter.getCurrentFolder().getName(), prName);
                    String folderName = prName;
                    NavigationEngine.nativeSetFolderName(folderName, adapter.getCurrentFolder().getPrimaryKey());
                }
            } else if (adapter.getMode() == PrefUserDataAdapter.UserDataMode.USER_DATA_MODE_OBJECT) {

                // Type 3 objects are edited through objectNameEdit and objectDescEdit in
                // objectRow; other types use nameEdit in folderPanel and descEdit in objectPanel.
                if (adapter.getCurrentObject().getType() == 3) {
                    String prName = objectNameEdit.getText().toString();
                    if ((!prName.isEmpty()) && !adapter.getCurrentObject().getName().equals(prName)) {
                        adapter.getCurrentObject().setName(prName);
                        NavigationEngine.nativeSetMapObjectName(adapter.getObjectIndex(),
                                adapter.getCurrentFolder().getPrimaryKey(), prName);
                        saveObject(adapter.getCurrentObject());
                    }
                    // The description is compared and saved on its own, independent of whether the
                    // name changed.
                    String prDesc = objectDescEdit.getText().toString();
                    if ((!prDesc.isEmpty()) && !adapter.getCurrentObject().getDesc().equals(prDesc)) {
                        adapter.getCurrentObject().setDesc(prDesc);
                        NavigationEngine.nativeSetMapObjectDescription(adapter.getObjectIndex(),
                                adapter.getCurrentFolder().getPrimaryKey(), prDesc);
                        saveObject(adapter.getCurrentObject());
                    }

                } else {
                    String prName = nameEdit.getText().toString();
                    if ((!prName.isEmpty()) && !adapter.getCurrentObject().getName().equals(prName)) {
                        adapter.getCurrentObject().setName(prName);
                        NavigationEngine.nativeSetMapObjectName(adapter.getObjectIndex(),
                                adapter.getCurrentFolder().getPrimaryKey(), prName);
                        saveObject(adapter.getCurrentObject());
                    }
                    String prDesc = descEdit.getText().toString();
                    if ((!prDesc.isEmpty()) && !adapter.getCurrentObject().getDesc().equals(prDesc)) {
                        adapter.getCurrentObject().setDesc(prDesc);
                        NavigationEngine.nativeSetMapObjectDescription(adapter.getObjectIndex(),
                                adapter.getCurrentFolder().getPrimaryKey(), prDesc);
                        saveObject(adapter.getCurrentObject());
                    }
                }
            }
        }
    }

    /**
     * Expands the panel to the heading height plus the double vertical spacing and decodes the
     * full-size photo into photoView; when the file is missing, photoView keeps whatever it showed
     * before.
     */
    private void showPhoto() {
        UIHelper.show(photoPanel);
        ViewGroup.LayoutParams paramsPhotoPanel = photoPanel.getLayoutParams();
        paramsPhotoPanel.height = UIHelper.getAppDimensionPixelSize(R.dimen.TextHeadingHeight)
                + UIHelper.getAppDimensionPixelSize(R.dimen.ItemVSpaceDouble);
        photoPanel.setLayoutParams(paramsPhotoPanel);
        String photoPath = getPhotoPath();
        if (photoPath != null) {
            Bitmap myBitmap = BitmapFactory.decodeFile(photoPath);
            photoView.setImageBitmap(myBitmap);
        }
        photoExpanded = true;
    }

    /**
     * Fills the thumbnail from the given object's preview file, falling back to the current
     * object's full photo; when neither exists the thumbnail keeps its previous image.
     */
    private void showObjectPhoto(MapObject obj) {
        String previewPhotoPath = getPreviewPath(obj);
        if (previewPhotoPath != null) {
            Bitmap myBitmap = BitmapFactory.decodeFile(previewPhotoPath);
            photoThumb.setImageBitmap(myBitmap);
        } else {
            String photoPath = getPhotoPath();
            if (photoPath != null) {
                Bitmap myBitmap = BitmapFactory.decodeFile(photoPath);
                photoThumb.setImageBitmap(myBitmap);
            }
        }
    }

    /**
     * A new LayoutParams replaces the scroll view's own; the MATCH_PARENT height is overwritten
     * with 0 so its extent along the weighted axis comes from the weight alone: 2 when only
     * objectRow is shown, 0 otherwise.
     */
    private void setScrollWeight(boolean addWeight) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        params.weight = addWeight ? 2.0f : 0f;
        params.height = 0;
        scrollView.setLayoutParams(params);
    }

    /**
     * With a photo attached this only expands or collapses the full-size view.
     */
    private void togglePhoto() {
        if (adapter.getCurrentObject().getPhoto().length() > 0) {
            if (!photoExpanded) {
                showPhoto();
            } else {
                hidePhoto();
            }
        } else {
            ((PrefActivity) getActivity()).setMapObject(adapter.getCurrentObject(), adapter.getObjectIndex());
            // Without a photo, the host PrefActivity is handed the current object and index first,
            // then the gallery picker starts with request code 2, handled in onActivityResult.
            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, 2);
        }
    }

    /**
     * Formats the first coordinate with the current flag, writes it to coordsText for type 3 or
     * folderCoordsText otherwise, then flips the flag. fillObjectFields also calls this, so each
     * refresh alternates the format as well: from false, the first fill passes 0 and the next tap
     * passes 1.
     */
    private void toggleCoordFormat() {
        MapObject currentObject = adapter.getCurrentObject();
        String formattedGeoPoint = NavigationEngine.
                nativeFormatCoordinates(currentObject.getCoords()[0].getLon(),
                        currentObject.getCoords()[0].getLat(), coordsInDegrees ? 1 : 0);
        // The target view follows the object's type, matching which panel refreshUi made visible.
        if (currentObject.getType() == 3) {
            coordsText.setText(formattedGeoPoint);
        } else {
            folderCoordsText.setText(formattedGeoPoint);
        }
        coordsInDegrees = !coordsInDegrees;
    }

    /**
     * Copies the current object into the views of its type; a null object returns before anything
     * is touched. After the type-specific block, date, address and coordinates are filled for
     * every type, and track stats are shown only for type 1.
     */
    private void fillObjectFields() {
        MapObject mapObject = adapter.getCurrentObject();
        if (mapObject == null) {
            return;
        }
        // Type 1 uses folderPanel and objectPanel: visibility, folder name and icon, name,
        // description and a color icon.
        if (mapObject.getType() == 1) {
            visibilitySwitch.setChecked(mapObject.isVisibility());
            folderName.setText(adapter.getCurrentFolder().getName());
            if (adapter.getCurrentFolder().isVisibility()) {
                folderIcon.setImageResource(R.drawable.ic_folder);
            } else {
                folderIcon.setImageResource(R.drawable.ic_folder_hidden);
            }
            if (mapObject.getName() != null)
                nameEdit.setText(mapObject.getName());
            if (mapObject.getDesc() != null)
                descEdit.setText(mapObject.getDesc());

            if (mapObject.isVisibility()) {
                // The drawable name comes from getColorLabel with false; a null label or a lookup
                // result of 0 falls back to the yellow circle, and a hidden object gets the yellow
                // circle as well.
                String colorKey = PrefUserDataAdapter.getColorLabel(mapObject.getColor(), false);

                int number = colorKey == null ? 0 : UIHelper.getDrawableIdByName(getContext(), colorKey);
                if (number > 0) {

                    colorIcon.setImageResource(number);

                } else
                    colorIcon.setImageResource(R.drawable.ic_bookmark_circle_yellow);
            } else
                colorIcon.setImageResource(R.drawable.ic_bookmark_circle_yellow);

            // getColorLabel with true supplies the color name shown next to the icon.
            String key = PrefUserDataAdapter.getColorLabel(mapObject.getColor(), true);
            colorName.setText(key);
        } else if (mapObject.getType() == 2) {
            // Type 2 uses the same views as type 1 but derives its icon and label from the record
            // type instead of the color.
            visibilitySwitch.setChecked(mapObject.isVisibility());
            folderName.setText(adapter.getCurrentFolder().getName());

            if (adapter.getCurrentFolder().isVisibility()) {
                folderIcon.setImageResource(R.drawable.ic_folder);
            } else {
                folderIcon.setImageResource(R.drawable.ic_folder_hidden);
            }
            if (mapObject.getName() != null)
                nameEdit.setText(mapObject.getName());
            if (mapObject.getDesc() != null)
                descEdit.setText(mapObject.getDesc());

            if (mapObject.isVisibility()) {

                // The drawable name is the record type plus one, so record type 0 looks up
                // "bookmark_circle_1"; a failed lookup or a hidden object shows
                // ic_bookmark_circle.
                String key = "bookmark_circle_" + (mapObject.getRecordType() + 1);
                int number = UIHelper.getDrawableIdByName(getContext(), key);
                if (number > 0) {

                    colorIcon.setImageResource(number);

                } else
                    colorIcon.setImageResource(R.drawable.ic_bookmark_circle);
            } else
                colorIcon.setImageResource(R.drawable.ic_bookmark_circle);
            // The label comes from getColorName applied to the record type.
            String key = PrefUserDataAdapter.getColorName(mapObject.getRecordType());
            colorName.setText(key);
        } else if (mapObject.getType() == 3) {
            // Type 3 fields go to the objectRow views, including the folder name and icon shown at
            // its top.
            objectVisibilitySwitch.setChecked(mapObject.isVisibility());
            folderNameTop.setText(adapter.getCurrentFolder().getName());

            if (adapter.getCurrentFolder().isVisibility()) {
                folderIconTop.setImageResource(R.drawable.ic_folder);
            } else {
                folderIconTop.setImageResource(R.drawable.ic_folder_hidden);
            }
            if (mapObject.getName() != null)
                objectNameEdit.setText(mapObject.getName());
            if (mapObject.getDesc() != null)
                objectDescEdit.setText(mapObject.getDesc());

            // The type icon is replaced only when the category drawable exists; otherwise the
            // previous icon stays.
            String currentTypeKey = UIHelper.getCameraCategoryKey(mapObject.getRecordType());
            int drawableId = UIHelper.getDrawableIdByName(getContext(), currentTypeKey);
            if (drawableId > 0)
                typeIcon.setImageResource(drawableId);

            // The type name is resolved from the record type's key to a string resource id.
            int id = UIHelper.getStringResourceId(getContext(), UIHelper.getCameraTypeKey(mapObject.getRecordType()));

            typeNameText.setText(id);
            // The limit is appended to the max-speed label as a raw number without a unit.
            limitText.setText(getString(R.string.text_max_speed_label) + " " + mapObject.getLimit());

            // The flags are turned into a readable label by UIHelper.
            flagsText.setText(UIHelper.buildTypeFilterLabel(getActivity(), mapObject.getFlags()));

            // Change type label

            if (UIHelper.isBackshotCategory(mapObject.getRecordType())) {
                // Backshot record types highlight mobileTypeText, the form the click handlers
                // reach by adding backshotOffset; others highlight fixedTypeText.
                mobileTypeText.setTextColor(ThemeManager.resolveThemeColor(getContext(), R.attr.buttonSelectedTextColor));
                fixedTypeText.setTextColor(ThemeManager.resolveThemeColor(getContext(), R.attr.buttonTextColor));
            } else {
                mobileTypeText.setTextColor(ThemeManager.resolveThemeColor(getContext(), R.attr.buttonTextColor));
                fixedTypeText.setTextColor(ThemeManager.resolveThemeColor(getContext(), R.attr.buttonSelectedTextColor));
            }

            // The direction shown is getDir plus 180, normalized by AngleHelper and truncated by
            // the int cast, so a result of 270.7 is shown as 270 degrees.
            int dir = (int) AngleHelper.normalize(mapObject.getDir() + 180.0);
            directionText.setText(String.valueOf(dir) + "\u00b0");
            // The length is followed by the unit label DistanceFormatter returns for 0.1.
            lengthText.setText(String.valueOf(mapObject.getLength()) + " " +  DistanceFormatter.getDistanceUnitLabel(getContext(), 0.1, false));


            // addressLineText in objectRow carries the address for type 3; addressText below is
            // filled for every type.
            String addressString = getString(R.string.text_address) + ": " + mapObject.getAddress();
            addressLineText.setText(addressString);

            // Collapsing first means each refresh of a type 3 object starts with the full photo
            // hidden; the row then shows the photo name and its preview, or the placeholder text
            // and icon.
            hidePhoto();
            if (mapObject.getPhoto().length() > 0) {
                photoNameText.setText(mapObject.getPhoto());
                showObjectPhoto(mapObject);
            } else {
                photoNameText.setText(getString(R.string.placeholder_photo));
                photoThumb.setImageResource(R.drawable.ic_photo);
            }
        }

        // The object time is in seconds and Date needs milliseconds, for example 1.5 becomes 1500.
        // The pattern uses HH, the 24-hour clock.
        long diff = (long) (mapObject.getTime() * 1000.0);
        // Formatted in the device's default locale, so day and month names follow the device
        // language.
        String date = new SimpleDateFormat("yyyy EEE MMM dd HH:mm:ss",
                Locale.getDefault())
                .format(new Date(diff));
        date = getString(R.string.text_date) + ": " + date;
        dateText.setText(date);

        // The address goes to addressText in objectPanel for every type.
        date = getString(R.string.text_address) + ": " + mapObject.getAddress();
        addressText.setText(date);
        // Writes the coordinates and, as a side effect, flips the format flag.
        toggleCoordFormat();

        // Fill specific data fields

        if (mapObject.getType() == 1) {
            updateTrackStats();
        } else {
            // Objects other than type 1 hide the track stats and track type buttons, which
            // updateTrackStats shows again.
            UIHelper.hide(trackPanel);
            UIHelper.hide(typePanel);
        }

    }

    /**
     * Routes type 3 objects to saveCameraObject and all other types to saveMapObject; null is
     * ignored.
     */
    private void saveObject(MapObject mapObject) {

        if (mapObject == null)
            return;

        if (mapObject.getType() == 3) {
            AppProfile app = AppProfile.INSTANCE;
            app.saveCameraObject(mapObject);
        } else {
            AppProfile app = AppProfile.INSTANCE;
            app.saveMapObject(mapObject);
        }

    }

    /**
     * folderPanel's nameEdit and visibilitySwitch are shared with object editing; in
     * folder-objects mode they show the folder's name and visibility.
     */
    private void fillFolderFields() {
        nameEdit.setText(adapter.getCurrentFolder().getName());
        visibilitySwitch.setChecked(adapter.getCurrentFolder().isVisibility());
    }

    /**
     * Record type 0, 1 or 2 picks which of the three buttons gets the selected color; any other
     * value leaves the button colors as they were.
     */
    private void updateTrackStats() {

        UIHelper.show(trackPanel);
        UIHelper.show(typePanel);
        int type = adapter.getCurrentObject().getRecordType();
        if (type == 0) {
            firstTypeButton.setTextColor(getResources().getColor(R.color.track_type_selected));
            secondTypeButton.setTextColor(getResources().getColor(R.color.track_type_default));
            thirdTypeButton.setTextColor(getResources().getColor(R.color.track_type_default));
        } else if (type == 1) {
            firstTypeButton.setTextColor(getResources().getColor(R.color.track_type_default));
            secondTypeButton.setTextColor(getResources().getColor(R.color.track_type_selected));
            thirdTypeButton.setTextColor(getResources().getColor(R.color.track_type_default));
        } else if (type == 2) {
            firstTypeButton.setTextColor(getResources().getColor(R.color.track_type_default));
            secondTypeButton.setTextColor(getResources().getColor(R.color.track_type_default));
            thirdTypeButton.setTextColor(getResources().getColor(R.color.track_type_selected));
        }
        // The stats come from the engine by object index and the object's own folder id.
        TrackRecordState trState = NavigationEngine.nativeGetTrackRecordStat(adapter.getObjectIndex(),
                adapter.getCurrentObject().getFolder());

        trackDistanceText.setText(DistanceFormatter.formatDistanceWithUnit(getContext(), trState.getDistance(), false));
        trackTimeText.setText(DistanceFormatter.formatDuration(trState.getTime()));
        // Average and maximum speed are formatted the same way, with the current speed unit label
        // appended.
        String avg = DistanceFormatter.formatSpeed(trState.getAverageSpeed()) + " " + DistanceFormatter.getSpeedUnitLabel(getContext());
        avgSpeedText.setText(avg);
        String maxSpeed = DistanceFormatter.formatSpeed(trState.getMaxSpeed()) + " " + DistanceFormatter.getSpeedUnitLabel(getContext());
        maxSpeedText.setText(maxSpeed);
    }

    /**
     * deletePhoto runs first so that it clears files and photo data for the same object and index
     * before the engine removes the object; AppProfile then removes the still-held current object
     * by type, and onBackPressed steps the adapter out of object mode.
     */
    private void deleteObject() {
        deletePhoto();
        // This engine call takes the adapter's folder index, while the photo calls in deletePhoto
        // pass the folder's primary key.
        NavigationEngine.nativeRemoveMapObject(adapter.getObjectIndex(), adapter.getFolderIndex());
        if (adapter.getCurrentObject() != null) {
            if (adapter.getCurrentObject().getType() == 3) {
                AppProfile app = AppProfile.INSTANCE;
                app.removeCameraObject(adapter.getCurrentObject());
            } else{
                AppProfile app = AppProfile.INSTANCE;
                app.removeMapObject(adapter.getCurrentObject());
            }
        }
        // The return value is ignored; only the adapter's mode change matters here.
        onBackPressed();

    }

    /**
     * Resolves the label string resource and hands it to findHintEditText as the hint.
     */
    private EditText findLabeledEditText(View root, int labelId) {
        return findHintEditText(root, getString(labelId));
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_user_data;
    }

    /**
     * Nothing is set up here, since this layout has no placeholder.
     */
    @Override
    protected void setupPlaceholder(OverlayFrameLayout placeholder) {
        // Placeholder for this layout is not needed
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The keyboard stays hidden on entry even though the screen has several edit fields.
        super.onCreate(savedInstanceState);
        // Hide the keyboard at start
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The scroll listener added in onViewCreated is removed only when the list still exists.
        if (getRecyclerView() != null) {
            getRecyclerView().removeOnScrollListener(scrollListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }


    @Override
    public boolean onBackPressed() {
        return adapter != null && adapter.retreatMode();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Deletes the full photo, then the preview, clears the photo name locally and in the engine,
     * and asks AppProfile to remove the uploaded photo by external id. The object isn't saved
     * here.
     */
    public void deletePhoto() {
        // Delete photo file
        String previewPhotoPath = getPhotoPath();
        if (previewPhotoPath != null) {
            new File(previewPhotoPath).delete();
        }

        // getPhotoPath already returns null without a current object, so the full-file step above
        // is skipped too; this return stops the preview and data steps, which need the object.
        if (adapter.getCurrentObject() == null)
            return;

        // Delete preview file

        previewPhotoPath = getPreviewPath(adapter.getCurrentObject());
        if (previewPhotoPath != null) {
            new File(previewPhotoPath).delete();
        }

        // Clear photo information

        adapter.getCurrentObject().setPhoto("");
        // The empty name keeps getPhotoPath and getPreviewPath returning null for this object from
        // now on.
        NavigationEngine.nativeSetMapObjectPhoto(adapter.getObjectIndex(),
                adapter.getCurrentFolder().getPrimaryKey(), "");

        // Delete photo through API

        AppProfile.INSTANCE.removeObjectPhoto(adapter.getCurrentObject().getExternalId());
    }

    @Override
    public void onViewCreated(View ui, Bundle savedInstanceState) {
        super.onViewCreated(ui, savedInstanceState);
        scrollView = ui.findViewById(R.id.scrollView);

        dateText = ui.findViewById(R.id.dateText);
        objectRow = ui.findViewById(R.id.bookmarkPanel);
        // Opens the map for editing the current object, through openOnMap.
        TextView bookmarkOnMap = (TextView) objectRow.findViewById(R.id.bookmarkOnMapButton);
        bookmarkOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openOnMap();
            }
        });

        // Object upload block

        uploadStatusText = ui.findViewById(R.id.uploadStatus);
        // Tapping the status label uploads the whole current object.
        uploadStatusText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uploadStatusText.getText().length() == 0) {
                    return;
                }
                // Without app credentials only a toast is shown and nothing is uploaded.
                if ((!AppPreferences.hasAppCredentials())) {
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), R.string.app_credentials_error, Toast.LENGTH_LONG).show();
                    }
                    return;
                }

                // Clearing the text blocks repeat taps until a callback sets it again.
                uploadStatusText.setText("");
                UIHelper.show(uploadProgress);

                AppProfile.INSTANCE.uploadMapObject(adapter.getCurrentObject(),
                        new AuthService.OnInvokeObserver() {

                            @Override
                            public void onInvokeSuccess() {
                                if (!isAdded())
                                    return;
                                UIHelper.hide(uploadProgress);
                                uploadStatusText.setText(getResources().getString(R.string.text_upload_done_notification));
                                Toast.makeText(getActivity(), getActivity().getString(R.string.object_uploaded), Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onInvokeFail(AuthService.AuthErrorCode code, String message) {
                                if (!isAdded())
                                    return;
                                UIHelper.hide(uploadProgress);
                                uploadStatusText.setText(getResources().getString(R.string.text_upload_done_notification));
                                // Duplicate-object and rate-limit errors get their own messages;
                                // any other code gets the short generic one.
                                if (code == AuthService.AuthErrorCode.OBJECT_ALREADY_EXISTS) {
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.object_already_exists_error), Toast.LENGTH_LONG).show();
                                } else if (code == AuthService.AuthErrorCode.TOO_MANY_REQUESTS) {
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.text_too_many_requests), Toast.LENGTH_LONG).show();
                                } else
                                    Toast.makeText(getActivity(), getActivity().getString(R.string.text_upload_error_short), Toast.LENGTH_LONG).show();
                            }

                        });

            }
        });


        // Photo attachment block

        View objectPhotoButton = ui.findViewById(R.id.objectPhotoButton);
        // The photo button, the photo name and the thumbnail all go to togglePhoto.
        objectPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePhoto();
            }
        });

        photoNameText = objectRow.findViewById(R.id.photoName);
        photoNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePhoto();
            }
        });

        photoThumb = objectRow.findViewById(R.id.photoThumb);
        photoThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePhoto();
            }
        });

        View typeContainer = ui.findViewById(R.id.typeContainer);
        typeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), PrefCameraTypeActivity.class);
                boolean isBackshot = UIHelper.isBackshotCategory(adapter.getCurrentObject().getRecordType());
                intent.putExtra("objectIndex", adapter.getObjectIndex());
                intent.putExtra("folderId", adapter.getCurrentFolder().getPrimaryKey());
                // The type picker gets the base type: a backshot record type is sent with
                // backshotOffset removed and backshot set to 1, so 46, if it is a backshot type,
                // goes out as 5.
                int type;
                if (isBackshot)
                    type = adapter.getCurrentObject().getRecordType() - backshotOffset;
                else
                    type = adapter.getCurrentObject().getRecordType();

                intent.putExtra("currentType", type);
                intent.putExtra("backshot", isBackshot ? 1 : 0);
                startActivityForResult(intent, requestCameraType);
            }
        });

        typeIcon = objectRow.findViewById(R.id.typeIcon);
        typeNameText = objectRow.findViewById(R.id.typeName);

        View limitContainer = ui.findViewById(R.id.limitContainer);
        // The limit picker receives the object index, folder key and current limit, and answers
        // under requestCameraLimit.
        limitContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), PrefCameraLimitActivity.class);
                intent.putExtra("objectIndex", adapter.getObjectIndex());
                intent.putExtra("folderId", adapter.getCurrentFolder().getPrimaryKey());
                intent.putExtra("currentLimit", adapter.getCurrentObject().getLimit());
                startActivityForResult(intent, requestCameraLimit);
            }
        });

        limitText = objectRow.findViewById(R.id.limitText);

        View flagsContainer = ui.findViewById(R.id.flagsContainer);
        flagsContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flags picker receives the current flags and answers under
                // requestCameraFlags.
                Intent intent = new Intent(getContext(), PrefCameraFlagsActivity.class);
                intent.putExtra("objectIndex", adapter.getObjectIndex());
                intent.putExtra("folderId", adapter.getCurrentFolder().getPrimaryKey());
                intent.putExtra("currentFlags", adapter.getCurrentObject().getFlags());
                startActivityForResult(intent, requestCameraFlags);
            }
        });

        flagsText = objectRow.findViewById(R.id.flagsText);

        fixedTypeText = objectRow.findViewById(R.id.fixedTypeText);
        // Acts only when the object is in backshot form, sending the record type minus
        // backshotOffset to the engine; reload, refreshUi and saveObject then pick up and store
        // the change.
        fixedTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isBackshot = UIHelper.isBackshotCategory(adapter.getCurrentObject().getRecordType());

                if (isBackshot) {
                    NavigationEngine.nativeSetMapObjectExtType(adapter.getObjectIndex(),
                            adapter.getCurrentFolder().getPrimaryKey(), adapter.getCurrentObject().getRecordType() - backshotOffset);
                    adapter.reload();
                    refreshUi();
                    saveObject(adapter.getCurrentObject());
                }
            }
        });
        mobileTypeText = objectRow.findViewById(R.id.mobileTypeText);
        mobileTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isBackshot = UIHelper.isBackshotCategory(adapter.getCurrentObject().getRecordType());
                // The mirror of fixedTypeText: only a non-backshot record type changes, to record
                // type plus the offset, so 5 becomes 46.
                if (!isBackshot) {
                    NavigationEngine.nativeSetMapObjectExtType(adapter.getObjectIndex(),
                            adapter.getCurrentFolder().getPrimaryKey(), adapter.getCurrentObject().getRecordType() + backshotOffset);
                    adapter.reload();
                    refreshUi();
                    saveObject(adapter.getCurrentObject());
                }
            }
        });

        directionText = objectRow.findViewById(R.id.directionText);
        lengthText = objectRow.findViewById(R.id.lengthText);
        addressLineText = objectRow.findViewById(R.id.addressLine);

        coordsText = objectRow.findViewById(R.id.coordsText);
        // Tapping switches the coordinate format of the shown text.
        coordsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCoordFormat();
            }
        });

        // Long press copies the shown text, in whichever format, to the clipboard; returning true
        // consumes the long press so the tap handler doesn't also run.
        coordsText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard =
                        (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", coordsText.getText().toString());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Context context = getContext().getApplicationContext();
                    String text = getString(R.string.copy_toast);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
                return true;
            }
        });

        // The first textInput under objectRow is the name input.
        objectNameEdit = findLabeledEditText(objectRow, R.string.text_object_name_label);
        objectNameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        // The text watchers do nothing; text is saved only on Enter through saveFields.
        objectNameEdit.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        objectNameEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down Enter saves, so one press doesn't save on both down and up;
                // returning true keeps the Enter from reaching the field.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    saveFields();
                    return true;
                }
                return false;
            }
        });

        // Losing focus only hides the keyboard and doesn't save; unsaved text is overwritten at
        // the next fillObjectFields.
        objectNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // Scoped to descContainer so the lookup reaches the description's own textInput instead of
        // the name's.
        objectDescEdit = findLabeledEditText(objectRow.findViewById(R.id.descContainer), R.string.text_object_desc_label);
        objectDescEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        objectDescEdit.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        objectDescEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    saveFields();
                    return true;
                }
                return false;
            }
        });

        objectDescEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        // photoView sits in photoPanel, which showPhoto and hidePhoto resize.
        photoPanel = objectRow.findViewById(R.id.photoPanel);
        photoView = photoPanel.findViewById(R.id.photo);

        TextView photoHideButton = (TextView) photoPanel.findViewById(R.id.photoHideButton);
        photoHideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After confirmation the photo is deleted, and reload plus refreshUi bring back
                // the placeholder.
                UIHelper.showTitledConfirmDialog(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Delete the photo
                        deletePhoto();
                        adapter.reload();
                        refreshUi();
                    }
                });
            }
        });

        // The engine toggles visibility of the object at this index and returns the object, which
        // is saved as returned; the switch's checked state follows the tap itself.
        objectVisibilitySwitch = objectRow.findViewById(R.id.objectVisibilitySwitch);
        objectVisibilitySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MapObject mapObject = NavigationEngine.nativeToggleMapObjectVisibility(adapter.getObjectIndex());
                saveObject(mapObject);
            }
        });

        // Changing folder opens PrefUserDataFolderActivity with the object's current folder id;
        // the choice returns under requestFolder.
        objectRow.findViewById(R.id.folderContainerTop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), PrefUserDataFolderActivity.class);
                intent.putExtra("objectIndex", adapter.getObjectIndex());
                intent.putExtra("folderId", adapter.getCurrentObject().getFolder());
                startActivityForResult(intent, requestFolder);
            }
        });

        folderIconTop = objectRow.findViewById(R.id.folderIconTop);
        folderNameTop = objectRow.findViewById(R.id.folderNameTop);
        uploadProgress = objectRow.findViewById(R.id.uploadProgress);

        TextView objectDeleteButton = objectRow.findViewById(R.id.objectDeleteButton);
        objectDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion runs only after the confirmation dialog's positive button.
                UIHelper.showSecondTitledConfirmDialog(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteObject();
                    }
                });
            }
        });

        folderPanel = ui.findViewById(R.id.folderPanel);
        objectPanel = ui.findViewById(R.id.objectPanel);
        objectPanel.findViewById(R.id.folderContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), PrefUserDataFolderActivity.class);
                intent.putExtra("objectIndex", adapter.getObjectIndex());
                intent.putExtra("folderId", adapter.getCurrentObject().getFolder());
                startActivityForResult(intent, requestFolder);
            }
        });

        objectPanel.findViewById(R.id.colorContainer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The color picker gets the current color along with the record type and object
                // type, so it can offer choices for either kind of object.
                Intent intent = new Intent(getContext(), PrefUserDataColorActivity.class);
                intent.putExtra("objectIndex", adapter.getObjectIndex());
                intent.putExtra("folderId", adapter.getCurrentObject().getFolder());
                intent.putExtra("colorId", adapter.getCurrentObject().getColor());
                intent.putExtra("recordType", adapter.getCurrentObject().getRecordType());
                intent.putExtra("objectType", adapter.getCurrentObject().getType());
                startActivityForResult(intent, requestColor);
            }
        });

        getRecyclerView().addOnScrollListener(scrollListener);

        // getArguments must be non-null whenever an adapter exists. The auto-expand index and
        // folder id are read only when the flag is set; otherwise both become -1.
        if (adapter != null) {
            Bundle arguments = getArguments();
            // Auto expand object if requested
            boolean autoExpand = arguments.getBoolean("userDataModeAutoExpand");
            if (autoExpand) {
                autoExpandObjectIndex = arguments.getInt("userDataModeObjectIndex");
                autoExpandFolderId = arguments.getInt("userDataModeFolderId");
            } else {
                autoExpandObjectIndex = -1;
                autoExpandFolderId = -1;
            }
            // The mode from the arguments is set before reload.
            adapter.setMode(arguments.getInt("userDataMode"));
            adapter.reload();
        }

        // nameEdit is the first textInput in folderPanel and holds the folder name in
        // folder-objects mode or the object name for types other than 3.
        nameEdit = findLabeledEditText(folderPanel, R.string.text_object_name_label);
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        nameEdit.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        nameEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    saveFields();
                    return true;
                }
                return false;
            }
        });

        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });


        // descEdit is looked up in objectPanel, so it's a different input from nameEdit in
        // folderPanel.
        descEdit = findLabeledEditText(objectPanel, R.string.text_object_desc_label);
        descEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        descEdit.addTextChangedListener(new StringHelper.SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        descEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    saveFields();
                    return true;
                }
                return false;
            }
        });

        descEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    hideKeyboard(v);
                }
            }
        });

        visibilitySwitch = folderPanel.findViewById(R.id.visibilitySwitch);
        // One switch serves two modes, so the action is chosen from the adapter's mode at tap
        // time; other modes do nothing.
        visibilitySwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The folder is toggled in the engine by folder index, and the result is handed to
                // AppProfile.
                if (adapter.getMode() == PrefUserDataAdapter.UserDataMode.USER_DATA_MODE_FOLDER_OBJECTS) {
                    AppProfile app = AppProfile.INSTANCE;
                    app.updateFolderVisibility(NavigationEngine.nativeToggleFolderVisibility(adapter.getFolderIndex()));
                } else if (adapter.getMode() == PrefUserDataAdapter.UserDataMode.USER_DATA_MODE_OBJECT) {
                    MapObject mapObject = NavigationEngine.nativeToggleMapObjectVisibility(adapter.getObjectIndex());
                    saveObject(mapObject);
                }

            }
        });

        folderIcon = objectPanel.findViewById(R.id.folderIcon);
        folderName = objectPanel.findViewById(R.id.folderName);
        colorIcon = objectPanel.findViewById(R.id.colorIcon);
        colorName = objectPanel.findViewById(R.id.colorName);
        addressText = objectPanel.findViewById(R.id.addressText);

        folderCoordsText = objectPanel.findViewById(R.id.folderCoordsText);
        folderCoordsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCoordFormat();

            }
        });

        // Same copy-to-clipboard behavior as coordsText, for the coordinate view in objectPanel.
        folderCoordsText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboard =
                        (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("text", folderCoordsText.getText().toString());
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Context context = getContext().getApplicationContext();
                    String text = getString(R.string.copy_toast);
                    int duration = Toast.LENGTH_SHORT;
                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }
                return true;
            }
        });

        // Track views live inside objectPanel and are shown only for type 1 through
        // updateTrackStats.
        trackPanel = objectPanel.findViewById(R.id.trackPanel);
        trackDistanceText = objectPanel.findViewById(R.id.trackDistance);
        trackTimeText = objectPanel.findViewById(R.id.trackTime);

        maxSpeedText = objectPanel.findViewById(R.id.maxSpeed);
        avgSpeedText = objectPanel.findViewById(R.id.avgSpeed);

        typePanel = objectPanel.findViewById(R.id.typePanel);
        firstTypeButton = typePanel.findViewById(R.id.foot);
        // Each track type button sets record type 0, 1 or 2 in the engine, highlights itself,
        // opens MainActivity with a ReloadTracksTask at the first coordinate, and then updates and
        // saves the object locally.
        firstTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationEngine.nativeSetMapObjectExtType(adapter.getObjectIndex(), adapter.getFolderIndex(),
                        0);
                firstTypeButton.setTextColor(getResources().getColor(R.color.track_type_selected));

                secondTypeButton.setTextColor(getResources().getColor(R.color.track_type_default));

                thirdTypeButton.setTextColor(getResources().getColor(R.color.track_type_default));

                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("show_on_map", new MainActivity.ReloadTracksTask(
                        adapter.getCurrentObject().getCoords()[0].getLon(),
                        adapter.getCurrentObject().getCoords()[0].getLat()));
                // Invokes start of the MainActivity
                getActivity().startActivity(intent);
                // finish only schedules the host's end, so the record type update and save after
                // it still run.
                if (!(getActivity() instanceof MainActivity))
                    getActivity().finish();

                // The local object is updated after the engine call, so saveObject stores the new
                // record type.
                adapter.getCurrentObject().setRecordType(0);
                saveObject(adapter.getCurrentObject());
            }
        });
        secondTypeButton = typePanel.findViewById(R.id.bike);
        secondTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the first button, with record type 1.
                NavigationEngine.nativeSetMapObjectExtType(adapter.getObjectIndex(), adapter.getFolderIndex(),
                        1);
                firstTypeButton.setTextColor(getResources().getColor(R.color.track_type_default));

                secondTypeButton.setTextColor(getResources().getColor(R.color.track_type_selected));

                thirdTypeButton.setTextColor(getResources().getColor(R.color.track_type_default));

                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("show_on_map", new MainActivity.ReloadTracksTask(
                        adapter.getCurrentObject().getCoords()[0].getLon(),
                        adapter.getCurrentObject().getCoords()[0].getLat()));
                // Invokes start of the MainActivity
                getActivity().startActivity(intent);
                if (!(getActivity() instanceof MainActivity))
                    getActivity().finish();

                adapter.getCurrentObject().setRecordType(1);
                saveObject(adapter.getCurrentObject());
            }
        });
        thirdTypeButton = typePanel.findViewById(R.id.car);
        thirdTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the first button, with record type 2.
                NavigationEngine.nativeSetMapObjectExtType(adapter.getObjectIndex(), adapter.getFolderIndex(),
                        2);
                firstTypeButton.setTextColor(getResources().getColor(R.color.track_type_default));

                secondTypeButton.setTextColor(getResources().getColor(R.color.track_type_default));

                thirdTypeButton.setTextColor(getResources().getColor(R.color.track_type_selected));

                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("show_on_map", new MainActivity.ReloadTracksTask(
                        adapter.getCurrentObject().getCoords()[0].getLon(),
                        adapter.getCurrentObject().getCoords()[0].getLat()));
                // Invokes start of the MainActivity
                getActivity().startActivity(intent);
                if (!(getActivity() instanceof MainActivity))
                    getActivity().finish();

                adapter.getCurrentObject().setRecordType(2);
                saveObject(adapter.getCurrentObject());
            }
        });
        TextView trackDeleteButton = objectPanel.findViewById(R.id.trackDeleteButton);
        // Deleting a track uses the same confirmed deleteObject path as other objects.
        trackDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIHelper.showSecondTitledConfirmDialog(getActivity(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        deleteObject();
                    }
                });
            }
        });


        // Adds a divider between list rows.
        getRecyclerView().addItemDecoration(new DividerItemDecoration(getContext(), R.drawable.list_divider_default, true));

        // Swiping an item only redraws the list
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            @Override
            public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                return super.getSwipeThreshold(viewHolder);
            }

            // Only left swipe is enabled and drag flags are 0, so moves never happen.
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                 // No item is removed, so the full rebind puts the swiped row back in place.
                 adapter.notifyDataSetChanged();
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(getRecyclerView());

        // Auto-expand runs only when both values came from the arguments, and waits for the list's
        // first global layout.
        if (autoExpandObjectIndex != -1 && autoExpandFolderId != -1) {

            // Kept in a field so the layout listener can call it once the list is laid out.
            readyCallback = new RecyclerViewReadyCallback() {
                @Override
                public void onLayoutReady() {
                    // The folder id is used as the index into getFolders(); advanceMode steps from
                    // the folder list to its objects, then the object is chosen by index and a
                    // second advanceMode reaches object mode.
                    adapter.setFolderIndex(autoExpandFolderId);
                    adapter.setCurrentFolder((MapFolder) adapter.getFolders().get(autoExpandFolderId));
                    adapter.advanceMode();
                    adapter.setObjectIndex(autoExpandObjectIndex);
                    adapter.setCurrentObject((MapObject) adapter.getObjects().get(autoExpandObjectIndex));
                    adapter.advanceMode();
                }
            };
            // The listener is registered on the list's current observer, and removal below fetches
            // the observer again.
            final ViewTreeObserver observer = getRecyclerView().getViewTreeObserver();
            observer.addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (readyCallback != null) {
                                readyCallback.onLayoutReady();
                            }
                            // The listener removes itself after its first run, so the expansion
                            // happens once; a NullPointerException, as when the list is gone, is
                            // ignored.
                            try {
                                getRecyclerView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } catch (NullPointerException ignore) {
                            }
                        }
                    }
            );
        }

    }


}
