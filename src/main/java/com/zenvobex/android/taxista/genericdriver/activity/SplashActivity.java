package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;

import com.oblania.common.users.Session;

/**
 * Launcher: a saved session goes to the main screen, none to the login screen.
 */
public class SplashActivity extends DriverFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onRestart compares the controller's activity with this class, so a restart never
		// loops back here.
		mController = new DriverActivityController(this);
		dS.restoreSession();
		Session session = dS.session();
		boolean loggedIn = session != null && session.token != null;
		startActivity(new Intent(this, loggedIn ? MainActivity.class : LoginActivity.class));
		finish();
	}
}
