package com.oblania.common.users;

public interface UserService {
	UserInfo userInfo();

	Session session();
}
