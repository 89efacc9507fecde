/*
 * Declares the message shapes exchanged with the server: request classes whose public fields are
 * turned into JSON, and response classes whose public fields hold returned values. Login and
 * signup requests extend Request. The session responses carry a token that toSession wraps in a
 * Session, and SessionIDResponse also carries the driver's profile and settings.
 */
package com.zenvobex.android.service;

import com.elvavo.Format;
import com.oblania.common.users.Session;

public class DriverProtocol {

	/* ## REQUEST */
	
	static class Request {
		/**
		 * Passes the runtime object, so each subclass's own public fields are what Format.toJSON
		 * receives.
		 */
		public String toJSON() {
			return Format.toJSON(this);
		}
	}
	
	/* ## RESPONSE */
	
	@SuppressWarnings("unused")
	static class Response {
		/**
		 * This is a boxed Integer, so it can be null, unlike a primitive int.
		 */
		public Integer status;
	}
	
	/* # LOGIN */
	
	static class LoginRequest extends Request {
		public String email;
		public String password;
		public String rtaxi;
	}
	
	/* # SESSION */
	
	@SuppressWarnings("unused")
	static class BodyResponse extends Response {
		public String body;	
		/**
		 * Declares a second status field that hides the inherited one, so code holding a Response
		 * reference reads Response.status and not this field.
		 */
		public Integer status;
	}

    @SuppressWarnings("unused")
        public static class SessionResponse extends Response {
        public String token;

        /**
         * Builds a new Session from the token alone on each call.
         */
        public Session toSession() { return new Session(token); }
    }

	/**
	 * Several names differ from the Credentials fields for the same kind of setting, such as
	 * newOpshowAddressFrom beside previewAddressFrom and use_admin_code beside useAdminCode. Also,
	 * additionals is already an array here, while the Credentials constructor takes a single
	 * string.
	 */
	public static class SessionIDResponse extends Response {
		public String token;
		public double lat;
		public double lng;
		public String id;	    
	    public String firstName;
	    public String lastName;
	    public String plate;
		public String brandCompany;
		public String model;
		public String rtaxiId;
		public Integer poolingTrip; 
		public Integer poolingTripInTransaction; 
		public Boolean newOpshowAddressFrom;
		public Boolean newOpshowAddressTo;
		public Boolean newOpshowUserName;
		public Boolean newOpshowUserPhone;
	    public Boolean hadPaymentRequired; 
	    public Boolean hadUserNumber;
	    public Boolean digitalRadio;
		public String phone;
		public String currency;
		public Boolean newOpshowCorporate;
        public Boolean newOpComment;
        public Boolean newOpshowOptions;
        public Boolean hasDriverDispatcherFunction;
        public Boolean isFareCalculatorActive;
        public Float fareInitialCost;
	    public Float fareCostPerKm;
	    public Integer fareConfigActivateTimePerDistance;
		public Integer fareConfigTimeInitialSecWait;
		public Integer fareConfigTimeSecWait;
		public Float fareCostTimeWaitPerXSeg;
		public String[] additionals;
        public Boolean isProfileEditable;
		public String country;
		public String adminCode;
		public String countryCode;
		public Boolean use_admin_code;
	    public Boolean is_chat_enabled;
	    public Long disputeTimeTrip;
		public Boolean driverShowScheduleTrips;
		public Boolean isPrePaidActive;
	    public Boolean isCorporate;
		public Boolean isVip;
	    public Boolean isRegular;
	    public Boolean driverCancellationReason;
		public Boolean has_mobile_payment;
		public Boolean paypal;



        /**
         * Like SessionResponse.toSession, this keeps only the token; none of the other fields are
         * carried into the Session.
         */
        public Session toSession() { return new Session(token); }
	}
	
	/* # SIGNUP */

	@SuppressWarnings("unused")
	public static class SignupRequest extends Request {
		public String email;
		public String firstName;
		public String lastName;
		public String phone;
		public String password;
		public String licence;
	}
}
