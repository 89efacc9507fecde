/*
 * Shows a keypad screen where the driver enters the fare for an operation and sends it over the
 * socket connection. Trip data arrives as a JSON string in the intent's "data" extra, which gives
 * the operation id and a preset amount; a SET_AMOUNT status there sends the screen straight to the
 * payment step. Digit, dot and delete handlers edit the amount field, and a text watcher enables
 * confirm only for valid amounts. Confirm sends a driver/SetAmount message behind a spinner. The
 * reply comes back through onSetAmount, which opens the payment dialog or returns to the main
 * activity.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.PaymentDialog;
import com.zenvobex.android.taxista.genericdriver.global.Global;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.google.gson.JsonObject;
import com.splunk.mint.Mint;
import com.oblania.common.trip.StatusOperation;

import me.android.tools.reflect.Inject;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SetAmountActivity extends DriverFragmentActivity implements PaymentDialog.OnPaymentDialogListener{

    /**
     * One button per digit 0 to 9, indexed by the digit itself; setupButtons fills it.
     */
    public Button[] enterNumber;

    /**
     * Operation id read from the trip data; it stays 0 if the JSON cannot be read.
     */
    long operationId;
    double presetAmount;

    @Inject.Content public EditText amount;
    @Inject.Content public Button confirm;
    @Inject.Content public ImageButton delete;
    @Inject.Content public Button enterDot;
    @Inject.Content public ProgressBar pbWaiting;

    /**
     * False until the first key press, so the first digit, dot or delete replaces the preset
     * amount instead of editing it.
     */
    boolean hasPressedKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        enterNumber = new Button[10];

        // The layout must be set before Inject.into and findViewById can find any of the views.
        setContentView(R.layout.set_amount);
        Inject.into(this);

        setupButtons();
        loadDataTrip(getIntent().getExtras());

        mController = new DriverActivityController(this);
        DriverMessageHandler.instance().setActivity(this);
    }

    private void setupButtons() {
        for (int i = 0; i < enterNumber.length; i++) {
            // Ids are looked up by the names enter0 to enter9 at runtime, so the layout must
            // contain all ten or findViewById returns null and the listener call throws.
            int id = getResources().getIdentifier("enter" + i, "id", getPackageName());
            enterNumber[i] = (Button) findViewById(id);
            enterNumber[i].setOnClickListener(
                new DigitInputListener(i));
        }
        // The watcher is added before loadDataTrip, so the preset text set there already updates
        // the confirm button.
        amount.addTextChangedListener(new AmountChangeListener());
    }


    private void loadDataTrip(Bundle extra) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(extra.getString("data"));
            // Prefers "opid" and falls back to "id". If both are missing, the JSONException is
            // only printed and the id stays 0.
            operationId = jsonObject.getLong(jsonObject.has("opid")?"opid":"id");
            presetAmount = jsonObject.has("amount")? jsonObject.getDouble("amount"):0;
            amount.setText(Utils.decimalFormat.format(presetAmount));

            if (jsonObject.has("status")){
                // When the trip is already at SET_AMOUNT, the same JSON is handled as a server
                // reply, moving on to payment or back to the main screen.
                StatusOperation typeOperation = StatusOperation.detectTypeOperation(jsonObject.getString("status"));
                if (typeOperation == StatusOperation.SET_AMOUNT)
                    onSetAmount(jsonObject);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Inject.Listener
    public void confirm_OnClick(View v){
        sendCost();
    }

    private void sendCost() {
        try {
            final String amountText = this.amount.getText().toString();
            // Invalid text only shows a toast; nothing is sent.
            if (!isInputValid(amountText)) {
                Global.showToastMessage(getString(R.string.insert_valid_amount));
                return;
            }

            // Hides confirm behind the spinner until a reply or a failure brings it back.
            showProgress();
            final double amount = Double.parseDouble(amountText);
            JsonObject jsonObj = new JsonObject();
            jsonObj.addProperty("opid", operationId);
            jsonObj.addProperty("driver", dS.getCredentials().getId());
            // The amount goes as a string with two decimals and a dot, so 7.5 becomes "7.50".
            jsonObj.addProperty("amount", String.format(Locale.US, "%.2f", amount).replace(",", "."));
            jsonObj.addProperty("status", StatusOperation.COMPLETED.toString());
            jsonObj.addProperty("action", "driver/SetAmount");

            // When disconnected, the spinner is removed at once and a reconnect starts, so the
            // driver has to confirm again.
            if (DriverMessageHandler.mConnection.isConnected())
                DriverMessageHandler.mConnection.sendTextMessage(jsonObj.toString());
            else {
                hideProgress();
                connectSocket();
                showMessage(R.string.driver_without_connection);
            }
        } catch (Exception e) {
            // Any failure while building or sending the message restores the confirm button.
            hideProgress();
            e.printStackTrace();
        }
    }


    @Override
    public void onSetAmount(JSONObject jsonObject) {
        // This is also the reply path for sendCost, so the spinner is hidden first.
        hideProgress();
        String action = null;
        try {
            action = jsonObject.getString("action");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The payment dialog opens only when the driver has mobile payment or the paypal flag and
        // the action names driver or passenger. A missing action leaves it null and goes back to
        // the main screen.
        if ((dS.getCredentials().hasMobilePayment || dS.getCredentials().paypal) && action !=null && (action.contains("driver") || action.contains("passenger"))) {
            showPaymentDialog(this);
        } else {
            returnToMainActivity();
        }
    }

    @Override
    public void onCreditCardPaymentCompleted(JSONObject jsonObject) {
        showPaymentCompleted(true);
    }

    @Inject.Listener
    public void enterDot_OnClick(final View v){
        // A dot is appended only after a key press on a non-empty field; otherwise the field
        // becomes "0.". So with a preset of "12.00", the first press gives "0.".
        if(hasPressedKey && amount.length()!=0)
            amount.append(".");
        else
            amount.setText("0.");

        hasPressedKey = true;
    }

    @Inject.Listener
    public void delete_OnClick(View v){
        // The first press clears the preset, then one character is removed from what is left, or
        // none when the field is empty.
        if(!hasPressedKey)
            amount.setText("");

        hasPressedKey = true;
        String text = amount.getText().toString();
        if(text.length() > 0)
            amount.setText(text.substring(0, text.length() - 1));
    }

    @Override
    public void onBackPressed() {
        // DISABLED
    }

    /**
     * Text that does not parse, empty text included, is invalid. The minimum is 1 with mobile
     * payment and 0 without, so "0.5" passes without mobile payment and fails with it.
     */
    private boolean isInputValid(String amountText) {
        double amount;
        try {
            amount = Double.parseDouble(amountText);
        } catch (NumberFormatException e) {
            return false;
        }
        boolean hasMobilePayment = dS.getCredentials().hasMobilePayment;

        if (hasMobilePayment) {
            return amount >= 1;
        }
        else {
            return amount >= 0;
        }
    }
    private class DigitInputListener implements View.OnClickListener {

        final int digit;

        public DigitInputListener(int digit) {
            this.digit = digit;
        }


        @Override
        public void onClick(View v) {
            if(!hasPressedKey)
                amount.setText("");

            hasPressedKey = true;
            String text = amount.getText().toString();
            // Stops once two decimals exist. For "12.34" the dot is at 2 and 2 < 3, so the digit
            // is ignored; for "12.3" 2 < 2 is false, so the digit is appended.
            int dotIndex = text.indexOf(".");
            if (dotIndex > -1 && dotIndex < text.length() - 2)
            {
                return;
            }
            amount.append(digit + "");
        }
    }

    private class AmountChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // NOT TO BE IMPLEMENTED
        }

        @Override
        public void afterTextChanged(Editable s) {
            // NOT TO BE IMPLEMENTED
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Runs on every edit, including setText calls made from code.
            boolean isValid = isInputValid(s.toString());
            confirm.setEnabled(isValid);
            try {
                // A disabled confirm is drawn at alpha 50 of 255; failures here are only logged
                // through Mint.
                confirm.getBackground().setAlpha(isValid ? 255 : 50);
            }
            catch (Exception e) {
                Mint.logException(e);
            }
        }

    }

    /**
     * Spinner and confirm swap places, so confirm cannot be pressed again while a send is pending.
     */
    private void showProgress() {
        pbWaiting.setVisibility(View.VISIBLE);
        confirm.setVisibility(View.GONE);
    }

    private void hideProgress() {
        pbWaiting.setVisibility(View.GONE);
        confirm.setVisibility(View.VISIBLE);
    }

    @Override
    public void onOkClick() {
        returnToMainActivity();
    }

    @Override
    public void onResendClick() {
        // A resend re-reads and re-sends whatever the amount field holds now.
        sendCost();
    }
}
