/*
 * One app that can receive shares. Package name and usage count are saved as JSON; label, class
 * name and icon are transient and refilled from the package manager.
 */
package com.norbetra.antiradar.util.share;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;
import com.norbetra.antiradar.util.Gsonable;

public class ShareDest implements Gsonable, Comparable<ShareDest> {
    @SerializedName("package_name")
    public String packageName;
    @SerializedName("usage_count")
    public int usageCount;
    public transient String label;
    public transient String className;
    public transient Drawable icon;

    public ShareDest() {
    }

    public ShareDest(String packageName) {
        this.packageName = packageName;
    }

    @Override
    public int compareTo(@NonNull ShareDest another) {
        // Orders by descending usage, for example 5 against 2 gives 2 − 5 = −3, so the more-used
        // entry comes first.
        return another.usageCount - usageCount;
    }
}
