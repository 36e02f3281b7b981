package unnamed;

import android.app.Activity;

import com.norbetra.antiradar.util.billing.internal.google.IapBillingGoogle;

/**
 * Makes the billing back end: Google Play Billing.
 */
public final class BillingServiceFactory {

    private BillingServiceFactory() {
    }

    public static BillingService create(Activity activity) {
        return new IapBillingGoogle(activity);
    }
}
