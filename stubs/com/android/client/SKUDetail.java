// Stand-in for the maker's SDK (com.android.client.SKUDetail): a store product; its display price.
// There is no store here, so AndroidSdk.getSKUDetail never makes one.
package com.android.client;

public class SKUDetail {
    private String price;

    public String getPrice() {
        return price;
    }
}
