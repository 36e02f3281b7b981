/*
 * Handles the reply to sending a map object. On success it submits the same object for review and
 * passes that outcome to ReviewResultObserver, and on failure it shows the connection error as a
 * long toast.
 */
package com.norbetra.antiradar.view;

import android.widget.Toast;

import com.norbetra.antiradar.NavApplication;
import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.MapObject;
import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;

class NoticeSubmitObserver extends AuthService.OnInvokeObserver {

    final AddAudioNoticeButton owner;
    final MapObject mapObject;

    NoticeSubmitObserver(final AddAudioNoticeButton owner, final MapObject mapObject)
    {
        this.owner = owner;
        this.mapObject = mapObject;
    }

    @Override
    public void onInvokeSuccess() {
        AppProfile.INSTANCE.submitCameraForReview(
                mapObject,
                new ReviewResultObserver(this));
    }

    /**
     * Every error code, including an authorization failure, produces the same connection message.
     */
    @Override
    public void onInvokeFail(AuthService.AuthErrorCode errorCode, String errorMassage) {
        Toast.makeText(NavApplication.get(), R.string.unnableConnectToServer, Toast.LENGTH_LONG).show();
    }
}
