/*
 * Base activity that gives subclasses an action bar with an up button and a title from the
 * activity's manifest label, plus helpers for a progress spinner, modal alerts and toasts. The
 * current spinner and alert are kept in fields, so showing a new one first dismisses the one being
 * tracked, and the isShowing checks read those fields. Alert buttons are wrapped in AlertListener,
 * which dismisses the tracked alert before passing a fixed 1 or 0 choice on to the caller's
 * listener. An executor that hands every task to the UI thread backs the Async objects returned by
 * getAsync.
 */
package com.oblania.common.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.splunk.mint.Mint;
import com.oblania.common.R;

import java.util.concurrent.Executor;

import me.android.tools.reflect.Async;

@SuppressLint("Registered")
public abstract class DTFragmentActivity extends ActionBarActivity {
	
	private AlertDialog mAlert;
	private ProgressDialog mSpinner;

	/**
	 * Every task goes through runOnUiThread, so work given to this executor runs on the main
	 * thread: at once when called from it, otherwise posted to it.
	 */
	private Executor mDumbExecutor = new Executor() {
		@Override
		public void execute (final Runnable task) {
			runOnUiThread(task);
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBar actionBar = getSupportActionBar();
		// Setup runs each time the options menu is created, and only when a support action bar
		// exists.
		if(actionBar != null) this.setupActionbar(actionBar);
		return super.onCreateOptionsMenu(menu);
	}
	
	private void setupActionbar(ActionBar actionBar) {
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
    	try {
			// The title comes from the label resource declared for this activity; if the lookup or
			// setTitle throws, the title falls back to app_name.
			actionBar.setTitle(this.getPackageManager().getActivityInfo(this.getComponentName(), 0).labelRes);
		} catch (Exception e) {
			actionBar.setTitle(R.string.app_name);
			e.printStackTrace();
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		// The home/up button behaves like the back key.
		case android.R.id.home:
			onBackPressed();
			return true;
		default: 
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Passes the `which` fixed at construction (1 for positive, 0 for negative) instead of the
	 * platform button code. The tracked alert is dismissed first, so the listener may show another.
	 */
	public class AlertListener implements OnClickListener {
		final OnClickListener wrapped;
		final int which;
		public AlertListener(OnClickListener wrapped, int which) {
			this.wrapped = wrapped;
			this.which = which;
		}
		
		@Override
		public void onClick(DialogInterface d, int which) {
			DTFragmentActivity.this.hideAlert();
			if(wrapped != null)
				wrapped.onClick(d, this.which);
		}
	}
	
	protected void showSpinner() {
		showSpinner(null, getString(R.string.spinner_message));
	}
	
	protected void showSpinner(String message) {
		showSpinner(null, message);
	}
	
	protected void showSpinner(String title, String message) {
		// Only one spinner is tracked, so an existing one is dismissed before the field is
		// replaced; otherwise it would stay on screen with no reference left to close it.
		if(this.isShowingSpinner()) this.hideSpinner();
		// The spinner is indeterminate, and the title may be null.
		mSpinner = ProgressDialog.show(this, title, message, true);
	}
	
	protected void hideSpinner() {
		if(!isShowingSpinner())
			return;
		try {
			mSpinner.dismiss();
			// Clearing the field is what makes isShowingSpinner return false.
			mSpinner = null;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void showInfo(String message) {
		showInfo(null, message);
	}
	
	protected void showInfo(String title, String message) {
		showInfo(title, message, null);
	}
	
	protected void showInfo(String title, String message, OnClickListener okListener) {
		// A single "Ok" button; the caller's listener gets which = 1.
		showAlert(buildAlert(title, message, okListener)
				.setPositiveButton("Ok", new AlertListener(okListener, 1))
						.create());						
	}
	
	protected void showChoice(String message, String okText, String cancelText, OnClickListener listener) {
		showChoice(null, message, okText, cancelText, listener);
	}
	
	protected void showChoice(String title, String message,
			String okText, String cancelText, OnClickListener listener) {
		// Both buttons report to the same listener, which tells them apart by which: 1 for the
		// positive button, 0 for the negative one.
		showAlert(buildAlert(title, message, listener)
				.setPositiveButton(okText, new AlertListener(listener, 1))
						.setNegativeButton(cancelText, new AlertListener(listener, 0))
								.create());
	}
	
	protected void showAlert(AlertDialog d) {
		try {
			// Nothing is shown while the activity is finishing, and any exception is logged to
			// Mint instead of being thrown to the caller.
			if(!isFinishing()) {
				this.hideAlert();
				mAlert = d;
				d.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Mint.logExceptionMessage("ShowAlert", "Show Alert failed", e);
		}
	}
	
	protected Builder buildAlert(String title, String message,
			final OnClickListener okListener) {
		return new Builder(this)
		.setTitle(title).setMessage(message)
		.setCancelable(false);
	}

	protected void hideAlert() {
		// Does nothing when no alert is tracked.
		if(!this.isShowingAlert()) return;
		mAlert.dismiss();
		mAlert = null;
	}
	
	protected boolean isShowingSpinner() {
		return mSpinner != null;
	}
	
	protected boolean isShowingAlert() {
		return mAlert != null;
	}
	
	/**
	 * Each call makes a new Async, and all of them share the one UI-thread executor.
	 */
	public Async getAsync() {
		return new Async(getSyncdExecutor());
	}
	
	public Executor getSyncdExecutor() {
		return mDumbExecutor;
	}
	
	public void showMessage(int id){
		this.showMessage(this.getString(id));
	}
	
	public void showMessage(String message){
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
