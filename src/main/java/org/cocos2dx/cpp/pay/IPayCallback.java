/*
 * Declares the events a payment system reports: payment success, failure and cancel with a price,
 * bill prices as one string, and system validity or error.
 */
package org.cocos2dx.cpp.pay;

public interface IPayCallback {
	public void onPaymentSuccess(int price);
	
	public void onPaymentFail(int price);
	
	public void onPaymentCanceled(int price);
	
	public void onReceiveBillPrices(String prices);
	
	public void onPaymentSystemValid();

	public void onPaymentSystemError(int code, String message);
}
