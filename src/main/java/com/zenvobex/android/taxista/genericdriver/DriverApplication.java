package com.zenvobex.android.taxista.genericdriver;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.splunk.mint.Mint;
import com.zenvobex.android.model.driver.Credentials;
import com.zenvobex.android.model.driver.FullDriverState;
import com.zenvobex.android.service.DriverServiceImpl;
import com.zenvobex.android.taxista.genericdriver.audio.VoiceMessagesController;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.location.LocationChangedEvent;
import com.zenvobex.android.taxista.genericdriver.location.LocationEventListener;
import com.zenvobex.android.taxista.genericdriver.socket.DriverSocketMessageSender;
import com.oblania.common.audio.RadioStateMachine;

import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the location fixes, the radio and the queue of voice messages for every screen.
 */
public class DriverApplication extends Application implements LocationListener {
	/** Satellites used in the last fix. */
	public static int satelite;
	private static DriverApplication mInstance;

	private final List<LocationEventListener> mListeners = new CopyOnWriteArrayList<LocationEventListener>();
	private final Queue<String> mPlayQueue = new ConcurrentLinkedQueue<String>();
	private RadioStateMachine mRadioStateMachine;
	private VoiceMessagesController mVoiceMessagesController;
	private Location mLocation;
	private boolean mUpdating;
	private long mLastPush;

	public static DriverApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		mRadioStateMachine = new RadioStateMachine();
		mVoiceMessagesController = new VoiceMessagesController(this);
	}

	public void addLocationListener(LocationEventListener listener) {
		mListeners.add(listener);
		startLocationUpdates();
	}

	public void removeLocationListener(LocationEventListener listener) {
		mListeners.remove(listener);
	}

	public Location getLocation() {
		return mLocation;
	}

	public RadioStateMachine getRadioStateMachine() {
		return mRadioStateMachine;
	}

	public Queue<String> getPlayQueue() {
		return mPlayQueue;
	}

	public VoiceMessagesController getVoiceMessagesController() {
		return mVoiceMessagesController;
	}

	// Starts once the driver has granted the location permission.
	private void startLocationUpdates() {
		if (mUpdating || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return;
		try {
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
				if (lm.getAllProviders().contains(provider))
					lm.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				lm.registerGnssStatusCallback(new GnssStatus.Callback() {
					@Override
					public void onSatelliteStatusChanged(GnssStatus status) {
						int used = 0;
						for (int i = 0; i < status.getSatelliteCount(); i++) {
							if (status.usedInFix(i)) used++;
						}
						satelite = used;
					}
				}, null);
			}
			mUpdating = true;
		} catch (SecurityException e) {
			Mint.logException(e);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		mLocation = location;
		DriverServiceImpl service = DriverServiceImpl.getInstance(this);
		service.saveLocation(location.getLatitude(), location.getLongitude());
		for (LocationEventListener listener : mListeners) {
			listener.onLocationChanged(new LocationChangedEvent(location));
		}
		Credentials credentials = service.getCredentials();
		long now = SystemClock.elapsedRealtime();
		if (credentials != null && DriverMessageHandler.isConnected()
				&& (mLastPush == 0 || now - mLastPush >= credentials.getPushLocationInterval())) {
			mLastPush = now;
			DriverSocketMessageSender.getInstance(service).pushLocation(location.getLatitude(), location.getLongitude(),
					service.getState() == FullDriverState.DriverState.INTRAVEL);
		}
	}
}
