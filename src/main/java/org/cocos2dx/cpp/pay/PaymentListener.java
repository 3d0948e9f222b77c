/*
 * Relays payment events to every registered IPayCallback through one shared instance. Each onX
 * method loops over the callbacks in registration order and passes the same arguments on. The
 * callbacks are held in a plain ArrayList, so a callback must not register or unregister during a
 * dispatch, or the loop's iterator fails.
 */
package org.cocos2dx.cpp.pay;

import java.util.ArrayList;
import java.util.List;

public class PaymentListener {
	private static PaymentListener _instance = null;

	private List<IPayCallback> callbacks = new ArrayList<IPayCallback>();
	
	private PaymentListener(){
		
	}
	public static PaymentListener getInstance(){
		if(_instance == null){
			synchronized (PaymentListener.class) {
				if(_instance == null){
					_instance = new PaymentListener();
				}
			}
		}
		return _instance;
	}
	/**
	 * Duplicates are judged by equals, so a callback added twice still gets each event once.
	 */
	public void register(IPayCallback callback) {
		if(callbacks.contains(callback)) {
			return;
		}
		callbacks.add(callback);
	}
	
	public void unregister(IPayCallback callback) {
		callbacks.remove(callback);
	}
	
	/**
	 * Drops all callbacks, after which events are delivered to no one.
	 */
	public void clear() {
		callbacks.clear();
	}

	public void onPaymentSuccess(int price) {
        for	(IPayCallback callback : callbacks) {
        	callback.onPaymentSuccess(price);
        }
	}

	public void onPaymentFail(int price) {
        for	(IPayCallback callback : callbacks) {
        	callback.onPaymentFail(price);
        }
	}

	public void onPaymentCanceled(int price) {
        for	(IPayCallback callback : callbacks) {
        	callback.onPaymentCanceled(price);
        }
	}

	public void onReceiveBillPrices(String prices) {
        for	(IPayCallback callback : callbacks) {
        	callback.onReceiveBillPrices(prices);
        }
	}

	public void onPaymentSystemValid() {
        for	(IPayCallback callback : callbacks) {
        	callback.onPaymentSystemValid();
        }
	}

	public void onPaymentSystemError(int code, String message) {
        for	(IPayCallback callback : callbacks) {
        	callback.onPaymentSystemError(code, message);
        }
		
	}

}
