/*
 * Shows a trip's extra charges as editable rows and adds up what was typed into them. Each row is
 * built once for its item and then kept. The row's spinner and amount field write straight into
 * that item, so getCostAdditional reads the current values without any save step. mItems and mRows
 * share indexes and must stay the same length, which is why add grows both.
 */
package com.zenvobex.android.taxista.genericdriver.activity.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.model.AdditionalItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Rows of extra charges, each a type spinner and an amount; edits go straight into the items.
 * Each item keeps its own row (rows are not recycled), so typed text stays with its item.
 */
public class AdapterAdditionalList extends BaseAdapter {
    private final Context mContext;
    /**
     * The choices in every row's spinner; once an item's row is built, its type is one of these
     * strings.
     */
    private final String[] mTypes;
    private final List<AdditionalItem> mItems = new ArrayList<>();
    /**
     * One slot per item, at the same index as in mItems; a slot is null until getView builds its
     * row.
     */
    private final List<View> mRows = new ArrayList<>();

    public AdapterAdditionalList(Context context, String[] types) {
        mContext = context;
        mTypes = types;
    }

    public void add(AdditionalItem item) {
        mItems.add(item);
        // Reserves the row slot so the two lists keep matching indexes; getView fills it on the
        // first request.
        mRows.add(null);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public AdditionalItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Tells the list not to reuse these views for other positions, which is why getView can
        // ignore convertView.
        return AdapterView.ITEM_VIEW_TYPE_IGNORE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is built only on the first request for its position and the same view is returned
        // afterwards, so the spinner choice and typed text survive scrolling.
        if (mRows.get(position) == null)
            mRows.set(position, newRow(mItems.get(position), parent));
        return mRows.get(position);
    }

    /** The sum of the amounts of the items with a type, the ones TripCostActivity sends. */
    public double getCostAdditional() {
        // Example: items (Peaje, 5.0), ("", 3.0) and (Espera, 2.5) sum to 7.5, because the item
        // with the empty type is skipped.
        double sum = 0;
        for (AdditionalItem item : mItems)
            if (!item.getType().equals(""))
                sum += item.getAmount();
        return sum;
    }

    private View newRow(final AdditionalItem item, ViewGroup parent) {
        View row = LayoutInflater.from(mContext).inflate(R.layout.row_additional, parent, false);
        Spinner type = (Spinner) row.findViewById(R.id.spType);
        ArrayAdapter<String> types = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, mTypes);
        types.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        type.setAdapter(types);
        // The item takes the type the spinner shows, the first one for a new item.
        int index = Math.max(0, Arrays.asList(mTypes).indexOf(item.getType()));
        type.setSelection(index);
        // Writes the shown type back at once, so the item matches the spinner before any selection
        // event arrives.
        item.setType(mTypes[index]);
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // position indexes mTypes directly because the spinner's adapter was built from
                // that same array.
                item.setType(mTypes[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        EditText amount = (EditText) row.findViewById(R.id.etAmount);
        // A zero amount leaves the field empty instead of showing "0.0".
        if (item.getAmount() != 0)
            amount.setText(String.valueOf(item.getAmount()));
        // The watcher is added after the initial setText, so filling the field does not write back
        // into the item.
        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text that is not a number counts as 0.
                try {
                    // Example: "12.5" stores 12.5, while "" or "." throws and stores 0.
                    item.setAmount(Double.parseDouble(s.toString()));
                } catch (NumberFormatException e) {
                    item.setAmount(0);
                }
            }
        });
        return row;
    }
}
