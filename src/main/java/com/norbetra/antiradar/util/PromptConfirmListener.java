/*
 * Handles the prompt's positive button by closing and forgetting the owner's promptDialog, marking
 * the prompt dismissed, then calling RequestHelper.prepare with the owner's activity.
 */
package com.norbetra.antiradar.util;

import android.content.DialogInterface;

class PromptConfirmListener implements DialogInterface.OnClickListener {
    final RequestHelper owner;
    PromptConfirmListener(RequestHelper owner) { this.owner = owner; }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (owner.promptDialog != null) {
            owner.promptDialog.dismiss();
        }
        owner.promptDialog = null;
        owner.promptDismissed = true;
        RequestHelper.prepare(owner.activity);
    }
}
