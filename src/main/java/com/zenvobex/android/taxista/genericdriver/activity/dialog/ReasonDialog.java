/*
 * Shows a cancel-reason form; its send button closes the dialog and passes the field's text to the
 * listener given to newInstance.
 */
package com.zenvobex.android.taxista.genericdriver.activity.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenvobex.android.taxista.genericdriver.R;

/**
 * Asks the driver why the trip is cancelled and hands the typed reason to the listener.
 */
public class ReasonDialog extends DialogFragment {

    /**
     * Set only by newInstance, so the dialog must be created through that method for the send
     * button to have a listener to call.
     */
    private OnReasonDialogListener mListener;

    public static ReasonDialog newInstance(OnReasonDialogListener listener) {
        ReasonDialog dialog = new ReasonDialog();
        dialog.mListener = listener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.reason_dialog, container, false);
        final EditText reason = (EditText) view.findViewById(R.id.etReason);
        view.findViewById(R.id.btnSendReason).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The text is passed as typed, and can be an empty string if the driver sent
                // without writing anything.
                mListener.onSendReasonClick(reason.getText().toString());
            }
        });
        return view;
    }

    public interface OnReasonDialogListener {
        void onSendReasonClick(String reason);
    }
}
