/*
 * On success, checks the held payment list and, for each entry whose product id is
 * "RussiaSpeedcamsProduct", calls SystemHelper.clearAndConfirm on the owning fragment's activity.
 */
package com.norbetra.antiradar.profile;

import com.norbetra.antiradar.util.SystemHelper;

import java.util.List;

class RussiaSpeedcamsObserver extends AuthService.OnInvokeObserver {

    final List payments;

    RussiaSpeedcamsObserver(AppProfileFragment fragment, List payments) {
        super();
        this.owner = fragment;
        this.payments = payments;
    }

    final AppProfileFragment owner;

    @Override
    public void onInvokeSuccess() {
        // Each list element must be a Payments.Payment; several matching entries call
        // clearAndConfirm once per match.
        for (Payments.Payment payment : (List<Payments.Payment>) payments) {
            if("RussiaSpeedcamsProduct".equals(payment.getProductId())) {
                SystemHelper.clearAndConfirm(owner.getActivity(), false);
            }
        }
    }

}
