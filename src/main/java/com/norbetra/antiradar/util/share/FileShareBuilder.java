/*
 * Share builder used for exported object files. getType returns null, so build sets no MIME type
 * on the intent.
 */
package com.norbetra.antiradar.util.share;

import android.app.Activity;

import androidx.annotation.Nullable;

class FileShareBuilder extends ShareBuilder {
    FileShareBuilder(Activity activity, String nativeFileName, String mimeType) {
        super(activity);
    }

    @Override
    public @Nullable
    String getType() {
        return null;
    }
}
