/*
 * Shows a payment in progress with a spinner, then its outcome. A 30 second countdown starts in
 * onStart. If no success has been reported by the time it ends, it marks the payment as failed
 * through paymentCompleted(false), the same method callers use to report a result. On failure the
 * button offers a resend and on success an OK, and either click dismisses the dialog before
 * telling the listener. The builder marks the dialog as not cancelable.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;

public class PaymentDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Created in startTimer and cancelled on success, on view destruction and before a replacement
     * starts.
     */
    private CountDownTimer countDownTimer;
    private ImageView ivStatus;
    private ProgressBar pbWaitingPayment;
    private TextView tvMessage;
    private Button btnOk;
    /**
     * False until paymentCompleted(true). It decides whether onStart starts the countdown and
     * which listener method a click calls.
     */
    private boolean statusPayment;
    private OnPaymentDialogListener onPaymentDialogListener;

    /**
     * The listener is held only in a field, not in the fragment arguments; a dialog the framework
     * recreates answers to its screen.
     */
    public static PaymentDialog getInstance(OnPaymentDialogListener onPaymentDialogListener) {
        PaymentDialog paymentDialog = new PaymentDialog();
        paymentDialog.setOnPaymentDialogListener(onPaymentDialogListener);

        return paymentDialog;
    }

    private void setOnPaymentDialogListener(OnPaymentDialogListener onPaymentDialogListener) {
        this.onPaymentDialogListener = onPaymentDialogListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setCancelable(false);
        // Without a listener from getInstance, the host activity is cast to the interface, so the
        // host must implement OnPaymentDialogListener.
        if (onPaymentDialogListener == null) onPaymentDialogListener = (OnPaymentDialogListener) getActivity();

        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_payment, null);
        ivStatus = (ImageView) view.findViewById(R.id.ivStatus);
        pbWaitingPayment = (ProgressBar) view.findViewById(R.id.pbWaitingPayment);
        tvMessage = (TextView) view.findViewById(R.id.tvMessage);

        btnOk = (Button) view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(this);

        dialog.setView(view);

        return dialog.create();
    }

    /**
     * Needs the views created in onCreateDialog. The received message set first is always replaced
     * by the failure or success text below.
     */
    public void paymentCompleted(boolean status) {
        statusPayment = status;

        ivStatus.setVisibility(View.VISIBLE);
        pbWaitingPayment.setVisibility(View.GONE);
        tvMessage.setText(R.string.payment_received_successfully);

        // On success the countdown is cancelled, so its onFinish cannot later overwrite the result
        // with a failure.
        if (!statusPayment) {
            ivStatus.setImageResource(R.mipmap.ic_error);
            tvMessage.setText(R.string.credit_payment_error);
            btnOk.setText(R.string.resend);
        } else {
            countDownTimer.cancel();
            ivStatus.setImageResource(R.mipmap.success);
            tvMessage.setText(R.string.successful_payment);
            btnOk.setText(R.string.ok_login);
        }

        btnOk.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (btnOk.getId() == v.getId()) {
            // The dialog is dismissed before the listener runs. A failed state asks the listener
            // to resend, and a successful one confirms.
            dismiss();

            if (!statusPayment) {
                onPaymentDialogListener.onResendClick();

            } else {
                onPaymentDialogListener.onOkClick();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The 30 s countdown starts when the dialog becomes visible, unless it already shows a success.
        if (!statusPayment) startTimer();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the countdown so that onFinish does not touch views after they are destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    private void startTimer() {
        try {
            // A running countdown is replaced, not left to report a failure of its own.
            if (countDownTimer != null) countDownTimer.cancel();
            // Runs 30000 ms with a tick every 1000 ms. A tick with 29500 ms left logs 29, because
            // integer division drops the fraction.
            countDownTimer = new CountDownTimer(30000, 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    Log.d("PAYMENT DIALOG", " TIMER RESEND >>> " + millisUntilFinished / 1000);
                }

                @Override
                public void onFinish() {
                    // A timeout counts as a failed payment and shows the error with the resend
                    // button.
                    paymentCompleted(false);
                }

            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Implemented by the caller passed to getInstance or, failing that, by the host activity.
     */
    public interface OnPaymentDialogListener {
        void onOkClick();

        void onResendClick();
    }
}
