package com.oblania.common.users;

public class UserInfo {
	public String id;
	public String email;
	public String password;
	public String rtaxi;
	public String rtaxiId;
	public String firstName;
	public String lastName;
	public String phone;

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getPassword() {
		return password;
	}

	public String getRtaxiId() {
		return rtaxiId;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getPhone() {
		return phone;
	}
}
