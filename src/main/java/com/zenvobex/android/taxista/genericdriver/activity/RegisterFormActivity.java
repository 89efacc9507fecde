/*
 * Collects a name, phone, email and address and hands them to a RegisterFormActivityController.
 * The controller validates them first, and only valid input shows the spinner and is sent. The
 * controller then calls back showSuccess or showConnectionError, and both hide the spinner.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvobex.android.taxista.genericdriver.R;

import me.android.tools.reflect.Inject;

/**
 * A driver's application, mailed to the company.
 */
public class RegisterFormActivity extends DriverFragmentActivity {

	@Inject.Content
	public EditText name;
	@Inject.Content
	public EditText phone;
	@Inject.Content
	public EditText email;
	@Inject.Content
	public EditText address;
	@Inject.Content
	public Button send;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_form);
		mController = new RegisterFormActivityController(this);
	}

	@Inject.Listener
	public void send_OnClick(View v) {
		// The cast holds because onCreate assigns a RegisterFormActivityController.
		RegisterFormActivityController controller = (RegisterFormActivityController) mController;
		String n = name.getText().toString(), p = phone.getText().toString(),
				e = email.getText().toString(), a = address.getText().toString();
		// Invalid input sends nothing and shows no spinner.
		if (controller.validateForm(n, p, e, a)) {
			showSpinner();
			controller.sendForm(n, p, e, a);
		}
	}

	public void showSuccess() {
		hideSpinner();
		// The dialog has no title, and tapping OK closes the form.
		showInfo(null, getString(R.string.register_sent), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
	}

	public void showConnectionError() {
		hideSpinner();
		// The form stays open with its values, so the driver can send again.
		showInfo(getString(R.string.error_connection));
	}
}
