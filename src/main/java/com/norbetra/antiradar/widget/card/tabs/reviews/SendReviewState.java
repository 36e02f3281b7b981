/*
 * Sends one review as soon as it is constructed and reports the outcome to an optional observer.
 * After the send call answers, ids are read from sendInfo: success reports Delivered with the
 * review id and sequence number, and failure reports SendFailed with id 0 and the sequence number.
 */
package com.norbetra.antiradar.widget.card.tabs.reviews;

import com.norbetra.antiradar.profile.AppProfile;
import com.norbetra.antiradar.profile.AuthService;

import unnamed.ReviewSendInfo;
import unnamed.ReviewRequest;
import unnamed.MessageStatus;

public class SendReviewState {

    protected OnSendReviewStatusObserver observer;
    /**
     * Passed to sendReview, then read back in the callbacks for the ids to report.
     */
    ReviewSendInfo sendInfo = new ReviewSendInfo();
    ReviewRequest review;

    public SendReviewState(ReviewRequest review, OnSendReviewStatusObserver observer) {
        this.observer = observer;
        this.review = review;
        sendReview();
    }

    private void sendReview() {
        AppProfile.INSTANCE.sendReview(sendInfo, review, new AuthService.OnInvokeObserver() {
            @Override
            public void onInvokeSuccess() {
                if(observer != null) {
                    observer.onChangeMessageStatus(sendInfo.getReviewId(), sendInfo.getSequenceNumber(), MessageStatus.Delivered);
                }
            }

            @Override
            public void onInvokeFail(AuthService.AuthErrorCode code, String message) {
                if(observer != null) {
                    observer.onChangeMessageStatus(0, sendInfo.getSequenceNumber(), MessageStatus.SendFailed);
                }
            }
        });
    }

    public interface OnSendReviewStatusObserver {
        void onChangeMessageStatus(long reviewId, int sequenceNumber, MessageStatus status);
    }
}
