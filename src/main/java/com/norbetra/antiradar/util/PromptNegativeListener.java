/*
 * Handles the prompt's negative button by raising the window-overlap counter in AppPreferences,
 * the same one the overlay dialog's Next button raises, and marking the prompt dismissed.
 */
package com.norbetra.antiradar.util;

import android.content.DialogInterface;

class PromptNegativeListener implements DialogInterface.OnClickListener {
    final RequestHelper owner;
    PromptNegativeListener(RequestHelper owner) { this.owner = owner; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppPreferences.incrementWindowOverlapErrorAnnoying();
        owner.promptDismissed = true;
    }
}
