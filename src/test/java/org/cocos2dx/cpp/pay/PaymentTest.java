/*
 * Checks that PaymentListener passes each payment event to every registered IPayCallback once, in
 * registration order. Events come in three ways: through the SDK listener SDKBuilder supplies,
 * through `AndroidSdk.pay`, and through direct calls on PaymentListener. Each Recorder appends
 * "name event;" to one shared StringBuilder, so the final string shows both the order of events
 * and the order of callbacks. The singleton is cleared before and after, since it outlives the
 * test.
 */
package org.cocos2dx.cpp.pay;

import android.app.Activity;

import com.android.client.AndroidSdk;
import com.android.client.PaymentSystemListener;

import org.cocos2dx.cpp.AppTestBase;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** The payment fan-out: the SDK's listener from SDKBuilder to every IPayCallback in PaymentListener. */
public class PaymentTest extends AppTestBase {
    /**
     * Logs every IPayCallback event under its own name into the log it shares with the other
     * recorders.
     */
    private static class Recorder implements IPayCallback {
        private final String name;
        private final StringBuilder log;

        Recorder(String name, StringBuilder log) {
            this.name = name;
            this.log = log;
        }

        private void log(Object event) {
            log.append(name).append(' ').append(event).append(';');
        }

        public void onPaymentSuccess(int price) { log("success " + price); }
        public void onPaymentFail(int price) { log("fail " + price); }
        public void onPaymentCanceled(int price) { log("cancel " + price); }
        public void onReceiveBillPrices(String prices) { log("prices " + prices); }
        public void onPaymentSystemValid() { log("valid"); }
        public void onPaymentSystemError(int code, String message) { log("error " + code + " " + message); }
    }

    @Test
    public void everyEventReachesEachRegisteredCallbackOnceInOrder() {
        PaymentListener payments = PaymentListener.getInstance();
        // The singleton keeps registrations from earlier tests, so it is emptied first.
        payments.clear();
        StringBuilder log = new StringBuilder();
        Recorder a = new Recorder("a", log);
        payments.register(a);
        payments.register(new Recorder("b", log));
        // `a` is registered a second time, yet the expected log has `a` only once per event,
        // before `b`.
        payments.register(a);
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AndroidSdk.onCreate(activity, SDKBuilder.getInstance().getBuilder());
        // This call produces the leading "fail 2" entries for `a` and `b`.
        AndroidSdk.pay(2, null); // the billing stand-in answers unpaid, to the builder's listener
        PaymentSystemListener sdk = SDKBuilder.getInstance().getPaymentListener();
        sdk.onPaymentSuccess(3);
        sdk.onPaymentSystemValid();
        sdk.onPaymentSystemError(5, "down");
        // PaymentListener's own methods fan out in the same way as the SDK's.
        payments.onPaymentCanceled(6);
        payments.onReceiveBillPrices("1:$1");
        payments.unregister(a);
        payments.unregister(new Recorder("never registered", log));
        // After `a` is unregistered, only `b` logs this failure. Unregistering a recorder that was
        // never added changed nothing.
        sdk.onPaymentFail(4);
        payments.clear();
        assertEquals("a fail 2;b fail 2;a success 3;b success 3;a valid;b valid;a error 5 down;b error 5 down;"
                + "a cancel 6;b cancel 6;a prices 1:$1;b prices 1:$1;b fail 4;", log.toString());
    }
}
