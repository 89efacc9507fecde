/*
 * Shows the driver's corporate balance and debt, and pays the debt from the balance. onCreate
 * requests the balance with a BalanceObserver(false). payBalance sends balancePayment with a
 * BalanceObserver(true). Both answers go through the same observer, which stores the two numbers
 * in public fields and writes them into the two text views. The paid flag adds a confirmation only
 * after a payment.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.dialog.PayDialog;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONObject;

/**
 * The driver's prepaid balance and debt; the debt can be paid from the corporate balance.
 */
public class BalanceActivity extends DriverFragmentActivity {

    /**
     * Last values received; 0 until the first answer arrives.
     */
    public double corporate, debt;
    @Inject.Content
    public TextView corporateBalance;
    @Inject.Content
    public TextView debtBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.balance);
        mController = new DriverActivityController(this);
        DriverMessageHandler.instance().setActivity(this);
        showSpinner();
        dS.getBalance(new BalanceObserver(false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        DriverMessageHandler.instance().setActivity(this);
    }

    @Inject.Listener
    public void pay_OnClick(View v) {
        // Opens the confirmation dialog through the support fragment manager, tagged "PayDialog".
        new PayDialog(this).show(getSupportFragmentManager(), "PayDialog");
    }

    public void payBalance() {
        showSpinner();
        // The payment answer is read like a balance answer, so the screen shows the amounts as
        // they stand after paying.
        dS.balancePayment(new BalanceObserver(true));
    }

    /** Shows the balance of the answer, and the paid message after a payment. */
    private class BalanceObserver implements Async.Observer<JSONObject> {
        private final boolean mPaid;

        BalanceObserver(boolean paid) {
            mPaid = paid;
        }

        @Override
        public void onResult(JSONObject result) {
            hideSpinner();
            // A missing key reads as 0; for example {"corporate": 12.5} shows a corporate balance
            // of 12.5 and a debt of 0.
            corporate = result.optDouble("corporate", 0);
            debt = result.optDouble("debt", 0);
            corporateBalance.setText(getString(R.string.balance_corporate, Utils.decimalFormat.format(corporate)));
            debtBalance.setText(getString(R.string.balance_debt, Utils.decimalFormat.format(debt)));
            // True only on the payBalance path.
            if (mPaid)
                showInfo(getString(R.string.balance_paid));
        }

        @Override
        public void onError(Throwable error) {
            hideSpinner();
            showError(error);
        }
    }
}
