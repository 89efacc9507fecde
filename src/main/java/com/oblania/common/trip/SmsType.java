package com.oblania.common.trip;

/**
 * Quick messages to the passenger; the name is the SMS_code on the wire.
 */
public enum SmsType {
	ON_MY_WAY, OK, WAIT, WAITING
}
