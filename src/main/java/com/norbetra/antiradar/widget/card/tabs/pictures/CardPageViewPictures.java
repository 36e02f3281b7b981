/*
 * Shows the pictures tab of an object card: it loads the object's picture list into a two-column
 * RecyclerView and lets the user pick an image to upload. The flow runs openImagePicker, then the
 * ImagePickerHelper callback onMediaPicked, then uploadPickedPicture, then optionally
 * submitNewPhotoCorrection, and ends in reloadPictures. The static pickPending flag links the
 * picker launch to later calls: it re-registers this view as the picker observer when content is
 * inflated again, and it makes the next reloadPictures call skip one reload.
 */
package com.norbetra.antiradar.widget.card.tabs.pictures;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.profile.model.CameraCorrection;
import com.norbetra.antiradar.util.ImagePickerHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.card.tabs.CardPagePagerFragment;
import com.norbetra.antiradar.widget.card.tabs.CardPageTabViewBase;

import java.util.ArrayList;

import unnamed.CardEventListener;
import unnamed.CardPageType;
import unnamed.PictureItem;

public class CardPageViewPictures extends CardPageTabViewBase implements ImagePickerHelper.MediaPickerObserver {
    private RecyclerView picturesList;
    private ProgressBar progressBar;
    private View addPhotoFrame;
    private View addFirstPhotoFrame;
    private TextView addFirstPhotoButton;
    /**
     * Id of the last uploaded picture, passed to the photo correction; it is reset to 0 before
     * each pick and when a pick returns no path.
     */
    private long pictureId;
    /**
     * Static, so it survives this instance; inflateContent reads it to hook a new instance back to
     * a picker result that is still pending.
     */
    private static boolean pickPending;

    public CardPageViewPictures(CapturedObject data, CardEventListener events) {
        super(CardPageType.PICTURES, data, events);
    }

    /**
     * Reloads pictures only when the base initialization returns false; a true result returns at
     * once without loading. The buttons panel is made visible in both cases.
     */
    @Override
    public boolean tryInitialize() {
        if (detailsObserver != null)
            detailsObserver.onCardPageVisibilityButtonsPanel(true);

        if (super.tryInitialize())
            return true;

        reloadPictures();
        return false;
    }

    @Override
    public void inflateContent(Activity activity, Fragment fragment, ViewGroup container, CardPagePagerFragment.CardPageViewDetailsObserver observer) {
        super.inflateContent(activity, fragment, container, observer);
        picturesList = contentView.findViewById(R.id.container);
        progressBar = contentView.findViewById(R.id.list_progress);

        addPhotoFrame = contentView.findViewById(R.id.frame_add_photo);
        addPhotoFrame.setOnClickListener(this::onAddPhotoClicked);
        addFirstPhotoFrame = contentView.findViewById(R.id.frame_add_first_photo);
        addFirstPhotoFrame.setOnClickListener(this::onAddFirstPhotoClicked);

        addFirstPhotoButton = contentView.findViewById(R.id.add_first_photo);
        addFirstPhotoButton.setOnClickListener(this::onAddFirstPhotoButtonClicked);
        // A picker launched before the view was inflated again would otherwise deliver its result
        // to no observer.
        if (pickPending) ImagePickerHelper.setMediaPickerObserver(this);
    }

    /**
     * The flag is set before launching so that the reloadPictures call made on the way back to
     * this screen skips one reload.
     */
    private void openImagePicker() {
        pictureId = 0;
        pickPending = true;
        var request = new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build();
        ImagePickerHelper.setMediaPickerObserver(this);
        ImagePickerHelper.launchMediaPicker(request);
    }

    private void onAddPhotoClicked(View view) {
        openImagePicker();
    }

    private void onAddFirstPhotoClicked(View view) {
        openImagePicker();
    }

    private void onAddFirstPhotoButtonClicked(View view) {
        openImagePicker();
    }

    @Override
    public void onMediaPicked(String path) {
        uploadPickedPicture(path);
    }

    /**
     * A null path means no image was chosen, so the view resets pictureId and reloads; if
     * pickPending is still set, that reload only clears the flag.
     */
    private void uploadPickedPicture(String path) {
        if (path == null) {
            resetPictureAndReload();
            return;
        }
        // uploadPicture fills this list with the new ids; only the first one is used.
        var pictureIds = new ArrayList<Long>();

        UIHelper.hide(picturesList);
        UIHelper.show(progressBar);
        AppProfile.INSTANCE.uploadPicture(path, pictureIds, new AuthService.OnInvokeObserver() {

            @Override
            public void onInvokeSuccess() {
                if (!pictureIds.isEmpty()) {
                    // When the correction branch is taken, it returns before the progress bar is
                    // hidden, so the bar stays up until the correction request finishes.
                    pictureId = pictureIds.get(0);
                    // in this capture mode the uploaded photo is sent as a correction
                    if (capturedObject.getCaptureType() == 6) {
                        submitNewPhotoCorrection();
                        return;
                    }
                }
                UIHelper.show(picturesList);
                UIHelper.hide(progressBar);
                reloadPictures();
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String message) {
                UIHelper.show(picturesList);
                UIHelper.hide(progressBar);
                // The list is restored but not reloaded, so it keeps showing what it had before
                // the upload.
                UIHelper.showMessage(activity, activity.getString(R.string.unnableConnectToServer));
            }
        });
    }

    /**
     * Uses the first coordinate of the object, so coords must be non-empty. The native lookups
     * supply the road speed limit and the geocoded full address for the correction. Success and
     * failure both restore the list and reload it, so a failed correction gives no message.
     */
    private void submitNewPhotoCorrection() {
        var coords = capturedObject.getObject().getCoords();
        var nearestPoint = coords[0];
        var road =  NavigationEngine.nativeGetNearestRoad(nearestPoint.getLon(), nearestPoint.getLat());
        var address =  NavigationEngine.nativeGeocodePoint(nearestPoint.getLon(), nearestPoint.getLat());
        AppProfile.INSTANCE.sendCameraCorrection(activity, capturedObject.getObject(), activity.getString(R.string.correction_new_photo), address.getFullAddress(), road.getSpeedLimit(), CameraCorrection.CorrectionKind.NewPhoto, "", pictureId, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                UIHelper.show(picturesList);
                UIHelper.hide(progressBar);
                reloadPictures();
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String message) {
                UIHelper.show(picturesList);
                UIHelper.hide(progressBar);
                reloadPictures();
            }
        });
    }

    public void reloadPictures() {
        // Не перезагружать список после выбора изображения,
        // тк. этод метод вызывается при обратном переходе на экран мчобы обновить список и при выборе изображения
        if (pickPending) {
            pickPending = false;
            return;
        }

        // Filled by loadObjectPictures before onInvokeSuccess runs; a new adapter is built on each
        // reload, which also drops the adapter's image caches.
        var pictureIds = new ArrayList<PictureItem>();

        UIHelper.show(progressBar);

        AppProfile.INSTANCE.loadObjectPictures(pictureIds, capturedObject.getObject().getExternalId(), new AuthService.OnInvokeObserver() {

            @Override
            public void onInvokeSuccess() {
                UIHelper.hide(progressBar);
                var adapter = new CardPageViewPicturesAdapter(pictureIds, null);
                picturesList.setAdapter(adapter);
                picturesList.setLayoutManager(new LinearLayoutManager(activity));
                // Exactly one add frame shows: the first-photo prompt when the list is empty,
                // otherwise the regular add-photo frame.
                UIHelper.setVisible(!pictureIds.isEmpty(), addPhotoFrame);
                UIHelper.setVisible(pictureIds.isEmpty(), addFirstPhotoFrame);
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode errorCode, String message) {
                UIHelper.hide(progressBar);
                // Both add frames are hidden on failure, so no upload can start until a later
                // reload succeeds.
                UIHelper.hide(addPhotoFrame);
                UIHelper.hide(addFirstPhotoFrame);
            }
        });
    }

    public void resetPictureAndReload() {
        pictureId = 0;
        reloadPictures();
    }
}
