// Stand-in for the maker's SDK (com.android.client.SKUDetail): a store product; its display price.
package com.android.client;

public class SKUDetail {
    private final String price;

    public SKUDetail(String price) {
        this.price = price;
    }

    public String getPrice() {
        return price;
    }
}
