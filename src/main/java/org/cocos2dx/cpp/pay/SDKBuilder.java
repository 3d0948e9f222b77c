/*
 * Lazily builds one AndroidSdk.Builder whose payment listener passes SDK events on to
 * PaymentListener. getBuilder calls getPaymentListener, so the builder and the cached listener are
 * the same object pair. Only error, valid, fail and success are forwarded, each after the
 * superclass handling, so cancel and bill-price events never reach PaymentListener from here.
 */
package org.cocos2dx.cpp.pay;

import com.android.client.AndroidSdk;
import com.android.client.PaymentSystemListener;

/**
 *
 * 计费初始化
 */
public class SDKBuilder {
	private static SDKBuilder _instance = null;
	private AndroidSdk.Builder _builder = null;
	private PaymentSystemListener paymentSystemListener = null;

	private SDKBuilder() {

	}

	public static SDKBuilder getInstance() {
		if (_instance == null) {
			synchronized (SDKBuilder.class) {
				if (_instance == null) {
					_instance = new SDKBuilder();
				}
			}
		}

		return _instance;
	}

	/**
	 * Clears the builder and the singleton; the next getInstance creates a fresh instance, which
	 * then builds a new listener and builder.
	 */
	public void destroy() {
		_builder = null;
		_instance = null;
	}
	
	public PaymentSystemListener getPaymentListener() {
		if (paymentSystemListener == null) {
			// Created once per instance and reused, so repeated calls hand the SDK the same
			// listener.
			paymentSystemListener = new PaymentSystemListener() {
				@Override
				public void onPaymentSystemError(int code, String message) {
					super.onPaymentSystemError(code, message);
					PaymentListener.getInstance().onPaymentSystemError(code, message);
				}

				@Override
				public void onPaymentSystemValid() {
					super.onPaymentSystemValid();
					PaymentListener.getInstance().onPaymentSystemValid();
				}

				@Override
				public void onPaymentFail(int price) {
					super.onPaymentFail(price);
					PaymentListener.getInstance().onPaymentFail(price);
				}

				@Override
				public void onPaymentSuccess(int price) {
					super.onPaymentSuccess(price);
					PaymentListener.getInstance().onPaymentSuccess(price);
				}
			};
		}
		return paymentSystemListener;
	}
	
	public AndroidSdk.Builder getBuilder() {
		if (_builder == null) {
			_builder = new AndroidSdk.Builder()
				.setPaymentListener(getPaymentListener());
		}

		return _builder;
	}
	
}
