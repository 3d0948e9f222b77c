// Stand-in for the maker's SDK (com.android.client.PaymentSystemListener): billing events; the app
// overrides the ones it needs.
package com.android.client;

import com.android.common.SdkLog;

public class PaymentSystemListener {
    public void onPaymentSuccess(int billId) {
        SdkLog.log("payment success " + billId);
    }

    public void onPaymentFail(int billId) {
        SdkLog.log("payment fail " + billId);
    }

    public void onPaymentCanceled(int billId) {
        SdkLog.log("payment canceled " + billId);
    }

    public void onPaymentSystemValid() {
        SdkLog.log("payment system valid");
    }

    public void onPaymentSystemError(int code, String message) {
        SdkLog.log("payment system error " + code + " " + message);
    }
}
