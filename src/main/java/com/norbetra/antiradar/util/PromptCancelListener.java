/*
 * Sets the owning RequestHelper's promptDismissed flag when the prompt dialog is cancelled, for
 * example with the back key.
 */
package com.norbetra.antiradar.util;

import android.content.DialogInterface;

class PromptCancelListener implements DialogInterface.OnCancelListener {
    final RequestHelper owner;
    PromptCancelListener(RequestHelper owner) { this.owner = owner; }

    @Override
    public void onCancel(DialogInterface dialog) {
        owner.promptDismissed = true;
    }
}
