/*
 * Checks the driver registration form and sends it by email. Validation marks every empty field on
 * the registration screen. Sending turns the fields into plain text and mails it through the
 * driver service to the company address. The async result shows either success or a connection
 * error.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import com.zenvobex.android.taxista.genericdriver.R;

import me.android.tools.reflect.Async;

import org.json.JSONObject;

public class RegisterFormActivityController extends DriverActivityController {

    public RegisterFormActivityController(DriverFragmentActivity activity) {
        super(activity);
    }

    private RegisterFormActivity getActivity() {
        return (RegisterFormActivity) mActivity;
    }

    /**
     * All four checks run without stopping early, so every empty field is marked at once; only
     * zero length counts as empty, whitespace passes, and the strings must be non-null.
     */
    public boolean validateForm(String name, String phone, String email, String address) {

        boolean valid = true;

        //Name
        if (name.length() <= 0) {
            valid = false;
            getActivity().name.setError(getString(R.string.field_must_be_filled));
        }

        //Phone number
        if (phone.length() <= 0) {
            valid = false;
            getActivity().phone.setError(getString(R.string.field_must_be_filled));
        }

        //email
        if (email.length() <= 0) {
            valid = false;
            getActivity().email.setError(getString(R.string.field_must_be_filled));
        }

        //address
        if (address.length() <= 0) {
            valid = false;
            getActivity().address.setError(getString(R.string.field_must_be_filled));
        }

        return valid;

    }

    public void sendForm(String name, String phone, String from, String address) {

        // The recipient is the rtaxi string resource, and the subject is the driver_application
        // text, a space, then that same value.
        String to = mActivity.getString(R.string.rtaxi);
        String subject = mActivity.getString(R.string.driver_application) + " " + mActivity.getString(R.string.rtaxi);

        String fields = serializeForm(name, phone, from, address);

        // The applicant's email is the sender; both callbacks only update the registration screen.
        mActivity.getDS().sendMail(from, to, subject, fields, new Async.Observer<JSONObject>() {

            @Override
            public void onResult(JSONObject result) {

                getActivity().showSuccess();

            }

            @Override
            public void onError(Throwable error) {

                getActivity().showConnectionError();
            }
        });

    }

    /**
     * Builds one "label: value" line per field, each ending in a newline; labels come from string
     * resources, e.g. "Phone: 555\n".
     */
    private String serializeForm(String name, String phone, String email, String address) {
        String out = "";

        out += mActivity.getString(R.string.name) + ": " + name + "\n";
        out += mActivity.getString(R.string.phone_number) + ": " + phone + "\n";
        out += mActivity.getString(R.string.email) + ": " + email + "\n";
        out += mActivity.getString(R.string.address) + ": " + address + "\n";

        return out;
    }
}
