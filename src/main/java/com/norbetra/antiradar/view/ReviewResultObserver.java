/*
 * Reports the outcome of submitting a camera for review as a long toast: a confirmation on
 * success, the connection error on failure.
 */
package com.norbetra.antiradar.view;

import android.widget.Toast;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.profile.AuthService;

class ReviewResultObserver extends AuthService.OnInvokeObserver {

    final NoticeSubmitObserver outer;

    ReviewResultObserver(final NoticeSubmitObserver outer)
    {
        this.outer = outer;
    }

    @Override
    public void onInvokeSuccess() {
        Toast.makeText(NavApplication.get(), R.string.camera_has_been_sent_for_review, Toast.LENGTH_LONG).show();
    }

    /**
     * The error code and message are ignored, and every failure shows the same text.
     */
    @Override
    public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMassage) {
        Toast.makeText(NavApplication.get(), R.string.unnableConnectToServer, Toast.LENGTH_LONG).show();
    }
}
