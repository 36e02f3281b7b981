/*
 * Base click listener for authentication screens that keeps the Fragment passed at construction;
 * subclasses supply the actual click, register and login behaviour through the overridable
 * methods.
 */
package com.norbetra.antiradar.profile;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.annotation.Size;
import androidx.fragment.app.Fragment;

public abstract class AuthFragmentClickListener implements View.OnClickListener {

    /**
     * Set once in the constructor; processAuth asks it isAdded(), which is false while the
     * fragment is detached from its activity.
     */
    private final Fragment mFragment;

    public AuthFragmentClickListener(Fragment fragment) {
        mFragment = fragment;
    }

    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    protected void register() {
    }

    protected void loginProfile() {
    }

    protected void processAuth(@Size(2) String[] tokens, int length, String feedback) {
        if (tokens == null) {
            if (mFragment.isAdded()) {
            }
        }
    }
}
