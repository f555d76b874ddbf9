/*
 * Stand-in for Google Play services' availability check (not served by any registry). It answers
 * from the device's installed packages: no Play services package is SERVICE_MISSING, which the
 * user can mend by installing it; a package without a signature is not a genuine one and is
 * SERVICE_INVALID, which the user cannot mend; otherwise SUCCESS.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
    public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE,
                    PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
        if (info.signatures == null || info.signatures.length == 0) {
            return ConnectionResult.SERVICE_INVALID;
        }
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }
}
