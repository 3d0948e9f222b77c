// Stand-in for the maker's SDK (com.android.client.UrlListener): the answer of AndroidSdk.cacheUrl,
// with the cached file's path on success.
package com.android.client;

public interface UrlListener {
    void onSuccess(int code, String path);

    void onFailure(int code);
}
