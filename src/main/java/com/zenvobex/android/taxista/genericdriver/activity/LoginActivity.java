/*
 * Login screen for the driver. It prefills saved credentials and checks the email and password
 * form. It then logs in through the driver service and moves on to the main screen when the login
 * succeeds. The view fields are filled by reflection-based injection in onCreate, and the click
 * handlers follow a name_OnClick pattern wired by the same library. Login and registration are
 * hidden when Google Play Services is unavailable.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.service.DriverProtocol;
import com.zenvobex.android.service.DriverRequestMaker;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.Settings;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

public class LoginActivity extends DriverFragmentActivity {

    /**
     * These view fields stay null until Inject.into runs in onCreate.
     */
    @Inject.Content
    public EditText mEmail;

    @Inject.Content
    public EditText mPassword;

    @Inject.Content
    public Button login;

    @Inject.Content
    public Button forgotPassword;

    @Inject.Content
    public Button register;

    @Inject.Content
    public ScrollView loginContainer;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_step2_passager);
        // Runs after setContentView so the layout's views exist; the background check below relies
        // on loginContainer being set.
        Inject.into(this);

        //Change background for RTaxi's
        if (getString(R.string.rtaxi).equals("admin@fleet.example"))
            loginContainer.setBackgroundResource(R.drawable.esetaxi_bg);
    }

    @Override
    protected void onResume() {
        super.onResume();

        try{
            // Without Play Services only the forgot-password button stays usable.
            if(!Global.checkPlayServices(Global.getContext()))
            {
                login.setVisibility(View.GONE);
                register.setVisibility(View.GONE);
            }

            // Saved email and password are prefilled only when both are present.
            Credentials creds = dS.getCredentials();

            if(creds != null && creds.getEmail() != null && creds.getPassword() != null) {
                mEmail.setText(creds.getEmail());
                mPassword.setText(creds.getPassword());
            } else {
                // Otherwise only the email is filled, with the owner's email, and the password
                // stays empty.
                mEmail.setText(getOwnerEmail());
            }
        } catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Checks run in order: empty email, email not matching the pattern resource, empty password,
     * then a password under 5 characters. The first failure marks its field and stops; e.g. "abcd"
     * fails the length check while "abcde" passes.
     */
    @Inject.Listener
    public void login_OnClick(View v) {
        if (mEmail.getText().toString().length() == 0) {
            mEmail.setError(getString(R.string.form_error_empty_email));
            mEmail.requestFocus();
        } else if (!mEmail.getText().toString().matches(getString(R.string.character_pattern))) {
            mEmail.setError(getString(R.string.form_error_invalid_email));
            mEmail.requestFocus();
        } else if (mPassword.getText().toString().length() == 0) {
            mPassword.setError(getString(R.string.login_step2_passager_error_empty_password));
            mPassword.requestFocus();
        } else if (mPassword.getText().toString().length() < 5) {
            mPassword.setError(getString(R.string.login_step2_passager_error_tooshort_password));
            mPassword.requestFocus();
        } else {
            String email = mEmail.getText().toString();
            String password = mPassword.getText().toString();
            // The credentials carry the company's rtaxi value read from Settings alongside the
            // typed email and password.
            Credentials cred = new Credentials(email, password, Settings.COMPANY.getRtaxi(this));
            // The spinner stays up until either login callback hides it.
            showSpinner(getString(R.string.spinner_message));

            dS.login(cred, new Async.Observer<DriverProtocol.SessionIDResponse>() {
                @Override
                public void onResult(DriverProtocol.SessionIDResponse result) {
                    hideSpinner();
                    Mint.logEvent("Login");
                    // On success the main screen opens and login finishes, so Back does not return
                    // here.
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                }

                @Override
                public void onError(Throwable error) {
                    hideSpinner();
                    // On failure the user stays on this screen with the typed values kept.
                    showError(error);
                }
            });
        }
    }

    @Inject.Listener
    public void forgotPassword_OnClick(View v) {
        // Only shows an info message; no recovery request is sent.
        showInfo(getString(R.string.form_login_recover_password));
    }

    @Inject.Listener
    public void register_OnClick(View v) {
        startActivity(new Intent(this, RegisterFormActivity.class));
    }

    /**
     * Writes each API endpoint constant to the debug log under the tag "DriverFragmentActivity".
     */
    private void showURLs(){

        Log.d("DriverFragmentActivity", DriverRequestMaker.API.LOGIN);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.LOGOUT);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.EDIT_SETTINGS);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DRIVER_PHOTO);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.UPLOAD_PHOTO);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DRIVER_HISTORY);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DRIVER_SCHEDULED);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DRIVER_PENDING_OPERATIONS_TOTAL);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DRIVER_PENDING_OPERATIONS);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DRIVER_QUEUE_OPERATIONS);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DRIVER_PENDING_SCHEDULED_OPERATIONS);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DRIVER_ACCEPT_PENDING_SCHEDULED_OPERATION);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DRIVER_REJECT_PENDING_SCHEDULED_OPERATION);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.SEND_EMAIL);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DRIVER_RECEIPTS_HISTORY);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DRIVER_INVOICES_HISTORY);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DRIVER_BALANCE);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DRIVER_BALANCE_PAYMENT);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DRIVER_CHECK_BALANCE);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.CREATE_TRIP);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.SET_AMOUNT);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.CONTACT_LIST);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.CONVERSATION_LIST);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.CONVERSATION);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.DETAILS_AUDIO);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.IRC);
        Log.d("DriverFragmentActivity",  DriverRequestMaker.API.CHANGE_PASSWORD);
    }


}
