/*
 * Renders up to two route schemes, each as a panel with a progress line, a moving arrow cursor,
 * point markers with speed signs, and speed, distance and delta texts. The calls must run in
 * order: bindViews finds and scales the panel views, then applyColorScheme sets day or night
 * colors and reads the arrow size, then update calls bindScheme once per scheme. bindScheme
 * positions everything from the paddings, line thickness and arrow size captured by those first
 * two calls. Views created for points are kept in per-panel lists, so each rebind and each reset
 * can remove them before new ones are added. The speed is compared with the scheme's limit to
 * choose a background mode that tints the panel and its texts, unless an average scheme has passed
 * 0.6 of its current segment, which forces normal colors.
 */
package com.norbetra.antiradar.service;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.SeqScheme;
import com.norbetra.antiradar.core.SeqSchemePoint;
import com.norbetra.antiradar.util.DistanceFormatter;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;
import com.norbetra.antiradar.widget.LineProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds references to the views of both panels. All of them are public and mutable, and reset
 * nulls them, so bindViews must run again before the next update.
 */
public class SchemesObjects {

    /**
     * Paddings of the first panel's progress line, in pixels, copied in bindViews. Dots, the arrow
     * and icons are offset by them so they sit on the drawn line rather than at the edge of the
     * view.
     */
    public float paddingTop;
    public float paddingBottom;
    public float paddingLeft;
    public float paddingRight;
    /**
     * Stroke width of the progress line. It is used to center the arrow and the dots across the
     * line and to size the dots.
     */
    public float progressThickness;

    /**
     * Arrow width taken from its layout params in applyColorScheme. It stays 0 until that call,
     * and then the arrow's corner instead of its center is placed on the cursor.
     */
    public float arrowSize;

    public View rootView = null;

    public RelativeLayout firstPanel = null;
    public RelativeLayout secondPanel = null;

    public TextView firstAvgSpeedText = null;
    public TextView secondAvgSpeedText = null;

    public TextView firstDeltaText = null;
    public TextView secondDeltaText = null;

    public TextView firstDistText = null;
    public TextView secondDistText = null;

    public LineProgress firstProgress = null;
    public LineProgress secondProgress = null;

    public ImageView firstArrow = null;
    public ImageView secondArrow = null;

    /**
     * Views that bindScheme adds to each panel for intermediate points. They are tracked so
     * clearViews removes exactly those views and leaves the layout-defined children in place.
     */
    public List firstPointViews = new ArrayList<>();
    public List secondPointViews = new ArrayList<>();

    /**
     * Looks up both panels inside scheme_container under the given view and shrinks their three
     * texts by dpiKoef. When not horizontal, both arrows are rotated 90 degrees so they point
     * across a line that runs along X. Padding and thickness come only from the first progress
     * view and are reused for the second panel.
     */
    public void bindViews(final View settings, final float dpiKoef, final boolean isHorizontal) {
        rootView = settings.findViewById(R.id.scheme_container);
        firstPanel = rootView.findViewById(R.id.pan_scheme_1);
        firstAvgSpeedText = firstPanel.findViewById(R.id.scheme_avg_speed_1);
        scaleText(firstAvgSpeedText, dpiKoef);
        firstDeltaText = firstPanel.findViewById(R.id.scheme_delta_speed_1);
        scaleText(firstDeltaText, dpiKoef);
        firstDistText = firstPanel.findViewById(R.id.scheme_dist_1);
        scaleText(firstDistText, dpiKoef);
        firstProgress = firstPanel.findViewById(R.id.scheme_progress_1);
        firstArrow = firstPanel.findViewById(R.id.scheme_arrow_1);
        if (!isHorizontal) {
            firstArrow.setRotation(90 );
        }
        paddingTop = firstProgress.getPaddingTop();
        paddingBottom = firstProgress.getPaddingBottom();
        paddingLeft = firstProgress.getPaddingLeft();
        paddingRight = firstProgress.getPaddingRight();
        progressThickness = firstProgress.getLineWidth();

        secondPanel = rootView.findViewById(R.id.pan_scheme_2);
        secondAvgSpeedText = secondPanel.findViewById(R.id.scheme_avg_speed_2);
        scaleText(secondAvgSpeedText, dpiKoef);
        secondDeltaText = secondPanel.findViewById(R.id.scheme_delta_speed_2);
        scaleText(secondDeltaText, dpiKoef);
        secondDistText = secondPanel.findViewById(R.id.scheme_dist_2);
        scaleText(secondDistText, dpiKoef);
        secondProgress = secondPanel.findViewById(R.id.scheme_progress_2);
        secondArrow = secondPanel.findViewById(R.id.scheme_arrow_2);
        if (!isHorizontal) {
            secondArrow.setRotation(90 );
        }
    }

    /**
     * Paints both progress lines with one color for their passed and background parts and a
     * separate cursor color, and swaps the arrow drawables. The arrow size is read here, so this
     * call must follow bindViews and come before update.
     */
    public void applyColorScheme(final Context context, final boolean isNightTheme) {
        if (isNightTheme) {
            firstProgress.setPassColor(context.getResources().getColor(R.color.scheme_point_uncountable_night));
            firstProgress.setBackColor(context.getResources().getColor(R.color.scheme_point_uncountable_night));
            firstProgress.setCursorColor(context.getResources().getColor(R.color.scheme_point_pass_night));

            secondProgress.setPassColor(context.getResources().getColor(R.color.scheme_point_uncountable_night));
            secondProgress.setBackColor(context.getResources().getColor(R.color.scheme_point_uncountable_night));
            secondProgress.setCursorColor(context.getResources().getColor(R.color.scheme_point_pass_night));

            firstArrow.setBackgroundResource(R.drawable.ic_scheme_arrow_night);
            secondArrow.setBackgroundResource(R.drawable.ic_scheme_arrow_night);
        } else {
            firstProgress.setPassColor(context.getResources().getColor(R.color.scheme_point_uncountable));
            firstProgress.setBackColor(context.getResources().getColor(R.color.scheme_point_uncountable));
            firstProgress.setCursorColor(context.getResources().getColor(R.color.scheme_point_pass));

            secondProgress.setPassColor(context.getResources().getColor(R.color.scheme_point_uncountable));
            secondProgress.setBackColor(context.getResources().getColor(R.color.scheme_point_uncountable));
            secondProgress.setCursorColor(context.getResources().getColor(R.color.scheme_point_pass));

            firstArrow.setBackgroundResource(R.drawable.ic_scheme_arrow_day);
            secondArrow.setBackgroundResource(R.drawable.ic_scheme_arrow_day);
        }
        arrowSize = firstArrow.getLayoutParams().width;
    }

    /**
     * Chooses panels by the size of the list. An empty list hides the container and both panels.
     * One entry fills panel 0 and hides panel 1. Two or more entries fill both panels, and entries
     * past index 1 are ignored. Entries are cast to SeqScheme, so any other element type throws
     * ClassCastException.
     */
    public void update(List current, View parent, float dpiKoef, boolean isNightTheme, boolean isHorizontal) {
        if (current.size() == 0) {
            UIHelper.hide(rootView);
            UIHelper.hide(firstPanel);
            UIHelper.hide(secondPanel);
        } else if (current.size() == 1) {
            bindScheme(0, (SeqScheme) current.get(0), parent, dpiKoef, isNightTheme, isHorizontal);
            UIHelper.hide(secondPanel);
        } else {
            bindScheme(0, (SeqScheme) current.get(0), parent, dpiKoef, isNightTheme, isHorizontal);
            bindScheme(1, (SeqScheme) current.get(1), parent, dpiKoef, isNightTheme, isHorizontal);
        }
    }

    /**
     * Removes the added point views, replaces both lists, and drops every view reference and
     * measurement so a later bindViews starts fresh. update must not run before rebinding, because
     * the panel fields are null by then.
     */
    public void reset() {
        clearViews(firstPanel, firstPointViews);
        clearViews(secondPanel, secondPointViews);
        firstPointViews = new ArrayList<>();
        secondPointViews = new ArrayList<>();

        rootView = null;

        firstPanel = null;
        secondPanel = null;

        firstAvgSpeedText = null;
        secondAvgSpeedText = null;

        firstDeltaText = null;
        secondDeltaText = null;

        firstDistText = null;
        secondDistText = null;

        firstProgress = null;
        secondProgress = null;
        paddingTop = 0;
        paddingBottom = 0;
        paddingLeft = 0;
        paddingRight = 0;
        progressThickness = 0;

        firstArrow = null;
        secondArrow = null;
        arrowSize = 0;
    }

    /**
     * Fills one panel from one scheme: num 0 selects panel 0 and any other value selects panel 1.
     * It positions the cursor, rebuilds all point markers, sets the texts and their colors, then
     * sets the background. An average-type scheme shows its average speed and a delta line; other
     * types show the current speed.
     */
    public void bindScheme(int num, SeqScheme scheme, View parent, float dpiKoef, boolean isNightTheme, boolean isHorizontal) {
        RelativeLayout schemeContainer = (num == 0) ? firstPanel : secondPanel;
        List schemeObjects = (num == 0) ? firstPointViews : secondPointViews;
        LineProgress progress = (num == 0) ? firstProgress : secondProgress;

        UIHelper.show2(rootView);
        UIHelper.show2(schemeContainer);

        ImageView arrow = (num == 0) ? firstArrow : secondArrow;
        TextView avgSpeed = (num == 0) ? firstAvgSpeedText : secondAvgSpeedText;
        TextView dist = (num == 0) ? firstDistText : secondDistText;
        TextView delta = (num == 0) ? firstDeltaText : secondDeltaText;

        boolean isAverage = isAverageType(scheme.getType());
        // Blinking is possible only for average schemes and starts once the current segment
        // distance exceeds 0.6. It forces normal text and background colors further down.
        boolean isBlinking = isAverage && (scheme.getCurrentSegmentDist() > 0.6);

        // In this mode the line runs along Y. The progress fills with the cursor shift, and the
        // arrow is centered across the line and on the cursor. For example, height 220, paddings
        // of 10, shift 0.5 and arrowSize 20 give Y = 200*0.5+10-10 = 100.
        if (isHorizontal) {
            progress.setProgress((int) (100. * scheme.getCursorShift()));
            arrow.setX(-arrowSize / 2 + progressThickness / 2 + paddingLeft);
            arrow.setY((firstProgress.getHeight() - paddingTop - paddingBottom) * (float) scheme.getCursorShift() + paddingTop - arrowSize / 2);
        } else {
            // Otherwise the line runs along X and starts at the right, so the progress is
            // inverted: shift 0.25 gives 75. With a line length of 200, paddingLeft 10 and
            // arrowSize 20, the arrow X is 200-50+10-10 = 150.
            progress.setProgress(100 - (int) (100. * scheme.getCursorShift()));
            arrow.setY(-arrowSize / 2 + progressThickness / 2 + paddingTop);
            float mainLineLength = progress.getWidth() - paddingLeft - paddingRight;
            arrow.setX(mainLineLength - mainLineLength * (float) scheme.getCursorShift() + paddingLeft - arrowSize / 2);
        }

        // Old point views are removed before new ones are added; otherwise markers would pile up
        // on every update.
        clearViews(schemeContainer, schemeObjects);

        int avg = isAverage ? scheme.getAvgSpeed() : scheme.getSpeed();
        BackgroundColorMode bgColor = BackgroundColorMode.BACKGROUND_NORMAL;
        // FINE is tested before FINE_WARNING, so the larger margin wins, and a limit of 0 or less
        // skips both tests. For a limit of 90, legalExcess 20 and legalSafeExcess 10, speed 105 is
        // not above 110 but is above 100, which gives FINE_WARNING.
        if ((scheme.getAscSpeed() > 0) && (avg > scheme.getAscSpeed() + scheme.getLegalExcess())) {
            bgColor = BackgroundColorMode.BACKGROUND_FINE;
        } else if ((scheme.getAscSpeed() > 0) && (avg > scheme.getAscSpeed() + scheme.getLegalSafeExcess())) {
            bgColor = BackgroundColorMode.BACKGROUND_FINE_WARNING;
        }

        // A speed of 0 leaves the speed text and its color as they were after the previous update.
        if (avg != 0) {
            BackgroundColorMode textColor = bgColor;
            int usePredefinedColorId = 0;
            // While blinking, the text uses normal mode but still shows the level through a fixed
            // color chosen from bgColor. BACKGROUND_WHITE never results from the checks above and
            // keeps id 0.
            if (isBlinking) {
                textColor = BackgroundColorMode.BACKGROUND_NORMAL;
                switch (bgColor) {
                    case BACKGROUND_NORMAL: usePredefinedColorId = isNightTheme ? R.color.scheme_point_uncountable_night : R.color.scheme_text_color_day; break;
                    case BACKGROUND_FINE_WARNING: usePredefinedColorId = isNightTheme ? R.color.scheme_text_warning_color_night : R.color.scheme_text_warning_color_day; break;
                    case BACKGROUND_FINE: usePredefinedColorId = R.color.scheme_text_warning_color; break;
                    case BACKGROUND_WHITE: break;
                }
            }

            if (isAverage) {
                // The span covers the last four characters, " avg", at half size. Speed 87 gives
                // "87 avg", with indices 2 to 6 reduced.
                String txt = avg + " avg";
                SpannableString styledText = new SpannableString(txt);
                styledText.setSpan(new RelativeSizeSpan(0.5f), txt.length() - 4, txt.length(), 0);
                avgSpeed.setText(styledText);
            } else {
                String mu = DistanceFormatter.getSpeedUnitLabel(schemeContainer.getContext());
                String txt = avg + " " + mu;
                SpannableString styledText = new SpannableString(txt);
                // The reduced span starts one character before the unit, so the separating space
                // shrinks too.
                styledText.setSpan(new RelativeSizeSpan(0.5f), txt.length() - mu.length() - 1, txt.length(), 0);
                avgSpeed.setText(styledText);
            }
            applyTextColor(avgSpeed, schemeContainer, usePredefinedColorId, isNightTheme, textColor);
        }
        String txt;

        {
            String dist_mu_number = DistanceFormatter.formatDistance(scheme.getCurrentFullDist());
            txt = dist_mu_number
                    + " "
                    + DistanceFormatter.getDistanceUnitLabel(schemeContainer.getContext(), scheme.getCurrentFullDist(), true);
            SpannableString coloredText = new SpannableString(txt);
            // The start index works out to the length of the number text, so the space and the
            // unit label are drawn at half size.
            coloredText.setSpan(new RelativeSizeSpan(0.5f), txt.length() - (txt.length() - dist_mu_number.length()), txt.length(), 0);
            dist.setText(coloredText);
            BackgroundColorMode textColor = bgColor;
            int usePredefinedColorId = 0;
            if (isBlinking) {
                textColor = BackgroundColorMode.BACKGROUND_NORMAL;
                usePredefinedColorId = isNightTheme ? R.color.scheme_point_uncountable_night : R.color.scheme_text_color_day;
            }
            applyTextColor(dist, schemeContainer, usePredefinedColorId, isNightTheme, textColor);
        }

        // Only average schemes update the delta text. For other types it keeps whatever it showed
        // before.
        if (isAverage) {
            BackgroundColorMode textColor = bgColor;
            int usePredefinedColorId = 0;
            if (isBlinking) {
                textColor = BackgroundColorMode.BACKGROUND_NORMAL;
            }

            // A delta of 255 or more is shown as +∞ without a unit.
            if (scheme.getRecommendedSpeedDelta() >= 255) {
                delta.setText("+∞");
                usePredefinedColorId = 0;
                if (isBlinking) {
                    usePredefinedColorId = R.color.scheme_text_warning_color_x;
                }
                applyTextColor(delta, schemeContainer, usePredefinedColorId, isNightTheme, textColor);
            } else {
                // Positive deltas get an explicit plus sign. The unit, with its leading space, is
                // drawn at half size.
                txt = ((scheme.getRecommendedSpeedDelta() > 0) ? "+" : "") + DistanceFormatter.formatSpeed(scheme.getRecommendedSpeedDelta());
                String mu = " " + DistanceFormatter.getSpeedUnitLabel(schemeContainer.getContext());
                txt += mu;
                SpannableString strSpan = new SpannableString(txt);
                strSpan.setSpan(new RelativeSizeSpan(0.5f), txt.length() - mu.length(), txt.length(), 0);
                delta.setText(strSpan);
                usePredefinedColorId = 0;
                if (isBlinking) {
                    // While blinking, positive deltas take one warning color, and zero or negative
                    // deltas take another.
                    usePredefinedColorId = (scheme.getRecommendedSpeedDelta() > 0) ? R.color.scheme_text_warning_color_x : R.color.scheme_text_warning_color;
                }
                applyTextColor(delta, schemeContainer, usePredefinedColorId, isNightTheme, textColor);
            }
        }

        // Reset after the texts so that the points and the panel background also show normal
        // colors while blinking.
        if (isBlinking) {
            bgColor = BackgroundColorMode.BACKGROUND_NORMAL;
        }
        for (SeqSchemePoint point : scheme.getIntermediatePoints()) {
            // Signs are drawn in greyscale for every point when the panel is in FINE mode in the
            // day theme.
            addPoint(schemeContainer, point, scheme.getCursorShift(), schemeObjects, dpiKoef, isNightTheme, bgColor == BackgroundColorMode.BACKGROUND_FINE && !isNightTheme, isHorizontal);
        }

        // Brought to front after the point views are added, so the arrow draws over the dots and
        // icons.
        schemeContainer.bringChildToFront(arrow);

        applyBackground(schemeContainer, parent, isNightTheme, bgColor);
    }

    /**
     * Adds one point's markers to a panel: a round dot on the line, the point's icon beside it,
     * and one or two speed signs. The point distance is a fraction of the line, 0 at the start and
     * 1 at the end, mapped with the same padding rules as the arrow. The line size is taken from
     * firstProgress for either panel.
     */
    private void addPoint(RelativeLayout layout, SeqSchemePoint point, double cursorPos, List objects, float dpiKoef, boolean isNightTheme, boolean useWhiteSigns, boolean isHorizontal) {
        float coordX, coordY;
        float iconSize;

        float mainLineWight = firstProgress.getWidth() - paddingLeft - paddingRight;
        float mainLineHeight = firstProgress.getHeight() - paddingTop - paddingBottom;

        float lineShift;

        // position of the point along the progress line
        float linePos;
        if (isHorizontal) {
            linePos = mainLineHeight * (float) point.getDistance() + paddingTop;
        } else {
            linePos = paddingLeft + mainLineWight * (1 - (float) point.getDistance());
        }

        // End points at 0 and 1 get a dot twice the line thickness, and inner points one and a
        // half times it. With thickness 8 that is 16 or 12 pixels.
        float lineWidth = (point.getDistance() == 0 || point.getDistance() == 1) ? progressThickness * 2f : progressThickness * 1.5f;

        int lineColor;
        // Points strictly ahead of the cursor take the pass color. Points at or behind it take the
        // uncountable color.
        if (cursorPos < point.getDistance()) {
            lineColor = isNightTheme ? R.color.scheme_point_pass_night : R.color.scheme_point_pass;
        } else {
            lineColor = isNightTheme ? R.color.scheme_point_uncountable_night : R.color.scheme_point_uncountable;
        }

        // Centers the dot across the line. With thickness 8, padding 10 and a 12-pixel dot, the
        // shift is 4+10-6 = 8.
        if (isHorizontal) {
            lineShift = (progressThickness / 2 + paddingLeft) - lineWidth / 2;
        } else {
            lineShift = (progressThickness / 2 + paddingTop) - lineWidth / 2;
        }

        addDot(
                layout,
                isHorizontal ? lineShift : (linePos - lineWidth / 2),
                isHorizontal ? (linePos - lineWidth / 2) : lineShift,
                (int) lineWidth,
                lineColor,
                objects
        );

        // The icon size is truncated to whole pixels. With arrowSize 30 it is 24 in horizontal
        // mode and 27 otherwise.
        iconSize = (int) (arrowSize * (isHorizontal ? 0.8f : 0.9f));

        // Horizontal mode places the icon beside the line at the point's Y. Otherwise the icon is
        // centered on the point's X, below the line.
        if (isHorizontal) {
            coordX = progressThickness + paddingLeft + paddingRight - iconSize * 0.95f;
            coordY = linePos;
        } else {
            coordX = linePos - iconSize / 2;
            coordY = progressThickness * 1.5f + paddingTop;
        }

        // The icon is drawn at 0.9 or 0.8 of iconSize. In horizontal mode it is also lifted by 40
        // percent of iconSize so it sits near the line position.
        View markerObj = addIcon(
                layout,
                getIconRes(point.getIconType()),
                isBlinkType(point.getIconType()) || useWhiteSigns,
                coordX,
                coordY - (isHorizontal ? iconSize * 0.80f / 2f : 0f),
                (int) ((isHorizontal ? 0.9f : 0.8f) * iconSize),
                objects
        );

        // Divisor that sets how far below the icon the speed sign sits in the vertical layout. It
        // becomes 2.2 when only one sign is drawn.
        float _secondSpeedReduce = 1.3f;
        // The last point gets signs only when its icon type is 9.
        if (!point.isLast() || point.getIconType() == 9) {
            // A non-zero second limit draws the first limit, then the second beside or below it
            // unless this is the last point. Otherwise a single sign with the first limit is
            // drawn.
            if (point.getSecondAscMaxSpeed() != 0) {
                addSpeedSign(layout,
                        isHorizontal ? progressThickness * 2f + paddingLeft : linePos,
                        isHorizontal ? linePos - iconSize / 2f : iconSize / 4f + coordY,
                        iconSize,
                        point.getAscMaxSpeed(),
                        hasSpeedLimit(point.getIconType()),
                        objects,
                        dpiKoef
                );
                if (!point.isLast()) {
                    addSpeedSign(layout,
                            isHorizontal ? progressThickness + paddingLeft + iconSize * 0.87f : linePos,
                            isHorizontal ? linePos - iconSize / 2f : coordY + (iconSize / _secondSpeedReduce),
                            iconSize,
                            point.getSecondAscMaxSpeed(),
                            hasSpeedLimit(point.getIconType()),
                            objects,
                            dpiKoef
                    );
                }
            } else {
                _secondSpeedReduce = 2.2f;
                addSpeedSign(layout,
                        isHorizontal ? progressThickness + paddingLeft + iconSize * 0.60f : linePos,
                        isHorizontal ? linePos - iconSize / 2f : coordY + (iconSize / _secondSpeedReduce),
                        iconSize,
                        point.getAscMaxSpeed(),
                        hasSpeedLimit(point.getIconType()),
                        objects,
                        dpiKoef
                );
            }
        }

        // In horizontal mode the icon is raised above the speed signs just added.
        if (isHorizontal) {
            layout.bringChildToFront(markerObj);
        }

    }

    /**
     * Removes each tracked view from the group, then empties the list. Any exception is swallowed,
     * and an exception thrown during removal skips the clear.
     */
    private static void clearViews(RelativeLayout viewGroup, List views) {
        try {
            for (Object view : views) {
                viewGroup.removeView((View) view);
            }
            views.clear();
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates a square ImageView of iconSize pixels at absolute x, y in the group. It is recorded
     * in addedObjects so the next clear removes it.
     */
    private View addIcon(RelativeLayout viewGroup, int resourceID, boolean useWhiteSigns, float x, float y, int iconSize, List addedObjects) {
        RelativeLayout.LayoutParams iconLayoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
        ImageView imageView = new ImageView(viewGroup.getContext());
        imageView.setLayoutParams(iconLayoutParams);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        if (useWhiteSigns) {
            // draw the icon in greyscale
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(matrix);
            imageView.setColorFilter(colorMatrixColorFilter);
        }
        imageView.setImageResource(resourceID);
        imageView.setX(x);
        imageView.setY(y);
        viewGroup.addView(imageView);
        addedObjects.add(imageView);
        return imageView;
    }

    /**
     * Draws a filled circle: a GradientDrawable whose corner radius is half the size makes the
     * square view round. size is in pixels, and integer division drops the half pixel for odd
     * sizes.
     */
    private void addDot(RelativeLayout viewGroup, float x, float y, int size, int color, List addedObjects) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        View imageView = new ImageView(viewGroup.getContext());

        imageView.setLayoutParams(lp);
        imageView.setX(x);
        imageView.setY(y);

        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(size / 2);
        shape.setColor(viewGroup.getContext().getResources().getColor(color));

        imageView.setBackgroundDrawable(shape);

        viewGroup.addView(imageView);
        addedObjects.add(imageView);
    }

    /**
     * Draws a sign icon with the speed number over it and, when isAverage is true, an AVG label
     * below the number. All sizes derive from signSize. With 44, the sign's left edge is at x-2
     * and the number box is 27.5 high with a 3.4375 margin.
     */
    private void addSpeedSign(RelativeLayout viewGroup, float x, float y, float signSize, int speed, boolean isAverage, List addedObjects, float dpiKoef) {
        float halfSize = signSize / 2f;
        float signX = signSize / 2.2f + (x - halfSize);
        addIcon(viewGroup, R.drawable.speed_sign, false, signX, y, (int) signSize, addedObjects);

        float speedTextHeight = signSize / 1.6f;
        float speedTextMargin = speedTextHeight / 8f;
        // The font size is the box height over 1.5, converted from pixels to dp. With a 27.5 box
        // and 2 pixels per dp it is 9, or 10 when isAverage is false.
        int speedTextFontSize = (int) (speedTextHeight / 1.5f / dp(1));
        float speedTextY = y + halfSize - speedTextHeight / 2f;
        addTextLabel(
                viewGroup,
                String.valueOf(speed),
                signX,
                speedTextY - (isAverage ? speedTextMargin : 0f),
                (int) signSize,
                (int) speedTextHeight,
                !isAverage ? speedTextFontSize + 1 : speedTextFontSize,
                true,
                addedObjects,
                dpiKoef);

        float avgTextTop = speedTextY - speedTextMargin + speedTextHeight;
        float avgTextWidth = signSize / 1.5f;
        float avgTextHeight = signSize / 3f;
        int avgTextFontSize = (int) (avgTextHeight / 1.5f / dp(1));
        // The AVG label is a third of the sign high and two thirds of it wide. It is centered on
        // the sign's middle and raised to overlap the lower part of the number box.
        if (isAverage) {
            addTextLabel(
                    viewGroup,
                    "AVG",
                    signX + halfSize - avgTextWidth / 2f,
                    avgTextTop - avgTextHeight / 1.7f,
                    (int) avgTextWidth,
                    (int) avgTextHeight,
                    avgTextFontSize,
                    true,
                    addedObjects,
                    dpiKoef
            );
        }
    }

    /**
     * Adds a centered text view of width by height pixels at x, y, in a fixed color, and tracks
     * it. showShadow only makes the text bold. Up to API 25 the size is textSize divided by
     * dpiKoef, in scaled pixels. Later versions ignore textSize and autosize uniformly from 1 to
     * 17 dp in steps of 1 to fit the box.
     */
    private void addTextLabel(RelativeLayout viewGroup, String text, float x, float y, int width, int height, int textSize, boolean showShadow, List addedObjects, float dpiKoef) {
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        TextView label = new TextView(viewGroup.getContext());
        label.setLayoutParams(lp);
        label.setX(x);
        label.setY(y);
        label.setText(text);
        if (showShadow) {
            label.setTypeface(null, Typeface.BOLD);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            label.setTextSize(textSize / dpiKoef);
        } else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(label, 1, 17, 1, 1);
        }
        label.setGravity(android.view.Gravity.CENTER);
        label.setTextColor(viewGroup.getResources().getColor(R.color.scheme_text_neutral));
        viewGroup.addView(label);
        addedObjects.add(label);
    }

    /**
     * Converts dp to pixels with the application resources, so it works without a view context.
     */
    static float dp(float value) {
        return SystemHelper.dpToPx(NavApplication.get().getResources(), value);
    }

    /**
     * Divides the current pixel text size by koef; a 30px text with koef 1.5 becomes 20px. Calling
     * it twice on the same view shrinks the text twice.
     */
    static void scaleText(TextView textView, float koef) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textView.getTextSize() / koef));
    }

    // drawable of the sign shown for a point type
    int getIconRes(int pointTypeId) {
        // Point types are handled in pairs that share a drawable. Types 0 to 2 and 11 to 12 share
        // one drawable, and 21, 22 and any unlisted type take the default.
        switch (pointTypeId) {
            case 0:
            case 1:
            case 2:
                return 2131231480;
            case 3:
            case 4:
                return 2131231475;
            case 5:
            case 6:
                return 2131231472;
            case 7:
            case 8:
                return 2131231473;
            case 9:
            case 10:
                return 2131231474;
            case 11:
            case 12:
                return 2131231480;
            case 13:
            case 14:
                return 2131231469;
            case 15:
            case 16:
                return 2131231470;
            case 17:
            case 18:
                return 2131231471;
            case 19:
            case 20:
                return 2131231468;
            case 23:
            case 24:
                return 2131231477;
            case 25:
            case 26:
                return 2131231478;
            default:
                return 2131231476;
        }
    }

    /**
     * True for point types 0 through 18. addPoint passes the result to addSpeedSign as its
     * isAverage flag, which adds the AVG label.
     */
    boolean hasSpeedLimit(int pointTypeId) {
        switch (pointTypeId) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                return true;
            default:
                return false;
        }
    }

    /**
     * Only scheme type 1 is treated as average: it shows the average speed and the delta line, and
     * it can blink.
     */
    boolean isAverageType(int schemeType) {
        return (schemeType == 1);
    }

    /**
     * Even types from 2 to 26 return true, and addIcon draws their icons in greyscale.
     */
    boolean isBlinkType(int pointTypeId) {
        switch (pointTypeId) {
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 12:
            case 14:
            case 16:
            case 18:
            case 20:
            case 22:
            case 24:
            case 26:
                return true;
            default:
                return false;
        }
    }

    /**
     * Level that picks the background drawable and the text colors. WHITE leaves both untouched.
     */
    enum BackgroundColorMode {
        BACKGROUND_NORMAL,
        BACKGROUND_FINE_WARNING,
        BACKGROUND_FINE,
        BACKGROUND_WHITE
    }

    /**
     * Sets the drawable on parent when one is given, and otherwise on the panel itself. With a
     * parent, both panels share one background, and the last panel bound decides it.
     */
    private static void applyBackground(RelativeLayout container, View parent, boolean isNightTheme, BackgroundColorMode mode) {
        switch (mode) {
            case BACKGROUND_WHITE:
                break;
            case BACKGROUND_NORMAL:
                if (parent != null) {
                    parent.setBackgroundResource(isNightTheme ? R.drawable.bg_scheme_night : R.drawable.bg_scheme_day);
                } else {
                    container.setBackgroundResource(isNightTheme ? R.drawable.bg_scheme_night : R.drawable.bg_scheme_day);
                }
                break;
            case BACKGROUND_FINE_WARNING:
                if (parent != null) {
                    parent.setBackgroundResource(isNightTheme ? R.drawable.bg_scheme_metter_warning_night : R.drawable.bg_scheme_metter_warning_day);
                } else {
                    container.setBackgroundResource(isNightTheme ? R.drawable.bg_scheme_metter_warning_night : R.drawable.bg_scheme_metter_warning_day);
                }
                break;
            case BACKGROUND_FINE:
                if (parent != null) {
                    parent.setBackgroundResource(isNightTheme ? R.drawable.bg_scheme_metter_night : R.drawable.bg_scheme_metter_day);
                } else {
                    container.setBackgroundResource(isNightTheme ? R.drawable.bg_scheme_metter_night : R.drawable.bg_scheme_metter_day);
                }
                break;
        }
    }

    /**
     * A non-zero predefinedColorId overrides the mode's color. NORMAL and FINE_WARNING end with
     * the same default color, FINE uses an overlay color in the day theme, and WHITE leaves the
     * text color unchanged.
     */
    private static void applyTextColor(TextView textView, View view, int predefinedColorId, boolean isNightTheme, BackgroundColorMode mode) {
        switch (mode) {
            case BACKGROUND_NORMAL:
                textView.setTextColor(view.getResources().getColor(predefinedColorId != 0 ? predefinedColorId : (isNightTheme ? R.color.scheme_point_uncountable_night : R.color.scheme_text_color_day)));
            case BACKGROUND_FINE_WARNING:
                textView.setTextColor(view.getResources().getColor(predefinedColorId != 0 ? predefinedColorId : (isNightTheme ? R.color.scheme_point_uncountable_night : R.color.scheme_text_color_day)));
                break;
            case BACKGROUND_FINE:
                textView.setTextColor(view.getResources().getColor(predefinedColorId != 0 ? predefinedColorId : (isNightTheme ? R.color.scheme_point_uncountable_night : R.color.scheme_text_overlay_night)));
                break;
        }
    }

}
