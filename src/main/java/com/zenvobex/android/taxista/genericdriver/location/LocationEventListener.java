/*
 * Callback that receives each LocationChangedEvent holding the new Location.
 */
package com.zenvobex.android.taxista.genericdriver.location;

public interface LocationEventListener {
	void onLocationChanged(LocationChangedEvent evt);
}
