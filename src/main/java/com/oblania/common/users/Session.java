package com.oblania.common.users;

public class Session {
	public String token;

	public Session(String token) {
		this.token = token;
	}
}
