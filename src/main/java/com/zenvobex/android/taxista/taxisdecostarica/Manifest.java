/*
 * Holds the full names of this application's two custom Android permissions, for code that
 * declares or checks them.
 */
package com.zenvobex.android.taxista.taxisdecostarica;

public final class Manifest {
    public static final class permission {
		public static final String C2D_MESSAGE = "com.zenvobex.android.taxista.taxisdecostarica.permission.C2D_MESSAGE";
		public static final String MAPS_RECEIVE = "com.zenvobex.android.taxista.taxisdecostarica.permission.MAPS_RECEIVE";
	}
}
