/*
 * Shows a finished trip's distance, time and price, and lets the driver add extra charges and send
 * the total cost. Trip values come from the JSON in the intent's "data" extra, and the extras list
 * appears only when the driver's credentials define additionals. Sending can start from the
 * action-bar item, the back dialog or the payment dialog's resend. It adds the extras' cost to the
 * price and sends both, with the extras as a JSON array, over the socket. The server's reply
 * reaches onSetAmount, which opens the payment dialog or returns to the main activity.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.adapter.AdapterAdditionalList;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.PaymentDialog;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.AdditionalItem;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;

import me.android.tools.reflect.Inject;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripCostActivity extends DriverFragmentActivity implements PaymentDialog.OnPaymentDialogListener {

    @Inject.Content
    public ScrollView scrollParent;
    @Inject.Content
    public ListView lvAdditional;
    @Inject.Content
    public Button btnAddNew;
    @Inject.Content
    public TextView tvDistance;
    @Inject.Content
    public TextView tvTime;
    @Inject.Content
    public TextView tvPrice;
    @Inject.Content
    public LinearLayout layoutAdditional;

    /**
     * -1 until loadDataTrip reads the trip id.
     */
    private long opid=-1;

    private double time = 0;
    /**
     * Base fare from the trip data; the extras' cost is added only when sending.
     */
    public double price = 0;
    private double distance = 0;

    /**
     * Last total read from the extras adapter; stays 0 when there is no adapter.
     */
    private double amountAdditional = 0;

    private AdapterAdditionalList adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.trip_cost);
        Inject.into(this);
        configScrollParent();
        connectSocket();

        mController = new DriverActivityController(this);
        DriverMessageHandler.instance().setActivity(this);
        setup();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_action_bar, menu);
        // Makes the send-trip-cost item visible; choosing it leads to onSendTripCost.
        menu.findItem(R.id.actionbar_send_trip_cost).setVisible(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onSendTripCost(){
        try{
            // The session is restored before the credentials are read for the driver id.
            dS.restoreSession();

            if(DriverMessageHandler.isConnected()) {
                // Refreshes the extras total from the adapter; with no adapter the earlier value,
                // 0, is used.
                if (adapter != null)
                    amountAdditional = adapter.getCostAdditional();

                // A price of 12.5 with extras worth 3 sends 15.5 as the amount, along with the
                // extras array as a string.
                DriverSocketMessageSender.getInstance(dS).setAmount(opid, price+amountAdditional, getAdditional().toString(), dS.getCredentials().getId());
            }
            else{
                // When disconnected, nothing is sent and a reconnect starts, so the driver has to
                // send again.
                connectSocket();
                showMessage(R.string.driver_without_connection);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onSetAmount(JSONObject jsonObject) {
        // Any reply opens the payment dialog when mobile payment or the paypal flag is set;
        // otherwise it returns to the main screen.
        if (dS.getCredentials().hasMobilePayment || dS.getCredentials().paypal) {
            showPaymentDialog(this);
        } else {
            returnToMainActivity();
        }
    }

    @Override
    public void onCreditCardPaymentCompleted(JSONObject jsonObject) {
        showPaymentCompleted(true);
    }

    public void setup() {
        // With no additionals, the section is hidden and adapter stays null.
        if(dS.getCredentials().additionals.length !=0){
            layoutAdditional.setVisibility(View.VISIBLE);
            adapter = new AdapterAdditionalList(this, dS.getCredentials().additionals);
            lvAdditional.setAdapter(adapter);
        }else
            layoutAdditional.setVisibility(View.GONE);

        loadDataTrip(getIntent().getExtras());
    }

    private void loadDataTrip(Bundle extra) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(extra.getString("data"));
            // "opid" is preferred and "id" is the fallback. A JSONException leaves the remaining
            // fields unread and opid at -1, and is only printed.
            opid = jsonObject.getLong(jsonObject.has("opid")?"opid":"id");
            price = jsonObject.has("amount")? jsonObject.getDouble("amount") : 0.0;// Amount
            distance = jsonObject.has("DISTANCE")? jsonObject.getDouble("DISTANCE"):0.0;//Distance
            // TIME is treated as seconds and cut to whole seconds for display.
            time = jsonObject.has("TIME")? jsonObject.getDouble("TIME"):0.0;

            showPrice(price);
            tvDistance.setText(String.valueOf(distance)+" Km");
            tvTime.setText(TripCostActivity.formatDuration((int) time));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showPrice(double amount){
        // An empty currency, or one longer than three characters, falls back to "$ "; otherwise
        // the currency, such as "EUR", goes before the formatted amount.
        if(dS.getCredentials().currency.equals("") || dS.getCredentials().currency.length() > 3)
            tvPrice.setText("$ " + Utils.decimalFormat.format(amount));
        else
            tvPrice.setText(new StringBuilder(dS.getCredentials().currency)
                    .append(" ").append(Utils.decimalFormat.format(amount)));
    }

    public AdditionalItem getNewAdditionalItem() {
        // A blank item is left out of getAdditional until both its amount and type are filled in.
        return new AdditionalItem(0, "");
    }

    @Inject.Listener
    public void btnAddNew_OnClick(final View v){
        // adapter exists only when setup found additionals.
        adapter.add(getNewAdditionalItem());
    }

    public JSONArray getAdditional() {
        JSONArray arrayAdditional = new JSONArray();
        JSONObject additional;
        AdditionalItem additionalItem;

        try {
            // With no adapter, the first call throws inside the try and is caught, so an empty
            // array is returned. A failure partway through returns the items collected so far.
            for (int i = 0; i < adapter.getCount(); i++) {
                additionalItem = adapter.getItem(i);

                // Items with a zero amount or an empty type are left out. The amount goes as a
                // two-decimal string with a dot, as the total.
                if (additionalItem.getAmount() != 0 && !additionalItem.getType().equals("")) {
                    additional = new JSONObject();
                    additional.put("type", additionalItem.getType());
                    additional.put("amount", String.format(Locale.US, "%.2f", additionalItem.getAmount()));
                    arrayAdditional.put(additional);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayAdditional;
    }

    @Override
    public void onBackPressed() {
        final String title = getString(R.string.message_back_trip_cost);
        final String okText = getString(R.string.on_back_pressed_message_yes);
        final String cancelText = getString(R.string.on_back_pressed_message_cancel);

        super.showChoice(title, okText, cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // finish runs for any button, so the screen closes whatever is chosen; the cost is
                // sent first only when which is 1.
                if(which==1)
                    onSendTripCost();
                finish();
            }
        });
    }

    /**
     * Each part is padded to two digits and hours are not wrapped: 3725 gives 01:02:05 and 360000
     * gives 100:00:00.
     */
    public static String formatDuration (int inputSeconds){
        int sec = inputSeconds%60;
        int min = (inputSeconds/60)%60;
        int hrs = inputSeconds/3600;
        return new StringBuilder().append((hrs<10)?"0"+hrs:hrs).append(":").append((min<10)?"0"+min:min).append(":").append((sec<10)?"0"+sec:sec).toString();
    }

    private void configScrollParent() {
        scrollParent.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View parent, MotionEvent event) {
                // Touching the outer scroll view lets its parent intercept again; returning false
                // keeps the normal touch handling.
                scrollParent.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        lvAdditional.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View list, MotionEvent event) {
                // Touching the list stops its parent from intercepting, so drags scroll the list
                // instead of the outer scroll view.
                list.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    @Override
    public void onOkClick() {
        returnToMainActivity();
    }

    @Override
    public void onResendClick() {
        // A resend re-reads the adapter total and sends again.
        onSendTripCost();
    }
}
