/*
 * Keeps one static ActivityResultLauncher and one static observer for each picker flow: media
 * picking, image captioning, image deletion, and choosing a model, limit or features. A fragment
 * first calls the register methods to create the launchers, callers set observers, and the launch
 * methods then start the flows. Each result callback turns the returned data into a typed value
 * and hands it to the current observer, if one is set. Picked media is copied to a temp file and
 * compressed before its path is passed on.
 */
package com.norbetra.antiradar.util;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.norbetra.antiradar.NavApplication;

import java.io.File;
import java.io.IOException;

public abstract class ImagePickerHelper {

    /**
     * Each launcher is created by the matching register method and stays null until that method
     * runs; registering again with another fragment replaces the previous launcher.
     */
    private static ActivityResultLauncher mediaPickerLauncher;
    private static ActivityResultLauncher imageCaptionLauncher;
    private static ActivityResultLauncher imageDeleteLauncher;
    private static ActivityResultLauncher chooseModelLauncher;
    private static ActivityResultLauncher chooseLimitLauncher;
    private static ActivityResultLauncher chooseFeaturesLauncher;
    /**
     * There is at most one observer per flow; each setter replaces the previous one, and a null
     * observer makes the result callbacks drop results without notice.
     */
    private static MediaPickerObserver mediaPickerObserver;
    private static ImageCaptionPickerObserver imageCaptionPickerObserver;
    private static ImageDeleteObserver imageDeleteObserver;
    private static ChooseModelObserver chooseModelObserver;
    private static ChooseLimitObserver chooseLimitObserver;
    private static ChooseFeaturesObserver chooseFeaturesObserver;


    /**
     * Requires registerChooseFeatures to have run first, because the launcher field is null until
     * then; the same holds for every launch method below.
     */
    public static void launchChooseFeatures(Intent intent) {
        chooseFeaturesLauncher.launch(intent);
    }

    public static void launchChooseLimit(Intent intent) {
        chooseLimitLauncher.launch(intent);
    }

    public static void launchChooseModel(Intent intent) {
        chooseModelLauncher.launch(intent);
    }

    public static void launchImageCaption(Intent intent) {
        imageCaptionLauncher.launch(intent);
    }

    public static void launchMediaPicker(PickVisualMediaRequest pickRequest) {
        mediaPickerLauncher.launch(pickRequest);
    }

    public static void launchImageDelete(Intent intent) {
        imageDeleteLauncher.launch(intent);
    }

    /**
     * AndroidX requires registerForActivityResult to be called before the fragment reaches the
     * STARTED state, so this and the other register methods belong in fragment creation. The
     * observer is read when the result arrives, not at registration, so it can be set or changed
     * afterwards.
     */
    public static void registerMediaPicker(Fragment fragment) {
        mediaPickerLauncher = fragment.registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    // A null uri means the picker closed without a choice, which is reported to
                    // the observer as a null path.
                    if (uri != null) {
                        File imageFile = SystemHelper.getFileFromUri(NavApplication.get(), uri);
                        String originPath = SystemHelper.getFilePath(imageFile);
                        String originExtension = SystemHelper.getFileExtension(originPath);

                        File resultFile;
                        // The copy goes to a new path made of the temp prefix followed by the
                        // source extension, so the path ends with whatever getFileExtension
                        // returned for the source.
                        final String resultPath = SystemHelper.getTempFilePrefix() + originExtension;
                        try {
                            SystemHelper.copyStreamToFile(NavApplication.get().getContentResolver().openInputStream(uri), resultPath);
                            resultFile = new File(resultPath);
                            // Compression runs at quality 100 with the source extension; a null
                            // return is treated as failure below.
                            resultFile = SystemHelper.compressImage(resultFile, originExtension, 100);
                        } catch (IOException exception) {
                            // An IOException from opening, copying or compressing reports null and
                            // ends the callback.
                            if (ImagePickerHelper.mediaPickerObserver != null) {
                                ImagePickerHelper.mediaPickerObserver.onMediaPicked(null);
                            }
                            return;
                        }

                        if (resultFile != null) {
                            if (ImagePickerHelper.mediaPickerObserver != null) {
                                // The observer gets resultPath, the location of the temp copy, not
                                // the path of the source file.
                                ImagePickerHelper.mediaPickerObserver.onMediaPicked(resultPath);
                            }
                        } else {
                            if (ImagePickerHelper.mediaPickerObserver != null) {
                                ImagePickerHelper.mediaPickerObserver.onMediaPicked(null);
                            }
                        }
                    } else {
                        if (ImagePickerHelper.mediaPickerObserver != null) {
                            ImagePickerHelper.mediaPickerObserver.onMediaPicked(null);
                        }
                    }
                });
    }

    public static void registerChooseFeatures(Fragment fragment) {
        chooseFeaturesLauncher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Cancelled results and results without data are ignored, so the observer is
                    // not called at all; a missing chooseFeatures extra yields 0.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            if (ImagePickerHelper.chooseFeaturesObserver != null) {
                                ImagePickerHelper.chooseFeaturesObserver.onFeaturesChoose(data.getIntExtra("chooseFeatures", 0));
                            }
                        }
                    }
                });
    }

    public static void registerChooseLimit(Fragment fragment) {
        chooseLimitLauncher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            if (ImagePickerHelper.chooseLimitObserver != null) {
                                // A missing chooseLimit extra yields -1, unlike the features
                                // default of 0.
                                ImagePickerHelper.chooseLimitObserver.onLimitChoose(data.getIntExtra("chooseLimit", -1));
                            }
                        }
                    }
                });
    }

    public static void registerChooseModel(Fragment fragment) {
        chooseModelLauncher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            if (ImagePickerHelper.chooseModelObserver != null) {
                                // A missing chooseModelId extra yields -1.
                                ImagePickerHelper.chooseModelObserver.onModelChoose(data.getIntExtra("chooseModelId", -1));
                            }
                        }
                    }
                });
    }

    public static void registerImageCaption(Fragment fragment) {
        imageCaptionLauncher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK is handled here; the caption and path extras are passed on as
                    // read, so either one can be null if the returned intent lacks it.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        String caption = data.getStringExtra("resultCaption");
                        String path = data.getStringExtra("resultPath");
                        if (ImagePickerHelper.imageCaptionPickerObserver != null) {
                            ImagePickerHelper.imageCaptionPickerObserver.onImagePicked(caption, path);
                        }
                    } else {
                        result.getResultCode();
                    }
                });
    }

    public static void registerImageDelete(Fragment fragment) {
        imageDeleteLauncher = fragment.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            // The observer fires only when the returned intent carries
                            // negative_action set to true; an OK result without that flag calls
                            // nothing.
                            boolean isNegative = data.getBooleanExtra("negative_action", false);
                            if (isNegative && imageDeleteObserver != null) {
                                imageDeleteObserver.onImageDelete();
                            }
                        }
                    }
                });
    }

    public static void setChooseFeaturesObserver(ChooseFeaturesObserver chooseFeaturesObserver) {
        ImagePickerHelper.chooseFeaturesObserver = chooseFeaturesObserver;
    }

    public static void setChooseLimitObserver(ChooseLimitObserver chooseLimitObserver) {
        ImagePickerHelper.chooseLimitObserver = chooseLimitObserver;
    }

    public static void setChooseModelObserver(ChooseModelObserver chooseModelObserver) {
        ImagePickerHelper.chooseModelObserver = chooseModelObserver;
    }

    public static void setImageDeleteObserver(ImageDeleteObserver imageDeleteObserver) {
        ImagePickerHelper.imageDeleteObserver = imageDeleteObserver;
    }

    public static void setImageCaptionPickerObserver(ImageCaptionPickerObserver imageCaptionPickerObserver) {
        ImagePickerHelper.imageCaptionPickerObserver = imageCaptionPickerObserver;
    }

    public static void setMediaPickerObserver(MediaPickerObserver mediaPickerObserver) {
        ImagePickerHelper.mediaPickerObserver = mediaPickerObserver;
    }

    public interface ChooseFeaturesObserver {
        void onFeaturesChoose(int resultFeatures);
    }

    public interface ChooseLimitObserver {
        void onLimitChoose(int resultLimit);
    }

    public interface ChooseModelObserver {
        void onModelChoose(int resultModel);
    }

    public interface MediaPickerObserver {
        /**
         * resultPath is null when the pick was cancelled, when copying failed or when compression
         * returned null.
         */
        void onMediaPicked(String resultPath);
    }

    public interface ImageCaptionPickerObserver {
        void onImagePicked(String resultCaption, String resultPath);
    }

    public interface ImageDeleteObserver {
        void onImageDelete();
    }

}
