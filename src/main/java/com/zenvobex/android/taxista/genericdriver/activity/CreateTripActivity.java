/*
 * Lets the driver create a trip from a typed pickup street and number. onSendTrip checks that the
 * street is filled in. It then builds an address object with street, streetNumber and, when one is
 * known, lat/lng from the current fix or the stored location. It sends the object with createTrip,
 * and on success shows the new operation's id. The send button and the overridden onSendTrip hook
 * both run the same code.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;

import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.DriverApplication;
import com.zenvobex.android.taxista.genericdriver.R;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dispatcher driver creates a trip from a pickup street and number at the driver's last
 * location; the created operation's id is shown.
 */
public class CreateTripActivity extends DriverFragmentActivity {

    @Inject.Content
    public EditText street;
    @Inject.Content
    public EditText streetNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_trip);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean res = super.onCreateOptionsMenu(menu);
        // The send item exists in the menu built by the base class and is made visible only on
        // this screen.
        menu.findItem(R.id.actionbar_send_trip).setVisible(true);
        return res;
    }

    @Inject.Listener
    public void sendTrip_OnClick(View v) {
        // The button and the base class's call of the onSendTrip override end in the same method.
        onSendTrip();
    }

    @Override
    protected void onSendTrip() {
        // Only the street is required; an empty number is sent as "".
        if (street.getText().toString().trim().isEmpty()) {
            street.setError(getString(R.string.field_must_be_filled));
            return;
        }
        JSONObject addressFrom = new JSONObject();
        try {
            addressFrom.put("street", street.getText().toString().trim());
            addressFrom.put("streetNumber", streetNumber.getText().toString().trim());
            // The last fix, or else the stored location; with neither the server refuses the address.
            Location location = DriverApplication.getInstance().getLocation();
            DriverService.StoredLocation stored = dS.locationSp();
            if (location != null) {
                addressFrom.put("lat", location.getLatitude());
                addressFrom.put("lng", location.getLongitude());
            } else if (stored != null) {
                addressFrom.put("lat", stored.getLat());
                addressFrom.put("lng", stored.getLng());
            }
        } catch (JSONException e) {
            Mint.logException(e);
            return;
        }
        showSpinner();
        dS.createTrip(addressFrom, new Async.Observer<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                hideSpinner();
                // optLong gives 0 when the operation has no id.
                showInfo(getString(R.string.create_trip_done, result.optJSONObject("operation").optLong("id")));
            }

            @Override
            public void onError(Throwable error) {
                hideSpinner();
                showError(error);
            }
        });
    }
}
