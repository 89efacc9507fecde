/*
 * Requests the operation history on create and shows one three-line string per operation. The
 * lines are the date, the pickup address from DriverTrip and the status, which status() maps to
 * text. The adapter and the empty view are set only once the answer arrives; a failure hides the
 * spinner and shows the error.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.R;
import com.oblania.common.trip.StatusOperation;

import java.util.ArrayList;
import java.util.List;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The driver's past operations, newest first: date, pickup address and status.
 */
public class HistoryActivity extends DriverFragmentActivity {

	@Inject.Content
	public ListView historyList;
	@Inject.Content
	public TextView historyEmpty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history);
		mController = new DriverActivityController(this);
		showSpinner();
		dS.getOperationHistory("1", new Async.Observer<JSONObject>() {
			@Override
			public void onResult(JSONObject result) {
				hideSpinner();
				// Rows are built first and handed to a new adapter in one step.
				List<String> rows = new ArrayList<String>();
				JSONArray operations = result.optJSONArray("operations");
				for (int i = 0; operations != null && i < operations.length(); i++) {
					JSONObject op = operations.optJSONObject(i);
					rows.add(op.optString("createdDate") + "\n" + new DriverTrip(op).getFullAddressFrom()
							+ "\n" + status(op.optString("status")));
				}
				historyList.setAdapter(new ArrayAdapter<String>(HistoryActivity.this,
						android.R.layout.simple_list_item_1, rows));
				// The empty view is attached after the answer, so the list starts switching to it
				// only once the rows are known.
				historyList.setEmptyView(historyEmpty);
			}

			@Override
			public void onError(Throwable error) {
				hideSpinner();
				showError(error);
			}
		});
	}

	private String status(String status) {
		// An exact match marks a completed status, but a prefix match marks a canceled one, so any
		// status starting with the CANCELED name counts as canceled. Other statuses are shown as
		// they come.
		if (status.equals(StatusOperation.COMPLETED.toString())) return getString(R.string.history_completed);
		if (status.startsWith(StatusOperation.CANCELED.toString())) return getString(R.string.history_canceled);
		return status;
	}
}
