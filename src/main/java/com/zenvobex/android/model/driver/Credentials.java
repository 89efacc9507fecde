/*
 * Carries one driver's account data, vehicle details and the server-supplied settings that switch
 * app features and fare calculation on or off. Identity fields such as email, password, rtaxi, id,
 * names and phone are not declared here but assigned as inherited from UserInfo. The
 * three-argument constructor fills only the login fields and leaves the boxed settings null and
 * the vehicle strings empty, while the long constructor fills every field at once. Setters later
 * change names, vehicle, phone and picture in place on the same object.
 */
package com.zenvobex.android.model.driver;

import android.graphics.Bitmap;

import com.oblania.common.users.UserInfo;

@SuppressWarnings("ALL")
public class Credentials extends UserInfo {

	/**
	 * Neither constructor sets this, so it stays null until setPicture is called.
	 */
	public Bitmap picture;

	/**
	 * The vehicle strings default to empty rather than null, so after the short constructor they
	 * read as empty text.
	 */
	public String plate = "";
	public String brandCompany = "";
	public String model = "";
	/**
	 * Read it through getPushLocationInterval, which applies a floor; the raw field may be null or
	 * smaller than that floor.
	 */
	public Integer pushLocationInterval; 
	public Integer poolingTripInTransaction;
	public Boolean hadPaymentRequired; 
	public Boolean hadUserNumber; 
	public Boolean digitalRadio;
	public String currency;
	public Boolean previewAddressFrom;
	public Boolean previewAddressTo;
	public Boolean previewCorporate;
	public Boolean previewUserName;
	public Boolean previewUserPhone;
	public Boolean previewComment;
	public Boolean previewShowOptions;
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
	public Boolean useAdminCode;
    public Boolean isChatEnabled;
    public Long disputeTimeTrip;   
    public Boolean driverShowScheduleTrips;
    public Boolean isPrePaidActive;
    public Boolean isCorporate;
	public Boolean isVip;
    public Boolean isRegular;
    public Boolean driverCancellationReason;
	/**
	 * This is the only primitive flag here, so it is never null and defaults to false. The long
	 * constructor unboxes its Boolean argument into it, which throws NullPointerException if that
	 * argument is null.
	 */
	public boolean hasMobilePayment;
	public Boolean paypal;

	/**
	 * Sets id and rtaxiId to empty strings so they are non-null, but every boxed settings field
	 * stays null.
	 */
	public Credentials(String email, String password, String rtaxi) {
		this.email = email;
		this.password = password;
		this.rtaxi = rtaxi;
		this.rtaxiId = "";
		this.id = "";

	}

	/**
	 * Copies each argument into its field in the order given. Many neighbouring parameters share a
	 * type, so swapping two Boolean or Integer arguments still compiles and assigns them to the
	 * wrong fields.
	 */
	public Credentials(String email, String password, String rtaxi,
					   String id, String rtaxiId, String firstName, String lastName, String plate,
					   String brandCompany, String model, Integer pushLocationInterval, Integer poolingTripInTransaction, Boolean hadPaymentRequired, Boolean digitalRadio, Boolean hadUserNumber, String phone,
					   String currency, Boolean previewAddressFrom, Boolean previewAddressTo,
					   Boolean previewCorporate, Boolean previewUserName, Boolean previewUserPhone, Boolean previewComment,
					   Boolean previewShowOptions, Boolean hasDriverDispatcherFunction, Boolean isFareCalculatorActive, Float fareInitialCost,
					   Float fareCostPerKm, Integer fareConfigActivateTimePerDistance,Integer fareConfigTimeInitialSecWait, Integer fareConfigTimeSecWait,
					   Float fareCostTimeWaitPerXSeg, String additionals, Boolean isProfileEditable, String country, String adminCode, 
					   String countryCode, Boolean useAdminCode, Boolean isChatEnabled, Long disputeTimeTrip,Boolean driverShowScheduleTrips,
								 Boolean isPrePaidActive, Boolean isCorporate, Boolean isVip, Boolean isRegular, Boolean driverCancellationReason, Boolean hasMobilePayment,Boolean paypal) {
		this.email = email;
		this.password = password;
		this.rtaxi = rtaxi;
		this.id = id;
		this.rtaxiId = rtaxiId;
		this.firstName = firstName;
		this.lastName = lastName;
		this.plate = plate;
		this.brandCompany = brandCompany;
		this.model = model;
		this.pushLocationInterval = pushLocationInterval;
		this.poolingTripInTransaction= poolingTripInTransaction;
		this.hadPaymentRequired = hadPaymentRequired;
		this.hadUserNumber = hadUserNumber;
		this.digitalRadio= digitalRadio;
		this.phone = phone;
		this.currency = currency;
		this.previewAddressFrom = previewAddressFrom;
		this.previewAddressTo = previewAddressTo;
		this.previewCorporate = previewCorporate;	
		this.previewUserName = previewUserName;
		this.previewUserPhone = previewUserPhone;
		this.previewComment = previewComment;
		this.previewShowOptions = previewShowOptions;
		this.hasDriverDispatcherFunction = hasDriverDispatcherFunction;
		this.isFareCalculatorActive = isFareCalculatorActive;
		this.fareInitialCost = fareInitialCost;
		this.fareCostPerKm = fareCostPerKm;
		this.fareConfigActivateTimePerDistance = fareConfigActivateTimePerDistance;
		this.fareConfigTimeInitialSecWait = fareConfigTimeInitialSecWait;
		this.fareConfigTimeSecWait = fareConfigTimeSecWait;
		this.fareCostTimeWaitPerXSeg = fareCostTimeWaitPerXSeg;
		// additionals must be non-null because equals is called on it. A non-empty value gets a
		// leading ", " before splitting, so "A, B" becomes ", A, B" and splits into "", "A", "B",
		// and the array starts with an empty element. An empty string yields a zero-length array
		// instead.
		if(!additionals.equals("")){
			if(!additionals.startsWith(", ")){
				additionals = ", "+additionals;
			}
			this.additionals = additionals.split(", ");  
		}else this.additionals =  new String[0];
		this.isProfileEditable = isProfileEditable;
		this.country=country;
		this.adminCode=adminCode;
		this.countryCode=countryCode;
		this.useAdminCode=useAdminCode;	
        this.isChatEnabled=isChatEnabled;
        this.disputeTimeTrip=disputeTimeTrip;
        this.driverShowScheduleTrips=driverShowScheduleTrips;
        this.isPrePaidActive=isPrePaidActive;
        this.isCorporate=isCorporate;
		this.isVip=isVip;
        this.isRegular = isRegular;
        this.driverCancellationReason = driverCancellationReason;
        this.hasMobilePayment = hasMobilePayment;
	this.paypal=paypal;
	}

    /**
     * Returns at least 5000: null or any value below it becomes 5000, so 3000 gives 5000, while
     * 8000 is returned as is.
     */
    public Integer getPushLocationInterval() {
        return ( pushLocationInterval!= null && pushLocationInterval >= 5000 ? 
        		pushLocationInterval : 5000);
    }
    
    public void setFirstName(String f){
    	this.firstName=f;
    }
    public void setLastName(String l){
    	this.lastName=l;
    }

	public Bitmap getPicture() {
		return picture;
	}

	public void setPicture(Bitmap pic) {
		this.picture = pic;
	}

    public void setPlate(String p){
    	this.plate=p;
    }
    public void setBrandCompany(String b){
    	this.brandCompany=b;
    }
    public void setModel(String m){
    	this.model=m;
    }
	
    public void setPhone(String p){
    	this.phone=p;
    }

}
