/*
 * Ends the session as soon as this screen opens and shows a notice. The OK button and Back both
 * call toLogin, which opens the login screen in a fresh task and closes this one.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;

import me.android.tools.reflect.Inject;

/**
 * Shown after a forced logout: the session is ended and the driver goes back to the login screen.
 */
public class FinishDriverActivity extends DriverFragmentActivity {

	@Inject.Content
	public TextView finishMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.finish_driver);
		mController = new DriverActivityController(this);
		finishMessage.setText(R.string.finish_driver_message);
		// The session is cleared before the driver taps anything, whatever button they then use.
		dS.clearSession();
	}

	@Inject.Listener
	public void finishOk_OnClick(View v) {
		toLogin();
	}

	@Override
	public void onBackPressed() {
		// Back is overridden so it cannot return to the screens of the ended session.
		toLogin();
	}

	private void toLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		// CLEAR_TASK together with NEW_TASK removes every activity of the task, so Back from the
		// login screen leaves the app.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
