/*
 * Runs IapBilling under Robolectric, where no billing service answers, and records every listener
 * callback as a string in one list. Connect, the product query, the purchase query and
 * restorePurchase are called in that order. After the looper idles, the only answer recorded is
 * "not bought". Premium is then switched on only by calling SystemHelper.onPremiumPurchaseFound
 * directly.
 */
package com.norbetra.antiradar.util.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.norbetra.antiradar.util.SystemHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import unnamed.ConnectListener;
import unnamed.ProductInfo;
import unnamed.ProductListener;
import unnamed.PurchaseInfo;
import unnamed.PurchaseQueryListener;
import unnamed.UserSession;

/** Play Billing without a Play Store: no connection, no product, no purchase, so premium stays off. */
@RunWith(RobolectricTestRunner.class)
public class IapBillingTest {

    /**
     * One product id serves both the product and the purchase query, so their answers refer to the
     * same item.
     */
    private static final String PRODUCT = "com.norbetra.antiradar.russiaspeedcams";

    @Test
    public void withoutAStoreNothingIsBoughtAndPremiumStaysOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> answers = new ArrayList<>();
        IapBilling.connect(activity, new ConnectListener() {
            @Override public void onSuccess() { answers.add("connected"); }
            @Override public void onFail(Exception error) { answers.add("failed"); }
            @Override public void onNotSupported() { answers.add("not supported"); }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Only a successful connection is ruled out here; the exact list check after the later
        // idle shows that no connect callback was recorded at all.
        assertFalse(answers.contains("connected"));

        IapBilling.queryProduct(PRODUCT, new ProductListener() {
            @Override public void onSuccess(ProductInfo info) { answers.add("product"); }
            @Override public void onFail(Exception error) { answers.add("product failed"); }
            @Override public void onNotFound() { answers.add("no product"); }
        });
        IapBilling.queryPurchase(PRODUCT, new PurchaseQueryListener() {
            @Override public void onFound(PurchaseInfo info) { answers.add("bought"); }
            @Override public void onNotFound() { answers.add("not bought"); }
            @Override public void onFail(Exception error) { answers.add("query failed"); }
        });
        IapBilling.restorePurchase(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // The list holds exactly one entry, so the product listener never answered and the
        // purchase query reported not found.
        assertEquals(List.of("not bought"), answers);
        assertFalse(UserSession.isPremium());

        // Only here, in the test: the purchase that restorePurchase would find, recorded as it records it.
        SystemHelper.onPremiumPurchaseFound(activity, false);
        // With false as its second argument, this call alone is enough to turn premium on.
        assertTrue(UserSession.isPremium());
    }
}
