/*
 * Start-up and device checks shared by the screens: whether a SIM card is ready, whether the
 * Google Maps app is installed, and the ids and texts of the dialogs ReadersRoom shows for them.
 * The dialog ids stay clear of CloudMessager's 3 and 4.
 */
package ua.zp.zounb.readersroom;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class Checker {

	public static final int INTERNET_DIALOG = 1;
	public static final int GOOGLE_MAPS_DIALOG = 2;
	public static final String DIALOG_HEADER = "Внимание";
	public static final String INTERNET_DIALOG_MESSAGE = "Нет подключения к интернету. Включите Wi-Fi или мобильный интернет";
	public static final String MAPS_DIALOG_MESSAGE = "Для корректной работы приложения необходима установка Google Maps";

	private static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";

	/**
	 * True when the device has a SIM card that is ready to use.
	 */
	public static boolean checkSimCard(Context ctx) {
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}

	public static boolean isGoogleMapsInstalled(Context ctx) {
		try {
			ctx.getPackageManager().getApplicationInfo(GOOGLE_MAPS_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
