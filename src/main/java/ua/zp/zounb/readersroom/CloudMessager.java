/*
 * Obtains a GCM registration id for the device and caches it in the private DevIdPref preferences,
 * together with the app version code it was obtained under. getDeviceId returns the cached id when
 * the stored version matches the current one. Otherwise it starts DeviceRegistrator and returns at
 * once, usually with an empty string, because the new id reaches deviceId and the preferences only
 * when registration finishes. checkPlayServices is a separate static check that maps the Play
 * Services status to one of three constants.
 */
package ua.zp.zounb.readersroom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

public class CloudMessager {
	GoogleCloudMessaging gcm;
	private Context context;
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	private String deviceId = "";
	public static final int NEEDS_PLAY_APK = 1;
	public static final int APK_INSTALLED = 2;
	public static final int NOT_SUPPORTED = 3;
	public static int GOOGLE_PLAY_DIALOG_INST = 3;
	public static int GOOGLE_PLAY_DIALOG_ERR = 4;
	public static String GOOGLE_PLAY_INSTALL_MSG = "\u0414\u043b\u044f \u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u043e\u0439 \u0440\u0430\u0431\u043e\u0442\u044b \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u043d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u0430 \u0443\u0441\u0442\u0430\u043d\u043e\u0432\u043a\u0430 \u0441\u0435\u0440\u0432\u0438\u0441\u043e\u0432 GooglePlay";
	public static String GOOGLE_PLAY_ERROR_MSG = "\u0412\u0430\u0448\u0435 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e \u043d\u0435 \u043f\u043e\u0434\u0434\u0435\u0440\u0436\u0438\u0432\u0430\u0435\u0442 \u0441\u0435\u0440\u0432\u0438\u0441\u044b GooglePlay, \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0431\u0443\u0434\u0435\u0442 \u0437\u0430\u043a\u0440\u044b\u0442\u043e";
	
	public static int checkPlayServices(Context ctx) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(ctx);
        if (resultCode != ConnectionResult.SUCCESS) {
        	// A status the user can resolve gives NEEDS_PLAY_APK; any other failure gives
        	// NOT_SUPPORTED.
        	if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
        		return NEEDS_PLAY_APK;
        	} else {
        		return NOT_SUPPORTED;
            }
        } 
        return APK_INSTALLED;
	}
	
	private class DeviceRegistrator extends AsyncTask<Void, Void, Void> {
    	@Override
		protected Void doInBackground(Void... arg0) {
			try {
                // register blocks on the network, so it runs on the background thread; gcm has
                // already been set by getDeviceId, which starts this task only after assigning it.
                deviceId = gcm.register(SENDER_ID);
                storeRegistrationId(context, deviceId);
            } catch (Exception ex) {
                // A failure is only logged and nothing is stored, so the next getDeviceId call
                // registers again.
                Log.d("myLogs", ex.getMessage());
            }
			return null;
		}
	}
	
	CloudMessager(Context ctx) {
		context = ctx;
	}
	
	public String getDeviceId() {
		try {
	        gcm = GoogleCloudMessaging.getInstance(context);
	        // Empty when no id is cached or when it was saved under another app version.
	        deviceId = getRegistrationId();

	        if (deviceId.equals(null) || deviceId.equals("")) {
	        	DeviceRegistrator dv = new DeviceRegistrator();
	    		dv.execute();
	        }
		} catch (Exception e) {
			Log.d("myLogs", e.toString());
			// Any exception here yields an empty id for the caller.
			return "";
		}
		return deviceId; 
	}
	
	private String getRegistrationId() {
	    final SharedPreferences prefs = getGCMPreferences();
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.equals(null) || registrationId.equals("")) {
	        return "";
	    }
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion(context);
	    // An id is reused only when saved under the current versionCode; after an app update it is
	    // dropped and registration runs again.
	    if (registeredVersion != currentVersion) {
	        return "";
	    }
	    return registrationId;
	}
	
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // NameNotFoundException is rethrown unchecked, so callers do not declare it.
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	private void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGCMPreferences();
	    int appVersion = getAppVersion(context);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    // commit writes synchronously, and it runs here on DeviceRegistrator's background thread.
	    editor.commit();
	}
	
	private SharedPreferences getGCMPreferences() {
	    return context.getSharedPreferences("DevIdPref", Context.MODE_PRIVATE);
	}
}
