package com.norbetra.antiradar.profile;

/**
 * Payments the profile knows of.
 */
public class Payments {

    /**
     * One purchase of a product.
     */
    public static class Payment {
        private String productId;

        public String getProductId() {
            return productId;
        }
    }
}
