/*
 * Shows the driver's name, car and phone from the stored credentials and saves edits when the
 * company allows it. isEditable reads isProfileEditable each time and decides whether the six
 * fields are enabled, whether the submit item is visible, and whether onSubmit runs. onSubmit
 * sends a JSON copy of the credentials with the six field values through editSettings and reports
 * success or error. A button logs out.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.elvavo.Format;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONObject;

/**
 * The driver's name, car and phone; saved when the company lets drivers edit them.
 */
public class ProfileActivity extends DriverFragmentActivity {

	@Inject.Content
	public EditText firstName;
	@Inject.Content
	public EditText lastName;
	@Inject.Content
	public EditText plate;
	@Inject.Content
	public EditText brand;
	@Inject.Content
	public EditText model;
	@Inject.Content
	public EditText phone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		mController = new DriverActivityController(this);
		DriverMessageHandler.instance().setActivity(this);
		connectSocket();

		// Null credentials leave all fields empty.
		Credentials c = dS.getCredentials();
		if (c != null) {
			firstName.setText(c.getFirstName());
			lastName.setText(c.getLastName());
			plate.setText(c.plate);
			brand.setText(c.brandCompany);
			model.setText(c.model);
			phone.setText(c.getPhone());
		}
		for (EditText field : new EditText[] {firstName, lastName, plate, brand, model, phone}) {
			// Evaluated once per field, each time against the stored credentials.
			field.setEnabled(isEditable());
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		DriverMessageHandler.instance().setActivity(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean shown = super.onCreateOptionsMenu(menu);
		// The submit item is shown only when editing is allowed; onSubmit checks again.
		menu.findItem(R.id.actionbar_submit).setVisible(isEditable());
		return shown;
	}

	private boolean isEditable() {
		Credentials c = dS.getCredentials();
		return c != null && Boolean.TRUE.equals(c.isProfileEditable);
	}

	@Override
	protected void onSubmit() {
		// This guard also ensures the credentials are non-null before they are copied below.
		if (!isEditable()) return;
		// A copy is sent, so a refused edit leaves the stored credentials as they were.
		Credentials edited = Format.fromJSON(Format.toJSON(dS.getCredentials()), Credentials.class);
		// Values are sent as typed, without trimming.
		edited.setFirstName(firstName.getText().toString());
		edited.setLastName(lastName.getText().toString());
		edited.setPlate(plate.getText().toString());
		edited.setBrandCompany(brand.getText().toString());
		edited.setModel(model.getText().toString());
		edited.setPhone(phone.getText().toString());
		showSpinner();
		dS.editSettings(edited, new Async.Observer<JSONObject>() {
			@Override
			public void onResult(JSONObject result) {
				hideSpinner();
				// Only a message is shown; nothing in this method writes the stored credentials.
				showInfo(getString(R.string.profile_saved));
			}

			@Override
			public void onError(Throwable error) {
				hideSpinner();
				showError(error);
			}
		});
	}

	@Inject.Listener
	public void logout_OnClick(View v) {
		// Uses the base class's logout.
		logout();
	}
}
