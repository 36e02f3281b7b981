/*
 * Counts down a shared CountDownLatch when an AuthService invocation finishes, on success and on
 * failure alike, so a thread waiting on the latch is released either way. It also prints a line
 * naming the invocation's index.
 */
package com.norbetra.antiradar.util;

import com.norbetra.antiradar.profile.AuthService;

import java.util.concurrent.CountDownLatch;

class ModelHelperInvokeObserver extends AuthService.OnInvokeObserver {


    final CountDownLatch latch;
    final int index;

    ModelHelperInvokeObserver(final CountDownLatch latch, int index) {
        this.latch = latch;
        this.index = index;
    }

    @Override
    public void onInvokeSuccess() {
        latch.countDown();
        System.out.println("Test: " + index + " завершен.");
    }

    @Override
    public void onInvokeFail(AuthService.AuthErrorCode authErrorCode, String message) {
        latch.countDown();
        System.out.println("Test: " + index + " ошибка.");
    }
}
