/*
 * Represents one button of the camera-correction menu, identified by its correction kind, a
 * variant number and a grid position from 0 to 11. The constructor places the view at its pixel
 * rect, picks the TextView to write from the position and leaves the button fully transparent.
 * updateLabel (or refresh) then sets the text and a gradient background, with colors chosen from
 * the kind, the variant and the hazard subtype it stores. animateIn moves the button to an anchor
 * offset inside the menu with a duration that depends on its position. animateOut shrinks it away,
 * and flip turns it around its vertical axis.
 */
package com.norbetra.antiradar.view.vote.correction;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.NavigationEngine;
import com.norbetra.antiradar.core.HazardState;
import com.norbetra.antiradar.profile.CameraCorrection;
import com.norbetra.antiradar.util.AnimationHelper;
import com.norbetra.antiradar.util.SystemHelper;

public class CorrectionButton {
    private Activity activity;
    /**
     * Set as soon as animateIn or animateOut is called, not when the animation ends.
     */
    private boolean active;
    private Rect buttonRect;
    private View buttonView;
    private float height;
    private String iconName;
    private CameraCorrection.CameraCorrectionKind kind;
    private String label;
    private Rect menuRect;
    private int position;
    /**
     * Copied from the hazard in updateLabel; every color method reads it, so colors reflect the
     * last updateLabel call.
     */
    private int subType;
    private TextView textView;
    /**
     * Selects the alternative type for Type buttons (0, 1 or 2); for RadarLimit and other kinds
     * that updateLabel does not handle by name, it is the number written as text.
     */
    private int variant;
    private float width;

    /**
     * First gradient color. Type buttons take it from getVariantTextColor, so their look follows
     * variant and subtype; any kind not listed gets a fallback resource color.
     */
    int getStartColor() {
        switch (this.kind) {
            case Location:
                return NavApplication.get().getResources().getColor(2131099800);
            case Rotate:
                return NavApplication.get().getResources().getColor(2131099795);
            case Type:
                return getVariantTextColor();
            case Deleting:
                return NavApplication.get().getResources().getColor(2131099796);
            default:
                return NavApplication.get().getResources().getColor(2131100300);
        }
    }

    /**
     * Second gradient color, ending the top-left to bottom-right fill; Type buttons take it from
     * getVariantColor.
     */
    int getStrokeColor() {
        switch (this.kind) {
            case Location:
                return NavApplication.get().getResources().getColor(2131099795);
            case Rotate:
                return NavApplication.get().getResources().getColor(2131099797);
            case Type:
                return getVariantColor();
            case Deleting:
                return NavApplication.get().getResources().getColor(2131099799);
            default:
                return NavApplication.get().getResources().getColor(2131100300);
        }
    }

    int getBorderColor() {
        return NavApplication.get().getResources().getColor(2131100640);
    }

    /**
     * Variant 1 gets a separate color only when the subtype is neither stationary nor dummy. A
     * variant other than 0, 1 or 2 returns 0, which as ARGB is fully transparent.
     */
    int getVariantColor() {
        if (this.variant == 0) {
            if (isStationarySubType(this.subType) || isDummySubType(this.subType)) {
                if (isStationarySubType(this.subType)) {
                    return NavApplication.get().getResources().getColor(2131099802);
                }
                if (isDummySubType(this.subType)) {
                    return NavApplication.get().getResources().getColor(2131099802);
                }
            } else {
                return NavApplication.get().getResources().getColor(2131099802);
            }
        } else if (this.variant == 1) {
            if (isStationarySubType(this.subType) || isDummySubType(this.subType)) {
                if (isStationarySubType(this.subType)) {
                    return NavApplication.get().getResources().getColor(2131099802);
                }
                if (isDummySubType(this.subType)) {
                    return NavApplication.get().getResources().getColor(2131099802);
                }
            } else {
                return NavApplication.get().getResources().getColor(2131099805);
            }
        } else if (this.variant == 2) {
            if (isBuiltInSubType(this.subType)) {
                return NavApplication.get().getResources().getColor(2131099803);
            }
            return NavApplication.get().getResources().getColor(2131099803);
        }
        return 0;
    }

    /**
     * Same branching as getVariantColor but returns text-side colors, and variant 1 splits
     * stationary from dummy. Any other variant again returns 0.
     */
    int getVariantTextColor() {
        if (this.variant == 0) {
            if (isStationarySubType(this.subType) || isDummySubType(this.subType)) {
                if (isStationarySubType(this.subType)) {
                    return NavApplication.get().getResources().getColor(2131099801);
                }
                if (isDummySubType(this.subType)) {
                    return NavApplication.get().getResources().getColor(2131099801);
                }
            } else {
                return NavApplication.get().getResources().getColor(2131099798);
            }
        } else if (this.variant == 1) {
            if (isStationarySubType(this.subType) || isDummySubType(this.subType)) {
                if (isStationarySubType(this.subType)) {
                    return NavApplication.get().getResources().getColor(2131099802);
                }
                if (isDummySubType(this.subType)) {
                    return NavApplication.get().getResources().getColor(2131099798);
                }
            } else {
                return NavApplication.get().getResources().getColor(2131099802);
            }
        } else if (this.variant == 2) {
            if (isBuiltInSubType(this.subType)) {
                return NavApplication.get().getResources().getColor(2131099804);
            }
            return NavApplication.get().getResources().getColor(2131099804);
        }
        return 0;
    }

    /**
     * These three subtype sets are shared by the color methods and updateLabel, so editing one
     * changes both the text and the colors of Type buttons.
     */
    boolean isStationarySubType(int subType) {
        return subType == 6 || subType == 47;
    }

    boolean isBuiltInSubType(int subType) {
        return subType == 5 || subType == 46 || subType == 16 || subType == 57 || subType == 17 || subType == 58 || subType == 18 || subType == 59 || subType == 13 || subType == 54;
    }

    boolean isDummySubType(int subType) {
        return subType == 9 || subType == 50;
    }

    /**
     * The pixel value is truncated: 10 dp at density 2.75 is 27.5 px, which becomes 27.
     */
    private int toPixels(int dp) {
        return (int) SystemHelper.dpToPx(NavApplication.get().getResources(), dp);
    }

    /**
     * buttonRect sets the view's size and margins; menuRect is kept only for getAnchorPoint. A
     * position outside 0–11 leaves textView null, so updateLabel needs a position in that range.
     */
    public CorrectionButton(Activity activity, View view, View.OnClickListener onClickListener, CameraCorrection.CameraCorrectionKind cameraCorrectionKind, int variant, int position, Rect buttonRect, Rect menuRect) {
        this.activity = activity;
        this.kind = cameraCorrectionKind;
        this.variant = variant;
        this.position = position;
        // RadarLimit buttons get their icon name and label here; Type buttons get their label only
        // in updateLabel.
        if (cameraCorrectionKind == CameraCorrection.CameraCorrectionKind.RadarLimit) {
            this.iconName = "imgmaxspeedsign_menu";
            this.label = String.valueOf(variant);
        }
        if (this.position == 0) {
            this.textView = (TextView) view.findViewById(2131297098);
        }
        if (this.position == 1) {
            this.textView = (TextView) view.findViewById(2131297104);
        }
        if (this.position == 2) {
            this.textView = (TextView) view.findViewById(2131297102);
        }
        if (this.position == 3) {
            this.textView = (TextView) view.findViewById(2131297096);
        }
        if (this.position == 4) {
            this.textView = (TextView) view.findViewById(2131297095);
        }
        if (this.position == 5) {
            this.textView = (TextView) view.findViewById(2131297100);
        }
        if (this.position == 6) {
            this.textView = (TextView) view.findViewById(2131297099);
        }
        if (this.position == 7) {
            this.textView = (TextView) view.findViewById(2131297093);
        }
        if (this.position == 8) {
            this.textView = (TextView) view.findViewById(2131297097);
        }
        if (this.position == 9) {
            this.textView = (TextView) view.findViewById(2131297101);
        }
        if (this.position == 10) {
            this.textView = (TextView) view.findViewById(2131297094);
        }
        if (this.position == 11) {
            this.textView = (TextView) view.findViewById(2131297103);
        }
        this.buttonView = view;
        view.setOnClickListener(onClickListener);
        // The button stays invisible until an animation changes its alpha.
        this.buttonView.setAlpha(0.0f);
        this.width = buttonRect.width();
        this.height = buttonRect.height();
        this.buttonRect = buttonRect;
        this.menuRect = menuRect;
        // The cast requires a FrameLayout parent; the margins place the button's top-left corner
        // at buttonRect.left and buttonRect.top.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.leftMargin = buttonRect.left;
        layoutParams.topMargin = buttonRect.top;
        layoutParams.width = buttonRect.width();
        layoutParams.height = buttonRect.height();
        view.setLayoutParams(layoutParams);
    }

    void updateLabel(String icon, boolean day, HazardState hazardState) {
        // Stored before any applyLabel call because the color lookups inside it read this.subType.
        this.subType = hazardState.subType;
        if (this.kind == CameraCorrection.CameraCorrectionKind.Deleting) {
            applyLabel(this.activity.getResources().getString(2131886565));
        } else if (this.kind == CameraCorrection.CameraCorrectionKind.Type) {
            if (this.variant == 0) {
                if (isStationarySubType(this.subType) || isDummySubType(this.subType)) {
                    if (isStationarySubType(this.subType)) {
                        applyLabel(this.activity.getResources().getString(2131886574));
                        this.label = "Stationary";
                    } else if (isDummySubType(this.subType)) {
                        applyLabel(this.activity.getResources().getString(2131886576));
                        this.label = "Stationary";
                    }
                } else {
                    applyLabel(this.activity.getResources().getString(2131886559));
                    this.label = "Dummy";
                }
            } else if (this.variant == 1) {
                if (isStationarySubType(this.subType) || isDummySubType(this.subType)) {
                    if (isStationarySubType(this.subType)) {
                        applyLabel(this.activity.getResources().getString(2131886582));
                        this.label = "Video";
                    } else if (isDummySubType(this.subType)) {
                        applyLabel(this.activity.getResources().getString(2131886560));
                        this.label = "Dummy";
                    }
                } else {
                    applyLabel(this.activity.getResources().getString(2131886583));
                    this.label = "Video";
                }
            } else if (this.variant == 2) {
                if (isBuiltInSubType(this.subType)) {
                    applyLabel(this.activity.getResources().getString(2131886575));
                    this.label = "BuiltIn";
                } else {
                    applyLabel(this.activity.getResources().getString(2131886563));
                    this.label = "MobileCamera";
                }
            }
        } else if (this.kind == CameraCorrection.CameraCorrectionKind.Rotate) {
            applyLabel(this.activity.getResources().getString(2131886584));
        } else if (this.kind == CameraCorrection.CameraCorrectionKind.Location) {
            applyLabel(this.activity.getResources().getString(2131886585));
        } else {
            // Kinds other than Deleting, Type, Rotate and Location skip the gradient: they get a
            // fixed background resource and show the variant number.
            this.buttonView.setBackgroundResource(2131231329);
            this.textView.setText(String.valueOf(this.variant));
        }
    }

    /**
     * Builds a new GradientDrawable on every call: 10 dp corner radius and a 2 dp border in the
     * shared border color.
     */
    void applyLabel(String label) {
        this.textView.setText(label);
        int[] colors = {getStartColor(), getStrokeColor()};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TL_BR, colors);
        gradientDrawable.setCornerRadius(toPixels(10));
        gradientDrawable.setStroke(toPixels(2), getBorderColor());
        this.buttonView.setBackground(gradientDrawable);
    }

    void animateIn() {
        // The anchor is an offset computed in getAnchorPoint; the duration grows with position, so
        // the buttons settle one after another.
        Point anchorPoint = getAnchorPoint(this.position);
        AnimationHelper.animateIn(this.buttonView, anchorPoint.x, anchorPoint.y, 1.0f, 1.0f, null, getMoveDuration());
        this.active = true;
    }

    void animateOut() {
        // The end callback does nothing; active is cleared at once, not when the shrink finishes.
        AnimationHelper.animateOut(this.buttonView, 0.0f, 0.0f, 0.5f, 0.5f, new Runnable() {
            @Override
            public void run() {
            }
        }, getHideDuration(), 0.0f);
        this.active = false;
    }

    /**
     * Positions 0 to 8 step up by 100 ms from 600 ms, 10 and 11 take 1600 and 1700 ms, and every
     * other position takes 1500 ms.
     */
    long getMoveDuration() {
        switch (this.position) {
            case 0:
                return 600L;
            case 1:
                return 700L;
            case 2:
                return 800L;
            case 3:
                return 900L;
            case 4:
                return 1000L;
            case 5:
                return 1100L;
            case 6:
                return 1200L;
            case 7:
                return 1300L;
            case 8:
                return 1400L;
            case 10:
                return 1600L;
            case 11:
                return 1700L;
            default:
                return 1500L;
        }
    }

    /**
     * Positions 0 and 1 take 1300 and 1400 ms, 3 to 5 take 1600 to 1800 ms, and 6 to 11 fall from
     * 900 ms down to 400 ms; every other position takes 1500 ms.
     */
    long getHideDuration() {
        switch (this.position) {
            case 0:
                return 1300L;
            case 1:
                return 1400L;
            case 3:
                return 1600L;
            case 4:
                return 1700L;
            case 5:
                return 1800L;
            case 6:
                return 900L;
            case 7:
                return 800L;
            case 8:
                return 700L;
            case 9:
                return 600L;
            case 10:
                return 500L;
            case 11:
                return 400L;
            default:
                return 1500L;
        }
    }

    void refresh(HazardState hazardState) {
        // The day flag is the negation of the native night check. The call re-applies text and
        // colors for the given hazard.
        updateLabel(this.iconName, !NavigationEngine.nativeIsNight(), hazardState);
    }

    public CameraCorrection.CameraCorrectionKind getKind() {
        return this.kind;
    }

    public boolean isActive() {
        return this.active;
    }

    public String getLabel() {
        return this.label;
    }

    Rect getButtonRect() {
        return this.buttonRect;
    }

    // Target offset of the button inside the correction menu, scaled by screen size and orientation
    Point getAnchorPoint(int position) {
        Display defaultDisplay = this.activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getMetrics(displayMetrics);
        float density = this.activity.getResources().getDisplayMetrics().density;
        float heightDp = displayMetrics.heightPixels / density;
        float widthDp = displayMetrics.widthPixels / density;
        // A square screen counts as landscape, because only a width strictly less than the height
        // counts as portrait.
        boolean portrait = widthDp < heightDp;
        float min = Math.min(widthDp, heightDp);
        float rowStep = portrait ? 2.0f : 1.3f;
        float columnGap = 1.8f;
        float baseDivider = portrait ? 1.6f : 1.8f;
        float rowFactor = 0.85f;
        float divider;
        float topFactor;
        // The shorter dp side selects one of three bands (below 330, below 380, or larger), and
        // each band sets divider, columnGap, topFactor and rowFactor. Example, portrait with a 392
        // dp short side: divider 1.6, columnGap 1.4, topFactor 2.5, rowFactor 0.85, so rowSpacing
        // = 2.0*0.85 = 1.7.
        if (min < 330.0f) {
            divider = baseDivider * (portrait ? 0.95f : 0.8f);
            if (portrait) {
                columnGap = 1.2f;
            }
            topFactor = 2.5f * (portrait ? 0.9f : 0.85f);
            if (portrait) {
                rowFactor = 0.65f;
            }
        } else if (min < 380.0f) {
            divider = baseDivider * (portrait ? 1.1f : 0.8f);
            if (portrait) {
                columnGap = 1.1f;
            }
            topFactor = 2.5f * (portrait ? 1.0f : 0.95f);
            if (!portrait) {
                rowFactor = 0.95f;
            }
        } else {
            divider = baseDivider * (portrait ? 1.0f : 0.7f);
            columnGap = portrait ? 1.4f : 2.0f;
            topFactor = 2.5f * (portrait ? 1.0f : 1.1f);
            if (!portrait) {
                rowFactor = 0.95f;
            }
        }
        float rowSpacing = rowStep * rowFactor;
        // Positions 0 to 5 sit on the menu's left edge, bottom edge and corners, as negative
        // offsets from where the button starts. Example with a 885x1080 menu and a 200x150 button:
        // position 0 is (-685, 0) and position 2 is (-685, -930).
        if (position == 0) {
            return new Point(-this.menuRect.width() + this.buttonRect.width(), 0);
        }
        if (position == 1) {
            return new Point(-this.menuRect.width() + this.buttonRect.width(), (-this.menuRect.height()) / 2 + (this.buttonRect.height() / 2));
        }
        if (position == 2) {
            return new Point(-this.menuRect.width() + this.buttonRect.width(), -this.menuRect.height() + this.buttonRect.height());
        }
        if (position == 3) {
            return new Point((-this.menuRect.width()) / 2 - (this.buttonRect.width() / 2), -this.menuRect.height() + this.buttonRect.height());
        }
        if (position == 4) {
            return new Point(((-this.menuRect.width()) / 3) + (this.buttonRect.width() / 2), -this.menuRect.height() + this.buttonRect.height());
        }
        if (position == 5) {
            return new Point(0, -this.menuRect.height() + this.buttonRect.height());
        }
        // Positions 6 to 8 form the first inner column, one rowSpacing of button heights apart.
        // With the example above, x = -885 + 200 + 200/1.6 = -560, and y is -1080 + 375 = -705,
        // then -450, then -195.
        if (position == 6) {
            return new Point((-this.menuRect.width()) + this.buttonRect.width() + ((int) (this.buttonRect.width() / divider)), (-this.menuRect.height()) + ((int) (this.buttonRect.height() * topFactor)));
        }
        if (position == 7) {
            return new Point((-this.menuRect.width()) + this.buttonRect.width() + ((int) (this.buttonRect.width() / divider)), (-this.menuRect.height()) + ((int) (this.buttonRect.height() * (topFactor + rowSpacing))));
        }
        if (position == 8) {
            return new Point((-this.menuRect.width()) + this.buttonRect.width() + ((int) (this.buttonRect.width() / divider)), (-this.menuRect.height()) + ((int) (this.buttonRect.height() * (topFactor + (rowSpacing * 2.0f)))));
        }
        // Positions 9 to 11 form the second column, shifted one more button width plus columnGap:
        // x = -885 + 400 + (int)(125*1.4) = -310. Their rows are the same as positions 6 to 8.
        if (position == 9) {
            return new Point(((-this.menuRect.width()) + (this.buttonRect.width() * 2)) + ((int) ((this.buttonRect.width() / divider) * columnGap)), (-this.menuRect.height()) + ((int) (this.buttonRect.height() * topFactor)));
        }
        if (position == 10) {
            return new Point(((-this.menuRect.width()) + (this.buttonRect.width() * 2)) + ((int) ((this.buttonRect.width() / divider) * columnGap)), (-this.menuRect.height()) + ((int) (this.buttonRect.height() * (topFactor + rowSpacing))));
        }
        if (position == 11) {
            return new Point(((-this.menuRect.width()) + (this.buttonRect.width() * 2)) + ((int) ((this.buttonRect.width() / divider) * columnGap)), (-this.menuRect.height()) + ((int) (this.buttonRect.height() * (topFactor + (rowSpacing * 2.0f)))));
        }
        // Any other position returns the button rect's own left and top, not an offset.
        return new Point(getButtonRect().left, getButtonRect().top);
    }

    void flip() {
        // The first half turns the button to 180 degrees in 200 ms. It then jumps to -180, which
        // looks the same on screen, and turns on to 0, so the spin keeps its direction and the
        // face ends unmirrored.
        this.buttonView.animate().withLayer().rotationY(180.0f).setDuration(200L).withEndAction(new Runnable() {
            @Override
            public void run() {
                CorrectionButton.this.buttonView.setRotationY(-180.0f);
                CorrectionButton.this.buttonView.animate().withLayer().rotationY(0.0f).setDuration(200L).start();
            }
        }).start();
    }
}
