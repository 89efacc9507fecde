/*
 * Pairs each trip operation status with the string used for it in messages, and maps such strings
 * back to constants. The static lookup is built once from all constants, and detectTypeOperation
 * returns null for a string it does not know.
 */
package com.oblania.common.trip;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StatusOperation {
	/**
	 * Wire strings drop the underscores of the constant names, except for CANCELED_EMP and
	 * CANCELED_TAXI.
	 */
	PENDING("PENDING"),
	ASSIGNED_TAXI("ASSIGNEDTAXI"),
	ASSIGNED_RADIO_TAXI("ASSIGNEDRADIOTAXI"),
	IN_TRANSACTION("INTRANSACTION"),
	IN_TRANSACTION_RADIO_TAXI("INTRANSACTIONRADIOTAXI"),
	HOLDING_USER("HOLDINGUSER"),
	CANCELED("CANCELED"),
	CANCELED_EMP("CANCELED_EMP"),
	COMPLETED("COMPLETED"),
	SET_AMOUNT("SETAMOUNT"),
	REJECTED("REJECTED"),
	ACCEPT_TRIP("ACCEPTTRIP"),
	CANCELED_TAXI("CANCELED_TAXI");

	private String status;
	
	private static final Map<String, StatusOperation> lookup = new HashMap<String, StatusOperation>();
	static{
		for(StatusOperation t : EnumSet.allOf(StatusOperation.class)){
			// Keyed by wire string; all the strings differ, so no constant overwrites another.
			lookup.put(t.getStatus(), t);
		}
	}
	
	StatusOperation (String text){
		this.status = text;
	}
	
	public String getStatus(){
		return this.status;
	}
	
	public String toString(){
		return this.status;
	}
	
	public static StatusOperation detectTypeOperation(String status){
		// Exact, case-sensitive match: "ASSIGNEDTAXI" gives ASSIGNED_TAXI, while "ASSIGNED_TAXI"
		// or null gives null.
		return lookup.get(status);
	}
}
