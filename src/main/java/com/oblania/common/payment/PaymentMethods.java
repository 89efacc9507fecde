package com.oblania.common.payment;

/**
 * The "method" of a paymentStarted message.
 */
public class PaymentMethods {
	public static final String CASH = "CASH";
	public static final String CREDIT_CARD = "CREDIT_CARD";
}
