package com.zenvobex.android.taxista.genericdriver.model;

/**
 * An extra charge of a trip: its type (one of the driver's additionals) and amount.
 */
public class AdditionalItem {
    private double mAmount;
    private String mType;

    public AdditionalItem(double amount, String type) {
        mAmount = amount;
        mType = type;
    }

    public double getAmount() {
        return mAmount;
    }

    public void setAmount(double amount) {
        mAmount = amount;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }
}
