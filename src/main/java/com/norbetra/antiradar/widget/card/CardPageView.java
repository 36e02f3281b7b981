/*
 * Shows the information card for the map object currently captured, as a fragment inside a parent
 * fragment that receives its toggle, close and height callbacks. The captured object and its
 * review summary arrive through LiveData of a view model shared at activity scope; each new object
 * is bound by onChanged and refreshCard into one of two layouts: the radar preview for cameras and
 * capture type 3, the common preview for everything else. For cameras, user edits of model, limit
 * and features are held in pending fields and sent one at a time as corrections through
 * AppProfile. Edits on capture type 3 objects are written at once to the native engine, the
 * in-memory object and the profile. Location and heading updates from LocationAnalyzer drive the
 * distance text, direction pointer and coordinates. Views and the parent observer are set up in
 * onViewCreated, which runs before onStart subscribes to the data that touches them.
 */
package com.norbetra.antiradar.widget.card;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.button.MaterialButton;
import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.CapturedObject;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.core.MapAddress;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.core.MapObjectCoord;
import com.norbetra.antiradar.core.MapRoad;
import com.norbetra.antiradar.core.RecordTypeHelper;
import com.norbetra.antiradar.downloader.DownloaderStatusIcon;
import com.norbetra.antiradar.downloader.WebAssetManager;
import com.norbetra.antiradar.downloader.WebAssetUnit;
import com.norbetra.antiradar.location.LocationAnalyzer;
import com.norbetra.antiradar.location.LocationObserver;
import com.norbetra.antiradar.model.ChooseModelsActivity;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;
import com.norbetra.antiradar.profile.model.CameraCorrection;
import com.norbetra.antiradar.util.ImagePickerHelper;
import com.norbetra.antiradar.util.StringHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.util.share.ShareHelper;
import com.norbetra.antiradar.view.features.ChooseFeaturesActivity;
import com.norbetra.antiradar.view.limit.ChooseLimitActivity;
import com.norbetra.antiradar.widget.DirectionPointer;
import com.norbetra.antiradar.widget.card.tabs.CardPagePagerFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.CameraModelHelper;
import unnamed.CardPageViewModel;
import unnamed.CoordinatesFormat;
import com.norbetra.antiradar.util.DistanceFormatter;
import unnamed.GeoUtils;
import unnamed.MainThreadHandler;
import unnamed.ReviewSummary;
import unnamed.ExcessState;
import unnamed.ThemeAttrResolver;

/**
 * View для отображения страницы информационной карты.
 */
public class CardPageView extends Fragment implements
        View.OnClickListener,
        View.OnLongClickListener,
        LocationObserver,
        ImagePickerHelper.ChooseModelObserver,
        ImagePickerHelper.ChooseLimitObserver,
        ImagePickerHelper.ChooseFeaturesObserver,
        Observer<CapturedObject> {

    /**
     * Callbacks for the parent fragment. onViewCreated casts the parent to this type, so a parent
     * that does not implement it fails there with a ClassCastException.
     */
    public interface CardPageViewObserver {
        void onCardPageRequestToggleState();

        void onCardPageRequestClose();

        /**
         * previewHeight is always the height of the preview frame. contentHeight is the root
         * view's height when sent from onChanged, and 0 when sent from a layout change.
         */
        void onCardPageContentChanged(int previewHeight, int contentHeight);
    }

    /**
     * Текущий захваченный объект.
     */
    private CapturedObject capturedObject;

    /**
     * Вьюмодель, которая описывает данные для указанной страницы.
     */
    private CardPageViewModel viewModel;

    /**
     * Индекс рисунка (модели) для записи, который установил пользователь, но не сохранил.
     */
    int pendingModelId = -1;

    /**
     * Ограничение, которое установил пользователь записи, но не сохранил.
     */
    int pendingLimit = -1;

    /**
     * Флаги, которые установил пользователь записи, но не сохранил.
     */
    int pendingFlags = -1;

    /**
     * Это камера?
     */
    private boolean isCamera;

    /**
     * Это мобильный обьект
     */
    private boolean isMobileCapture;


    /**
     * Подготовленный для показа формат координат
     */
    private CoordinatesFormat coordinateFormat = CoordinatesFormat.LatLonDecimal;

    /**
     * Наблюдатель.
     */
    private CardPageViewObserver observer;

    /**
     * Наблюдатель за подробной информацией. Используется для обновления состояния объекта после
     * отправки поправки.
     */
    private CardPagePagerFragment.CardPageViewDetailsObserver detailsObserver;

    /**
     * Корневой View.
     */
    private View rootView;

    /**
     * Фрейм превью.
     */
    private ViewGroup previewFrame;


    /**
     * Корневой View для камеры
     */
    private View radarPreview;

    /**
     * Looked up inside the radar preview. The common preview uses the same ids, so each lookup is
     * scoped to its own preview root to get distinct views.
     */
    private TextView radarTitleType;
    private TextView radarTitle;

    /**
     * The limit sign. updateLimit shows it only for a positive limit, and bindCard sets its click
     * handler so that a click opens the limit chooser.
     */
    private View signFrame;
    private ImageView signImage;
    private TextView signValue;

    /**
     * Filled by UIHelper.setVeracity from the object's veracity. bindCard hides the frame for a
     * camera whose veracity, cast to int, is -1.
     */
    private View veracityFrame;
    private ImageView veracityOne;
    private ImageView veracityTwo;
    private ImageView veracityThree;

    /**
     * Holds the model icon loaded from a file. The fifteen feature images below show flag indexes
     * 0 to 14 in updateFeatureIcons; a click on any of them opens the features chooser, and a
     * click on this image opens the model chooser.
     */
    private ImageView radarImage;
    private ImageView radarFeatureOne;
    private ImageView radarFeatureTwo;
    private ImageView radarFeatureThree;
    private ImageView radarFeatureFour;
    private ImageView radarFeatureFive;
    private ImageView radarFeatureSix;
    private ImageView radarFeatureSeven;
    private ImageView radarFeatureEight;
    private ImageView radarFeatureNine;
    private ImageView radarFeatureTen;
    private ImageView radarFeatureEleven;
    private ImageView radarFeatureTwelve;
    private ImageView radarFeatureThirteen;
    private ImageView radarFeatureFourteen;
    private ImageView radarFeatureFifteen;
    /**
     * Bound by updateWarnings to bits 14 and 15 of the object's flags.
     */
    private TextView warningTextOne;
    private TextView warningTextTwo;
    /**
     * Bound by updateRecentStatus to flag bits 0x100000 and 0x200000.
     */
    private TextView updateStatusText;
    private ImageView updateStatusImage;

    /**
     * Shown only while a pending camera edit differs from the object. During a send its label is
     * cleared and sendProgress is shown.
     */
    private TextView sendCorrection;
    private ProgressBar sendProgress;

    /**
     * Корневой View для обычного отображения
     */
    private View commonPreview;

    private TextView commonTitleType;
    private TextView commonTitle;
    private TextView commonSecondaryTitle;
    private TextView commonSubtitle;
    /**
     * The direction frame is hidden for cameras. The distance text and pointer start hidden and
     * appear once a location or heading arrives for an object that is not the user's own position.
     */
    private View directionFrame;
    private TextView straightDistance;
    private DirectionPointer directionPointer;
    private TextView commonAddress;

    private Toolbar toolbar;

    /**
     * Made visible only when the capture type is 4.
     */
    private View ratingContainer;
    private RatingBar ratingBar;
    private TextView ratingAverage;
    private TextView ratingCount;

    /**
     * Written only by updateAssetStatus, while the tracked asset is downloading or queued.
     */
    private DownloaderStatusIcon downloaderStatusIcon;
    private TextView statusText;
    private TextView coordinatesText;

    /**
     * The asset whose download events the callback follows. When null, refreshAssetStatus returns
     * at once. A non-zero pendingFlag makes a download that is no longer in progress post
     * clearPreview.
     */
    private WebAssetUnit webAssetUnit;
    private int pendingFlag;

    /**
     * Kept in a field so that the instance passed to observe in onStart is the same one removed in
     * onStop; a new method reference each time would not match and would stay registered.
     */
    private final Observer<ReviewSummary> ratingObserver = this::updateRating;

    /**
     * The list order sets the cycle for a click on the coordinates, DMS then decimal then DMS
     * again. A long click offers every format in this list for copying.
     */
    private static final List<CoordinatesFormat> coordinateFormats = Arrays.asList(
            CoordinatesFormat.LatLonDMS,
            CoordinatesFormat.LatLonDecimal
    );

    /**
     * Header texts toggle the card state, and the coordinates frame cycles the display format.
     * Clicks from views with other ids do nothing.
     */
    @Override
    public void onClick(View view) {
        Context context = requireContext();
        int viewId = view.getId();

        if (viewId == R.id.title
                || viewId == R.id.secondary_title
                || viewId == R.id.common_address) {
            observer.onCardPageRequestToggleState();
        } else if (viewId == R.id.ll__add_organisation) {
            onAddOrganisation();
        } else if (viewId == R.id.ll__place_add) {
            onAddPlace();
        } else if (viewId == R.id.card_coords_frame) {
            // Trace: decimal sits at index 1, (1 + 1) % 2 = 0, so the next format is DMS. A format
            // missing from the list gives indexOf -1, (−1 + 1) % 2 = 0, which also starts at DMS.
            int currentIndex = coordinateFormats.indexOf(coordinateFormat);
            int nextIndex = (currentIndex + 1) % coordinateFormats.size();
            coordinateFormat = coordinateFormats.get(nextIndex);
            // Saved as its code so that onViewCreated restores the same format on the next view.
            NavApplication.prefs()
                    .edit()
                    .putInt("coordinates_format", coordinateFormat.getCode())
                    .apply();
            updateCoordinatesText();
        } else if (viewId == R.id.direction_frame) {
            onDirectionClick();
        }
    }

    private void onDirectionClick() {
    }

    private void onAddOrganisation() {
    }

    private void onAddPlace() {
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater,
            @Nullable
            ViewGroup container,
            @Nullable
            Bundle savedInstanceState
    ) {
        // Scoped to the activity, so every fragment of the activity that asks for this class gets
        // the same instance and therefore the same captured object and review summary.
        viewModel = new ViewModelProvider(requireActivity()).get(CardPageViewModel.class);
        return inflater.inflate(R.layout.lay_card_page_view, container, false);
    }

    /**
     * Result of the features chooser, routed here because openFeaturesChooser registers this
     * fragment first. For a camera the flags only become pending for a correction; for capture
     * type 3 they are applied at once.
     */
    @Override
    public void onFeaturesChoose(int flags) {
        if (isCamera) {
            // Icons are redrawn only when the choice differs from what is already pending, so
            // choosing the same set again costs nothing.
            if (pendingFlags == -1 || flags != pendingFlags) {
                pendingFlags = flags;
                updateFeatureIcons(pendingFlags);
            }
            // Runs even when nothing changed, so that choosing the original flags again hides the
            // send button.
            updateCorrectionButton();
        } else if (isMobileCapture){
            if (pendingFlags == -1 || flags != pendingFlags) {
                pendingFlags = flags;
                // A capture type 3 object is written straight into the native engine at the
                // captured object and folder index, then into the in-memory object and the
                // profile. No correction is sent for it.
                NavigationEngine.nativeSetMapObjectFlags(
                        NavigationEngine.nativeGetCapturedObjectIndex(),
                        NavigationEngine.nativeGetCapturedFolderIndex(),
                        flags);
                capturedObject.getObject().setFlags(flags);
                saveProfileObject(capturedObject.getObject());
                updateFeatureIcons(pendingFlags);
            }
        }

    }

    /**
     * Result of the limit chooser. Camera choices become pending; capture type 3 choices are
     * applied at once.
     */
    @Override
    public void onLimitChoose(int limit) {
        if (isCamera) {
            // -1 and 0 are not treated as a choice; only the button is refreshed.
            if (limit != -1 && limit != 0) {
                // Skips only when the choice equals both the saved limit and the pending one.
                // Example: saved 60, pending 60, chosen 60 is skipped; pending -1, chosen 60 sets
                // pendingLimit to 60, and the button then stays hidden because 60 equals the saved
                // limit.
                if (!(capturedObject.getObject().getLimit() == limit
                        && capturedObject.getObject().getLimit() == pendingLimit)) {
                    pendingLimit = limit;

                    updateLimit(limit);
                }
                updateCorrectionButton();
            } else {
                updateCorrectionButton();
            }
        } else if (isMobileCapture){
            if (limit != -1 && limit != 0) {
                if (!(capturedObject.getObject().getLimit() == limit
                        && capturedObject.getObject().getLimit() == pendingLimit)) {
                    pendingLimit = limit;

                    updateLimit(limit);

                    // The value goes to the native engine, then to the in-memory object, and then
                    // to the profile, so all three agree after the change.
                    NavigationEngine.nativeSetMapObjectLimit(
                            NavigationEngine.nativeGetCapturedObjectIndex(),
                            NavigationEngine.nativeGetCapturedFolderIndex(),
                            limit);
                    capturedObject.getObject().setLimit(limit);
                    saveProfileObject(capturedObject.getObject());
                }
            }
        }
    }

    /**
     * Copies the text under the pressed view. Header texts and the address give one entry. The
     * coordinates frame gives one entry for each format that native code could format.
     */
    @Override
    public boolean onLongClick(View view) {
        List<String> textList = new ArrayList<>();

        int viewId = view.getId();
        if (viewId == R.id.title) {
            String text = commonTitle.getText().toString();
            textList.add(text);
        } else if (viewId == R.id.secondary_title) {
            String text = commonSecondaryTitle.getText().toString();
            textList.add(text);
        } else if (viewId == R.id.common_address) {
            String text = commonAddress.getText().toString();
            textList.add(text);
        } else if (viewId == R.id.card_coords_frame) {
            double lat = capturedObject.getLat();
            double lon = capturedObject.getLon();
            for (CoordinatesFormat format : coordinateFormats) {
                String coordinates = NavigationEngine.nativeFormatCoordinates(
                        lon,
                        lat,
                        format.getCode()
                );
                // A format that the engine cannot produce is left out, so the list may end up with
                // one entry or none.
                if (coordinates != null) {
                    textList.add(coordinates);
                }
            }
        }

        Context context = requireContext();
        // Exactly one entry is copied at once. Any other count, including an empty list from an
        // unknown view, goes to the copy menu.
        if (textList.size() == 1) {
            SheetStateHelper.copyText(context, rootView, textList.get(0));
        } else {
            SheetStateHelper.showCopyMenu(context, view, textList);
        }

        // Returning true consumes the long click, so no ordinary click is delivered for the same
        // press.
        return true;
    }

    /**
     * Result of the model chooser. Camera choices become pending; capture type 3 choices are
     * stored at once. -1 and 0 are not treated as a choice.
     */
    @Override
    public void onModelChoose(int modelId) {
        if (isCamera) {
            if (modelId != -1 && modelId != 0) {
                int current = getCurrentModelId();
                // Skips when the choice equals the current model and that model is already
                // pending. Example: current 7, pending -1, chosen 7 sets pending to 7, and the
                // button stays hidden because 7 equals the current model.
                if (!(current == modelId && pendingModelId == current)) {
                    pendingModelId = modelId;

                    updateModelIcon(pendingModelId, capturedObject.getObject().getRecordSubType());
                    updateModelName(pendingModelId, capturedObject.getObject().getRecordSubType());
                }
                updateCorrectionButton();
            } else {
                updateCorrectionButton();
            }
        } else if (isMobileCapture){
            if (modelId != -1 && modelId != 0) {
                int current = getCurrentModelId();
                if (!(current == modelId && pendingModelId == current)) {
                    pendingModelId = modelId;

                    updateModelIcon(pendingModelId, capturedObject.getObject().getRecordSubType());
                    updateModelName(pendingModelId, capturedObject.getObject().getRecordSubType());

                    // Stored in the in-memory object before the native call and the profile save,
                    // so getCurrentModelId returns the new id from here on.
                    capturedObject.getObject().setModelId(pendingModelId);

                    NavigationEngine.nativeSetMapObjectModelId(
                            NavigationEngine.nativeGetCapturedObjectIndex(),
                            NavigationEngine.nativeGetCapturedFolderIndex(),
                            pendingModelId);

                    saveProfileObject(capturedObject.getObject());
                }
            }
        }
    }

    /**
     * Both LiveData objects are observed with the activity as lifecycle owner, so they would
     * outlive this fragment's stop if onStop did not remove them. LiveData hands over its latest
     * value once the owner is active, so onChanged can run here with views that onViewCreated has
     * already found.
     */
    @Override
    public void onStart() {
        super.onStart();

        viewModel.getCapturedObject().observe(requireActivity(), this);
        viewModel.getReviewSummary().observe(requireActivity(), ratingObserver);

        // Registers this fragment for updateLocation and updateHeading. onStop pairs this call
        // with removeObserver.
        LocationAnalyzer.INSTANCE.addObserver(this, false);
    }

    @Override
    public void onStop() {
        super.onStop();

        viewModel.getCapturedObject().removeObserver(this);
        viewModel.getReviewSummary().removeObserver(ratingObserver);

        LocationAnalyzer.INSTANCE.removeObserver(this);

        clearPreview();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the format saved by a click on the coordinates; decimal is used when nothing
        // was saved.
        coordinateFormat = CoordinatesFormat.fromCode(
                NavApplication
                        .prefs()
                        .getInt("coordinates_format", CoordinatesFormat.LatLonDecimal.getCode())
        );

        // The same parent object serves as both the card observer and the details observer, and
        // both casts need it to implement the matching interface.
        Fragment fragment = getParentFragment();
        observer = (CardPageViewObserver) fragment;
        detailsObserver = (CardPagePagerFragment.CardPageViewDetailsObserver) fragment;

        // сохраняем корневой View.
        rootView = view;

        // нажатие на корневой View переключает состояние карты.
        view.setOnClickListener(this::onToggleClick);

        // Reports height changes to the parent through onLayoutChanged, including the first layout
        // after onChanged ran at height 0.
        rootView.addOnLayoutChangeListener(this::onLayoutChanged);

        // получаем фрейм, используемый для вёрстки.
        previewFrame = rootView.findViewById(R.id.preview_frame);

        // получаем корневой View для отображения камеры.
        radarPreview = rootView.findViewById(R.id.radar_preview);
        // получаем заголовок типа обьекта на камере.
        radarTitleType = radarPreview.findViewById(R.id.titleType);
        // получаем заголовок обьекта на камере.
        radarTitle = radarPreview.findViewById(R.id.title);

        // The radar preview has its own share and close buttons, with handlers that differ from
        // those of the common preview's buttons with the same ids.
        MaterialButton shareButton = radarPreview.findViewById(R.id.share_button);
        shareButton.setOnClickListener(this::onShareClick);

        MaterialButton closeButton = radarPreview.findViewById(R.id.close_button);
        closeButton.setOnClickListener(this::onPreviewCloseClick);

        signFrame = radarPreview.findViewById(R.id.sign_frame);
        signImage = radarPreview.findViewById(R.id.sign);
        signValue = radarPreview.findViewById(R.id.sign_value);

        veracityFrame = radarPreview.findViewById(R.id.veracity_frame);
        veracityOne = radarPreview.findViewById(R.id.veracity_one);
        veracityTwo = radarPreview.findViewById(R.id.veracity_two);
        veracityThree = radarPreview.findViewById(R.id.veracity_three);

        radarImage = radarPreview.findViewById(R.id.radar_image);
        // The model image opens the model chooser, and every feature image opens the same features
        // chooser.
        radarImage.setOnClickListener(this::onRadarImageClick);
        radarFeatureOne = radarPreview.findViewById(R.id.radar_feature_one);
        radarFeatureOne.setOnClickListener(this::onRadarFeatureOneClick);
        radarFeatureTwo = radarPreview.findViewById(R.id.radar_feature_two);
        radarFeatureTwo.setOnClickListener(this::onRadarFeatureTwoClick);
        radarFeatureThree = radarPreview.findViewById(R.id.radar_feature_three);
        radarFeatureThree.setOnClickListener(this::onRadarFeatureThreeClick);
        radarFeatureFour = radarPreview.findViewById(R.id.radar_feature_four);
        radarFeatureFour.setOnClickListener(this::onRadarFeatureFourClick);
        radarFeatureFive = radarPreview.findViewById(R.id.radar_feature_five);
        radarFeatureFive.setOnClickListener(this::onRadarFeatureFiveClick);
        radarFeatureSix = radarPreview.findViewById(R.id.radar_feature_six);
        radarFeatureSix.setOnClickListener(this::onFeatureSixClick);
        radarFeatureSeven = radarPreview.findViewById(R.id.radar_feature_seven);
        radarFeatureSeven.setOnClickListener(this::onFeatureSevenClick);
        radarFeatureEight = radarPreview.findViewById(R.id.radar_feature_eight);
        radarFeatureEight.setOnClickListener(this::onFeatureEightClick);
        radarFeatureNine = radarPreview.findViewById(R.id.radar_feature_nine);
        radarFeatureNine.setOnClickListener(this::onFeatureNineClick);
        radarFeatureTen = radarPreview.findViewById(R.id.radar_feature_ten);
        radarFeatureTen.setOnClickListener(this::onFeatureTenClick);
        radarFeatureEleven = radarPreview.findViewById(R.id.radar_feature_eleven);
        radarFeatureEleven.setOnClickListener(this::onFeatureElevenClick);
        radarFeatureTwelve = radarPreview.findViewById(R.id.radar_feature_twelve);
        radarFeatureTwelve.setOnClickListener(this::onFeatureTwelveClick);
        radarFeatureThirteen = radarPreview.findViewById(R.id.radar_feature_thirteen);
        radarFeatureThirteen.setOnClickListener(this::onFeatureThirteenClick);
        radarFeatureFourteen = radarPreview.findViewById(R.id.radar_feature_fourteen);
        radarFeatureFourteen.setOnClickListener(this::onFeatureFourteenClick);
        radarFeatureFifteen = radarPreview.findViewById(R.id.radar_feature_fifteen);
        radarFeatureFifteen.setOnClickListener(this::onFeatureFifteenClick);

        warningTextOne = radarPreview.findViewById(R.id.warning_text_one);
        warningTextTwo = radarPreview.findViewById(R.id.warning_text_two);

        updateStatusText = radarPreview.findViewById(R.id.update_status_text);
        updateStatusImage = radarPreview.findViewById(R.id.update_status_image);

        //sendCorrection кнопка отправки поправок
        sendCorrection = radarPreview.findViewById(R.id.send_correction);
        //отправка поправок по нажатию кнопки
        sendCorrection.setOnClickListener(this::onSendCorrectionClick);
        //индикатор отправки поправок
        sendProgress = radarPreview.findViewById(R.id.send_progress);

        // получаем корневой View для обычного отображения.
        commonPreview = rootView.findViewById(R.id.common_preview);

        // Common preview views. The same ids exist in the radar preview, so these lookups go
        // through commonPreview.
        commonTitleType = commonPreview.findViewById(R.id.titleType);

        commonTitle = commonPreview.findViewById(R.id.title);
        // Click toggles the card through onClick, and a long click copies the text through
        // onLongClick. The secondary title and the address are wired the same way.
        commonTitle.setOnLongClickListener(this);
        commonTitle.setOnClickListener(this);

        commonSecondaryTitle = commonPreview.findViewById(R.id.secondary_title);
        commonSecondaryTitle.setOnLongClickListener(this);
        commonSecondaryTitle.setOnClickListener(this);

        toolbar = rootView.findViewById(R.id.toolbar);

        commonSubtitle = commonPreview.findViewById(R.id.common_subtitle);
        directionFrame = commonPreview.findViewById(R.id.direction_frame);
        straightDistance = commonPreview.findViewById(R.id.straight_distance);
        directionPointer = commonPreview.findViewById(R.id.direction);

        // Hidden until updateDistance or updateHeading has a location to work with.
        UIHelper.hide(straightDistance);
        UIHelper.hide(directionPointer);

        directionFrame.setOnClickListener(this);

        commonAddress = commonPreview.findViewById(R.id.common_address);
        commonAddress.setOnLongClickListener(this);
        commonAddress.setOnClickListener(this);

        // A click cycles the coordinate format and a long click copies the coordinates. The text
        // view inside is what updateCoordinatesText writes.
        View coordinatesFrame = commonPreview.findViewById(R.id.card_coords_frame);
        coordinatesFrame.setOnClickListener(this);
        coordinatesFrame.setOnLongClickListener(this);
        coordinatesText = coordinatesFrame.findViewById(R.id.card_coords_text);

        // Shares the whole map object, unlike the radar preview's share, which also passes a model
        // id.
        MaterialButton commonShareButton = commonPreview.findViewById(R.id.share_button);
        commonShareButton.setOnClickListener(this::onShareObjectClick);

        MaterialButton commonCloseButton = commonPreview.findViewById(R.id.close_button);
        commonCloseButton.setOnClickListener(this::onHeaderCloseClick);

        ratingContainer = commonPreview.findViewById(R.id.rating_container);
        ratingBar = commonPreview.findViewById(R.id.rating_bar);
        ratingAverage = commonPreview.findViewById(R.id.rating_average);
        ratingCount = commonPreview.findViewById(R.id.rating_count);
    }

    /**
     * Fills the rating views from the star counts. Without a summary or a captured object it
     * resets them to zero and "no rating".
     */
    public void updateRating(ReviewSummary reviewSummary) {
        if (reviewSummary == null || capturedObject == null) {
            ratingBar.setRating(0);
            ratingCount.setText(R.string.rating_no);
            UIHelper.hide(ratingAverage);
            return;
        }

        // For any capture type other than 4 the views are left as they are; bindCard has already
        // hidden the container for those types.
        if (capturedObject.getCaptureType() != 4) {
            return;
        }

        int stars5 = reviewSummary.getFiveStarCount();
        int stars4 = reviewSummary.getFourStarCount();
        int stars3 = reviewSummary.getThreeStarCount();
        int stars2 = reviewSummary.getTwoStarCount();
        int stars1 = reviewSummary.getOneStarCount();

        int count = stars1 + stars2 + stars3 + stars4 + stars5;

        if (count == 0) {
            animateRating(0);
            ratingCount.setText(R.string.rating_no);
            UIHelper.hide(ratingAverage);
        } else {
            // Weighted mean of the star counts. Example: two five-star and one three-star review
            // give (3 + 10) / 3 ≈ 4.33, shown as "4.3".
            float averageRating = (float) (stars1 + stars2 * 2 + stars3 * 3 + stars4 * 4 + stars5 * 5) / count;
            animateRating(averageRating);
            UIHelper.show(ratingAverage);
            // String.format without a locale uses the default one, so the decimal separator
            // follows the device language.
            ratingAverage.setText(String.format("%.1f", averageRating));
            ratingCount.setText(StringHelper.formatReviewCount(ratingCount.getContext(), count));
        }
    }

    /**
     * Runs for each new value of the captured object. A null value is ignored and the previous
     * card stays.
     */
    @Override
    public void onChanged(CapturedObject capturedObject) {
        if (capturedObject != null) {
            if (this.capturedObject != null) {
                // clearPreview runs only when the new object is not equal to the one already
                // shown.
                if (!capturedObject.getObject().equalsWith(this.capturedObject.getObject())) {
                    clearPreview();
                }
            }

            // очищаем последнее состояние.
            resetState();

            // сбрасываем переменные только если другой обьект
            boolean needToClear = false;

            // если объект ещё не байнден
            if (this.capturedObject == null) {
                // On the first bind no pending edits can belong to another object, so they are
                // cleared.
                needToClear = true;
            } else {
                // проверка на null для объекта состояния

                // если хотя бы одно состояние нельзя считать валидным, не сбрасываем.
                if (this.capturedObject.getObject() == null || capturedObject.getObject() == null) {
                    // When either object is missing, the pending edits are kept rather than
                    // compared.
                    needToClear = false;
                } else {
                    // проверяем по индексу, что это действительно другой обьект
                    needToClear = (this.capturedObject.getObject().getExternalId() != capturedObject.getObject().getExternalId());
                }
            }

            // если отличается хотя бы в одном, требуем сбросить состояние.
            if (needToClear) {
                // -1 means nothing is pending for model, limit or flags; bindCard and
                // updateCorrectionButton both rely on it.
                pendingModelId = -1;
                pendingLimit = -1;
                pendingFlags = -1;
            }

            // сохраняем состояние.
            this.capturedObject = capturedObject;

            // обновляем карту нового обьекта
             refreshCard();

            // Before the first layout the root height is 0, so the parent is not told;
            // onLayoutChanged reports once the height is known.
            if (rootView.getHeight() > 0) {
                observer.onCardPageContentChanged(previewFrame.getHeight(), rootView.getHeight());
            }
        }
    }

    /**
     * Turns the pointer toward the object relative to the heading. It is hidden for the user's own
     * position or when no location is known.
     */
    @Override
    public void updateHeading(double heading) {
        if (capturedObject == null || capturedObject.getObject().isMyPosition()) {
            UIHelper.hide(directionPointer);
            return;
        }

        Location location = LocationAnalyzer.INSTANCE.getLastLocation();
        if (location == null) {
            UIHelper.hide(directionPointer);
            return;
        }

        // угол направления на обьект относительно текущего курса, приведённый к диапазону от -PI до PI.
        double angle =
                Math.atan2(
                        capturedObject.getLon() - location.getLongitude(),
                        capturedObject.getLat() - location.getLatitude()
                ) - heading + Math.PI * 3;
        // Example, if heading is in radians within 0 to 2π: object due north (atan2 = 0) and
        // heading π/2 give 0 − π/2 + 3π = 2.5π, then 2.5π % 2π = 0.5π, minus π gives −π/2. Adding
        // 3π keeps the sum non-negative for such headings, so Java's % stays positive.
        angle = angle % (2 * Math.PI) - Math.PI;

        UIHelper.show(directionPointer);
        directionPointer.setAngle(angle);
    }

    @Override
    public void updateLocation(Location location) {
        // Ignored until an object has been bound.
        if (capturedObject == null) return;

        if (capturedObject.getObject().isMyPosition()) {
            updateMyPositionInfo(location);
        } else {
            updateDistance(location);
        }
    }

    @Override
    public void errorLocation(int locationState) {
    }

    /**
     * Shows one icon for each feature flag index from 0 to 14 on the fifteen images, and puts a
     * plus icon on the first image when none of them shows anything.
     */
    private void updateFeatureIcons(int featuresFlags) {
        boolean lastIndexisSet = bindFeatureIcon(radarFeatureOne, featuresFlags, 0);
        // bindFeatureIcon is on the left of ||, so it runs for every image; with the order
        // reversed, short-circuiting would skip binding once one icon was set.
        lastIndexisSet = bindFeatureIcon(radarFeatureTwo, featuresFlags, 1) || lastIndexisSet;
        lastIndexisSet = bindFeatureIcon(radarFeatureThree, featuresFlags, 2) || lastIndexisSet;
        lastIndexisSet = bindFeatureIcon(radarFeatureFour, featuresFlags, 3) || lastIndexisSet;
        lastIndexisSet = bindFeatureIcon(radarFeatureFive, featuresFlags, 4) || lastIndexisSet;
        lastIndexisSet = bindFeatureIcon(radarFeatureSix, featuresFlags, 5) || lastIndexisSet;
        lastIndexisSet = bindFeatureIcon(radarFeatureSeven, featuresFlags, 6) || lastIndexisSet;
        lastIndexisSet = bindFeatureIcon(radarFeatureEight, featuresFlags, 7) || lastIndexisSet;
        lastIndexisSet = bindFeatureIcon(radarFeatureNine, featuresFlags, 8) || lastIndexisSet;
        lastIndexisSet = bindFeatureIcon(radarFeatureTen, featuresFlags, 9) || lastIndexisSet;
        lastIndexisSet = bindFeatureIcon(radarFeatureEleven, featuresFlags, 10) || lastIndexisSet;
        lastIndexisSet = bindFeatureIcon(radarFeatureTwelve, featuresFlags, 11) || lastIndexisSet;
        lastIndexisSet = bindFeatureIcon(radarFeatureThirteen, featuresFlags, 12) || lastIndexisSet;
        lastIndexisSet = bindFeatureIcon(radarFeatureFourteen, featuresFlags, 13) || lastIndexisSet;

        // The fifteenth icon is bound first, so it is always updated. Example: flags 0 hides all
        // fifteen, and the first image then shows the plus icon, which still opens the chooser.
        if (!bindFeatureIcon(radarFeatureFifteen, featuresFlags, 14) && !lastIndexisSet) {
            showPlusIcon(radarFeatureOne);
        }
    }

    /**
     * Bit 14 (0x4000) and bit 15 (0x8000) each control one warning line. A hidden line has its
     * text set to an empty string.
     */
    private void updateWarnings(int flags) {
        boolean preWarning = (flags & (1 << 14)) != 0;
        boolean wrongWarning = (flags & (1 << 15)) != 0;

        UIHelper.showIf(preWarning, warningTextOne);
        String warningOne = (preWarning ? getString(R.string.hz_feature_text_not_working) : "");
        warningTextOne.setText(warningOne);

        UIHelper.showIf(wrongWarning, warningTextTwo);
        String warningTwo = (wrongWarning ? getString(R.string.hz_feature_text_wrong) : "");
        warningTextTwo.setText(warningTwo);
    }

    /**
     * Bits 20 (0x100000) and 21 (0x200000) mark a new or an updated object. Both views are shown
     * when either bit is set.
     */
    private void updateRecentStatus(int flags) {
        boolean isNewObject = (flags & 0x100000) != 0;
        boolean isUpdatedObject = (flags & 0x200000) != 0;

        UIHelper.showIf(isNewObject || isUpdatedObject, updateStatusText);
        UIHelper.showIf(isNewObject || isUpdatedObject, updateStatusImage);

        // When both bits are set, the "new" text and icon win. When neither is set, the views are
        // hidden and keep their last content.
        if (isNewObject) {
            updateStatusText.setText(getString(R.string.card_object_recent_new));
            updateStatusImage.setImageDrawable(ContextCompat.getDrawable(updateStatusImage.getContext(), R.drawable.ivc_created_new));
            updateStatusImage.setColorFilter(ThemeAttrResolver.getColor(updateStatusImage.getContext(), R.attr.mainGreen));
        } else if (isUpdatedObject) {
            updateStatusText.setText(getString(R.string.card_object_recent_updated));
            updateStatusImage.setImageDrawable(ContextCompat.getDrawable(updateStatusImage.getContext(), R.drawable.ivc_created_updated));
            updateStatusImage.setColorFilter(ThemeAttrResolver.getColor(updateStatusImage.getContext(), R.attr.mainYellow));
        }
    }

    /**
     * Returns whether the flag index had an icon. The icon is tinted with the day or night colour
     * that the native engine currently reports.
     */
    boolean bindFeatureIcon(ImageView imageView, int flags, int flagIndex) {
        int icon = UIHelper.getFeatureIcon(flags, flagIndex);

        if (icon != 0) {
            UIHelper.show(imageView);
            imageView.setColorFilter(getResources().getColor(NavigationEngine.nativeIsNight() ? R.color.mainTextMiddleNight : R.color.mainTextMiddle));
            imageView.setImageResource(icon);

            return true;
        } else {
            UIHelper.hide(imageView);
            return false;
        }
    }

    private void clearPreview() {
    }

    private void resetState() {
    }

    /**
     * bindCard runs first because it sets isCamera and isMobileCapture, which later calls such as
     * getCurrentModelId depend on.
     */
    private void refreshCard() {
        bindCard();
        updateCoordinatesText();

        // Update location
        Location location = LocationAnalyzer.INSTANCE.getLastLocation();
        // The user's own position shows its coordinates and no distance. Other objects show their
        // distance, which is hidden when there is no last location yet.
        if (capturedObject.getObject().isMyPosition()) {
            updateMyPositionInfo(location);
        } else {
            updateDistance(location);
        }
    }

    /**
     * Установить заданное значение рейтинга
     *
     * @param valueAnimator объект ValueAnimator, используемый для получения значения
     */
    private void setAnimatedRating(@NonNull ValueAnimator valueAnimator) {
        // The animator was built with ofFloat, so every animated value is a Float.
        float value = (float) valueAnimator.getAnimatedValue();
        ratingBar.setRating(value);
    }

    /**
     * Анимировать получение нового рейтинга начиная с текущего значения
     */
    public void animateRating(float newRating) {
        // Zero is set immediately, so a reset to "no rating" does not animate down.
        if (newRating == 0f) {
            ratingBar.setRating(newRating);
            return;
        }

        // Starts from the rating currently shown. Example: from 0 to 4.3 the bar moves through
        // intermediate values for 500 ms, one setAnimatedRating call per frame.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(ratingBar.getRating(), newRating);
        valueAnimator.setDuration(500);

        valueAnimator.addUpdateListener(this::setAnimatedRating);

        valueAnimator.start();
    }

    /**
     * Chooses the layout and fills the header for the bound object. It also sets isCamera and
     * isMobileCapture, which the choosers, the choice callbacks and the correction logic read
     * afterwards.
     */
    private void bindCard() {
        isCamera = UIHelper.isCameraType(capturedObject.getObject().getMapObjectType());
        isMobileCapture = capturedObject.getCaptureType() == 3;

        // Exactly one of the two previews is visible; a camera type takes the radar preview
        // whatever its capture type.
        UIHelper.showIf(isCamera || isMobileCapture, radarPreview);
        UIHelper.showIf(!isCamera && !isMobileCapture, commonPreview);

        UIHelper.showIf(capturedObject.getCaptureType() == 4, ratingContainer);

        // The title colour is set on every bind because the capture type 3 branch can leave the
        // shared view in the accent colour.
        if (isCamera) {
            radarTitleType.setTextColor(ThemeAttrResolver.getColor(radarTitleType.getContext(), R.attr.mainTextLow));

            String companyName = capturedObject.getObject().getName();
            int modelIconId = getCurrentModelId();

            // The displayed name falls back from the object's name to the operator, and to the
            // brand when the operator is empty.
            if (TextUtils.isEmpty(companyName)) {
                companyName = TextUtils.isEmpty(capturedObject.getMeta().getOperator()) ? capturedObject.getMeta().getBrand() : capturedObject.getMeta().getOperator();
            }

            // Without any name, the record type name becomes the title and no model name is shown.
            if (TextUtils.isEmpty(companyName)) {
                UIHelper.hide(radarTitleType);
                UIHelper.setTextOrHide(radarTitle, getString(RecordTypeHelper.getRecordTypeNameResource(capturedObject.getObject().getMapObjectType(), capturedObject.getObject().getRecordSubType())));
            } else {
                UIHelper.setTextOrHide(radarTitleType, getString(RecordTypeHelper.getRecordTypeNameResource(capturedObject.getObject().getMapObjectType(), capturedObject.getObject().getRecordSubType())));
                // When a model is pending, its name and icon set by onModelChoose stay on screen
                // instead of the saved model's.
                if (pendingModelId == -1) {
                    updateModelName(modelIconId, capturedObject.getObject().getRecordSubType());
                    updateModelIcon(modelIconId, capturedObject.getObject().getRecordSubType());
                }
            }

            // A veracity of -1 hides the three veracity images; any other value is passed to
            // setVeracity as an int.
            boolean showVeracity = ((int) capturedObject.getObject().getVeracity()) != -1 && isCamera;
            UIHelper.showIf(showVeracity, veracityFrame);
            if (showVeracity) {
                UIHelper.setVeracity(veracityOne, veracityTwo, veracityThree, (int) capturedObject.getObject().getVeracity());
            }

            // Flags and limit are redrawn from the object only when no edit is pending, so a
            // refresh of the same object keeps the user's unsent choices visible.
            if (pendingFlags == -1) {
                updateFeatureIcons(capturedObject.getObject().getFlags());
                updateWarnings(capturedObject.getObject().getFlags());
                updateRecentStatus(capturedObject.getObject().getFlags());
            }

            if (pendingLimit == -1) {
                updateLimit(capturedObject.getObject().getLimit());
            }

            signFrame.setOnClickListener(this::onCapturedSignClick);
        } else if (isMobileCapture) {
            String companyName = capturedObject.getObject().getName();
            int modelIconId = getCurrentModelId();

            if (TextUtils.isEmpty(companyName)) {
                companyName = TextUtils.isEmpty(capturedObject.getMeta().getOperator()) ? capturedObject.getMeta().getBrand() : capturedObject.getMeta().getOperator();
            }

            if (TextUtils.isEmpty(companyName)) {
                UIHelper.hide(radarTitleType);
                UIHelper.setTextOrHide(radarTitle, getString(RecordTypeHelper.getRecordTypeNameResource(capturedObject.getObject().getMapObjectType(), capturedObject.getObject().getRecordSubType())));
            } else {
                // A named capture type 3 object is labelled as the user's own object, in the
                // accent colour.
                UIHelper.setTextOrHide(radarTitleType, getString(R.string.global_your_own_object));
                radarTitleType.setTextColor(ThemeAttrResolver.getColor(radarTitleType.getContext(), R.attr.colorAccent));
                if (pendingModelId == -1) {
                    updateModelName(modelIconId, capturedObject.getObject().getRecordSubType());
                    updateModelIcon(modelIconId, capturedObject.getObject().getRecordSubType());
                }
            }

            // Capture type 3 objects always show the veracity frame, set to 0.
            UIHelper.showIf(true, veracityFrame);
            UIHelper.setVeracity(veracityOne, veracityTwo, veracityThree, 0);

            if (pendingFlags == -1) {
                updateFeatureIcons(capturedObject.getObject().getFlags());
                updateWarnings(capturedObject.getObject().getFlags());
                updateRecentStatus(capturedObject.getObject().getFlags());
            }

            if (pendingLimit == -1) {
                updateLimit(capturedObject.getObject().getLimit());
            }

            signFrame.setOnClickListener(this::onMobileSignClick);
        } else {
            // для обычных обьектов в качестве основного заголовка используем имя обьекта.
            String name = capturedObject.getObject().getName();
            // Same fallback chain as for cameras: name, then operator, then brand.
            if (TextUtils.isEmpty(name)) {
                name = TextUtils.isEmpty(capturedObject.getMeta().getOperator()) ? capturedObject.getMeta().getBrand() : capturedObject.getMeta().getOperator();
            }

            if (TextUtils.isEmpty(name)) {
                UIHelper.hide(commonTitleType);
                UIHelper.setTextOrHide(commonTitle, getString(RecordTypeHelper.getRecordTypeNameResource(capturedObject.getObject().getMapObjectType(), capturedObject.getObject().getRecordSubType())));
            } else {
                UIHelper.setTextOrHide(commonTitleType, getString(RecordTypeHelper.getRecordTypeNameResource(capturedObject.getObject().getMapObjectType(), capturedObject.getObject().getRecordSubType())));
                UIHelper.setTextOrHide(commonTitle, name);
            }
        }

        // Rating views start from zero on each bind; they get values again only when updateRating
        // runs. The secondary title and subtitle are always hidden here.
        ratingBar.setRating(0);
        ratingCount.setText(R.string.rating_no);
        UIHelper.hide(ratingAverage);
        UIHelper.hide(commonSecondaryTitle);
        UIHelper.hide(commonSubtitle);

        // The direction frame shows for capture type 3 and common objects, not for cameras.
        UIHelper.showIf(!isCamera, directionFrame);

        UIHelper.setTextOrHide(commonAddress, capturedObject.getMeta().getFullAddress());
    }

    /**
     * Shows the limit sign with its number. A limit of zero or less leaves the sign as it was.
     */
    private void updateLimit(int limit) {
        if (limit > 0) {
            UIHelper.show(signFrame);

            ViewTreeObserver viewTreeObserver = signImage.getViewTreeObserver();
            if (viewTreeObserver.isAlive()) {
                // The background is applied after the next layout pass. The listener removes
                // itself on its first call, so each updateLimit call applies it once.
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewTreeObserver vto = signFrame.getViewTreeObserver();
                        if (vto.isAlive()) {
                            vto.removeOnGlobalLayoutListener(this);
                        }

                        HazardState.HazardSign.setImageBackground(
                                signImage,
                                2,
                                false,
                                ExcessState.NO_EXCESS
                        );
                    }
                });
            }

            signValue.setText(String.valueOf(limit));
        }
    }

    /**
     * Loads the model icon from the file path for this sub type and model. When the file cannot be
     * turned into a drawable, createFromPath gives null and the image is hidden.
     */
    private void updateModelIcon(int modelId, int recordSubType) {
        String modelIconFilePath = CameraModelHelper.getModelIconPath(recordSubType, modelId);
        Drawable icon = Drawable.createFromPath(modelIconFilePath);

        UIHelper.showIf(icon != null, radarImage);
        if (icon != null) {
            radarImage.setImageDrawable(icon);
        }
    }

    /**
     * A name resource of 0 passes null to setTextOrHide instead of a model name.
     */
    private void updateModelName(int modelId, int recordSubType) {
        int modelNameId = CameraModelHelper.getModelNameResource(capturedObject.getObject().getMapObjectType(), RecordTypeHelper.isMobile(recordSubType), modelId);

        UIHelper.setTextOrHide(radarTitle, (modelNameId == 0 ? null : getString(modelNameId)));
    }

    /**
     * Обновить кнопку коррекции, методы которой : 1) показать её если есть что отправить. 2) скрыть
     * её, если пользователь вернулся к первоначальному состоянию.
     */
    private void updateCorrectionButton() {
        // выясняем текущий индекс модели.
        int modelId = getCurrentModelId();
        // выясняем есть ли толк отображать кнопку отправки поправок.
        boolean isAnythingPending =
                // если флаги изменены и отличаются от первоначальных.
                (pendingFlags != -1 && pendingFlags != capturedObject.getObject().getFlags())
                        // или лимит изменён и отличается от первоначального.
                        || (pendingLimit != -1 && pendingLimit != capturedObject.getObject().getLimit())
                        // или модель изменена и отличается от первоначальной.
                        || (pendingModelId != -1 && pendingModelId != modelId);

        // Example: saved limit 60, pending 80, no other edits, so the button shows; choosing 60
        // again makes pending equal to saved, and the button hides.
        if (isAnythingPending) {
            UIHelper.show(sendCorrection);
        } else {
            UIHelper.hide(sendCorrection);
        }
    }

    /**
     * Получить текущий индекс модели.
     */
    private int getCurrentModelId() {
        // получаем индекс модели.
        if (isCamera) {
            // узнаём, есть ли сохранённая модель
            String name = capturedObject.getObject().getName();

            // пытаемся преобразовать имя в число, которое и является индексом модели.
            try {
                // For cameras the name holds the model id. Example: "12" gives 12, while a null or
                // non-numeric name throws and falls through to -1.
                return Integer.valueOf(name);
            } catch (Exception ignored) {
                // ничего не делаем, потому сейчас будет return -1;.
            }
        } else if (isMobileCapture) {
            // Capture type 3 objects keep the model id in a field of its own. Common objects
            // always get -1.
            return capturedObject.getObject().getModelId();
        }

        return -1;
    }

    private void onHeaderCloseClick(View view) {
        observer.onCardPageRequestClose();
    }

    private void onToggleClick(View view) {
        observer.onCardPageRequestToggleState();
    }

    /**
     * Reports any change in the root view's height to the parent.
     */
    private void onLayoutChanged(
            View view,
            int left,
            int top,
            int right,
            int bottom,
            int oldLeft,
            int oldTop,
            int oldRight,
            int oldBottom
    ) {
        final int newHeight;

        // при изменении высоты уведомляем наблюдателя.
        if (oldBottom - oldTop != (newHeight = bottom - top)) {
            // Reports 0 as the content height, unlike onChanged, which passes the measured root
            // height.
            observer.onCardPageContentChanged(previewFrame.getHeight(), 0);
        }
    }


    private void onPreviewCloseClick(View view) {
        observer.onCardPageRequestClose();
    }

    /**
     * Each click handler below opens a chooser; the chooser's result comes back through the
     * matching on...Choose callback.
     */
    private void onRadarImageClick(View view) {
        openModelChooser();
    }

    private void onRadarFeatureOneClick(View view) {
        openFeaturesChooser();
    }

    private void onRadarFeatureTwoClick(View view) {
        openFeaturesChooser();
    }

    private void onRadarFeatureThreeClick(View view) {
        openFeaturesChooser();
    }

    private void onRadarFeatureFourClick(View view) {
        openFeaturesChooser();
    }

    private void onRadarFeatureFiveClick(View view) {
        openFeaturesChooser();
    }

    private void onFeatureSixClick(View view) {
        openFeaturesChooser();
    }

    private void onFeatureSevenClick(View view) {
        openFeaturesChooser();
    }

    private void onFeatureEightClick(View view) {
        openFeaturesChooser();
    }

    private void onFeatureNineClick(View view) {
        openFeaturesChooser();
    }

    private void onFeatureTenClick(View view) {
        openFeaturesChooser();
    }

    private void onFeatureElevenClick(View view) {
        openFeaturesChooser();
    }

    private void onFeatureTwelveClick(View view) {
        openFeaturesChooser();
    }

    private void onFeatureThirteenClick(View view) {
        openFeaturesChooser();
    }

    private void onFeatureFourteenClick(View view) {
        openFeaturesChooser();
    }

    private void onFeatureFifteenClick(View view) {
        openFeaturesChooser();
    }

    /**
     * Both sign handlers open the same limit chooser; bindCard attaches one or the other according
     * to the object's kind.
     */
    private void onCapturedSignClick(View view) {
        openLimitChooser();
    }

    private void onMobileSignClick(View view) {
        openLimitChooser();
    }

    private void onSendCorrectionClick(View view) {
        submitCorrection();
    }

    /**
     * The shared model id comes from a name made only of digits, as cameras store it. Otherwise it
     * is the object's modelId field. Example: name "15" gives 15, and an empty name gives
     * getModelId().
     */
    private void onShareClick(View view) {
        int modelId = -1;
        String name = capturedObject.getObject().getName();
        if (name != null && !name.isEmpty() && TextUtils.isDigitsOnly(name)) {
            modelId = Integer.parseInt(name);
        } else {
            modelId = capturedObject.getObject().getModelId();
        }

        ShareHelper.shareCamera(getActivity(), capturedObject.getObject(), modelId);
    }

    /**
     * Shares nothing while no object is bound.
     */
    private void onShareObjectClick(View view) {
        if (capturedObject != null && capturedObject.getObject() != null) {
            ShareHelper.shareObject(getActivity(), capturedObject.getObject());
        }
    }

    /**
     * Установить информацию о расстоянии до обьекта.
     */
    private void updateDistance(Location location) {
        // The distance text is visible only while a location is known.
        UIHelper.showIf(location != null, straightDistance);

        if (location == null) {
            // ничего не обновляем.
            return;
        }

        // берём координаты пользователя.
        double userLat = location.getLatitude();
        // GeoUtils.distance takes the user's position first and then the object's. The result is
        // formatted together with its unit.
        double userLon = location.getLongitude();

        // определяем расстояние.
        double distance = GeoUtils.distance(
                userLat,
                userLon,
                capturedObject.getLat(),
                capturedObject.getLon()
        );

        // выводим расстояние.
        straightDistance.setText(DistanceFormatter.formatDistanceWithUnit(getContext(), distance, true));
    }

    /**
     * Установить информацию "Моя позиция".
     */
    private void updateMyPositionInfo(Location location) {
        // The user's own position has no distance or direction, so both are hidden whatever the
        // location.
        UIHelper.hide(straightDistance);
        UIHelper.hide(directionPointer);

        if (location == null) {
            // ничего не обновляем.
            return;
        }

        // The coordinates text is refreshed with each new location for the user's own position.
        updateCoordinatesText();
    }

    /**
     * Opens the model chooser preselected with the pending model, or with the current one when
     * nothing is pending.
     */
    private void openModelChooser() {
        if (capturedObject == null || capturedObject.getObject() == null)
            return;

        Intent modelsIntent = new Intent(getActivity(), ChooseModelsActivity.class);

        int modelId = getCurrentModelId();

        int chosenModelId = pendingModelId;
        // Example: current 7, pending -1, so 7 is passed; pending 9, so 9 is passed.
        if (chosenModelId == -1 || modelId == chosenModelId) {
            chosenModelId = modelId;
        }

        modelsIntent.putExtra("chooseModelId", chosenModelId);
        modelsIntent.putExtra("mobileObjects", RecordTypeHelper.isMobile(capturedObject.getObject().getRecordSubType()));

        // The observer is registered before the launch so that the chooser's result reaches
        // onModelChoose on this fragment.
        ImagePickerHelper.setChooseModelObserver(this);
        ImagePickerHelper.launchChooseModel(modelsIntent);
    }

    private void openLimitChooser() {
        Intent limitIntent = new Intent(getActivity(), ChooseLimitActivity.class);

        int limit = capturedObject.getObject().getLimit();

        int chosenLimit = pendingLimit;
        // Passes the pending limit when there is one, and otherwise the saved limit. The same rule
        // applies to the flags in openFeaturesChooser.
        if (chosenLimit == -1 || limit == chosenLimit) {
            chosenLimit = limit;
        }

        limitIntent.putExtra("chooseLimit", chosenLimit);

        ImagePickerHelper.setChooseLimitObserver(this);
        ImagePickerHelper.launchChooseLimit(limitIntent);
    }

    private void openFeaturesChooser() {
        Intent featuresIntent = new Intent(getActivity(), ChooseFeaturesActivity.class);

        int flags = capturedObject.getObject().getFlags();

        int chosenFlags = pendingFlags;
        if (chosenFlags == -1 || flags == chosenFlags) {
            chosenFlags = flags;
        }

        featuresIntent.putExtra("chooseFeatures", chosenFlags);

        ImagePickerHelper.setChooseFeaturesObserver(this);
        ImagePickerHelper.launchChooseFeatures(featuresIntent);
    }

    /**
     * Sends one correction per call, in the order model, limit, flags. sendCorrectionRequest writes
     * the value into the object before sending, so the success callback's call to this method skips
     * the kind just sent and moves on; a failed send restores the object, so a retry sends it again.
     * When nothing differs, the button and spinner are hidden and the label is restored.
     */
    private void submitCorrection() {

        // Trace: pending model 5 and pending limit 80 on a camera named "7". The first call sends
        // the model and sets the name to "5". On success this method runs again, sees the model as
        // equal, and sends the limit. The third call finds nothing left, hides the button and
        // restores its label.
        int modelId = getCurrentModelId();

        // A current model of -1 means the name carries no model id; a pending model still differs.
        if (pendingModelId != -1 && pendingModelId != modelId) {
            // The name resource is looked up with the object's type and whether its sub type
            // counts as mobile.
            int pendingModelNameId = CameraModelHelper.getModelNameResource(capturedObject.getObject().getMapObjectType(),
                    RecordTypeHelper.isMobile(capturedObject.getObject().getRecordSubType()),
                    pendingModelId);
            // A resource id of 0 means no known name, and the model is named by its id, as the name
            // of a camera carries it.
            String pendingModelName = pendingModelNameId == 0 ? String.valueOf(pendingModelId) : getString(pendingModelNameId);

            String summary = getString(R.string.correction_send_incorrect_model, pendingModelName);

            sendCorrectionRequest(summary, CameraCorrection.CorrectionKind.IncorrectModel, String.valueOf(pendingModelId));

        } else if (pendingLimit != -1 && pendingLimit != capturedObject.getObject().getLimit()) {
            // The summary is the limit label followed by a space and the new number, e.g. "<label>
            // 80".
            String summary = getString(R.string.correction_correct_limit) + " " + pendingLimit;

            sendCorrectionRequest(summary, CameraCorrection.CorrectionKind.RadarLimit, String.valueOf(pendingLimit));

        } else if (pendingFlags != -1 && pendingFlags != capturedObject.getObject().getFlags()) {
            // Flag corrections describe the chosen flags as a label and send no value; the flags
            // themselves travel in the object.
            String summary = formatFlags(pendingFlags);

            sendCorrectionRequest(summary, CameraCorrection.CorrectionKind.BiDirection, null);

        } else {
            UIHelper.hide(sendCorrection);
            UIHelper.hide(sendProgress);
            sendCorrection.setText(R.string.correction_send);
        }
    }

    public String formatFlags(int flags) {
        return UIHelper.buildTypeFilterLabel(getActivity(), flags);
    }

    /**
     * Метод для отправки запроса на корректировку данных по камере
     *
     * @param summary        - текст о том, какую корректировку мы делаем
     * @param correctionKind - вид корректировки
     * @param newValue       - новое значение
     */
    private void sendCorrectionRequest(String summary, CameraCorrection.CorrectionKind correctionKind, String newValue) {
        // The cleared label with the visible spinner marks a send in progress. Failure restores
        // the label, and the last submitCorrection call restores it on success.
        sendCorrection.setText("");
        UIHelper.show(sendProgress);

        MapObject captured = capturedObject.getObject();
        // The sent object carries the new value (a flag correction has no value of its own). The
        // old values are kept so that a failed send can restore them for a retry.
        final String oldName = captured.getName();
        final int oldLimit = captured.getLimit();
        final int oldFlags = captured.getFlags();
        // The name carries the model id for cameras, so setting it makes getCurrentModelId return
        // the sent id and ends the model branch.
        if (correctionKind == CameraCorrection.CorrectionKind.IncorrectModel) {
            captured.setName(newValue);
        } else if (correctionKind == CameraCorrection.CorrectionKind.RadarLimit) {
            captured.setLimit(Integer.parseInt(newValue));
        } else if (correctionKind == CameraCorrection.CorrectionKind.BiDirection) {
            captured.setFlags(pendingFlags);
        }
        // Address and road speed limit are looked up at the object's first coordinate; the native
        // calls take longitude before latitude.
        MapObjectCoord mapObjectCoord = captured.getCoords()[0];
        MapRoad mapRoad = NavigationEngine.nativeGetNearestRoad(mapObjectCoord.getLon(), mapObjectCoord.getLat());
        MapAddress nativeGeocodePoint = NavigationEngine.nativeGeocodePoint(mapObjectCoord.getLon(), mapObjectCoord.getLat());

        // The request carries the edited object, the summary, the address, the nearest road's
        // speed limit, the kind and the new value.
        AppProfile.INSTANCE.sendCameraCorrection(getActivity(), captured, summary,
                nativeGeocodePoint.getFullAddress(), mapRoad.getSpeedLimit(),
                correctionKind, newValue, 0L,
                new AuthService.OnInvokeObserver() {
                    @Override
                    public void onInvokeFail(AuthService.AuthErrorCode authErrorCode, String descr) {
                        // All three fields are restored whatever kind was sent, so the pending
                        // value differs again and the button offers a retry.
                        captured.setName(oldName);
                        captured.setLimit(oldLimit);
                        captured.setFlags(oldFlags);
                        UIHelper.hide(sendProgress);
                        sendCorrection.setText(R.string.correction_send);
                    }

                    @Override
                    public void onInvokeSuccess() {
                        submitCorrection();
                        // After the chained submit, the details observer is asked to refresh the
                        // object's state.
                        detailsObserver.onCardPageRequestRoadObjectState();
                    }
                });
    }

    /**
     * Сохраняет изменённый объект в профиле.
     */
    private void saveProfileObject(MapObject object) {
        // A null object is not saved.
        if (object == null) {
            return;
        }

        AppProfile.INSTANCE.saveMapObject(object);
    }

    /**
     * Uses the same day or night tint as the feature icons, so the plus matches them.
     */
    void showPlusIcon(ImageView imageView) {
        UIHelper.show(imageView);
        imageView.setColorFilter(getResources().getColor(NavigationEngine.nativeIsNight() ? R.color.mainTextMiddleNight : R.color.mainTextMiddle));
        imageView.setImageResource(R.drawable.ivc_plus_stroke);
    }

    private void updateCoordinatesText() {
        double _lat = capturedObject.getLat();
        double _lon = capturedObject.getLon();
        // Native formatting takes longitude first. A null result becomes an empty string, so the
        // view never shows "null".
        String str = NavigationEngine.nativeFormatCoordinates(_lon, _lat, coordinateFormat.getCode());
        if (str == null) str = "";

        // Formats that have a label show it before the coordinates, as "<label>: <coordinates>".
        boolean doLabelAdd = coordinateFormat.hasLabel();
        if (doLabelAdd) {
            coordinatesText.setText(coordinateFormat.getLabel() + ": " + str);
        } else {
            coordinatesText.setText(str);
        }
    }

    /**
     * Does nothing while no asset is tracked.
     */
    private void refreshAssetStatus() {
        if (webAssetUnit == null) return;

        updateAssetStatus(webAssetUnit);
    }

    private void updateAssetStatus(@NonNull WebAssetUnit webAsset) {
        // While the asset is downloading or queued, the icon and the file size text are updated.
        // In any other state nothing is written.
        boolean baseCheck = !isNotInProgress(webAsset.getState());
        if (baseCheck) {
            downloaderStatusIcon.update(webAsset);

            StringBuilder notationBuilder = new StringBuilder(StringHelper.formatSize(webAsset.getFileSize()));
            statusText.setText(notationBuilder.toString());
        } else {
            if (pendingFlag != 0) {
                // When the download is no longer in progress and pendingFlag is non-zero,
                // clearPreview is posted to the main thread and not called directly.
                MainThreadHandler.post(() -> {
                    clearPreview();
                });
            }
        }
    }

    /**
     * The four states listed, the first download and the update, each either running or queued,
     * count as in progress; every other state counts as not in progress.
     */
    private static boolean isNotInProgress(WebAssetUnit.WebAssetState webAssetState) {
        return webAssetState != WebAssetUnit.WebAssetState.StateDownloading
                && webAssetState != WebAssetUnit.WebAssetState.StateQueue
                && webAssetState != WebAssetUnit.WebAssetState.StateUpdateDownloading
                && webAssetState != WebAssetUnit.WebAssetState.StateUpdateQueue;
    }

    private final WebAssetManager.AssetCallback assetCallbackHolder = new WebAssetManager.AssetCallback() {
        @Override
        public void onProgress(String filename, float progress) {
            if (webAssetUnit != null) {
                // Events for other files are ignored; the name is matched against assetKey without
                // regard to case. Progress and status events both lead to the same refresh.
                if (webAssetUnit.assetKey.equalsIgnoreCase(filename)) {
                    refreshAssetStatus();
                }
            }
        }

        @Override
        public void onStatusChanged(WebAssetUnit.WebAssetState newState, String filename) {
            if (webAssetUnit != null) {
                if (webAssetUnit.assetKey.equalsIgnoreCase(filename)) {
                    refreshAssetStatus();
                }
            }
        }
    };

}
