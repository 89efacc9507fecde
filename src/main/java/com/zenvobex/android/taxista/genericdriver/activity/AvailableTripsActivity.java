/*
 * Lists the operations a driver can take or queue for, and sends the choice over the socket.
 * onCreate sets up an adapter of Row items, registers with DriverMessageHandler, connects the
 * socket and starts refreshInBackGround. That method chains requests (pending then queue, or only
 * scheduled), and each Loaded observer appends rows to one shared list. When the chain ends, show
 * replaces the adapter content. A tap sends acceptTrip or joinToQueue, but only while the socket
 * is connected, and onAssignTrip opens the trip from the server's answer.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.model.driver.DriverTrip;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.splunk.mint.Mint;

import java.util.ArrayList;
import java.util.List;

import me.android.tools.reflect.Async;
import me.android.tools.reflect.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The company's pending operations followed by those whose queue the driver may join (or, with the
 * "scheduled" extra, the scheduled operations). A tap takes the trip or joins its queue.
 */
public class AvailableTripsActivity extends DriverFragmentActivity {

    @Inject.Content public ListView trips;
    @Inject.Content public TextView empty;

    /**
     * Holds Row objects; the list shows each one through its toString().
     */
    private ArrayAdapter<Row> mAdapter;
    /**
     * Read once in onCreate; it decides which request chain refreshInBackGround runs.
     */
    private boolean mScheduled;

    /** One listed operation; queue rows are joined instead of taken. */
    private class Row {
        final long mId;
        final boolean mQueue;
        final String mText;

        /**
         * The text has two lines, the pickup address and createdDate, plus a third trip_queue line
         * for queue rows only.
         */
        Row(JSONObject op, boolean queue) {
            DriverTrip trip = new DriverTrip(op);
            mId = trip.id;
            mQueue = queue;
            mText = trip.getFullAddressFrom() + "\n" + op.optString("createdDate")
                    + (queue ? "\n" + getString(R.string.trip_queue) : "");
        }

        /**
         * ArrayAdapter with simple_list_item_1 renders each item by toString(), so this is the
         * visible row text.
         */
        @Override
        public String toString() {
            return mText;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.available_trips);
        // False when the extra is absent, which gives the pending-plus-queue list.
        mScheduled = getIntent().getBooleanExtra("scheduled", false);
        mAdapter = new ArrayAdapter<Row>(this, android.R.layout.simple_list_item_1);
        trips.setAdapter(mAdapter);
        trips.setEmptyView(empty);
        trips.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow adapter order, so pending rows come before queue rows.
                onRowClick(mAdapter.getItem(position));
            }
        });

        mController = new DriverActivityController(this);
        DriverMessageHandler.instance().setActivity(this);
        connectSocket();
        showSpinner();
        refreshInBackGround();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each screen registers itself in onCreate/onResume, so coming back here must take the
        // handler back.
        DriverMessageHandler.instance().setActivity(this);
    }

    /** Reloads the list; the rows are replaced once every list has arrived. */
    public void refreshInBackGround() {
        // Every observer in the chain fills this same list, and only the last next() calls show,
        // so a half-loaded list is never displayed.
        final List<Row> rows = new ArrayList<Row>();
        if (mScheduled) {
            dS.getScheduledOperations("1", new Loaded(rows, false) {
                @Override
                void next() {
                    show(rows);
                }
            });
            return;
        }
        dS.getPendingOperations("1", new Loaded(rows, false) {
            @Override
            void next() {
                // The queue request starts only after the pending answer arrives, which keeps
                // pending rows first. If the pending request fails, the queue is never asked for.
                dS.getQueueOperations("1", new Loaded(rows, true) {
                    @Override
                    void next() {
                        show(rows);
                    }
                });
            }
        });
    }

    /** Adds one answer's operations to rows, then goes on with next(). */
    private abstract class Loaded implements Async.Observer<JSONObject> {
        private final List<Row> mRows;
        private final boolean mQueue;

        Loaded(List<Row> rows, boolean queue) {
            mRows = rows;
            mQueue = queue;
        }

        abstract void next();

        @Override
        public void onResult(JSONObject result) {
            // A missing "operations" key gives null; the loop guard then adds nothing and next()
            // still runs, so an empty answer still advances the chain.
            JSONArray ops = result.optJSONArray("operations");
            for (int i = 0; ops != null && i < ops.length(); i++) {
                mRows.add(new Row(ops.optJSONObject(i), mQueue));
            }
            next();
        }

        @Override
        public void onError(Throwable error) {
            // next() is not called, so the chain stops, the collected rows are dropped and the
            // adapter keeps its previous rows.
            hideSpinner();
            showError(error);
        }
    }

    private void show(List<Row> rows) {
        hideSpinner();
        // Clearing first makes a refresh replace the rows rather than append to them.
        mAdapter.clear();
        mAdapter.addAll(rows);
    }

    private void onRowClick(Row row) {
        // The tap is not kept: the code tries to reconnect, shows a notice, and the driver must
        // tap again.
        if (!DriverMessageHandler.isConnected()) {
            connectSocket();
            withoutConnection();
            return;
        }
        if (row.mQueue) {
            DriverSocketMessageSender.getInstance(dS).joinToQueue(row.mId);
        } else {
            DriverSocketMessageSender.getInstance(dS).acceptTrip(row.mId);
        }
    }

    /** driver/acceptTrip: the server gave this driver the trip. */
    public void onAssignTrip(JSONObject message) {
        try {
            // getJSONObject throws when "operation" is missing; the exception is logged and the
            // driver stays on the list.
            goToTrip(new DriverTrip(message.getJSONObject("operation")).toBundle());
        } catch (JSONException e) {
            Mint.logException(e);
        }
    }
}
