// Stand-in for the maker's SDK (com.android.network.Request): one HTTP GET run as a task. onStart,
// then onSuccess with the open connection on 200, else onFailure with the code (-1 when the request
// throws).
package com.android.network;

import com.android.common.SdkLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public abstract class Request implements Runnable {
    private static final int TIMEOUT = 15000;
    private final String url;
    private final Map<String, String> params;

    public Request(String url) {
        this(url, null);
    }

    public Request(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
    }

    public void onStart() {
    }

    public abstract void onSuccess(HttpURLConnection connection) throws Exception;

    public void onFailure(int code, String message) {
        SdkLog.log("request failed " + code + " " + message + " " + url);
    }

    @Override
    public void run() {
        onStart();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(withQuery()).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                onSuccess(connection);
            } else {
                onFailure(code, connection.getResponseMessage());
            }
        } catch (Exception e) {
            onFailure(-1, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Params, when given, are appended as a URL-encoded query string.
    private String withQuery() throws Exception {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            separator = '&';
        }
        return sb.toString();
    }
}
