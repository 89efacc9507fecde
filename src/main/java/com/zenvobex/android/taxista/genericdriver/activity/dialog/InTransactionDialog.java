/*
 * Shows a driver the details of a trip in a dialog with the background blurred: pickup and
 * destination addresses with floor and apartment, client, an optional phone, the fare, a corporate
 * or regular preview, requested options and notes. The view fields are never assigned in this
 * class except through Inject.into in onCreate, so prepare must run after the dialog has been
 * created. prepare combines the trip's operation JSON, the caller's bundle and the service
 * credentials, which decide whether the phone row and the fare appear. Pressing back dismisses the
 * dialog.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.service.DriverService;
import com.zenvobex.android.taxista.genericdriver.R;
import com.splunk.mint.Mint;

import me.android.tools.reflect.Inject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog to notify the driver
 */

public class InTransactionDialog extends Dialog {

    /**
     * Never assigned elsewhere in this class; prepare expects Inject.into in onCreate to have set
     * them.
     */
    @Inject.Content
    public TextView addressF, addressT, notes, client, phone, amountT;
    @Inject.Content
    public LinearLayout regularPreview, corporatePreview, lyPhone;
    @Inject.Content
    public ImageView imagePet, imageLuggage, imageSpecialAssistant, imageAirport, imageBill, imageVip, imageSmoker,
            imageAirConditioning, imageMessaging;
    /**
     * Set only at the end of a prepare call that found an operation and threw no JSONException;
     * nothing in this class calls it.
     */
    Listener mListener;
    DriverTrip mTrip;
    long mTripId;
    /**
     * Used to look up the floor and apartment labels while the addresses are built.
     */
    Context context;
    @Inject.Content
    public LinearLayout notesLayout;
    /**
     * Turned true by showOptions when any flag is set, and never reset to false; prepare reads it
     * after checking all nine flags.
     */
    public boolean showOptions = false;
    /**
     * The operation's options object, stored by prepare so that showOptions can read each flag.
     */
    public JSONObject options = null;
    /**
     * Source of the credentials flags read in prepare; only the three-argument constructor sets
     * it.
     */
    private DriverService dS;

    public InTransactionDialog(Context context, DriverTrip trip) {
        super(context, R.style.myCoolDialog);
        this.mTrip = trip;
        this.context = context;
    }

    public InTransactionDialog(Context context, DriverTrip trip, DriverService dS) {
        super(context, R.style.myCoolDialog);
        this.mTrip = trip;
        this.dS = dS;
        this.context = context;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, because Android requires window features to be set
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View content = getLayoutInflater().inflate(R.layout.passenger_dialog, null);
        setContentView(content);
        Inject.into(this, getContext(), content);
    }


    /**
     * Fills the views from the trip and from the bundle, which supplies TRIP_ID, CLIENT,
     * PHONE_USER and NOTES. A trip without an operation fills and stores nothing. A JSONException
     * from a missing key stops filling midway, is reported to Mint and printed, and the views set
     * up to that point keep their values.
     */
    public void prepare(Bundle bundle, Listener listener) {

        try {
            if (mTrip.operation != null) {

                // getJSONObject throws if a key is absent, so all three objects must exist before
                // any view is filled.
                JSONObject placeFrom = mTrip.operation.getJSONObject("placeFrom");
                JSONObject placeTo = mTrip.operation.getJSONObject("placeTo");
                options = mTrip.operation.getJSONObject("options");

                // For example, street Main, number 12, floor 3 and an empty appartment produce
                // Main 12 | followed by the floor label and 3.
                String addressF_text = placeFrom.getString("street") + " " + placeFrom.getString("streetNumber");

                mTripId = bundle.getLong("TRIP_ID");

                client.setText(bundle.getString("CLIENT"));

                // The phone row is hidden unless the credentials report that a user number is
                // available.
                if (dS.getCredentials().hadUserNumber) {
                    lyPhone.setVisibility(View.VISIBLE);
                    phone.setText(bundle.getString("PHONE_USER"));
                } else {
                    lyPhone.setVisibility(View.GONE);
                }

                // An empty floor or appartment string adds nothing, while a missing key throws.
                if (!placeFrom.getString("floor").equals("")) {
                    addressF_text += " | " + context.getResources().getString(R.string.floor) + " " +
                            placeFrom.getString("floor");
                }
                if (!placeFrom.getString("appartment").equals("")) {
                    addressF_text += " | " + context.getResources().getString(R.string.dept) + " " +
                            placeFrom.getString("appartment");
                }

                addressF.setText(addressF_text);

                String notes_text = bundle.getString("NOTES");

                // With an empty street the destination container keeps its layout state, so the
                // dialog shows only the pickup address.
                if (placeTo.getString("street") != null && !placeTo.getString("street").equals("")) {
                    String addressT_text = placeTo.getString("street") + " " + placeTo.getString("streetNumber");
                    findViewById(R.id.addressToContainer).setVisibility(View.VISIBLE);

                    if (!placeTo.getString("floor").equals("")) {
                        addressT_text += " | " + context.getResources().getString(R.string.floor) + " " +
                                placeTo.getString("floor");
                    }
                    if (!placeTo.getString("appartment").equals("")) {
                        addressT_text += " | " + context.getResources().getString(R.string.dept) + " " +
                                placeTo.getString("appartment");
                    }

                    addressT.setText(addressT_text);
                }

                // The fare appears only for a positive amount while the fare calculator is off; a
                // null or zero amount leaves the container in its layout state.
                if (mTrip.amount != null && mTrip.amount > 0 && !dS.getCredentials().isFareCalculatorActive) {
                    findViewById(R.id.amountContainer).setVisibility(View.VISIBLE);
                    String amount = String.valueOf(mTrip.amount);
                    amountT.setText(amount);
                }

                // Exactly one of the two preview layouts is made visible.
                if (mTrip.isCorporate) {
                    corporatePreview.setVisibility(View.VISIBLE);
                } else {
                    regularPreview.setVisibility(View.VISIBLE);
                }

                // Each call shows its icon when that flag is true, so the options container
                // appears if at least one of the nine flags is set.
                if (options != null) {
                    showOptions("luggage", imageLuggage);
                    showOptions("smoker", imageSmoker);
                    showOptions("messaging", imageMessaging);
                    showOptions("airConditioning", imageAirConditioning);
                    showOptions("pet", imagePet);
                    showOptions("specialAssistant", imageSpecialAssistant);
                    showOptions("airport", imageAirport);
                    showOptions("invoice", imageBill);
                    showOptions("vip", imageVip);

                    if (showOptions) {
                        findViewById(R.id.optionsContainer).setVisibility(View.VISIBLE);
                    }
                }

                assert notes_text != null;
                // An empty notes string hides the whole notes layout.
                if (notes_text.length() > 0) {
                    notes.setText(notes_text);
                } else {
                    notesLayout.setVisibility(View.GONE);
                }

                mListener = listener;
            }
        } catch (JSONException e) {
            Mint.logException(e);
            e.printStackTrace();
        }

    }

    /**
     * Shows img when options holds name as true. A missing or non-boolean entry throws inside the
     * try, which leaves the icon unchanged.
     */
    public void showOptions(String name, ImageView img) {
        try {
            if (options != null && !options.equals("") && options.getBoolean(name)) {
                showOptions = true;
                img.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void reject() {
        dismiss();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks the window to blur whatever lies behind the dialog once it is attached.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
    }


    @Override
    public void onBackPressed() {
        // Back goes through reject, which only dismisses.
        reject();
    }

    /**
     * Has no methods; prepare only stores the instance it is given.
     */
    public interface Listener {
    }
}
