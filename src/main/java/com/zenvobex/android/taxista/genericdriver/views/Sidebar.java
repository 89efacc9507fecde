/*
 * A drawer that stays inert until init is called with the hosting activity. init ties an
 * ActionBarDrawerToggle to the drawer and wires four menu entries to start their screens. Until
 * init runs, syncState and onConfigurationChanged skip the toggle and onOptionsItemSelected
 * returns false. setCredentials and setPicture fill the header views and do not depend on init.
 */
package com.zenvobex.android.taxista.genericdriver.views;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.AvailableTripsActivity;
import com.zenvobex.android.taxista.genericdriver.activity.BalanceActivity;
import com.zenvobex.android.taxista.genericdriver.activity.ChatActivity;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;

/**
 * The side menu: the driver's photo, name and plate, and the screens it opens. The action bar's
 * home button toggles it.
 */
public class Sidebar extends DrawerLayout {

	/**
	 * Null until init; its null check is what makes a second init call return at once.
	 */
	private ActionBarDrawerToggle mToggle;

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets up the toggle and the items once; later calls do nothing. */
	public void init(DriverFragmentActivity activity) {
		if (mToggle != null) return;
		mToggle = new ActionBarDrawerToggle(activity, this, R.string.sidebar_open, R.string.sidebar_close);
		addDrawerListener(mToggle);
		// Without a support action bar the home button is not shown, but the toggle is still
		// attached to the drawer.
		if (activity.getSupportActionBar() != null) activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		item(R.id.available_trips_sidebar, AvailableTripsActivity.class, false);
		// Opens the same screen as the available-trips entry, with the "scheduled" extra set to
		// true.
		item(R.id.scheduled_trips_sidebar, AvailableTripsActivity.class, true);
		item(R.id.chat_sidebar, ChatActivity.class, false);
		item(R.id.prepaid_balance, BalanceActivity.class, false);
	}

	private void item(int id, final Class<?> screen, final boolean scheduled) {
		// findViewById searches this drawer's own view tree, so each id must be inside it.
		findViewById(id).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the drawer before starting the screen, so it is shut when the driver
				// comes back.
				closeDrawers();
				Intent intent = new Intent(getContext(), screen);
				// Only the scheduled entry adds an extra; the others start with a bare intent.
				if (scheduled) intent.putExtra("scheduled", true);
				getContext().startActivity(intent);
			}
		});
	}

	public void syncState() {
		if (mToggle != null) mToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mToggle != null) mToggle.onConfigurationChanged(newConfig);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false before init, so the caller handles the menu item itself.
		return mToggle != null && mToggle.onOptionsItemSelected(item);
	}

	/**
	 * The name is first and last name joined by a space and trimmed, so an empty last name gives
	 * "Ana" rather than "Ana ".
	 */
	public void setCredentials(Credentials credentials) {
		((TextView) findViewById(R.id.sidebarName)).setText(
				(credentials.getFirstName() + " " + credentials.getLastName()).trim());
		((TextView) findViewById(R.id.sidebarPlate)).setText(credentials.plate);
	}

	public void setPicture(Bitmap picture) {
		((ImageView) findViewById(R.id.sidebarPicture)).setImageBitmap(picture);
	}
}
