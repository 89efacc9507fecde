/*
 * Confirmation dialog for paying the driver's balance. It reads the corporate and debt amounts
 * from BalanceActivity and shows the corporate credit, the debt and their difference. One of three
 * cases decides whether Confirm works: no debt, a debt larger than the corporate amount, or enough
 * credit to cover the debt. The first two cases grey Confirm out and show a note. Confirm calls
 * payBalance and closes the dialog only in the third case, while Cancel simply closes it.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.BalanceActivity;
import com.zenvobex.android.taxista.genericdriver.global.Utils;

/**
 * Shown by BalanceActivity; a dialog the framework recreates through the empty constructor reads
 * the balance of the screen it is attached to.
 */
public class PayDialog extends DialogFragment implements View.OnClickListener {

    private View v;
    private TextView tvCorporate, tvDebt, tvTotalToPay;
    /**
     * Set in onCreateDialog; while it is false, onClick ignores Confirm.
     */
    private boolean isConfirm;
    private TextView tvNote;
    /**
     * Comes from the constructor or, when null at creation, from casting the host activity, so the
     * host must be a BalanceActivity.
     */
    private BalanceActivity balanceActivity;
    public Button btnCancel, btnConfirm;

    public PayDialog() {
        // Required empty public constructor
    }

    @SuppressLint("ValidFragment")
    public PayDialog(BalanceActivity balanceActivity) {
        this.balanceActivity = balanceActivity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        if (balanceActivity == null) balanceActivity = (BalanceActivity) getActivity();
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        v = inflater.inflate(R.layout.pay_dialog, null);
        tvCorporate = (TextView) v.findViewById(R.id.tvCorporate);
        tvCorporate.setText("$ " + Utils.decimalFormat.format(balanceActivity.corporate));
        tvDebt = (TextView) v.findViewById(R.id.tvDebt);
        tvDebt.setText("-$ " + Utils.decimalFormat.format(balanceActivity.debt));
        tvTotalToPay = (TextView) v.findViewById(R.id.tvTotalToPay);
        // The total is corporate minus debt, formatted by Utils.decimalFormat. For example,
        // corporate 500 with debt 200 gives 300, and corporate 100 with debt 150 gives -50.
        tvTotalToPay.setText("$ " + Utils.decimalFormat.format(balanceActivity.corporate - balanceActivity.debt));

        btnCancel = (Button) v.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnConfirm = (Button) v.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(this);

        tvNote = (TextView) v.findViewById(R.id.textReason);

        // This is an exact comparison with zero, so any nonzero debt takes one of the later
        // branches.
        if (balanceActivity.debt == 0) { // No debt
            btnConfirm.setBackground(getResources().getDrawable(android.R.color.transparent));
            btnConfirm.setTextColor(getResources().getColor(R.color.gray));
            tvNote.setVisibility(View.VISIBLE);
            tvNote.setText(getResources().getString(R.string.no_debt));
            tvNote.setTextColor(getResources().getColor(R.color.green_oblania));

            isConfirm = false;

        } else if (balanceActivity.corporate < balanceActivity.debt) { // There is debt and your balance is less than the debt

            // The note keeps the text the layout gives it; only the no-debt case sets its text and
            // colour.
            tvNote.setVisibility(View.VISIBLE);

            btnConfirm.setBackground(getResources().getDrawable(android.R.color.transparent));
            btnConfirm.setTextColor(getResources().getColor(R.color.gray));

            isConfirm = false;

        } else {
            // The corporate amount covers the debt, equal amounts included, so Confirm keeps its
            // layout styling and stays active.
            isConfirm = true;
        }

        dialog.setView(v);
        return dialog.create();
    }

    @Override
    public void onClick(View v) {
        // Buttons are matched by id; pressing Confirm while isConfirm is false does nothing and
        // leaves the dialog open.
        if (v.getId() == btnCancel.getId()) {
            super.dismiss();
        } else if (v.getId() == btnConfirm.getId()) {
            if (isConfirm) {
                // payBalance runs on the activity captured at creation, before the dialog is
                // dismissed.
                balanceActivity.payBalance();
                dismiss();
            }
        }

    }
}
