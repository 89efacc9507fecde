package com.oblania.common.activity;

/**
 * Push-to-talk: pressed and released.
 */
public interface ButtonBrodcastController {
	void onStartPressBroadcast();

	void onEndPressBroadcast();
}
