package com.norbetra.antiradar.downloader;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;

import com.norbetra.antiradar.R;

/**
 * Shows an asset's state on one icon view: download, update, installed, or a cancel sign while the
 * asset is queued or downloading. The icon comes from a theme attribute chosen by selectIcon; a
 * tap on the cancel sign goes to the cancel listener, any other tap to the icon listener.
 */
public class DownloaderStatusIcon {

    @NonNull
    protected final View mIcon;
    private View.OnClickListener iconClickListener;
    private View.OnClickListener cancelClickListener;
    private WebAssetUnit unit;

    public DownloaderStatusIcon(@NonNull View icon) {
        this.mIcon = icon;
        this.mIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (unit != null && isInProgress(unit)) {
                    if (cancelClickListener != null) {
                        cancelClickListener.onClick(v);
                    }
                } else if (iconClickListener != null) {
                    iconClickListener.onClick(v);
                }
            }
        });
    }

    private static boolean isInProgress(WebAssetUnit unit) {
        switch (unit.getState()) {
            case StateQueue:
            case StateUpdateQueue:
            case StateDownloading:
            case StateUpdateDownloading:
                return true;
            default:
                return unit.isVerifying();
        }
    }

    public DownloaderStatusIcon setOnIconClickListener(View.OnClickListener listener) {
        this.iconClickListener = listener;
        return this;
    }

    public DownloaderStatusIcon setOnCancelClickListener(View.OnClickListener listener) {
        this.cancelClickListener = listener;
        return this;
    }

    public void update(@NonNull WebAssetUnit unit) {
        this.unit = unit;
        updateIcon(unit);
    }

    /**
     * The theme attribute holding the icon for the unit's state.
     */
    @AttrRes
    protected int selectIcon(WebAssetUnit unit) {
        if (isInProgress(unit)) {
            return R.attr.downloaderIconCancel;
        }
        switch (unit.getState()) {
            case StateDownloaded:
                return R.attr.downloaderIconDone;
            case StateDownloadedNeedUpdate:
                return R.attr.downloaderIconUpdate;
            default:
                return R.attr.downloaderIconDownload;
        }
    }

    protected void updateIcon(WebAssetUnit unit) {
        if (!(mIcon instanceof ImageView)) {
            return;
        }
        TypedValue value = new TypedValue();
        int drawable = R.drawable.ic_file_download_white_24dp;
        if (mIcon.getContext().getTheme().resolveAttribute(selectIcon(unit), value, true) && value.resourceId != 0) {
            drawable = value.resourceId;
        }
        ((ImageView) mIcon).setImageResource(drawable);
    }
}
