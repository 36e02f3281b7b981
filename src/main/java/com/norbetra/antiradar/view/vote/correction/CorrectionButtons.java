/*
 * Shows and hides twelve correction buttons over a container view, so the user can report that the
 * current camera hazard's data is wrong. The constructor sizes the container and builds six fixed
 * buttons. `updateHazard` must run before `updateButtons`, `refreshButtons` or any apply method,
 * because the six speed-limit buttons are only built there and `saveCorrection` reads the stored
 * hazard. `updateButtons` refreshes every button, animates them in and schedules a hide after ten
 * seconds. A tap flips that button, sometimes launches confetti, stores a correction in
 * `AppProfile` and hides all buttons.
 */
package com.norbetra.antiradar.view.vote.correction;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.audio.AudioEngine;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.CameraCorrection;
import com.norbetra.antiradar.util.SystemHelper;

import unnamed.MainThreadHandler;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.core.Party;
import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.core.models.Shape;
import nl.dionsegijn.konfetti.core.models.Size;
import nl.dionsegijn.konfetti.xml.KonfettiView;

public class CorrectionButtons {
    /**
     * Listener fields are initialised before the constructor body runs, so they already exist when
     * `initButtons` and `createLimitButtons` hand them to buttons. Each one ignores the clicked
     * view and forwards to one apply method.
     */
    private final View.OnClickListener absenceListener = new AbsenceButtonListener();
    private Activity activity;
    /**
     * A single instance is kept so that `MainThreadHandler.removeCallbacks` in `refreshButtons`
     * can cancel exactly the hide that `deactivateButtons` posted.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            CorrectionButtons.this.refreshButtons();
        }
    };
    private final View.OnClickListener rotateListener = new RotateButtonListener();
    private final View.OnClickListener locationListener = new LocationButtonListener();
    private final View.OnClickListener firstLimitListener = new FirstLimitButtonListener();
    private final View.OnClickListener secondLimitListener = new SecondLimitButtonListener();
    private final View.OnClickListener thirdLimitListener = new ThirdLimitButtonListener();
    private final View.OnClickListener fourthLimitListener = new FourthLimitButtonListener();
    private final View.OnClickListener fifthLimitListener = new FifthLimitButtonListener();
    private final View.OnClickListener sixthLimitListener = new SixthLimitButtonListener();
    private final View.OnClickListener typeThreeListener = new TypeTheeButtonListener();
    private final View.OnClickListener typeOneListener = new TypeOneButtonListener();
    private final View.OnClickListener typeTwoListener = new TypeTwoButtonListener();
    private View containerView;
    private Rect bounds;
    /**
     * Compared against 330 to choose smaller button sizes, in both `initButtons` and
     * `createLimitButtons`.
     */
    private int screenWidth;
    /**
     * Null until `updateHazard` is called; `createLimitButtons` and `saveCorrection` dereference
     * it without a check.
     */
    private HazardState hazardState;

    private CorrectionButton absenceButton;                                         // Кнопка об отсутствии камеры
    private CorrectionButton rotateButton;                                          // Кнопка об ошибочном угле камеры
    private CorrectionButton locationButton;                                        // Кнопка об ошибочной позиции камеры
    private CorrectionButton firstLimitButton;                                      // Кнопка об ошибочном ограничении скорости
    private CorrectionButton secondLimitButton;                                     // Кнопка об ошибочном ограничении скорости
    private CorrectionButton thirdLimitButton;                                      // Кнопка об ошибочном ограничении скорости
    private CorrectionButton fourthLimitButton;                                     // Кнопка об ошибочном ограничении скорости
    private CorrectionButton fifthLimitButton;                                      // Кнопка об ошибочном ограничении скорости
    private CorrectionButton sixthLimitButton;                                      // Кнопка об ошибочном ограничении скорости
    private CorrectionButton typeButton;                                            // Кнопка об ошибочном типе камеры

    private CorrectionButton typeOneButton;                                      // Кнопка об ошибочном типе камеры
    private CorrectionButton typeTwoButton;                                      // Кнопка об ошибочном типе камеры

    /**
     * Looked up in `initButtons`; `showConfetti` starts parties on it.
     */
    private KonfettiView confettiView = null;

    /**
     * The three shapes are loaded once in `initButtons` and reused by every confetti party.
     */
    private Shape.DrawableShape confettiShapeOne = null;
    private Shape.DrawableShape confettiShapeTwo = null;
    private Shape.DrawableShape confettiShapeThree = null;

    /**
     * Builds only the six non-limit buttons; the limit buttons stay null until `updateHazard`.
     */
    public CorrectionButtons(Activity activity, Rect bounds, int screenWidth) {
        this.activity = activity;
        this.bounds = bounds;
        this.screenWidth = screenWidth;

        this.containerView = activity.findViewById(R.id.location_layout_button_container);

        // The cast assumes the container's parent is a `RelativeLayout`; any other parent throws
        // `ClassCastException` here.
        RelativeLayout.LayoutParams containerViewLayoutParam = (RelativeLayout.LayoutParams)containerView.getLayoutParams();
        // The margins place the container at the top-left corner of `bounds` inside its parent,
        // and the width and height copy the size of `bounds`.
        containerViewLayoutParam.leftMargin = bounds.left;
        containerViewLayoutParam.topMargin = bounds.top;
        containerViewLayoutParam.width = bounds.width();
        containerViewLayoutParam.height = bounds.height();
        containerView.setLayoutParams(containerViewLayoutParam);

        // Runs last because the button lookups search inside `containerView`, which must already
        // be assigned.
        this.initButtons();
    }

    private void initButtons() {

        Rect activationAreaRect = new Rect();
        // Buttons are 90 dp wide on narrow screens (`screenWidth` below 330) and 110 dp otherwise,
        // always 50 dp high.
        int buttonWidth = screenWidth < 330 ? 90 : 110;
        int buttonWidthPx = (int) SystemHelper.dpToPx(activity.getResources(), buttonWidth);
        int buttonHeightPx = (int) SystemHelper.dpToPx(activity.getResources(), 50);
        // The rectangle is the bottom-right corner of the container, sized like one button. For
        // example, with `bounds` 400×300 px and 2 px per dp, a 110×50 dp button gives (180, 200,
        // 400, 300). All six buttons receive this same `Rect` object.
        activationAreaRect.set(bounds.width() - buttonWidthPx, bounds.height() - buttonHeightPx, bounds.width(), bounds.height());

        // The sixth argument runs from 6 to 11 across these six buttons and from 0 to 5 across the
        // limit buttons, so each of the twelve gets a distinct value.
        absenceButton = new CorrectionButton(activity,
                containerView.findViewById(R.id.location_imageview_absent),
                absenceListener,
                CameraCorrection.CameraCorrectionKind.Deleting,
                0,
                6,
                activationAreaRect,
                bounds);
        rotateButton = new CorrectionButton(activity,
                containerView.findViewById(R.id.location_imageview_rotate),
                rotateListener,
                CameraCorrection.CameraCorrectionKind.Rotate,
                0,
                7,
                activationAreaRect,
                bounds);
        // This type button gets value 2 and is wired to `typeThreeListener`; `typeOneButton` and
        // `typeTwoButton` below get 0 and 1.
        typeButton = new CorrectionButton(activity,
                containerView.findViewById(R.id.location_imageview_type),
                typeThreeListener,
                CameraCorrection.CameraCorrectionKind.Type,
                2,
                8,
                activationAreaRect,
                bounds);
        locationButton = new CorrectionButton(activity,
                containerView.findViewById(R.id.location_imageview_location),
                locationListener,
                CameraCorrection.CameraCorrectionKind.Location,
                0,
                9,
                activationAreaRect,
                bounds);
        typeOneButton = new CorrectionButton(activity,
                containerView.findViewById(R.id.location_imageview_type_one),
                typeOneListener,
                CameraCorrection.CameraCorrectionKind.Type,
                0,
                10,
                activationAreaRect,
                bounds);
        typeTwoButton = new CorrectionButton(activity,
                containerView.findViewById(R.id.location_imageview_type_two),
                typeTwoListener,
                CameraCorrection.CameraCorrectionKind.Type,
                1,
                11,
                activationAreaRect,
                bounds);

        // The `true` flag lets Konfetti tint each drawable with the party's colours.
        Drawable confettiDrawableOne = ContextCompat.getDrawable(activity, R.drawable.ic_confetti_square);
        confettiShapeOne = new Shape.DrawableShape(confettiDrawableOne, true);

        Drawable confettiDrawableTwo = ContextCompat.getDrawable(activity, R.drawable.ic_confetti_square_two);
        confettiShapeTwo = new Shape.DrawableShape(confettiDrawableTwo, true);

        Drawable confettiDrawableThree = ContextCompat.getDrawable(activity, R.drawable.ic_confetti_circle);
        confettiShapeThree = new Shape.DrawableShape(confettiDrawableThree, true);

        confettiView = containerView.findViewById(R.id.location_confetti_canvas);
    }

    /**
     * Every apply method follows the same order. It may show confetti, flips the tapped button,
     * saves a correction built from that button's kind and label, then hides all buttons and
     * cancels the pending hide.
     */
    void reportAbsence() { // Сообщить, что камеры нету
        showConfetti();
        absenceButton.flip();
        saveCorrection(absenceButton.getKind(), absenceButton.getLabel());
        refreshButtons();
    }

    /**
     * Each call builds six new limit buttons that replace the previous ones. The same listener
     * objects are reused.
     */
    public void updateHazard(HazardState hazardState) {
        this.hazardState = hazardState;

        createLimitButtons(containerView);
    }

    /**
     * Picks six candidate speeds around the hazard's current limit and assigns them from highest
     * to lowest to the first through sixth limit buttons.
     */
    void createLimitButtons(View layoutView) {
        // Создать кнопки коррекции ограничения скорости

        int maxSpeed = (int) hazardState.max_speed;
        // `max_speed` is truncated by the int cast, so 59.9 becomes 59 and falls to the default
        // list.
        List<Integer> labelList;

        // Every listed case leaves its own speed out of the list, and each list is ascending. Any
        // unlisted speed, such as 0 or 45, gets 40 to 90.
        switch (maxSpeed) {
            case 20:
                labelList = Arrays.asList(40, 50, 60, 70, 80, 90);
                break;
            case 30:
                labelList = Arrays.asList(20, 40, 50, 60, 70, 90);
                break;
            case 40:
                labelList = Arrays.asList(20, 50, 60, 70, 80, 90);
                break;
            case 50:
                labelList = Arrays.asList(40, 60, 70, 80, 90, 100);
                break;
            case 60:
                labelList = Arrays.asList(40, 50, 70, 80, 90, 100);
                break;
            case 70:
                labelList = Arrays.asList(50, 60, 80, 90, 100, 110);
                break;
            case 80:
                labelList = Arrays.asList(40, 50, 60, 70, 90, 110);
                break;
            case 90:
                labelList = Arrays.asList(40, 60, 70, 80, 100, 110);
                break;
            case 100:
                labelList = Arrays.asList(50, 60, 70, 80, 90, 110);
                break;
            case 110:
                labelList = Arrays.asList(60, 70, 80, 90, 100, 120);
                break;
            case 120:
                labelList = Arrays.asList(70, 80, 90, 100, 110, 130);
                break;
            case 130:
                labelList = Arrays.asList(70, 80, 90, 100, 110, 120);
                break;
            default:
                labelList = Arrays.asList(40, 50, 60, 70, 80, 90);
                break;
        }

        // Limit buttons are square: 48 dp on narrow screens, 50 dp otherwise.
        int buttonSize = screenWidth < 330 ? 48 : 50;

        Rect activationAreaRect = new Rect();
        int buttonWidthPx = (int) SystemHelper.dpToPx(activity.getResources(), buttonSize);
        int buttonHeightPx = (int) SystemHelper.dpToPx(activity.getResources(), buttonSize);
        activationAreaRect.set(bounds.width() - buttonWidthPx, bounds.height() - buttonHeightPx, bounds.width(), bounds.height());

        // Labels are taken in reverse order. With a limit of 60, the first to sixth buttons show
        // 100, 90, 80, 70, 50 and 40.
        firstLimitButton = new CorrectionButton(activity,
                layoutView.findViewById(R.id.location_imageview_radar_limit_first),
                firstLimitListener,
                CameraCorrection.CameraCorrectionKind.RadarLimit,
                labelList.get(5),
                0,
                activationAreaRect,
                bounds);
        secondLimitButton = new CorrectionButton(activity,
                layoutView.findViewById(R.id.location_imageview_radar_limit_second),
                secondLimitListener,
                CameraCorrection.CameraCorrectionKind.RadarLimit,
                labelList.get(4),
                1,
                activationAreaRect,
                bounds);
        thirdLimitButton = new CorrectionButton(activity,
                layoutView.findViewById(R.id.location_imageview_radar_limit_third),
                thirdLimitListener,
                CameraCorrection.CameraCorrectionKind.RadarLimit,
                labelList.get(3),
                2,
                activationAreaRect,
                bounds);

        fourthLimitButton = new CorrectionButton(activity,
                layoutView.findViewById(R.id.location_imageview_radar_limit_fourth),
                fourthLimitListener,
                CameraCorrection.CameraCorrectionKind.RadarLimit,
                labelList.get(2),
                3,
                activationAreaRect,
                bounds);
        fifthLimitButton = new CorrectionButton(activity,
                layoutView.findViewById(R.id.location_imageview_radar_limit_fifth),
                fifthLimitListener,
                CameraCorrection.CameraCorrectionKind.RadarLimit,
                labelList.get(1),
                4,
                activationAreaRect,
                bounds);
        sixthLimitButton = new CorrectionButton(activity,
                layoutView.findViewById(R.id.location_imageview_radar_limit_six),
                sixthLimitListener,
                CameraCorrection.CameraCorrectionKind.RadarLimit,
                labelList.get(0),
                5,
                activationAreaRect,
                bounds);
    }

    /**
     * Despite its name, this method hides the buttons. It is also what the delayed runnable runs,
     * and removing the runnable then does nothing. The first six calls throw if `updateHazard` has
     * never run.
     */
    void refreshButtons() {// Отменить отложенное обновление и скрыть кнопки
        MainThreadHandler.removeCallbacks(refreshRunnable);

        firstLimitButton.animateOut();
        secondLimitButton.animateOut();
        thirdLimitButton.animateOut();
        fourthLimitButton.animateOut();
        fifthLimitButton.animateOut();
        sixthLimitButton.animateOut();
        absenceButton.animateOut();
        rotateButton.animateOut();
        typeButton.animateOut();
        locationButton.animateOut();
        typeOneButton.animateOut();
        typeTwoButton.animateOut();
    }

    /**
     * Same sequence as `reportAbsence`, applied to the fifth limit button, whose label is
     * `labelList.get(1)`.
     */
    void applyFifthLimit() { // Указать на пятое ограничение

        showConfetti();
        fifthLimitButton.flip();
        saveCorrection(fifthLimitButton.getKind(), fifthLimitButton.getLabel());
        refreshButtons();
    }

    /**
     * Applied to the button holding the highest candidate speed, `labelList.get(5)`.
     */
    void applyFirstLimit() { // Указать на первое ограничение

        showConfetti();
        firstLimitButton.flip();
        saveCorrection(firstLimitButton.getKind(), firstLimitButton.getLabel());
        refreshButtons();
    }

    /**
     * Applied to the button holding `labelList.get(2)`.
     */
    void applyFourthLimit() { // Указать на четвёртое ограничение

        showConfetti();
        fourthLimitButton.flip();
        saveCorrection(fourthLimitButton.getKind(), fourthLimitButton.getLabel());
        refreshButtons();
    }

    /**
     * Applied to the button holding `labelList.get(4)`.
     */
    void applySecondLimit() { // Указать на второе ограничение

        showConfetti();
        secondLimitButton.flip();
        saveCorrection(secondLimitButton.getKind(), secondLimitButton.getLabel());
        refreshButtons();
    }

    /**
     * Applied to the button holding the lowest candidate speed, `labelList.get(0)`.
     */
    void applySixthLimit() { // Указать на шестое ограничение

        showConfetti();
        sixthLimitButton.flip();
        saveCorrection(sixthLimitButton.getKind(), sixthLimitButton.getLabel());
        refreshButtons();
    }

    /**
     * Applied to the button holding `labelList.get(3)`.
     */
    void applyThirdLimit() { // Указать на третье ограничение

        showConfetti();
        thirdLimitButton.flip();
        saveCorrection(thirdLimitButton.getKind(), thirdLimitButton.getLabel());
        refreshButtons();
    }

    /**
     * Same flip, save and hide sequence for the location button.
     */
    void applyLocation() { // Указать на новую позицию камеры

        showConfetti();
        locationButton.flip();
        saveCorrection(locationButton.getKind(), locationButton.getLabel());
        refreshButtons();
    }

    /**
     * Same sequence for the rotate button.
     */
    void applyRotate() { // Сообщить, что камера повёрнута

        showConfetti();
        rotateButton.flip();
        saveCorrection(rotateButton.getKind(), rotateButton.getLabel());
        refreshButtons();
    }

    /**
     * Records the correction against the current hazard's `subType`, coordinates, direction and
     * truncated speed limit. The kind and the string value come from the tapped button.
     */
    void saveCorrection(CameraCorrection.CameraCorrectionKind kind, String value) {
        AppProfile.INSTANCE.addCameraCorrection(this.hazardState.subType,
                this.hazardState.lon,
                this.hazardState.lat,
                this.hazardState.dir,
                (int) this.hazardState.max_speed,
                kind, value);
    }

    /**
     * Acts as a toggle. If the first limit button reports active, the call hides everything.
     * Otherwise it refreshes all twelve buttons from the current hazard and shows them.
     */
    public void updateButtons() {
        if (firstLimitButton.isActive()) {
            refreshButtons();
        } else {
            // Обновляет значения кнопок
            firstLimitButton.refresh(hazardState);
            secondLimitButton.refresh(hazardState);
            thirdLimitButton.refresh(hazardState);
            fourthLimitButton.refresh(hazardState);
            fifthLimitButton.refresh(hazardState);
            sixthLimitButton.refresh(hazardState);
            absenceButton.refresh(hazardState);
            rotateButton.refresh(hazardState);
            typeButton.refresh(hazardState);
            locationButton.refresh(hazardState);
            typeOneButton.refresh(hazardState);
            typeTwoButton.refresh(hazardState);
            deactivateButtons();
        }
    }

    /**
     * Despite its name, this method animates all twelve buttons in and then schedules them to
     * hide.
     */
    void deactivateButtons() { // Проанимировать кнопки и запланировать их скрытие

        firstLimitButton.animateIn();
        secondLimitButton.animateIn();
        thirdLimitButton.animateIn();
        fourthLimitButton.animateIn();
        fifthLimitButton.animateIn();
        sixthLimitButton.animateIn();
        absenceButton.animateIn();
        rotateButton.animateIn();
        typeButton.animateIn();
        locationButton.animateIn();
        typeOneButton.animateIn();
        typeTwoButton.animateIn();

        // After 10 000 ms the runnable calls `refreshButtons`, which hides the buttons unless a
        // tap or another toggle has already done so.
        MainThreadHandler.postDelayed(refreshRunnable, 10000L);
    }

    /**
     * Launches confetti and plays a sound on only some taps, chosen at random.
     */
    void showConfetti() {

        Random randomGenerator = new Random();
        // `nextInt(4)` yields 0 to 3. Only 1 continues, so about one call in four shows confetti.
        int randomInt = randomGenerator.nextInt(4);

        if (randomInt != 1) return;

        // Emits for 2 seconds at 100 pieces per second, about 200 pieces in total.
        EmitterConfig emitterConfig = new Emitter(2L, TimeUnit.SECONDS).perSecond(100);

        // `Position.Relative(0.0, 0.5)` starts the burst at the left edge, halfway down the view.
        // The angle of -45 with a spread of 100 fans the pieces out from there.
        Party party = new PartyFactory(emitterConfig)
                .angle(-45)
                .spread(100)
                .shapes(Arrays.asList(confettiShapeOne, confettiShapeTwo, confettiShapeThree))
                .sizes(new Size(20, 5f, 0.2f))
                .colors(Arrays.asList(0xFCE18A, 0xFF726D, 0xF4306D, 0xB48DEF))
                .setSpeedBetween(10f, 30f)
                .position(new Position.Relative(0.0, 0.5))
                .build();

        confettiView.start(party);
        // The sound plays only when confetti is shown, since the early return skips both.
        AudioEngine.INSTANCE.playSound(1024);
    }

    /**
     * Same sequence for the type button created with value 0.
     */
    void applyTypeOne() { // Указать на тип камеры

        showConfetti();
        typeOneButton.flip();
        saveCorrection(typeOneButton.getKind(), typeOneButton.getLabel());
        refreshButtons();
    }

    /**
     * Same sequence for the type button created with value 2.
     */
    void applyType() {
        showConfetti();
        typeButton.flip();
        saveCorrection(typeButton.getKind(), typeButton.getLabel());
        refreshButtons();
    }

    /**
     * Same sequence for the type button created with value 1.
     */
    void applyTypeTwo() { // Указать на тип камеры

        showConfetti();
        typeTwoButton.flip();
        saveCorrection(typeTwoButton.getKind(), typeTwoButton.getLabel());
        refreshButtons();
    }

    /**
     * Each listener class below only forwards the click to its matching apply method.
     */
    private class LocationButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            CorrectionButtons.this.applyLocation();
        }
    }

    private class AbsenceButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            CorrectionButtons.this.reportAbsence();
        }
    }

    private class RotateButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            CorrectionButtons.this.applyRotate();
        }
    }

    /**
     * Wired to `typeButton`, which was created with value 2, through `applyType`.
     */
    private class TypeTheeButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            CorrectionButtons.this.applyType();
        }
    }

    private class TypeOneButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            CorrectionButtons.this.applyTypeOne();
        }
    }

    private class TypeTwoButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            CorrectionButtons.this.applyTypeTwo();
        }
    }

    /**
     * The six limit listeners map in order to the first through sixth limit buttons, from highest
     * to lowest candidate speed.
     */
    private class FirstLimitButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            CorrectionButtons.this.applyFirstLimit();
        }
    }

    private class SecondLimitButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            CorrectionButtons.this.applySecondLimit();
        }
    }

    private class ThirdLimitButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            CorrectionButtons.this.applyThirdLimit();
        }
    }

    private class FourthLimitButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            CorrectionButtons.this.applyFourthLimit();
        }
    }

    private class FifthLimitButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            CorrectionButtons.this.applyFifthLimit();
        }
    }

    private class SixthLimitButtonListener implements View.OnClickListener {
        public void onClick(View view) {
            CorrectionButtons.this.applySixthLimit();
        }
    }

}
