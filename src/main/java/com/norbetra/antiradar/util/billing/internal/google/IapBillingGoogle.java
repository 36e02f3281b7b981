/*
 * Implements BillingService on the Play Billing Library's BillingClient, which is built lazily and
 * reused until clear drops it. connect starts the client connection. queryProduct looks up details
 * for one product and caches them via toProductInfo. setPurchaseListener stores the listener and
 * uses those cached details to launch the purchase flow. The library then delivers the outcome to
 * purchasesUpdatedListener, and handlePurchase acknowledges the purchase if needed before
 * notifying the stored listener. So queryProduct must have found the product before
 * setPurchaseListener can do anything.
 */
package com.norbetra.antiradar.util.billing.internal.google;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

import unnamed.BillingService;
import unnamed.ConnectCallback;
import unnamed.ProductCallback;
import unnamed.ProductInfo;
import unnamed.ProductType;
import unnamed.PurchaseCallback;
import unnamed.PurchaseInfo;
import unnamed.PurchaseListener;
import unnamed.PurchaseState;
import unnamed.PurchaseUtils;

public class IapBillingGoogle implements BillingService {

    /**
     * Used both as the context for building the client and as the host activity for the purchase
     * flow.
     */
    private final Activity activity;
    private BillingClient billingClient;
    private PurchaseListener purchaseListener;
    /**
     * Written only by toProductInfo with a non-null value; setPurchaseListener needs it.
     */
    private ProductDetails productDetails;
    /**
     * The last purchased purchase seen by handlePurchase; the acknowledge listener reads it to
     * report success.
     */
    private Purchase purchase;

    /**
     * Called by the library with purchase results. Only the hardcoded product in an OK result is
     * handled. User cancellation and other codes produce no callback to purchaseListener.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK &&
                purchases != null) {
            Purchase updatePurchase = PurchaseUtils.findPurchase(purchases, "com.norbetra.antiradar.russiaspeedcams");
            if (updatePurchase != null) {
                handlePurchase(updatePurchase);
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // the user cancelled the purchase; nothing to do
        } else {

            billingResult.getResponseCode();

        }
    };


    public IapBillingGoogle(Activity activity) {
        this.activity = activity;
    }

    /**
     * Builds the client once and caches it. After clear, the next call builds a new client on
     * which startConnection has not been called. Returns null if building throws; every caller
     * treats null as billing being unavailable.
     */
    private BillingClient getBillingClient() {
        try {
            if (billingClient == null) {
                billingClient = BillingClient.newBuilder(activity)
                        .setListener(purchasesUpdatedListener)
                        .enablePendingPurchases()
                        .build();
            }
            return billingClient;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Matches case-insensitively, so "Premium" finds "premium". Returns null for null inputs or
     * when nothing matches.
     */
    private ProductDetails findProductDetails(List<ProductDetails> productDetailsList, String productId) {
        if (productId == null || productDetailsList == null)
            return null;

        for (ProductDetails productDetails : productDetailsList) {
            if (productDetails.getProductId().equalsIgnoreCase(productId)) {
                return productDetails;
            }
        }

        return null;
    }

    /**
     * The billing result is not inspected. On an error or when no product matches, the callback
     * still gets onSuccess, with null.
     */
    private void onProductDetailsResponse(ProductCallback productCallback,String productId, BillingResult billingResult, List<ProductDetails> productDetailsList) {

        productCallback.onSuccess(toProductInfo(findProductDetails(productDetailsList, productId)));
    }

    /**
     * Caches the details as a side effect, which is what later enables setPurchaseListener. Price
     * and currency come from the one-time purchase offer.
     */
    private ProductInfo toProductInfo(ProductDetails productDetails) {
        if (productDetails == null)
            return null;

        this.productDetails = productDetails;
        return new ProductInfo(
                productDetails.getProductId(),
                productDetails.getProductType(),
                productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice(),
                productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode(),
                productDetails.getTitle(),
                productDetails.getDescription()
        );
    }

    /**
     * Reports found only for a purchase in PURCHASED state, so a pending purchase counts as not
     * found. The billing result code is not checked; a failed query with an empty list yields
     * onNotFound.
     */
    @Override
    public void queryPurchase(ProductType productType, String sku, PurchaseCallback callback) {
        if (getBillingClient() == null) {
            callback.onNotFound();
            return;
        }
        getBillingClient().queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(getProductType(productType)).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                Purchase purchase = PurchaseUtils.findPurchase(list, sku);
                if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    callback.onFound(toPurchaseInfo(purchase));
                } else {
                    callback.onNotFound();
                }

            }
        });
    }

    /**
     * Only an OK setup result triggers onSuccess; any other setup code produces no callback.
     */
    @Override
    public void connect(ConnectCallback callback) {
        if (getBillingClient() != null)
            getBillingClient().startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    callback.onDisconnected();
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        callback.onSuccess();
                    }
                }
            });
        else
            callback.onFail(new Exception("Billing client is not initialized"));
    }

    @Override
    public void handleIntent(Intent data) {

    }

    /**
     * Drops only the reference, so the next getBillingClient call builds a new client.
     */
    @Override
    public void clear() {
        billingClient = null;
    }

    /**
     * If no client can be built, the callback is never called.
     */
    @Override
    public void queryProduct(ProductType productType, String sku, ProductCallback callback) {
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(
                QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(getProductType(productType))
                        .build());

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();

        if (getBillingClient() != null)
            getBillingClient().queryProductDetailsAsync(
                    params,
                    (billingResult, productDetailsList) ->
                            onProductDetailsResponse(callback, sku, billingResult, productDetailsList)
            );
    }

    /**
     * Stores the listener and launches the purchase flow, but only when queryProduct has cached
     * product details; otherwise nothing happens, including storing the listener. Exceptions from
     * the launch are swallowed.
     */
    @Override
    public void setPurchaseListener(PurchaseListener purchaseListener) {
        if (getBillingClient() != null && productDetails != null) {
            this.purchaseListener = purchaseListener;

            ImmutableList<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                    ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(productDetails)
                                    .build()
                    );            // Launch the billing flow
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            try {
                billingClient.launchBillingFlow(activity, billingFlowParams);
            } catch (Exception ex) {
            }
        }
    }

    @Override
    public int getResponseCode(Intent data) {
        return 0;
    }

    /**
     * Takes the first SKU; the state is fixed because callers pass only purchased purchases.
     */
    PurchaseInfo toPurchaseInfo(Purchase purchase) {
        return new PurchaseInfo(purchase.getSkus().get(0),
                PurchaseState.PURCHASED,
                purchase.getOrderId(),
                purchase.getPurchaseTime());
    }

    /**
     * Both one-time types map to INAPP, since the library's product types distinguish only in-app
     * items and subscriptions.
     */
    String getProductType(ProductType productType) {
        switch (productType) {
            case CONSUMABLE:
            case NON_CONSUMABLE:
                return BillingClient.ProductType.INAPP;
            case SUBSCRIPTION:
                return BillingClient.ProductType.SUBS;
        }
        return "";
    }


    /**
     * Pending purchases are ignored here. An unacknowledged purchase is acknowledged first, and
     * success is reported from acknowledgeListener; an already acknowledged one is reported at
     * once. Either way purchaseListener must already have been set through setPurchaseListener.
     */
    void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            this.purchase = purchase;
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                if (getBillingClient() != null) {
                    getBillingClient().acknowledgePurchase(acknowledgePurchaseParams, acknowledgeListener);
                }
            } else {
                purchaseListener.onPurchaseSuccess(toPurchaseInfo(this.purchase));
            }
        }
    }

    /**
     * Reports success only when the acknowledgement returns OK, using the purchase stored by
     * handlePurchase.
     */
    AcknowledgePurchaseResponseListener acknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                if (purchase != null) {

                    purchaseListener.onPurchaseSuccess(toPurchaseInfo(purchase));
                }
            }
        }
    };
}
