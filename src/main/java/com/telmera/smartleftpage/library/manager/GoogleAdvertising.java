/*
 * Reads the Google Play services advertising ID and lower-cases it. It returns null when the
 * context is null, when limit ad tracking is enabled, or when the lookup throws; the two-argument
 * overload substitutes the caller's default for that null.
 */
package com.telmera.smartleftpage.library.manager;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.telmera.wikotracking.TrackingUtils;

public class GoogleAdvertising {

	public static String getGoogleAdvertisingID(Context context, String defaultADID) {

		String uuid = getGoogleAdvertisingID(context);

		return uuid == null ? defaultADID : uuid;
	}

	public static String getGoogleAdvertisingID(Context context) {
		String uuid = null;

		if (context != null) {
			try {
				// The Play services lookup blocks and throws when called on the main thread; that
				// exception falls into the general catch, is logged through TrackingUtils, and
				// null is returned.
				final AdvertisingIdClient.Info aaInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context);

				if (aaInfo.isLimitAdTrackingEnabled())
					return null;

				if (aaInfo != null) {
					uuid = aaInfo.getId();
				}
				if (uuid != null) {
					uuid = uuid.toLowerCase();
				}
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			} catch (Exception e) {
				TrackingUtils.getInstance().logException(e);
			}
		}

		return uuid;
	}
}
