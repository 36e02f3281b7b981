/*
 * Wraps one shared BillingService in a static facade that most calls reach only after a successful
 * connection. connect builds a new service from BillingServiceFactory and sets the shared
 * connected flag from the service's asynchronous connect callbacks. reset, setPurchaseListener,
 * handleIntent and queryProduct do nothing until that flag is true. restorePurchase chains the
 * calls: connect, then queryPurchase for the premium product, then
 * SystemHelper.onPremiumPurchaseFound if it is owned, and finally reset.
 */
package com.norbetra.antiradar.util.billing;

import android.app.Activity;
import android.content.Intent;

import com.norbetra.antiradar.util.SystemHelper;

import unnamed.BillingService;
import unnamed.BillingServiceFactory;
import unnamed.ConnectCallback;
import unnamed.ConnectListener;
import unnamed.ProductCallback;
import unnamed.ProductInfo;
import unnamed.ProductListener;
import unnamed.ProductType;
import unnamed.PurchaseCallback;
import unnamed.PurchaseInfo;
import unnamed.PurchaseListener;
import unnamed.PurchaseQueryListener;

public abstract class IapBilling {

    /**
     * True only after the service reports onSuccess; set back to false on disconnect or when
     * billing is not supported.
     */
    static boolean connected;
    /**
     * Replaced on every connect call and null before the first one.
     */
    private static BillingService billing;

    static boolean testMode;

    /**
     * Clears the service's state but leaves connected as it is.
     */
    public static void reset() {
        if (connected)
            billing.clear();
    }

    /**
     * Not gated by connected, so connect must have run at least once or billing is still null.
     */
    public static int getResponseCode(final Intent data) {
        return billing.getResponseCode(data);
    }

    public static boolean isTestMode() {
        return testMode;
    }

    public static void setPurchaseListener(PurchaseListener purchaseListener) {
        if (connected)
            billing.setPurchaseListener(purchaseListener);
    }

    public static void handleIntent(Intent data) {
        if (connected)
            billing.handleIntent(data);
    }

    /**
     * Always asks for a non-consumable product; when not connected the listener is never called.
     */
    public static void queryProduct(String productId, final ProductListener listener) {
        if (connected)
            billing.queryProduct(ProductType.NON_CONSUMABLE, productId, new ProductCallback() {
                public void onFailure(Exception error) {
                    listener.onFail(error);
                }

                public void onNotFound() {
                    listener.onNotFound();
                }

                @Override
                public void onSuccess(ProductInfo result) {
                    listener.onSuccess(result);
                }
            });
    }

    public static void queryPurchase(String productId, final PurchaseQueryListener listener) {

        // Unlike queryProduct, reports onNotFound when not connected, so the caller always gets an
        // answer.
        if (connected)
            billing.queryPurchase(ProductType.NON_CONSUMABLE, productId, new PurchaseCallback() {
                public void onFail(Exception error) {
                    listener.onFail(error);
                }

                @Override
                public void onFound(PurchaseInfo find) {
                    listener.onFound(find);
                }

                @Override
                public void onNotFound() {
                    listener.onNotFound();
                }
            });
        else
            listener.onNotFound();
    }

    /**
     * Each final outcome (connect failure, not supported, found or not found) ends in reset. A
     * failed purchase query does not reset, and exceptions thrown synchronously by connect are
     * swallowed.
     */
    public static void restorePurchase(Activity activity) {
        try {
            connect(activity, new ConnectListener() {
                @Override
                public void onFail(Exception error) {
                    reset();
                }

                @Override
                public void onNotSupported() {
                    reset();
                }

                @Override
                public void onSuccess() {
                    queryPurchase("com.norbetra.antiradar.russiaspeedcams", new PurchaseQueryListener() {
                        @Override
                        public void onFail(Exception error) {
                        }

                        @Override
                        public void onFound(PurchaseInfo find) {
                            // Reports the owned product before the service state is cleared.
                            SystemHelper.onPremiumPurchaseFound(activity, false);
                            reset();
                        }

                        @Override
                        public void onNotFound() {
                            reset();
                        }
                    });
                }
            });
        } catch (Exception e) {

        }
    }

    public static void setTestMode(boolean testMode) {
        IapBilling.testMode = testMode;
    }

    /**
     * Each call creates a fresh service and overwrites any earlier one, so a second connect
     * orphans the first. onFail is forwarded without touching connected.
     */
    public static void connect(Activity activity, final ConnectListener connectListener) {
        billing = BillingServiceFactory.create(activity);
        billing.connect(new ConnectCallback() {
            @Override
            public void onDisconnected() {
                connected = false;
            }

            @Override
            public void onFail(Exception error) {
                connectListener.onFail(error);
            }

            public void onNotSupported() {
                connected = false;
                connectListener.onNotSupported();
            }

            @Override
            public void onSuccess() {
                connected = true;
                connectListener.onSuccess();
            }

        });
    }
}
