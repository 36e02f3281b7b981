/*
 * Drives a map button that photographs a speed camera and reports it to the server. For registered
 * users a tap creates an empty JPEG file, wraps it in a FileProvider URI and launches the
 * TakePicture contract set up by registerLauncher. onPhotoTaken copies the result into the user
 * files directory and makes a resized copy. It then adds a camera in the native engine, sends it,
 * uploads the photo and submits the camera for review, and each server step runs only after the
 * previous one succeeds. photoUri and context carry state from the launch to the result callback.
 */
package com.norbetra.antiradar.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.norbetra.antiradar.MainActivity;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.menu.ButtonInPosition;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.ThemeAttrResolver;
import unnamed.UserSession;

public class AddCameraWithPhotoButton implements
        ButtonInPosition.OnFadeControlObserver {

    private Activity activity;
    private final ImageView button;
    /**
     * Null until registerLauncher runs, and takePhoto silently does nothing before then, so
     * registration must come before any tap.
     */
    private ActivityResultLauncher cameraLauncher;
    /**
     * Set on each takePhoto call; onPhotoTaken uses it to get a ContentResolver, since the result
     * callback receives no context of its own.
     */
    private Context context;
    
    // Хранит URI снимка с камеры во время его создания
    Uri photoUri = null;

    public AddCameraWithPhotoButton(Activity activity, View button) {
        this.activity = activity;
        this.button = (ImageView)button;
        this.button.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ivc_make_photo));
        this.button.setColorFilter(ThemeAttrResolver.resolveColor(activity, R.attr.ctrlMap));
        this.button.setOnClickListener((View view) -> {
            onButtonClick(activity, view);
        });

        alignButtonToRight();
    }

    private void onButtonClick(Activity activity, View view) {
        MainActivity mainActivity = (MainActivity)activity;

        mainActivity.appearControls();

        takePhoto(activity);

    }

    private void alignButtonToRight() {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) button.getLayoutParams();
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);

        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);

        button.setLayoutParams(layoutParams);
    }

    /**
     * Checks run in order: launcher present, user registered, file created. Any failure stops
     * before the camera is launched, and only the unregistered case shows a toast.
     */
    public void takePhoto(Activity activity) {

        if (cameraLauncher == null) {
            return;
        }

        if (!UserSession.isRegistered()) {

            Toast.makeText(activity, R.string.you_are_not_registered, Toast.LENGTH_LONG)
                    .show();

            return;
        }

        this.context = activity;

        File imageFile = null;
        try {
            imageFile = createImageFile();
        } catch (IOException ex) {
            // Error occurred while creating the File
        }

        // Continue only if the File was successfully created
        if (imageFile != null) {
            // The camera app writes into this URI, so it comes from the app's FileProvider
            // authority instead of a plain file URI, which other apps cannot be handed.
            photoUri = FileProvider.getUriForFile(activity,
                    SystemHelper.getFileProviderAuthority(), imageFile);
            cameraLauncher.launch(photoUri);
        }
    }

    /**
     * success is false when the capture is cancelled or fails, and a null photoUri also ends here
     * because there is nothing to read.
     */
    private void onPhotoTaken(Boolean success)
    {
        if (!success || photoUri == null)
        {
            return;
        }

        // The URI path belongs to the provider, not the file system. toLocalPath maps it back, and
        // the extracted name is then reused under the user files directory.
        String photoPath = photoUri.getPath();

        photoPath = SystemHelper.toLocalPath(photoPath);

        String photoFileName = SystemHelper.extractFileName(photoPath);
        String photoFilePath = SystemHelper.getUserFilesPath() + photoFileName;

        File fileWithResizededImage;

        // сохраняем исходное изображение как есть

        try {
            ContentResolver resolver = context.getContentResolver();

            InputStream inputStream = resolver.openInputStream(photoUri);

            // The resized copy is then built from the saved file with 100 as its last argument. A
            // null result means the resize failed, while an IOException from any step shows the
            // same toast and returns.
            SystemHelper.copyToFile(inputStream, photoFilePath);

            // уменьшаем размер изображения и сохраняем

            fileWithResizededImage = SystemHelper.resizeImage(
                    new File(photoFilePath),
                    photoPath,
                    100);
        }
        catch (IOException e) {
            Toast.makeText(NavApplication.get(), R.string.unnable_to_make_photo, Toast.LENGTH_LONG).show();
            return;
        }

        if (fileWithResizededImage == null) { // не смогли сохранить файл
            Toast.makeText(NavApplication.get(), R.string.unnable_to_make_photo, Toast.LENGTH_LONG).show();
        }

        else {
            // Only a successful resize reaches the server. The bare name is what the engine
            // records, and the full path is the file that gets uploaded.
            addCameraAndSendPhoto(photoFileName, photoFilePath);
            // посылаем на сервер
        }
    }

    /**
     * createTempFile inserts a generated number between prefix and suffix, giving names like
     * JPEG_<timestamp>_<digits>.jpg, so two shots in the same second stay distinct. It also
     * creates the empty file, which the camera app then fills.
     */
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).
                format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";

        // directory for user images
        File storageDir = new File(SystemHelper.getUserFilesPath());

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /**
     * Returns quietly if the native core is not initialised. The engine's last speed-camera object
     * is read right after the add, so no other camera may be added between these two calls.
     */
    private void addCameraAndSendPhoto(String fileName, String fullPath) {

        if (!NavApplication.get().isCoreInitialized()) {
            return;
        }

        // Добавляем камеру

        NavigationEngine.nativeAddDefaultCamera(fileName);

        MapObject mapObject = NavigationEngine.nativeGetLastSpeedCameraObject();

        // Посылаем данные о камере

        AppProfile.INSTANCE.sendCamera(
                mapObject,
                new AuthService.OnInvokeObserver() {

                    @Override
                    public void onInvokeSuccess() {

                        // Посылаем фото камеры

                        submitCameraPhoto(mapObject, fullPath);
                    }

                    @Override
                    public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {

                        // UNAUTHORIZED gets the not-registered message, and every other error code
                        // is reported as a connection problem.
                        if (errorCode == AuthService.AuthErrorCode.UNAUTHORIZED) {

                            Toast.makeText(
                                    NavApplication.get(),
                                    R.string.you_are_not_registered,
                                    Toast.LENGTH_LONG).show();
                        }
                        else {
                            Toast.makeText(
                                    NavApplication.get(),
                                    R.string.unnableConnectToServer,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Uploads the photo under the camera's external id, and only if that succeeds submits the
     * camera for review. Either failure shows the same connection toast.
     */
    private void submitCameraPhoto(MapObject mapObject, String fullPath) {

        AppProfile.INSTANCE.uploadCameraPhoto(
                mapObject.getExternalId(),
                fullPath,
                new AuthService.OnInvokeObserver() {

                    @Override
                    public void onInvokeSuccess() {
                        AppProfile.INSTANCE.submitCameraForReview(
                                mapObject,
                                new AuthService.OnInvokeObserver() {
                                    @Override
                                    public void onInvokeSuccess() {
                                        Toast.makeText(NavApplication.get(), R.string.camera_has_been_sent_for_review, Toast.LENGTH_LONG).show();
                                    }

                                    @Override
                                    public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMassage) {
                                        Toast.makeText(NavApplication.get(), R.string.unnableConnectToServer, Toast.LENGTH_LONG).show();
                                    }
                                });
                    }

                    @Override
                    public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMessage) {
                        Toast.makeText(NavApplication.get(), R.string.unnableConnectToServer, Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * registerForActivityResult must be called before the fragment reaches the started state. The
     * Boolean result goes straight to onPhotoTaken.
     */
    public void registerLauncher(Fragment fragment) {

        cameraLauncher = fragment.registerForActivityResult(
                new ActivityResultContracts.TakePicture(),
                result -> {

                    this.onPhotoTaken(result);
        });
    }

    public void setButtonVisible(boolean visible) {
        UIHelper.setVisible(visible, button);
    }

    /**
     * Mirrors onFade: returns to full opacity over the shared fade duration.
     */
    @Override
    public void onAppear() {
        button.animate()
                .alpha(1f)
                .setDuration(ButtonInPosition.FADE_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Можно добавить дополнительные действия после завершения анимации, если нужно
                    }
                });
    }

    /**
     * Dims to the shared fade alpha over the shared duration.
     */
    @Override
    public void onFade() {
        button.animate()
                .alpha(ButtonInPosition.FADE_ALPHA)
                .setDuration(ButtonInPosition.FADE_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Можно добавить дополнительные действия после завершения анимации, если нужно
                    }
                });
    }
}
