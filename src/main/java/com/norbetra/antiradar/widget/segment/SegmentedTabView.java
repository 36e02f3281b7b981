/*
 * Lays out a row of tappable segments over a sliding rounded indicator card; each segment is a
 * horizontal group holding an optional icon, an optional label and a count badge. Styled
 * attributes are read once in the constructor. The row is built only in a posted callback, which
 * reads the layout params' height, rebuilds every child from the tab list, then posts a second
 * callback that moves the indicator to the stored selection. Tabs added with addTab therefore
 * appear only after such a pass, started at construction or by refresh. selectedIndex is shared by
 * taps, selectTab, setBadgeCount and the colour update, and the colour update must read the old
 * value before it is overwritten.
 */
package com.norbetra.antiradar.widget.segment;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.SystemHelper;
import com.norbetra.antiradar.util.UIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.IndicatorAnimation;
import unnamed.MainThreadHandler;
import unnamed.SegmentSelectionListener;
import unnamed.ThemeAttrResolver;

public class SegmentedTabView extends ConstraintLayout {

    /**
     * Both constructors read attributes and then schedule the first build; only constructors
     * taking an AttributeSet exist.
     */
    public SegmentedTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SegmentedTabView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }


    // ── UI items ──────────────────────────────────────────────────────────────
    private List<SegmentUnit> units;
    /**
     * Recreated by addIndicator on each layout pass and set to null by clearTabs; animateTo does
     * nothing while it is null.
     */
    private CardView indicatorCard;

    /**
     * Told of a tap on an unselected segment before the indicator moves; selectTab does not notify
     * it.
     */
    private SegmentSelectionListener selectionListener;

    // ── Attributes ────────────────────────────────────────────────────────────
    private String align;

    /**
     * Copied from the layout params in onLayoutReady, so these hold the declared sizes, which can
     * be the negative MATCH_PARENT or WRAP_CONTENT constants rather than pixels; height sets icon
     * size and corner radii.
     */
    private int width;
    private int height;

    // MAIN COLORS
    private int backgroundColor;
    /**
     * A value of 0 means unset: the indicator then gets a theme drawable chosen by night mode.
     */
    private int indicatorColor;

    // IMAGE COLORS
    private int imageColor;
    /**
     * When non-zero, this tints every icon at build time, ahead of imageColor; 0 means unset for
     * all these colours.
     */
    private int imageColorInactive;

    // TEXT COLORS
    private int textColor;
    /**
     * Inactive text colour, also used for badges; when it is 0, a theme attribute supplies the
     * faded colour.
     */
    private int textColorInactive;

    // DEFAULT PARAMETERS
    private int marginUnit;
    /**
     * Gap in pixels between neighbouring segments for left and right alignment.
     */
    private int marginIndicator;
    /**
     * Vertical inset of the indicator and horizontal inset of the outer segments, keeping the
     * indicator inside the background.
     */
    private int paddingIndicator;
    /**
     * When true and no icon colour is set, icons are grey while inactive and full colour when
     * selected.
     */
    private boolean saturateImages;
    /**
     * Makes each accepted tap call SystemHelper.performClickEffect.
     */
    private boolean clickEffect;
    /**
     * Both sizes are applied with COMPLEX_UNIT_PX, so the defaults of 16 and 14 are raw pixels;
     * countTextSize also scales the badge's margins, padding and corner radius.
     */
    private int textSize;
    private int countTextSize;

    // INDEX
    private int selectedIndex;

    // ── Initialization ────────────────────────────────────────────────────────
    private void readAttributes(Context context, AttributeSet attrs) {
        // Every colour defaults to 0, which later code treats as not set.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentedTabView);

        // main colors
        backgroundColor = a.getColor(R.styleable.SegmentedTabView_backgroundMainColor, 0);
        indicatorColor = a.getColor(R.styleable.SegmentedTabView_indicatorMainColor, 0);

        // image colors
        imageColor = a.getColor(R.styleable.SegmentedTabView_imagesColor, 0);
        imageColorInactive = a.getColor(R.styleable.SegmentedTabView_imagesColorInactive, 0);

        // text colors
        textColor = a.getColor(R.styleable.SegmentedTabView_textsColor, 0);
        textColorInactive = a.getColor(R.styleable.SegmentedTabView_textsInactiveColor, 0);

        // align
        align = a.getString(R.styleable.SegmentedTabView_align);
        // Any value other than left or right, compared without case, falls into the equal-width
        // branch of layoutUnits.
        if (align == null) align = "left";

        // default parameters
        marginUnit = a.getDimensionPixelSize(R.styleable.SegmentedTabView_marginUnit, 16);
        marginIndicator = a.getDimensionPixelSize(R.styleable.SegmentedTabView_marginIndicator, 0);
        paddingIndicator = a.getDimensionPixelSize(R.styleable.SegmentedTabView_paddingIndicator, 0);
        saturateImages = a.getBoolean(R.styleable.SegmentedTabView_imageSaturation, false);
        clickEffect = a.getBoolean(R.styleable.SegmentedTabView_effectClick, false);
        textSize = a.getDimensionPixelSize(R.styleable.SegmentedTabView_textSize, 16);
        countTextSize = a.getDimensionPixelSize(R.styleable.SegmentedTabView_countTextSize, 14);

        // Recycled before the build is scheduled, since every value has already been copied into a
        // field.
        a.recycle();

        // Deferred with post because getLayoutParams is read in the callback, after the params
        // have been attached to this view.
        scheduleLayout();
    }

    private void scheduleLayout() {
        // Each call queues a full rebuild; refresh reuses it.
        post(this::onLayoutReady);
    }

    private void onLayoutReady() {
        width = getLayoutParams().width;
        height = getLayoutParams().height;

        layoutUnits();

        // Posted again so the new children are measured and placed before animateTo reads their x
        // position and width.
        post(this::restoreSelection);
    }

    private void restoreSelection() {
        // A cleared selection of -1 leaves every segment unhighlighted; the move is instant
        // because animated is false.
        if (selectedIndex != -1 && units != null) {
            animateTo(units.get(selectedIndex), selectedIndex, false);
        }
    }


    // ── View configuration ───────────────────────────────────────────────────
    private void layoutUnits() {
        // Nothing is built until a tab exists. Each pass removes all children, so views from an
        // earlier build are never reused.
        if (units != null) {
            removeAllViews();
            // Added first so the unit views are drawn after it; their 2dp elevation, above its
            // 1.5dp, also keeps them on top.
            addIndicator();

            // Unit views have ids index + 100, so i + 99 is the previous unit's id: with three
            // tabs, unit 1 (id 101) starts at the end of 100 and unit 2 (id 102) at the end of
            // 101.
            if (align.equalsIgnoreCase("left")) {
                for (int i = 0; i < units.size(); i++) {
                    SegmentUnit unit = units.get(i);
                    buildUnitView(unit);
                    addView(unit.getView());

                    ConstraintLayout.LayoutParams params = (LayoutParams) unit.getView().getLayoutParams();

                    params.topToTop = LayoutParams.PARENT_ID;
                    params.bottomToBottom = LayoutParams.PARENT_ID;

                    // Checked before the last-unit case, so a single tab is pinned to the parent
                    // start and gets no end margin.
                    if (i == 0) {
                        params.startToStart = LayoutParams.PARENT_ID;
                        params.setMarginStart(paddingIndicator);
                    } else if (i == units.size() - 1) {
                        params.startToEnd = i + 99;
                        // The last unit adds paddingIndicator on both sides; with marginUnit 16
                        // and paddingIndicator 4, its start margin is 20.
                        params.setMarginStart(marginUnit + paddingIndicator);
                        unit.getView().setX(unit.getView().getX() - paddingIndicator);
                        params.setMarginEnd(paddingIndicator);
                    } else {
                        params.startToEnd = i + 99;
                        params.setMarginStart(marginUnit);
                    }
                }

            } else if (align.equalsIgnoreCase("right")) {
                // Built from the last unit backwards; i + 101 is the next unit's id, so each
                // unit's end is chained to its right neighbour's start and the last unit is pinned
                // to the parent end.
                for (int i = units.size() - 1; i >= 0; i--) {
                    SegmentUnit unit = units.get(i);
                    buildUnitView(unit);
                    addView(unit.getView());

                    ConstraintLayout.LayoutParams params = (LayoutParams) unit.getView().getLayoutParams();

                    params.topToTop = LayoutParams.PARENT_ID;
                    params.bottomToBottom = LayoutParams.PARENT_ID;

                    // Checked first, so a single tab is pinned to the parent end.
                    if (i == units.size() - 1) {
                        params.endToEnd = LayoutParams.PARENT_ID;
                        params.setMarginEnd(paddingIndicator);
                    } else if (i == 0) {
                        params.endToStart = i + 101;
                        params.setMarginEnd(marginUnit + paddingIndicator);
                        unit.getView().setX(unit.getView().getX() + paddingIndicator);
                        params.setMarginStart(paddingIndicator);
                    } else {
                        params.endToStart = i + 101;
                        params.setMarginEnd(marginUnit);
                    }
                }

                // The views were built from last to first; the list keeps its order, so list
                // positions still match the unit indices.
            } else {
                // Any other alignment splits the width evenly: width 0 with a percent of 1/n, e.g.
                // 0.25 each for four tabs.
                for (int i = 0; i < units.size(); i++) {
                    SegmentUnit unit = units.get(i);
                    buildUnitView(unit);
                    addView(unit.getView());

                    ConstraintLayout.LayoutParams params = (LayoutParams) unit.getView().getLayoutParams();

                    params.matchConstraintPercentWidth = 1.0f / units.size();
                    params.width = 0;

                    params.topToTop = LayoutParams.PARENT_ID;
                    params.bottomToBottom = LayoutParams.PARENT_ID;

                    // Only the first unit is attached to the parent start and only the last to its
                    // end; middle units chain to the previous id. With one tab only the first case
                    // applies.
                    if (i == 0) {
                        params.startToStart = LayoutParams.PARENT_ID;
                        params.setMarginStart(paddingIndicator);
                    } else if (i == units.size() - 1) {
                        params.endToEnd = LayoutParams.PARENT_ID;
                        params.setMarginEnd(paddingIndicator);
                    } else {
                        params.startToEnd = i + 99;
                    }
                }
            }

            // main background
            if (backgroundColor != 0) {
                // Corner radius is a fifth of height, e.g. 20 px for a height of 100; when the
                // colour is 0 the existing background is kept.
                GradientDrawable shape = new GradientDrawable();
                shape.setColor(backgroundColor);
                shape.setShape(GradientDrawable.RECTANGLE);
                shape.setCornerRadius(height / 5f);
                this.setBackground(shape);
            }
        }
    }

    private void buildUnitView(SegmentUnit unit) {
        // The id index + 100 is the value the chaining in layoutUnits depends on.
        LinearLayout wrapView = new LinearLayout(getContext());
        wrapView.setOrientation(LinearLayout.HORIZONTAL);
        wrapView.setId(unit.getIndex() + 100);
        wrapView.setElevation(toPixels(2f));
        wrapView.setPadding(marginIndicator, 0, marginIndicator, 0);

        ImageView image = null;
        if (unit.getImageRes() != 0) {
            // Icon height is the row height less marginIndicator at top and bottom, e.g. 120 - 2 ×
            // 10 = 100.
            int imageSize = height - marginIndicator * 2;
            // The icon fills the wrapper only when the unit has neither a label nor a badge.
            int imageWidth = unit.getText() != null || unit.getBadge() != 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT;
            // These ConstraintLayout params fail LinearLayout's check when the image is added, so
            // addView converts them to LinearLayout params; that is why the cast below succeeds.
            ConstraintLayout.LayoutParams imageParams = new ConstraintLayout.LayoutParams(imageWidth, imageSize);

            image = new ImageView(this.getContext());
            image.setLayoutParams(imageParams);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setImageResource(unit.getImageRes());

            // set icon color
            if (imageColorInactive != 0) {
                // The inactive tint wins over imageColor, and desaturation is used only when
                // neither colour is set.
                image.setColorFilter(imageColorInactive);
            } else if (imageColor != 0) {
                image.setColorFilter(imageColor);
            } else if (saturateImages) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);

                ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                image.setColorFilter(cf);
            }

            wrapView.addView(image);

            LinearLayout.LayoutParams imgParams = (LinearLayout.LayoutParams) image.getLayoutParams();
            imgParams.gravity = Gravity.CENTER;
            if (unit.getText() == null) {
                imgParams.weight = 0.5f;
            }
        }

        TextView tvText = null;
        if (unit.getText() != null) {
            tvText = new TextView(this.getContext());
            // Zero width together with the weight set below makes the label take the wrapper's
            // leftover width.
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);

            wrapView.addView(tvText, textParams);

            tvText.setText(unit.getText());
            tvText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

            // set text color
            if (textColorInactive != 0) {
                tvText.setTextColor(textColorInactive);
            } else {
                // This theme attribute is the same faded colour that updateUnitColors falls back
                // to.
                tvText.setTextColor(ThemeAttrResolver.resolveColor(getContext(), R.attr.widgetTextRegularLow));
            }

            tvText.setGravity(Gravity.CENTER);
            tvText.setTextAlignment(TEXT_ALIGNMENT_CENTER);
            LinearLayout.LayoutParams txtParams = (LinearLayout.LayoutParams) tvText.getLayoutParams();
            txtParams.gravity = Gravity.CENTER;
            txtParams.weight = 0.5f;
        }

        ViewGroup.MarginLayoutParams tvCountParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Integer division: for countTextSize 14 the margins are 2 px on the left and 1 px at top
        // and bottom.
        tvCountParams.setMargins(countTextSize / 6, countTextSize / 10, 0, countTextSize / 10);

        // The badge view is always created, even for a count of 0, and is only hidden, so
        // updateUnitColors calls getTvCount without a null check.
        TextView tvCount = new TextView(this.getContext());
        tvCount.setTextAppearance(R.style.CardPageTabTextCount);
        tvCount.setText(String.valueOf(unit.getBadge()));

        tvCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, countTextSize);

        // set text color
        if (textColorInactive != 0) {
            tvCount.setTextColor(textColorInactive);
        } else {
            tvCount.setTextColor(ThemeAttrResolver.resolveColor(getContext(), R.attr.widgetTextRegularLow));
        }

        // For a size of 14 this is 7 px of padding on each side and 1 px at top and bottom.
        tvCount.setPadding(countTextSize / 2, countTextSize / 10, countTextSize / 2, countTextSize / 10);
        wrapView.addView(tvCount, tvCountParams);
        LinearLayout.LayoutParams tvCountLPParams = (LinearLayout.LayoutParams) tvCount.getLayoutParams();
        tvCountLPParams.gravity = Gravity.CENTER;

        //bg
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ThemeAttrResolver.resolveColor(getContext(), R.attr.bgWidgetCountIndicator));
        shape.setShape(GradientDrawable.RECTANGLE);
        // For the default size of 14 the radius is about 10.8 px.
        shape.setCornerRadius(countTextSize / 1.3f);
        tvCount.setBackground(shape);

        if (unit.getBadge() == 0) {
            UIHelper.hideView(tvCount);
        }

        // Stores the new views and attaches the tap listener to each of them.
        unit.init(wrapView, image, tvText, tvCount);
    }

    private void addIndicator() {
        indicatorCard = new CardView(getContext());
        // Lower elevation than the unit wrappers keeps the indicator beneath them.
        indicatorCard.setElevation(toPixels(1.5f));

        // Width starts as WRAP_CONTENT; animateTo later passes the selected unit's width to an
        // IndicatorAnimation on this card.
        ViewGroup.MarginLayoutParams indicatorParams = new ConstraintLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        // Fills the height less paddingIndicator at top and bottom.
        indicatorParams.setMargins(0, paddingIndicator, 0, paddingIndicator);
        indicatorCard.setLayoutParams(indicatorParams);
        addView(indicatorCard, indicatorParams);

        ConstraintLayout.LayoutParams lpParams = (ConstraintLayout.LayoutParams) indicatorCard.getLayoutParams();
        lpParams.topToTop = LayoutParams.PARENT_ID;
        lpParams.bottomToBottom = LayoutParams.PARENT_ID;

        //bg
        if (indicatorColor != 0) {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(indicatorColor);
            shape.setShape(GradientDrawable.RECTANGLE);
            // A fifth of the indicator's height, e.g. (100 - 2 × 8) / 5 = 16.8 for height 100 and
            // paddingIndicator 8.
            shape.setCornerRadius((height - paddingIndicator * 2) / 5f);
            indicatorCard.setBackground(shape);
        } else { // default bg
            // The night flag is read once per build, so a mode change shows only after the next
            // rebuild.
            indicatorCard.setBackground(ContextCompat.getDrawable(NavApplication.get(),
                    NavigationEngine.nativeIsNight() ? R.drawable.bg_card_tab_indicator_night : R.drawable.bg_card_tab_indicator));
        }
    }


    private float toPixels(float dp) {
        // Converts using the application's resources rather than this view's context.
        return SystemHelper.dpToPx(NavApplication.get().getResources(), dp);
    }

    /**
     * Model for one tab and the views built for it; index is the list size at the moment addTab
     * created it.
     */
    private class SegmentUnit {
        private LinearLayout view;
        private int index;
        private String text;
        private int imageRes;
        private int badge;
        private ImageView image;
        private TextView tvText;
        private TextView tvCount;

        private View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the current segment does nothing, and the listener is not called.
                if (SegmentUnit.this.index == selectedIndex) {
                    return;
                }

                // on selected listener
                if (selectionListener != null) {
                    // Notified before the indicator moves and before selectedIndex changes.
                    selectionListener.onSegmentSelected(SegmentUnit.this.index);
                }

                if (clickEffect) {
                    SystemHelper.performClickEffect(getContext(), 2);
                }

                // Must run before selectedIndex is updated, because updateUnitColors reads the old
                // value to fade the previous segment.
                selectUnit(SegmentUnit.this, SegmentUnit.this.index, true);

                selectedIndex = SegmentUnit.this.index;
            }
        };

        public SegmentUnit(int index, String text, int imageRes, int badge) {
            this.index = index;
            this.text = text;
            this.imageRes = imageRes;
            this.badge = badge;
        }

        public int getBadge() {
            return badge;
        }

        public ImageView getImage() {
            return image;
        }

        public int getImageRes() {
            return imageRes;
        }

        public int getIndex() {
            return index;
        }

        public View.OnClickListener getListener() {
            return listener;
        }

        public String getText() {
            return text;
        }

        public TextView getTvCount() {
            return tvCount;
        }

        public TextView getTvText() {
            return tvText;
        }

        public LinearLayout getView() {
            return view;
        }

        /**
         * Called from buildUnitView on every rebuild, replacing the views from the earlier pass.
         */
        public void init(LinearLayout view, ImageView image, TextView tvText, TextView tvCount) {
            this.view = view;
            this.image = image;
            this.tvText = tvText;
            this.tvCount = tvCount;

            // With the same listener on the wrapper and each child, a tap on any part selects the
            // segment.
            this.view.setOnClickListener(this.listener);

            if (this.image != null) {
                this.image.setOnClickListener(this.listener);
            }

            if (this.tvText != null) {
                this.tvText.setOnClickListener(this.listener);
            }

            if (this.tvCount != null) {
                this.tvCount.setOnClickListener(this.listener);
            }
        }

        /**
         * Changes only the model; setBadgeCount is what also updates the badge view.
         */
        public void setBadge(int badge) {
            this.badge = badge;
        }

        public void setImage(ImageView image) {
            this.image = image;
        }

        public void setImageRes(int imageRes) {
            this.imageRes = imageRes;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        public void setText(String text) {
            this.text = text;
        }

        public void setTvCount(TextView tvCount) {
            this.tvCount = tvCount;
        }

        public void setTvText(TextView tvText) {
            this.tvText = tvText;
        }

        public void setView(LinearLayout view) {
            this.view = view;
        }
    }

    /**
     * Both selection helpers end in animateTo; the second is always animated.
     */
    private void selectUnit(SegmentUnit unit, int index, boolean animated) {
        animateTo(unit, index, animated);
    }

    private void selectUnitAnimated(SegmentUnit unit, int index) {
        animateTo(unit, index, true);
    }

    private void animateTo(SegmentUnit unit, int index, boolean animated) {
        try {
            // Does nothing until the indicator and this unit's view exist, that is, after a layout
            // pass.
            if (indicatorCard != null && unit.getView() != null) {
                // Position and width come from the placed view, which is why restoreSelection is
                // posted after layoutUnits.
                float finalX = unit.getView().getX();
                // A duration of 0 makes both the slide and the width change immediate.
                long duration = animated ? 150 : 0;

                indicatorCard.animate()
                        .setDuration(duration)
                        .translationX(finalX);

                Animation animWidth = new IndicatorAnimation(indicatorCard, unit.getView().getWidth());
                animWidth.setDuration(duration);
                indicatorCard.startAnimation(animWidth);

                updateUnitColors(unit, index, animated);
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed; if it is thrown before updateUnitColors, the
            // colours stay unchanged.
            System.out.println(e);
        }
    }

    private void updateUnitColors(SegmentUnit unit, int index, boolean animated) {
        if (units != null) {
            // When textColor or textColorInactive is 0, theme colours are used instead.
            int selectedColor = textColor != 0 ? textColor : ThemeAttrResolver.resolveColor(getContext(), R.attr.widgetTextRegular);
            int fadeColor = textColorInactive != 0 ? textColorInactive : ThemeAttrResolver.resolveColor(getContext(), R.attr.widgetTextRegularLow);

            if (animated) {
                if (unit.getTvText() != null) {
                    AnimationHelper.animateTextColor(unit.getTvText(), fadeColor, selectedColor);
                }

                AnimationHelper.animateTextColor(unit.getTvCount(), fadeColor, selectedColor);

                if (unit.getImage() != null) {
                    // Saturation is animated only when it is enabled and no icon colour is set;
                    // otherwise the tint fades from imageColorInactive to imageColor over 200 ms.
                    if (saturateImages && imageColor == 0) {
                        AnimationHelper.animateSaturation(unit.getImage(), 0, 1);
                    } else {
                        AnimationHelper.animateColorFilter(unit.getImage(), imageColorInactive, imageColor, 200);
                    }
                }

                // With no valid previous selection, unit 0 is treated as the previous one and
                // stored: after clearSelection, selecting tab 2 fades unit 0 and highlights unit
                // 2, while selecting tab 0 fades nothing.
                if (selectedIndex == -1 || selectedIndex >= units.size()) {
                    selectedIndex = 0;
                }

                // Skipped when the current index is selected again, as setBadgeCount does, so a
                // unit is not faded right after it is highlighted.
                if (selectedIndex != index) {
                    TextView _selectedText = units.get(selectedIndex).getTvText();
                    TextView _selectedCount = units.get(selectedIndex).getTvCount();
                    ImageView _selectedImage = units.get(selectedIndex).getImage();

                    if (_selectedText != null) {
                        AnimationHelper.animateTextColor(_selectedText, selectedColor, fadeColor);
                    }

                    AnimationHelper.animateTextColor(_selectedCount, selectedColor, fadeColor);

                    if (_selectedImage != null) {
                        if (saturateImages && imageColor == 0) {
                            AnimationHelper.animateSaturation(_selectedImage, 1, 0);
                        } else {
                            AnimationHelper.animateColorFilter(_selectedImage, imageColor, imageColorInactive, 200);
                        }
                    }
                }
            } else {
                // The instant path sets the final colours directly instead of animating them.
                if (unit.getTvText() != null) {
                    unit.getTvText().setTextColor(selectedColor);
                }

                unit.getTvCount().setTextColor(selectedColor);

                if (unit.getImage() != null && saturateImages && imageColor == 0) {
                    ColorMatrix matrix = new ColorMatrix();
                    matrix.setSaturation(1);

                    ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                    unit.getImage().setColorFilter(cf);
                } else if (unit.getImage() != null && imageColor != 0) {
                    unit.getImage().setColorFilter(imageColor);
                }

                // The same fallback to unit 0 as in the animated path.
                if (selectedIndex == -1 || selectedIndex >= units.size()) {
                    selectedIndex = 0;
                }

                if (selectedIndex != index) {
                    TextView _selectedText = units.get(selectedIndex).getTvText();
                    TextView _selectedCount = units.get(selectedIndex).getTvCount();
                    ImageView _selectedImage = units.get(selectedIndex).getImage();

                    if (_selectedText != null) {
                        _selectedText.setTextColor(fadeColor);
                    }

                    _selectedCount.setTextColor(fadeColor);

                    if (_selectedImage != null && saturateImages && imageColor == 0) {
                        ColorMatrix matrix = new ColorMatrix();
                        matrix.setSaturation(0);

                        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(matrix);
                        _selectedImage.setColorFilter(cf);
                    }
                }
            }
        }
    }

    // ── Public API ─────────────────────────────────────────────────────
    public void selectTab(int index, boolean animated) {
        // Out-of-range indices and a missing tab list are ignored without error.
        if (units != null && index >= 0 && index < units.size()) {
            SegmentUnit unit = units.get(index);
            // As on a tap, the old `selectedIndex` is still set while the old unit fades.
            selectUnit(unit, index, animated);
            selectedIndex = index;
        }
    }

    public void setBadgeCount(int index, int count) {
        if (units != null && index >= 0 && index < units.size()) {
            SegmentUnit unit = units.get(index);

            // A zero count hides the badge only if one was shown; a non-zero count updates the
            // badge and shows it.
            if (count == 0) {
                if (unit.getBadge() != 0) {
                    unit.setBadge(0);
                    UIHelper.hideView(unit.getTvCount());
                }
            } else {
                unit.setBadge((count));
                if (unit.getTvCount() != null) {
                    unit.getTvCount().setText(String.valueOf(count));
                    UIHelper.showView(unit.getTvCount());
                }
            }

            if (selectedIndex == index) {
                // The selected unit's width can change with the badge, so the indicator is moved
                // again after 50 ms; because index equals selectedIndex, no other segment is
                // faded.
                MainThreadHandler.postDelayed(() -> selectUnitAnimated(unit, index), 50);
            }
        }
    }

    public void addTab(String text, int imageRes, int count) {
        if (units == null) {
            units = new ArrayList<>();
        }

        // The new tab's index is the list size before adding, e.g. 0 for the first tab. No views
        // are built here; they appear on the next layout pass, for example after refresh.
        units.add(new SegmentUnit(units.size(), text, imageRes, count));
    }

    public boolean clearTabs() {
        if (units != null) {
            units.clear();
            // Setting the list to null, not just emptying it, makes layoutUnits and the selection
            // methods treat the view as having no tabs.
            units = null;

            removeAllViews();
            indicatorCard = null;

            // Selection restarts at the first tab for whatever tabs are added next.
            selectedIndex = 0;

            return true;
        }

        return false;
    }

    public void clearSelection() {
        // A value of -1 makes restoreSelection skip highlighting, and the next selection treats
        // unit 0 as the previous one.
        selectedIndex = -1;
    }

    public boolean isEmpty() {
        return units == null || units.isEmpty();
    }

    public void refresh() {
        this.invalidate();
        this.requestLayout();

        // Queues the full rebuild and the selection restore, which is what shows tabs added since
        // the last pass.
        scheduleLayout();
    }

    public void setSelectedIndex(int selectedIndex) {
        // Stored as given, without a range check; it is applied on the next layout pass or used as
        // the previous unit by the next selection.
        this.selectedIndex = selectedIndex;
    }

    public void setSelectionListener(SegmentSelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }
}
