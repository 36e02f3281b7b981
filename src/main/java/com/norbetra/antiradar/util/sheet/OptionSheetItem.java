/*
 * An immutable option row: title and icon resource ids plus a click callback. The constructor here
 * always sets the badge count to 0, so OptionAdapter hides the badge.
 */
package com.norbetra.antiradar.util.sheet;

public class OptionSheetItem {
    public final int titleResId;
    public final int iconResId;
    public final int badgeCount;
    public final OnClickListener clickListener;

    public OptionSheetItem(int titleResId, int iconResId, OnClickListener clickListener) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        this.badgeCount = 0;
        this.clickListener = clickListener;
    }

    public interface OnClickListener {
        void onClick();
    }
}
