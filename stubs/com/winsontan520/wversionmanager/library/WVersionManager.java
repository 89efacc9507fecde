// Small working replacement for the app-update checker, written for this project: reads
// {"version_code","version_name","content"} from a URL and offers the store page when newer.
package com.winsontan520.wversionmanager.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class WVersionManager {
	private static final String TAG = "WVersionManager";
	private final Activity mActivity;
	private String mUrl;
	private boolean mCancelable = true;

	public WVersionManager(Activity activity) {
		mActivity = activity;
	}

	public void setVersionContentUrl(String url) {
		mUrl = url;
	}

	public void setDialogCancelable(boolean cancelable) {
		mCancelable = cancelable;
	}

	public void checkVersion() {
		final String url = mUrl;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					check(url);
				} catch (Exception e) {
					Log.w(TAG, "version check failed: " + url, e);
				}
			}
		}, TAG).start();
	}

	@SuppressWarnings("deprecation")
	private void check(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			con.setConnectTimeout(15000);
			con.setReadTimeout(15000);
			InputStream in = con.getInputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; ) {
				body.write(buf, 0, n);
			}
			in.close();
		} finally {
			con.disconnect();
		}
		JSONObject json = new JSONObject(body.toString("UTF-8"));
		int current = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionCode;
		if (json.getInt("version_code") <= current) {
			return;
		}
		final String content = json.optString("content", "");
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!mActivity.isFinishing()) {
					showDialog(content);
				}
			}
		});
	}

	private void showDialog(String content) {
		// Later only closes this dialog; the library's remind-later button also stores a reminder
		// time, which this stub does not do.
		new AlertDialog.Builder(mActivity)
				.setTitle("Update available")
				.setMessage(content)
				.setCancelable(mCancelable)
				.setPositiveButton("Update", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("market://details?id=" + mActivity.getPackageName())));
						} catch (ActivityNotFoundException e) {
							Log.w(TAG, "no store app", e);
						}
					}
				})
				.setNegativeButton("Later", null)
				.show();
	}
}
